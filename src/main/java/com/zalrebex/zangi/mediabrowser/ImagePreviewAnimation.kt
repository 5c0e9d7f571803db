/*
 * Animates an overlay ImageView between a thumbnail's on-screen rectangle and a size fitted to the
 * root view, and fades a background view in step. The constructor measures the thumbnail, the root
 * and the full drawable once. From these it derives scale and offset values and picks one of five
 * states from the closing, returning and dragging flags and from whether the thumbnail is visible.
 * Each frame, applyTransformation sets the overlay's layout size, image matrix, position and the
 * background alpha for that state, and runs time backwards when closing. The listener swaps which
 * views are shown at start and end, so the pager stays hidden while the overlay moves.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Rect
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView

class ImagePreviewAnimation(
    private var thumbView: ImageView?,
    private var imagePreviewParent: ImageSlideView,
    private var closing: Boolean,
    rootView: View,
    duration: Long,
    private var dragging: Boolean,
    returning: Boolean
) : Animation() {

    /**
     * OPEN and CLOSE morph between thumbnail and full size. CLOSE_DOWN and CLOSE_DOWN_AFTER_MOVE
     * slide the image off the root's bottom when no thumbnail is visible. RETURN moves a dragged
     * image back to the center.
     */
    enum class AnimationState {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }

    /**
     * Global visible rectangle of the thumbnail. It stays empty when thumbView is null, so its
     * width and height are then zero.
     */
    private val thumbRect = Rect()

    private val rootRect: Rect = Rect()

    private var thumbVisible = true
    private var startAlpha = 1.0f
    private var sameLayout: Boolean
    /**
     * widthRatio scales the fitted full size down to the thumbnail's span. heightRatio is the
     * matrix scale that makes the thumbnail's drawable span the thumbnail view. Both are measured
     * along width for portrait images and along height otherwise.
     */
    private var widthRatio: Float = 0.toFloat()
    private var heightRatio: Float = 0.toFloat()
    private var widthOffset: Float = 1.toFloat()
    private var heightOffset: Float = 1.toFloat()
    private var fullTop: Float = 0.toFloat()
    private var state: AnimationState = AnimationState.OPEN
    private var thumbHeight: Int = 0
    private var thumbWidth: Int = 0
    private var fullWidth: Float
    private var fullHeight: Float
    /**
     * Matrix scale at full size: the fitted full height over the thumbnail drawable's minimum
     * height, or 1 when there is no thumbnail.
     */
    private var thumbScale: Float
    private var fullImageView: ImageView
    private var fullBackground: View
    private var viewPager: ViewPagerWithTouchListener
    /**
     * Top that vertically centers the fitted image. It is only computed when the thumbnail is not
     * visible, which is also the only case that reaches CLOSE_DOWN.
     */
    private var centeredTop: Int = 0
    private val rootWidth: Int = rootView.getWidth()
    private val rootHeight: Int = rootView.getHeight()

    init {
        fullImageView = imagePreviewParent.getFullImagePreview()
        fullBackground = imagePreviewParent.getFullImagePreviewBackground()
        viewPager = imagePreviewParent.getViewPager()

        // Requires the full image view to hold a drawable. Its minimum size is the unscaled
        // starting point for fitting.
        fullWidth = fullImageView.getDrawable().getMinimumWidth().toFloat()
        fullHeight = fullImageView.getDrawable().getMinimumHeight().toFloat()
        thumbVisible = thumbView?.getGlobalVisibleRect(thumbRect) ?: false
        rootView.getGlobalVisibleRect(rootRect)
        thumbHeight = if (thumbView != null) thumbView!!.getHeight() else 0
        thumbWidth = if (thumbView != null) thumbView!!.getWidth() else 0
        // Fit the full image into the root view
        val scaleX = rootView.getWidth() / fullWidth
        val scaleY = rootView.getHeight() / fullHeight
        // The smaller of the two factors is used, so the image fits both ways. Example: a root of
        // 1080x1920 and a drawable of 2000x1000 give scaleX 0.54 and scaleY 1.92, so the else
        // branch scales by 0.54 to 1080x540.
        if (scaleX > scaleY) {
            fullWidth *= scaleY
            fullHeight *= scaleY
            thumbScale =
                    if (thumbView != null) fullHeight / thumbView!!.getDrawable().getMinimumHeight()
                    else 1.0f
        } else {
            fullWidth *= scaleX
            fullHeight *= scaleX
            thumbScale =
                    if (thumbView != null) fullHeight / thumbView!!.getDrawable().getMinimumHeight()
                    else 1.0f
        }
        // Distance the overlay grows from the thumbnail's visible rectangle to the fitted size.
        // The height goes from the visible height to exactly fullHeight.
        widthOffset = fullWidth - thumbRect.width()
        heightOffset = fullHeight - thumbRect.height()
        if (fullHeight > fullWidth) {
            widthRatio = thumbWidth / fullWidth
            heightRatio =
                    thumbWidth / (if (thumbView != null) thumbView!!.getDrawable().getIntrinsicWidth()
                    else 1).toFloat()
        } else {
            widthRatio = thumbHeight / fullHeight
            heightRatio =
                    thumbHeight / (if (thumbView != null) thumbView!!.getDrawable().getIntrinsicHeight()
                    else 1).toFloat()
        }
        // True only when the thumbnail is clipped (visible height differs from view height) and
        // its top lines up with the root's top. translateY then adds the hidden height.
        sameLayout = !(thumbHeight == thumbRect.height() || rootRect.top != thumbRect.top)
        // With no visible thumbnail, the overlay is given the fitted size and FIT_CENTER up front,
        // because only the slide-down states will move it.
        if (!thumbVisible) {
            fullImageView.getLayoutParams().width = fullWidth.toInt()
            fullImageView.getLayoutParams().height = fullHeight.toInt()
            fullImageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            centeredTop = ((rootHeight - fullHeight) / 2).toInt()
        }
        // Opening fades in from zero to full opacity. Closing and returning continue from the
        // background's current alpha, for example after a drag has faded it.
        startAlpha = if (!closing && !returning) 1.0f else fullBackground.getAlpha()
        // Current overlay top, which after a drag is where the image was let go. It is the start
        // of RETURN, the end of a dragging OPEN or CLOSE, and the start of CLOSE_DOWN_AFTER_MOVE.
        fullTop = fullImageView.getY()
        // The order matters. Returning outranks the close cases, and every branch after the second
        // needs closing to be true, so each slide-down state plays with time reversed.
        if (!closing && !returning) {
            state = AnimationState.OPEN
        } else if (returning) {
            state = AnimationState.RETURN
        } else if (dragging && !thumbVisible) {
            state = AnimationState.CLOSE_DOWN_AFTER_MOVE
        } else if (thumbVisible) {
            state = AnimationState.CLOSE
        } else {
            state = AnimationState.CLOSE_DOWN
        }
        setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // On open the preview container appears. On close the pager is hidden and loses
                // its adapter, so only the overlay is seen moving.
                if (!closing) {
                    imagePreviewParent.setVisibility(View.VISIBLE)
                } else {
                    viewPager.setVisibility(View.GONE)
                    viewPager.setAdapter(null)
                }
                fullImageView.setVisibility(View.VISIBLE)
                // INVISIBLE rather than GONE keeps the thumbnail's layout space while the overlay
                // covers it.
                if (thumbView != null) {
                    thumbView!!.setVisibility(View.INVISIBLE)
                }
                if (thumbView != null) {
                    thumbView!!.requestLayout()
                }
                fullBackground.setVisibility(View.VISIBLE)
            }

            override fun onAnimationEnd(animation: Animation) {
                // Closing hides the whole preview, while opening reveals the pager. In both cases
                // the overlay is hidden below and the thumbnail is shown again.
                if (closing) {
                    imagePreviewParent.setVisibility(View.GONE)
                    fullBackground.setVisibility(View.GONE)
                } else {
                    viewPager.setVisibility(View.VISIBLE)
                }
                if (thumbView != null) {
                    thumbView!!.setVisibility(View.VISIBLE)
                }
                fullImageView.setVisibility(View.GONE)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        setDuration(duration)
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        var interpolatedTime = interpolatedTime
        // Closing runs the animation backwards
        if (closing) {
            // After this flip, t = 1 always means the fitted full-size pose and t = 0 the
            // thumbnail or off-screen pose, so one formula serves both directions.
            interpolatedTime = 1 - interpolatedTime
        }
        val alpha: Float
        var x: Float
        var y: Float
        when (state) {
            AnimationState.OPEN, AnimationState.CLOSE -> {
                // Width starts at the thumbnail view's full width, but height starts at its
                // visible height, so a clipped thumbnail starts at its cropped height.
                val width = (thumbWidth + widthOffset * interpolatedTime).toInt()
                val height = (thumbRect.height() + heightOffset * interpolatedTime).toInt()

                // The matrix scale runs from heightRatio at the thumbnail to thumbScale at full
                // size.
                val scale = heightRatio + (thumbScale - heightRatio) * interpolatedTime
                // Shift that centers the scaled drawable inside the thumbnail frame, shrinking to
                // zero at t = 1. Example: fullWidth 1080, widthRatio 0.2 and thumbWidth 200 give
                // (216 - 200) / 2 = 8 px at t = 0.
                val translateX = (fullWidth * widthRatio - thumbWidth) / 2 * (1 - interpolatedTime)
                val translateY = ((fullHeight * widthRatio - thumbHeight) / 2 + (if (sameLayout)
                    thumbHeight - thumbRect.height()
                else
                    0)) * (1 - interpolatedTime)
                // Moves horizontally from the thumbnail's left to the left edge that centers the
                // fitted width. With no thumbnail it stays at 0.
                x =
                        if (thumbView != null)
                            thumbView!!.getLeft() + ((rootWidth - fullWidth) / 2 - thumbView!!.getLeft()) * interpolatedTime
                        else
                            0.toFloat()
                // When dragging, t = 1 maps to fullTop instead of the centered top. Both paths
                // subtract, at the thumbnail end only, the root's visible bottom minus its height.
                y = if (dragging)
                    thumbRect.top + (fullTop - thumbRect.top) * interpolatedTime - (rootRect.bottom - rootHeight) * (1 - interpolatedTime)
                else
                    thumbRect.top + ((rootHeight - fullHeight) / 2 - thumbRect.top) * interpolatedTime - (rootRect.bottom - rootHeight) * (1 - interpolatedTime)
                val matrix = fullImageView.getImageMatrix()
                matrix.setScale(scale, scale)
                matrix.postTranslate(-translateX, -translateY)

                // Size, position and matrix change together, and requestLayout applies the new
                // layout params.
                fullImageView.getLayoutParams().width = width
                fullImageView.getLayoutParams().height = height
                fullImageView.setX(x)
                fullImageView.setY(y)
                fullImageView.requestLayout()
                alpha = startAlpha * interpolatedTime
            }
            AnimationState.CLOSE_DOWN -> {
                alpha = startAlpha * interpolatedTime
                // With time reversed, this starts at the centered top and ends at the root's
                // visible bottom. The image slides off screen while alpha drops from startAlpha to
                // 0.
                y = centeredTop + (rootRect.bottom - centeredTop) * (1 - interpolatedTime)
                fullImageView.setY(y)
            }
            AnimationState.CLOSE_DOWN_AFTER_MOVE -> {
                alpha = startAlpha * interpolatedTime
                // Same slide, but it starts from the top where the drag left the image.
                y = fullTop + (rootRect.bottom - fullTop) * (1 - interpolatedTime)
                fullImageView.setY(y)
            }
            AnimationState.RETURN -> {
                // When closing is false, time is not reversed. The background climbs from
                // startAlpha to 1 while the image moves from fullTop back to the centered top.
                alpha = startAlpha + (1 - startAlpha) * interpolatedTime
                y = (rootHeight - fullHeight) / 2 + (fullTop - (rootHeight - fullHeight) / 2) * (1 - interpolatedTime)
                fullImageView.setY(y)
            }
            else -> alpha = startAlpha * interpolatedTime
        }
        // Background alpha is the only output that every state sets.
        fullBackground.setAlpha(alpha)
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
    }

    /**
     * Reports that the animation resizes its target.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
