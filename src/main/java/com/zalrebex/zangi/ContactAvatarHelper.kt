/*
 * Keeps avatar pictures for phone numbers in step with profile changes, and builds avatar bitmaps
 * for recent entries, contacts and the account. A broadcast receiver is created when the object
 * first initializes, and register hooks it up. For the number in each broadcast it clears files
 * and caches, asks the conversation service and the active screen to refresh, and rebroadcasts an
 * update for that number. loadAvatar tries stored profile images first, then the server profile
 * avatar, then (for contacts only) the device contacts photo, and finally a circular initials
 * avatar. The mutable fields are shared state, and reset clears all of them except listItem and
 * contacts.
 */
package com.zalrebex.zangi

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import android.text.TextUtils
import com.zalrebex.zangi.core.helpers.ImageUtils
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.helpers.text.NumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ChatService
import com.zalrebex.zangi.core.services.impl.StickerPaths
import com.zalrebex.zangi.items.ContactData
import com.zalrebex.zangi.items.ListItem
import com.zalrebex.zangi.screens.ActiveScreen
import com.zalrebex.zangi.screens.images.AvatarLoader
import com.zalrebex.zangi.screens.images.ImageLoader
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DisplayUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.recent.RecentContact
import java.io.File

object ContactAvatarHelper {
    /**
     * Gives Java callers a static field that points to the same single object.
     */
    @JvmField val instance = this
    /**
     * Holds a KClass, so log calls pass it through toString() to get the tag text.
     */
    private val TAG = ContactAvatarHelper::class
    var accountInfo: AccountInfo? = null
    var contact: ZangiContact? = null
    var contactId: Long? = null
    var lastSms: SmsConversation? = null
    private var pendingNumber: String? = null
    var recentItem: RecentContact? = null
    var isUpdating: Boolean = false
    var currentItem: ContactData? = null
    var isShowing = false
    var listItem: ListItem? = null
    var contacts: List<ZangiContact>? = null
    /**
     * Assigned in init, which runs the first time the object is touched, so register always finds
     * it set.
     */
    private lateinit var singleContactUpdateUIReceiver: BroadcastReceiver
    init {
        initReceiver()
    }

    /** Listens for changed profile pictures from the app's start on (ZangiApplication.onCreate). */
    fun register(context: Context) {
        val filterUpdate = IntentFilter()
        filterUpdate.addAction("com.bibimessenger.bibi.PROFILE_PICTURE_INTENT")
        filterUpdate.addAction("com.bibimessenger.bibi.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE")
        // Both actions go to the same receiver, which never checks the action; it acts only on the
        // number extra.
        context.registerReceiver(singleContactUpdateUIReceiver, IntentFilter(filterUpdate))
    }

    /**
     * This action is not in the filter that register adds, so the receiver does not get its own
     * update broadcast back and cannot loop.
     */
    fun notifyContactAvatarUpdated(number:String) {
        val intent = Intent("com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR")
        intent.putExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER", number)
        ZangiApplication.getContext().sendBroadcast(intent)
    }

