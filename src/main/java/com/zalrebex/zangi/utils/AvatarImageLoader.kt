/*
 * Loads avatar bitmaps into ImageViews through two caches: an in-memory LruCache measured in
 * kilobytes, and a DiskLruCache in an "avatars" folder. loadImage and loadImageInto clean the key
 * and show a memory hit at once. On a miss they show the default image and run an AvatarLoadTask
 * on the shared pool, tagging the view with that task. The task tries the disk cache, then builds
 * the bitmap from a saved avatar file, a contact photo or a letter tile, applies the transform and
 * caches the result. onPostExecute shows it only if the view is still tagged with that task.
 */
package com.zalrebex.zangi.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.provider.ContactsContract
import android.support.v4.util.LruCache
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import com.jakewharton.disklrucache.DiskLruCache
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.ImageUtils
import com.zalrebex.zangi.core.helpers.NativeContactUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.StickerPaths
import com.zalrebex.zangi.screens.avatar.AvatarLoader
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AvatarImageLoader {

    private var logTag = "EsyLoader"

    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * One sixth of the maximum heap, in KB. For example, a 256 MB heap gives 262144 KB / 6 = 43690
     * KB.
     */
    private val cacheSizeKb = maxMemoryKb / 6
    private val lock = Any()

    private val compressFormat = Bitmap.CompressFormat.PNG
    private val tileSizeLazy = lazy { Engine.getInstance().mainContext.resources.getDimension(R.dimen.letter_tile_size).toInt() }
    private val memoryCache = object : LruCache<String, Bitmap>(cacheSizeKb) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Sizes are counted in KB to match cacheSizeKb. For example, a 128x128 ARGB_8888
            // bitmap is 65536 bytes, so it counts as 64.
            return if (bitmap == null) 0 else bitmap.byteCount / 1024
        }
    }

    /**
     * Ten core threads. Because the LinkedBlockingQueue is unbounded, the pool does not grow past
     * its core size: extra threads only start when the queue refuses a task. The 500 ms keep-alive
     * applies only to threads above the core size.
     */
    private val executor = ThreadPoolExecutor(
            10,
            Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1), 500L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { r -> Thread(r).apply { priority = Thread.NORM_PRIORITY } })

    private var diskCache: DiskLruCache

    /**
     * Stored in preferences and defaults to true, so on a fresh install the first init clears the
     * disk cache once and then records false.
     */
    private var isCacheClearPending: Boolean
        get() = ZangiEngine.getInstance().preferences.getBoolean("is_to_cleare_4.5.4.2", true)
        set(b) {
            ZangiEngine.getInstance().preferences.putBoolean("is_to_cleare_4.5.4.2", b, true)
        }

    init {

        // A folder of its own: clearing the disk cache empties its folder, and the chats' media
        // lie in the cache folder beside it.
        val directory = File(cacheDirectory, "avatars")
        // App version 1 and one value per entry, with a 20 MB limit. This first handle exists so
        // that clearDiskCache has an open cache to delete.
        diskCache = DiskLruCache.open(directory, 1, 1, (20 * 1024 * 1024).toLong())
        if (isCacheClearPending) {
            isCacheClearPending = false
            clearDiskCache()
        }
        // DiskLruCache.delete closes the cache, so it is opened again here to give the rest of the
        // object a usable handle.
        diskCache = DiskLruCache.open(directory, 1, 1, (20 * 1024 * 1024).toLong())
    }

    /**
     * Closes the disk cache and deletes every entry in its folder. Memory entries are left
     * untouched.
     */
    fun clearDiskCache() {
        diskCache.delete()
    }

    /**
     * Its params are positional and must match the order passed at the executeOnExecutor call:
     * context, view, cleaned key, display name, SMS flag, placeholder resource, transform and
     * onLoaded.
     */
    class AvatarLoadTask : AsyncTask<Any?, Void, Pair<Bitmap?, ImageView>>() {
        override fun doInBackground(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context = params[0] as Context
            val imageView = params[1] as ImageView
            var bitmap: Bitmap?
            val key = params[2] as String
            val displayName = params[3] as String?
            val isConvertionSms = params[4] as Boolean
            val placeHolder = params[5] as Int

            var transform: ((Bitmap) -> Bitmap?)? = null
            try {
                // A value of another type throws here and is only logged, so the task goes on
                // without a transform.
                transform = params[6] as ((Bitmap) -> Bitmap?)?
            } catch (e: Exception) {
                Log.d(logTag, "exception = " + e.message)
            }

            var onLoaded: ((Bitmap?) -> Void?)? = null
            try {
                onLoaded = params[7] as ((Bitmap?) -> Void?)?
            } catch (e: Exception) {
                Log.d(logTag, "exception = " + e.message)
            }

            // Keys of 30 or more characters skip the disk cache, matching the memory check in
            // loadImageInto. Stored bitmaps were written after the transform, so a disk hit is
            // returned as is.
            if (key.length < 30 && isExistsOnDiskCache(key)) {
                bitmap = getBitmapFromDiskCache(key)
                if (bitmap != null) {
                    cacheInMemory(key, bitmap)
                    onLoaded?.invoke(bitmap)
                    Log.d("TAG", "getBitmapFromDiskCache")
                    return Pair(bitmap, imageView)
                }
            }
            bitmap = loadAvatar(context, key, displayName, isConvertionSms)
            if (bitmap == null) {
                // When nothing could be built, the placeholder resource is decoded instead. From
                // here on it is transformed and cached under the key like any loaded avatar.
                bitmap = BitmapFactory.decodeStream(context.resources.openRawResource(placeHolder))
            }
            if (transform != null) {
                if (bitmap != null) {
                    val b = transform(bitmap)
                    if (b != null) {
                        bitmap = b
                    }
                }
            }
            if (bitmap != null && key.length < 30) {
                putBitmap(key, bitmap)
            }
            // Runs on the worker thread, before onPostExecute sets the view.
            onLoaded?.invoke(bitmap)
            return Pair(bitmap, imageView)
        }

        override fun onPostExecute(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            // A null result leaves the default image set before the task started; a view asked for
            // another avatar since (a reused row) keeps that one.
            if (result.first != null && result.second.getTag(R.id.avatar_load_task) === this) {
                result.second.setImageBitmap(result.first)
            }
        }

        /**
         * Tries sources in order and stops at the first bitmap. First the avatar file under the
         * SMS or profile folder, turned to match its EXIF orientation. For SMS it then takes the
         * conversation's name and id. Otherwise it tries the native contact id for "+user", that
         * contact's ppUriSuffix file and the contact photo. Last comes a letter tile drawn from
         * the name's initials. It returns null only when no name is left.
         */
        private fun loadAvatar(context: Context, user: String, displayName: String?, isSms: Boolean): Bitmap? {
            var bitmap: Bitmap? = null
            var name: String? = displayName

            var id: Long = -1
            val root = if (isSms) StickerPaths.SMS_AVATARS_PATH else StickerPaths.PROFILE_PICTURES_DIR
            // E.g. user "37499" gives PROFILE_PICTURES_DIR + "37499/avatar.png", where ProfileService puts it.
            val filePath = root + user + "/" + "avatar" + ".png"
            val opt = BitmapFactory.Options()
            bitmap = BitmapFactory.decodeFile(filePath, opt)
            if (bitmap != null) {
                val degree = ImageUtils.getOrientation(filePath)
                bitmap = ImageUtils.rotateBitmap(bitmap, degree)
            } else {
                if (isSms) {
                    val conversation = Engine.getInstance().smsRepository.getConversation(user)
                    val info = conversation?.info
                    if (info != null) {
                        if (TextUtils.isEmpty(name)) {
                            name = info.name
                        }
                        // For SMS the conversation id becomes the id passed to the letter tile.
                        id = conversation!!.id
                    }
                } else {
                    val resolver = context.contentResolver
                    // The key carries no plus sign, so one is added before the lookup. For
                    // example, "37499" is looked up as "+37499".
                    id = NativeContactUtils.getContactId(resolver, "+" + user)
                    var data: ZangiContact? = null
                    if (id > 0) {
                        data = Engine.getInstance().contactRepository.getContact(id)
                        if (data != null && !TextUtils.isEmpty(data.ppUriSuffix)) {
                            val opts = BitmapFactory.Options()
                            bitmap = BitmapFactory.decodeFile(root + data.ppUriSuffix + "/" + "avatar" + ".png", opts)
                        }
                        if (bitmap == null) {
                            bitmap = loadContactPhoto(context, id, getTileSize())
                        }
                    }
                    // A name passed in by the caller wins. Only without one does the code fall
                    // back to the contact's name or the profile's name.
                    if (bitmap == null && TextUtils.isEmpty(name)) {
                        if (id > 0 && data != null) {
                            name = data.displayNameWithoutNumber
                        } else {
                            if (user == null) {
                                name = ""
                            } else {
                                var profileId = ""
                                try {
                                    // Keeps only digits. For example, "ab12-3" becomes "123". This
                                    // is used just as the tile id.
                                    profileId = user.replace("[^0-9]*".toRegex(), "")
                                } catch (e: Exception) {
                                }

                                if (profileId != "") {
                                    id = 0
                                    try {
                                        // A digit string too long for a Long throws here, and id
                                        // stays 0.
                                        id = profileId.toLong()
                                    } catch (e: Exception) {

                                    }

                                    // The profile is looked up by the key itself, not by the
                                    // digits-only form.
                                    val profile = Engine.getInstance().profileRepository.getProfile(user)
                                    if (profile != null) {
                                        // Builds "first last", or just the last name after a
                                        // leading space when the first name is empty.
                                        name = if (TextUtils.isEmpty(profile.firstName)) "" else profile.firstName
                                        if (!TextUtils.isEmpty(profile.lastName)) name += " " + profile.lastName
                                    } else {
                                        name = ""
                                    }
                                } else name = ""

                            }
                        }
                    }
                }
                if (bitmap == null) {
                    if (!TextUtils.isEmpty(name)) {
                        var text: String?
                        var words: Array<String>? = null
                        text = ""
                        if (name != null) {
                            // Splits on single spaces. For example, "john smith" gives "JS" and
                            // "Anna" gives "A". In "a  b" the second word is empty, so only "A" is
                            // used.
                            words = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        }

                        if (words != null && words.size > 0 && !TextUtils.isEmpty(words[0])) {
                            text = words[0][0].toString()
                        }
                        if (words != null && words.size > 1 && !TextUtils.isEmpty(words[1])) {
                            text += words[1][0].toString()
                        }
                        bitmap = AvatarLoader(context, true).createLetterAvatar(text!!.toUpperCase(), id, getTileSize())
                    }

                }
            }
            return bitmap
        }

        private fun loadContactPhoto(context: Context, contactId: Long, outWidth: Int): Bitmap? {
            var photo: Bitmap? = null
            try {
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                // Asks for the high-resolution photo when one exists. Any exception is printed and
                // yields null, so loadAvatar moves on to the letter tile.
                val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)

                if (input != null) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 160
                    options.outWidth = outWidth
                    options.outHeight = options.outWidth
                    photo = BitmapFactory.decodeStream(input, null, options)
                    input.close()
                }
            } catch (t: Exception) {
                t.printStackTrace()
            }

            return photo
        }
    }

    private fun getTileSize(): Int {
        // Read from the letter_tile_size dimension on first use, which happens on a worker thread.
        return tileSizeLazy.value
    }


    // disk cache directory; falls back to the cache root path when the context has none
    private val cacheDirectory: File
        get() = if (Engine.getInstance().mainContext == null || Engine.getInstance().mainContext.cacheDir == null) {
            File(StickerPaths.CACHE_ROOT_PATH)
        } else {
            Engine.getInstance().mainContext.cacheDir
        }

    fun loadImage(context: Context?, imageView: ImageView?, key: String?, extraData: String?,
                  extraBoolData: Boolean, defaultImage: Int, onLoaded: ((Bitmap?) -> Void?)? = null) {
        // Same as loadImageInto, with ZangiUtils.getCroppedBitmap supplied as the transform.
        loadImageInto(context, imageView, key, extraData, extraBoolData, defaultImage, { bitmap -> ZangiUtils.getCroppedBitmap(bitmap) }, onLoaded)
    }

    //customised variant - bitmap isn't cropped
    fun loadImageInto(context: Context?, imageView: ImageView?, key: String?, extraData: String?,
                      extraBoolData: Boolean, defaultImage: Int, transform: ((Bitmap) -> Bitmap?)?, onLoaded: ((Bitmap?) -> Void?)?) {
        imageView?.let {
            // Cleared first so that a task started earlier for this view no longer matches in
            // onPostExecute and cannot overwrite the new image.
            imageView.setTag(R.id.avatar_load_task, null)
            try {
                if (key.isNullOrEmpty()) {
                    onLoaded?.invoke(null)
                    imageView.setImageResource(defaultImage)
                    return
                }

                // cache keys keep only digits, lowercase letters and dashes
                val tempKey: String? = key?.replace("[^0-9a-z-]*".toRegex(), "")
                // A key made only of removed characters, such as "ABC", becomes empty here and
                // takes the default-image branch.
                if (tempKey?.length!! > 0) {
                    var bm: Bitmap? = null
                    // Long keys are never looked up in memory, so every request for them starts a
                    // task.
                    if (tempKey.length < 30) {
                        bm = getFromMemory(tempKey)
                    }
                    if (bm != null) {
                        imageView.setImageBitmap(bm)
                        onLoaded?.invoke(bm)
                    } else {
                        imageView.setImageResource(defaultImage)
                        val loadTask = AvatarLoadTask()
                        imageView.setTag(R.id.avatar_load_task, loadTask)
                        // The cleaned key is passed on, so every cache inside the task works with
                        // cleaned keys.
                        loadTask.executeOnExecutor(executor, context, imageView, tempKey, extraData, extraBoolData, defaultImage, transform, onLoaded)

                    }
                } else {
                    onLoaded?.invoke(null)
                    imageView.setImageResource(defaultImage)
                }
            } catch (e: Exception) {
                onLoaded?.invoke(null)
                imageView.setImageResource(defaultImage)
            }
        }
    }

    /**
     * Drops the key from both caches, so the next load rebuilds it.
     */
    fun invalidate(key: String) = removeBitmap(key)

    /**
     * Cleans the key the same way loadImageInto does, so callers can pass the raw key. The disk
     * cache only accepts a limited set of key characters, and errors are only printed.
     */
    fun removeBitmap(key: String) {
        try {
            memoryCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
            diskCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the first bitmap stored for a key and never replaces it.
     */
    private fun cacheInMemory(key: String, value: Bitmap) {
        val bitmap = getFromMemory(key)
        if (bitmap == null) {
            try {
                memoryCache.put(key, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    private fun putBitmap(key: String, bitmap: Bitmap) {
        // The memory write happens only when the key is absent. The disk existence check and the
        // write share the lock, so two tasks finishing the same key do not both write it.
        val bm = getFromMemory(key.replace("[^0-9a-z-]*".toRegex(), ""))
        if (bm == null) {
            try {
                memoryCache.put(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        synchronized(lock) {
            if (!isExistsOnDiskCache(key.replace("[^0-9a-z-]*".toRegex(), ""))) {
                writeToDisk(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            }
        }
    }

    private fun getFromMemory(key: String): Bitmap? {
        var res: Bitmap? = null
        try {
            // Cleaning is repeated here. For a key that is already clean, this changes nothing.
            res = memoryCache.get(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
        }

        return res
    }

    /**
     * Only checks that an entry exists: the snapshot is closed at once without being read. It
     * takes no lock itself, and putBitmap calls it inside the lock.
     */
    private fun isExistsOnDiskCache(key: String): Boolean {
        try {
            val snapshot = diskCache.get(key) ?: return false
            snapshot.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Holds the lock so that a read never overlaps a write from putBitmap. The snapshot is closed
     * in finally, whether or not decoding succeeds.
     */
    private fun getBitmapFromDiskCache(key: String): Bitmap? = synchronized(lock) {
        var bitmap: Bitmap? = null
        var snapshot: DiskLruCache.Snapshot? = null
        try {
            snapshot = diskCache.get(key)
            if (snapshot == null) return@synchronized null
            val inputStream: InputStream? = snapshot.getInputStream(0)
            if (inputStream != null) {
                val buffIn = BufferedInputStream(inputStream, BUFF_SIZE)
                bitmap = BitmapFactory.decodeStream(buffIn)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            snapshot?.close()
        }
        bitmap
    }

    private fun writeToDisk(key: String, value: Bitmap) {
        var editor: DiskLruCache.Editor? = null
        try {
            editor = diskCache.edit(key.replace("[^0-9a-z-]*".toRegex(), ""))
            // edit returns null while the same entry is already being edited. In that case nothing
            // is written.
            if (editor == null) {
                return
            }
            // A failed compress aborts the edit, so no half-written entry remains. Any exception
            // also aborts, and a failing abort is ignored.
            if (writeBitmapToDisk(value, editor)) {
                diskCache.flush()
                editor.commit()
            } else {
                editor.abort()
            }
        } catch (e: Exception) {
            if (editor != null) {
                try {
                    editor.abort()
                } catch (ignored: Exception) {
                }

            }
        }
    }

    @Throws(IOException::class, FileNotFoundException::class)
    private fun writeBitmapToDisk(bitmap: Bitmap, editor: DiskLruCache.Editor): Boolean {
        var out: OutputStream? = null
        try {
            out = BufferedOutputStream(editor.newOutputStream(0), BUFF_SIZE)
            return bitmap.compress(compressFormat, 100, out)
        } finally {
            out?.close()
        }
    }

    /**
     * 8 KB buffer used for both disk reads and disk writes.
     */
    private const val BUFF_SIZE = 8 * 1024
}
