/*
 * Routes typed notifications from posters to registered observer callbacks. Observers register per
 * NotificationType with an owner key and an optional callback, and their entries sit in per-type
 * lists keyed by the enum ordinal. postNotification moves to the main thread when needed, then
 * invokes each callback of that type with the payload. Removal works by owner, either for one type
 * or across every registered type.
 */
package com.zalrebex.zangi.core.helpers

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

internal object NotificationCenter {
    @JvmField val instance = this

    enum class NotificationType private constructor(private val code: Int) {

        MUTE_CHANGED(0),
        PROFILE_CHANGED(1),
        CONVERSATION_BADGES_CHANGED(2),
        CONVERSATION_DELETED(3),
        GROUP_AVATAR_CHANGED(4),
        GROUP_CHANGED(5),
        CONVERSATION_CHANGED(6),
        UPDATE_ALL_CONVERSATIONS(7),
        MISSED_NOTIFICATION(8),
        ACTION_UI_EVENT(9),
        REMOVE_BITMAP_FROM_CACHE(10),
        CALL_CLOSED(11),
        GIF_OPENED(12),
        CONTACT_LIST_CHANGED(13),
        REGISTRATION_SUCCESS(14),
        REGISTRATION_FAILURE(15),
        UNREGISTRATION_SUCCESS(16),
        CONNECTION_STATUS_CHANGED(17),
        BACKGROUND_TASK_FINISH(18),
        UPDATE_RECENT_ITEM(19),
        CONTACT_CHANGED(20),
        ADD_FAVORITE(21),
        CREATE_TRANSFER_ID(22),
        FILE_DOWNLOAD_COMPLETE(23),
        REGISTRATION_EVENT(24);

        companion object {
            private val valuesCache = values()
        }

    }

    private val className: String = NotificationCenter.javaClass.canonicalName

    /**
     * Keyed by NotificationType ordinal; a list, once created, stays in the array even after it
     * becomes empty.
     */
    private val observers = SparseArray<ArrayList<NotificationObserver>>()

    fun postNotification(id: NotificationType, payload: Any?) {
        // Observers are always notified on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A new Handler on the main looper queues the dispatch, so a post from another thread
            // returns before any callback runs.
            Handler(Looper.getMainLooper()).post {
                dispatchToObservers(id, payload)
            }
        } else {
            dispatchToObservers(id, payload)
        }
    }

    private fun dispatchToObservers(id: NotificationType, payload: Any?) {
        val list = observers.get(id.ordinal)
        if (list!= null && !list.isEmpty()) {
            // Callbacks run in the order observers were registered, each getting the same payload.
            // A copy is walked, so a callback may add or remove observers of this type.
            for (entry in ArrayList(list)) {
               // A null callback is skipped, so an entry can hold a registration without reacting
               // to posts.
               entry.callback?.invoke(payload)
            }
        }
    }

    fun addObserver(observer: Any, id: NotificationType, callback: ((Any?) -> Unit)?) {
        val entry = NotificationObserver(observer, callback)
        var list: ArrayList<NotificationObserver>? = observers.get(id.ordinal)
        if (list == null) {
            list = ArrayList()
            observers.put(id.ordinal, list)
        }
        // Owners are compared with equals; adding the same owner again for a type keeps the first
        // callback and drops the new one.
        var isNew = true
        for (existing in list) {
            if (existing.observer == observer) {
                isNew = false
                break
            }
        }
        if (!isNew) {
            return
        }
        list.add(entry)
    }

    fun removeObserver(observer: Any, id: NotificationType) {
        val list = observers.get(id.ordinal)
        if (list != null) {
            for (entry in list) {
               if(entry.observer == observer) {
                   // Breaking right after the removal stops the for-each before its iterator sees
                   // the changed list, and only the first matching entry is removed.
                   list.remove(entry)
                   break
               }
            }
        }
    }

    /**
     * Removes the owner's first entry from each registered type's list, leaving entries of other
     * owners untouched.
     */
    fun removeAllObservers(observer: Any) {
        var found = false
        val size = observers.size()
        for (i in 0 until size) {
            val key = observers.keyAt(i)
            val list = observers.get(key)
            var match : NotificationObserver? = null
            found = false
            for (entry in list) {
                if(entry.observer == observer) {
                    match = entry
                    found = true
                    break
                }
            }

            if(found) {
                list?.remove(match)
            }
        }
    }
}