    private fun initReceiver() {
        singleContactUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val numberSingle: String? = intent.getStringExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER")
                // Defaults to false when the extra is absent; it is forced to true below when the
                // profile has no image.
                var isRemoveFromMap: Boolean? = intent.getBooleanExtra("com.bibimessenger.bibi.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", false)
                if (!TextUtils.isEmpty(numberSingle)) {
                    Logger.log(TAG.toString(), "initBroadcastForUpdateSingleItem number = $numberSingle")
                    val profile = ChatService.getInstance().getProfile(numberSingle)
                    // A missing profile or an empty img means the picture was removed, so the
                    // number's local folder is deleted and the in-memory cache entry is dropped
                    // even if the sender did not ask for it.
                    if (TextUtils.isEmpty(profile?.img)) {
                        // The number is joined straight onto the directory path; the earlier
                        // isEmpty check is what makes the !! hold.
                        val file = File(StickerPaths.PROFILE_PICTURES_DIR + numberSingle!!)
                        isRemoveFromMap = true
                        // Deletion happens only when the resolved path lies under the profile
                        // pictures directory. For example, a number such as "../x" resolves
                        // outside it and is left alone.
                        if (isInsideProfilePicturesDir(file)) {
                            ImageUtils.deleteRecursive(file)
                        }
                    }
                    if (isRemoveFromMap!!) {
                        val avatarCache = ImageLoader.getAvatarCache()
                        avatarCache?.remove(numberSingle!!)
                    }
                    // The caches are emptied before the refresh calls below, so the screens that
                    // redraw reload the picture from disk instead of reusing the old bitmap. The
                    // conversation service gets the number with a leading "+"; the other calls get
                    // it as it came.
                    AvatarImageLoader.removeBitmap(numberSingle!!)
                    Engine.getInstance().getConversationService().refreshAvatar("+$numberSingle")
                    notifyContactAvatarUpdated(numberSingle)
                    ActiveScreen.updateAvatar(numberSingle)
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops the base itself, or
     * a sibling such as "base2" next to "base", from matching. Any IOException while resolving
     * counts as outside.
     */
    private fun isInsideProfilePicturesDir(file: File): Boolean {
        return try {
            val base = File(StickerPaths.PROFILE_PICTURES_DIR).canonicalFile
            file.canonicalFile.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * listItem and contacts keep their values across a reset.
     */
    fun reset() {
        accountInfo = null
        contact = null
        contactId = null
        lastSms = null
        pendingNumber = null
        recentItem = null
        isUpdating = false
        currentItem = null
        isShowing = false
    }

    fun refresh() {

    }

    /**
     * Returns the avatar bitmap, true when it is a stored or contact picture (false for a
     * generated initials avatar), and an empty string. The bitmap is null when there is neither a
     * picture nor a name to take initials from.
     */
    fun loadAvatar(source: Any?, name: String?, outWidth:Int, size:Int, context :Context): Triple<Bitmap?, Boolean, String> {
        // A contactId of 0 remains the seed for the initials avatar when no branch finds an id. An
        // empty initials string means no initials avatar can be drawn.
        var bm : Bitmap? = null
        var initials : String? = ""
        var contactId:Long? = 0

        if (source is RecentContact) {
            val item:RecentContact = source
            if (item.number != null) {
                // The number without "+" becomes the id, e.g. "+37412345678" gives 37412345678.
                // Any other non-digit character makes valueOf throw NumberFormatException, which
                // nothing here catches.
                contactId = java.lang.Long.valueOf(item.number.replace("+", ""))
                // image.png is preferred and rotated by its EXIF orientation. When it cannot be
                // decoded, avatar.png is used and a download is started, even if avatar.png did
                // decode.
                val bitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + "" + item.number + "/image.png", BitmapFactory.Options())
                if (bitmap == null) {
                    bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + "" + item.number + "/avatar.png", BitmapFactory.Options())
                    Engine.getInstance().getProfileService().downloadAvatar(item.number)
                } else {
                    bm = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotation(StickerPaths.PROFILE_PICTURES_DIR + item.number + "/image.png"))
                }
            }
            // The profile is looked up even when the number is null, and it supplies the initials
            // whatever happened to the picture.
            val profile = Engine.getInstance().getProfileService().getProfile(item.number)
            if (profile != null) {
                if (!TextUtils.isEmpty(profile.firstName) && !TextUtils.isEmpty(profile.lastName)) {
                    // First and last name give two letters, e.g. "Anna" and "Lee" give "AL".
                    initials = profile.firstName[0].toString() + profile.lastName[0].toString()
                } else if (!TextUtils.isEmpty(profile.firstName)) {
                    // With only a first name, its first two words are used, e.g. "Anna Maria"
                    // gives "AM" and "Anna" gives "A".
                    val array = profile.firstName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    initials = array[0][0].toString()
                    if (array.size > 1 && !TextUtils.isEmpty(array[1])) {
                        initials += array[1][0].toString()
                    }
                }

                // The server avatar is tried only when no local image decoded. Without an img the
                // profile is requested again, so a later call can find it.
                if (bm == null) {
                    if (profile.img != null && profile.img.isNotEmpty()) {
                        bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + profile.number + "/avatar.png", BitmapFactory.Options())
                    } else {
                        Engine.getInstance().getProfileService().requestProfile(profile.number, true)
                    }
                }
            }
        } else if ( source is ZangiContact ) {
            val item : ZangiContact = source
            // For contacts the device contact id seeds both the contacts photo lookup and the
            // initials avatar.
            contactId = item!!.extId
            if (item!!.ppUriSuffix != null) {
                val bitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + item!!.ppUriSuffix!! + "/image.png", BitmapFactory.Options())
                if (bitmap == null) {
                    bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + item!!.ppUriSuffix!! + "/avatar.png", BitmapFactory.Options())
                    Engine.getInstance().getProfileService().downloadAvatar(item.ppUriSuffix)
                } else {
                    bm = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotation(StickerPaths.PROFILE_PICTURES_DIR + item!!.ppUriSuffix!! + "/image.png"))
                }
            }

            // Everything below runs only when no stored image decoded, so initials are built only
            // when they will be drawn.
            if (bm == null) {
                // ppUriSuffix serves as the profile number here; when it is null the profile
                // lookup is skipped.
                val number = if (item!!.ppUriSuffix == null) "" else item.ppUriSuffix!!
                val profile = if (TextUtils.isEmpty(number)) null else Engine.getInstance().getProfileService().getProfile(number)
                if (profile != null) {
                    if (profile.img != null && profile.img.isNotEmpty()) {
                        bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + profile.number + "/avatar.png", BitmapFactory.Options())
                    } else {
                        Engine.getInstance().getProfileService().requestProfile(profile.number, true)
                    }
                }

                if (bm == null) {
                    // Falls back to the photo saved in the device contacts under extId.
                    bm = loadContactPhoto(item!!.extId!!, outWidth, context)
                }

                if (bm == null) {
                    // Initials are chosen in order: first and last name; then the first two words
                    // of name when name is not just a number; then, when the display name is a
                    // number, as described below.
                    if (!TextUtils.isEmpty(item!!.firstName) && !TextUtils.isEmpty(item!!.lastName)) {
                        initials = item!!.firstName[0].toString() + item!!.lastName[0].toString()
                    } else if (!TextUtils.isEmpty(item!!.firstName) && !NumberUtils.isNumber(item!!.name.replace("+", ""))) {
                        val array = item!!.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (array.size > 0) {
                            if(!TextUtils.isEmpty(array[0]))
                                initials = array[0][0].toString()
                            if (array.size > 1 && !TextUtils.isEmpty(array[1])) {
                                initials += array[1][0].toString()
                            }
                        }
                    } else if (NumberUtils.isNumber(item!!.displayNameWithoutNumber.replace("+", ""))) {
                        var displayName = item!!.displayNameWithoutNumber

                        displayName = PhoneNumberUtils.formatNumber(displayName, PhoneNumberUtils.getCountryCode(), false)
                        if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(number)) {
                            if (displayName!!.contains(number)) {
                                if (profile != null) {
                                    if (!TextUtils.isEmpty(profile.firstName)) {
                                        initials = profile.firstName[0].toString()
                                    }
                                    if (!TextUtils.isEmpty(profile.lastName)) {
                                        initials += profile.lastName[0].toString()
                                    }
                                }
                            } else {
                                initials = item!!.displayNameWithoutNumber[0].toString()
                            }
                        } else {
                            initials = item!!.displayNameWithoutNumber[0].toString()
                        }
                    }
                }
            }
        } else if (source is AccountInfo) {
            val item : AccountInfo? = source
            if (item!!.number != null) {
                // -1 marks an account without a contact id; the account number's digits are used
                // instead.
                if (item!!.contactId != -1L) {
                    contactId = item!!.contactId
                }else{
                    contactId = java.lang.Long.valueOf(item!!.number.replace("+", ""))
                }

                // The contact found by that id has its pictures tried first, and the account
                // number's own folder is tried after them.
                val contact = ZangiEngine.getInstance().getContactService().getContactById(contactId)
                if (contact != null) {
                    if (contact.ppUriSuffix != null) {
                        val bitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + contact.ppUriSuffix + "/image.png", BitmapFactory.Options())
                        if (bitmap == null) {
                            bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + contact.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                            Engine.getInstance().getProfileService().downloadAvatar(contact.ppUriSuffix)
                        } else {
                            bm = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotation(StickerPaths.PROFILE_PICTURES_DIR + contact.ppUriSuffix + "/image.png"))
                        }
                    }
                }

                if (bm == null) {
                    val bitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + item!!.number + "/image.png", BitmapFactory.Options())
                    if (bitmap == null) {
                        bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + item!!.number + "/avatar.png", BitmapFactory.Options())
                        Engine.getInstance().getProfileService().downloadAvatar(item!!.number)
                    } else {
                        bm = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotation(StickerPaths.PROFILE_PICTURES_DIR + item!!.number + "/image.png"))
                    }
                }
            }
            // The profile is looked up even when the account number is null; when no profile is
            // found, the account name gives the initials instead.
            val profile = Engine.getInstance().getProfileService().getProfile(item!!.number)
            if (profile != null) {
                if (!TextUtils.isEmpty(profile.firstName) && !TextUtils.isEmpty(profile.lastName)) {
                    initials = profile.firstName[0].toString() + profile.lastName[0].toString()
                } else if (!TextUtils.isEmpty(profile.firstName)) {
                    val array = profile.firstName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    initials =  array[0][0].toString()
                    if (array.size > 1 && !TextUtils.isEmpty(array[1])) {
                        initials += array[1][0].toString()
                    }
                }

                if (bm == null) {
                    if (profile.img != null && profile.img.isNotEmpty()) {
                        bm = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + profile.number + "/avatar.png", BitmapFactory.Options())
                    } else {
                        Engine.getInstance().getProfileService().requestProfile(profile.number, true)
                    }
                }
            } else {
                if (!TextUtils.isEmpty(item!!.name)) {
                    // Uses the same two-word rule as the profile first name, e.g. "Anna Maria Lee"
                    // gives "AM".
                    val array = item!!.name!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    initials =  array[0][0].toString()
                    if (array.size > 1 && !TextUtils.isEmpty(array[1])) {
                        initials += array[1][0].toString()
                    }
                }
            }

        }

        // An initials avatar is drawn only when no bitmap was found and initials exist. The
        // contactId worked out above (0 if none) is passed as its id, and the result is cropped to
        // a circle.
        if (bm == null) {
            if (!TextUtils.isEmpty(initials)) {
                val avatarLoader = AvatarLoader(context, true)
                val bitmap = avatarLoader.createInitialsAvatar(initials!!, contactId!!, size)
                val circle = DisplayUtils.toCircleBitmap(bitmap!!)
                return Triple(circle, false, "")
            }
        }

        // The flag is true here even when bm is null, i.e. when neither a picture nor initials
        // were found.
        return Triple(bm, true, "")
    }

    /**
     * Returns null when the contact has no photo or when opening or decoding throws. The exception
     * is printed rather than rethrown.
     */
    fun loadContactPhoto(
        contactId: Long,
        outWidth: Int,
        context: Context
    ): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            // Asks for the high-resolution photo if one exists; the call returns null when the
            // contact has none.
            val bitmapStream = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri, true)
            if (bitmapStream != null) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = 160
                options.outWidth = outWidth
                options.outHeight = options.outWidth
                bitmap = BitmapFactory.decodeStream(bitmapStream, null, options)
                bitmapStream.close()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return bitmap
    }
}
