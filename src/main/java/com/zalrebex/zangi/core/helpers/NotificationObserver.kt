/*
 * Pairs an owner key with its optional callback for notification dispatch.
 */
package com.zalrebex.zangi.core.helpers

class NotificationObserver(val observer: Any, val callback: ((Any?) -> Unit)?)
