package com.zalrebex.zangi.core.helpers

/**
 * Map.Entry has no setters, so putKey and putValue fill this entry in afterwards.
 */
internal class ReadOnlyEntry<K, V> : Map.Entry<K, V> {
    private var entryKey: K? = null
    private var entryValue: V? = null

    // Both must be set through putKey/putValue before they are read
    override val key: K
        get() = entryKey!!
    override val value: V
        get() = entryValue!!

    fun putValue(value: V) {
        this.entryValue = value
    }

    fun putKey(key: K) {
        this.entryKey = key
    }
}
