/*
 * Shows one message's media in a full-screen fragment. newInstance stores the message in the
 * argument bundle and keeps the given loader in a field. onCreateView builds a RelativeLayout
 * holding a FIT_CENTER ImageView and then asks the loader to fill it. The layout must exist first,
 * because the load targets the imageView field that createLayout assigns.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.callbacks.ImageLoadCallback
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.loaders.ImageLoader
import com.bibimessenger.bibi.R

class MediaBrowserFragment : Fragment() {

    private var imageView: ImageView? = null
    private var rootLayout: RelativeLayout? = null
    /**
     * Defaults to a new loader, which newInstance replaces with the caller's. The ?. call skips
     * loading if this field is ever null.
     */
    private var imageLoader: ImageLoader? = ImageLoader()
    companion object Factory {
        // Bundle key that newInstance uses to write the message and onCreateView uses to read it.
        private var messageKey: String = "zangi_message"

        fun newInstance(zangiMessage: ZangiMessage, imageLoader: ImageLoader): MediaBrowserFragment {
            val fragment = MediaBrowserFragment()
            val args = Bundle()
            args.putSerializable(messageKey, zangiMessage)
            fragment.arguments = args
            // The loader lives in a field, not in the arguments. A fragment the system recreates
            // through the no-arg constructor loads with a new one, which shares the image cache.
            fragment.imageLoader = imageLoader
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context!!
        val view = createLayout(context)
        // arguments!! throws when the fragment was built without newInstance. The empty callback
        // ignores the result of the load.
        imageLoader?.loadImage(arguments!!.getSerializable(messageKey), imageView, R.drawable.deletet_file, ImageLoadCallback { })
        return view
    }

    private fun createLayout(context: Context): RelativeLayout {
        // The root and the image both match their parent, so FIT_CENTER scales the image to the
        // whole fragment area and keeps its aspect ratio.
        val relativeLayout = RelativeLayout(context)
        rootLayout = relativeLayout
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        relativeLayout.layoutParams = params

        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        relativeLayout.addView(imageView)

        val imageLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        imageView.layoutParams = imageLp

        this.imageView = imageView
        return relativeLayout
    }
}
