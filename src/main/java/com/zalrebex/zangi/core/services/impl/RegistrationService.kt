/*
 * Keeps the client connected and registered with the server through two background threads. A
 * supervisor thread (RegistrationThread) checks about once a second whether the connection is
 * alive and calls register() when it is not. After 90 seconds in the background with no active
 * call, it tears the session down instead. register() starts at most one retry loop thread, which
 * connects or reconnects and then waits on this object's monitor. The registration callbacks and
 * doUnregister wake that loop with notify, and they end it by clearing the shared registering
 * flag.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.NotificationCenter
import com.zalrebex.zangi.core.helpers.NotificationCenter.NotificationType
import com.zalrebex.zangi.core.helpers.SettingsDefaults
import com.zalrebex.zangi.core.helpers.UserIdentity
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.wrapper.RegistrationWrapper
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object RegistrationService {
    private val logTag: String = RegistrationService::class.java.canonicalName
    /**
     * Fallback ports that selectPort cycles through when port 80 is not forced.
     */
    private val ports = listOf(5223, 443)
    /**
     * True while a retry loop is meant to run. register() sets it only through compareAndSet;
     * success, failure, unregister or loss of network clear it.
     */
    private val registering = AtomicBoolean(false)
    /**
     * Start of the current background window, or 0 while in the foreground; onNetworkChange and
     * the supervisor compare it against 90000 ms.
     */
    val backgroundTime = AtomicLong(currentTimeMillis())
    /**
     * Starts true, so until setInBackground(false) is called the supervisor applies the background
     * rules.
     */
    private var inBackground = true
    /**
     * Set from the result of connect. While true, the loop calls reconnect instead of a full
     * connect; only doUnregister(true) clears it.
     */
    private var registered = false
    private var useAbcPort = false
    /**
     * Starting at 1 makes the first selectPort call wrap to index 0 and pick 5223, then 443, then
     * 5223 again.
     */
    private var portIndex = 1
    private val registrationWrapper = RegistrationWrapper()
    /**
     * Holds the retry loop thread, which clears this slot itself when it exits.
     */
    private val registerThread = AtomicReference<Thread?>()
    /**
     * A non-null value is also the supervisor's run condition, so clearing it makes that thread
     * stop after its current pass.
     */
    private val registrationThread = AtomicReference<RegistrationThread?>()
    /**
     * Time of the first attempt in the current round, with 0 meaning unset; onTcpConnected
     * measures the TCP connect duration from it.
     */
    var connectStartTime: Long = 0
    /**
     * Earliest time the loop may try again; 0 means it may try at once.
     */
    var nextRetryTime: Long = 0

    /**
     * Returns the flag object itself, so callers can read or change the loop state directly.
     */
    fun getRegistering(): AtomicBoolean {
        return registering
    }

    fun registerThreadRunning(): Boolean {
        return registrationThread.get() != null
    }

    fun isInBackground(): Boolean {
        return inBackground
    }

    /**
     * Alive only when the wrapper reports a connection and the last packet is under 120000 ms old;
     * a packet 130000 ms old counts as dead even while connected.
     */
    val isConnectionAlive: Boolean
        get() = ZangiWrapper.isConnected() > 0 && lastPacketTime > 0 && currentTimeMillis() - lastPacketTime < 120000

    private val lastPacketTime: Long
        private get() = ZangiWrapper.getLastPacketTime()

    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    // Uses port 80 when forced, otherwise rotates through the fallback ports
    private fun selectPort(): Int {
        var port = 0
        if (useAbcPort) {
            port = 80
            Logger.d(logTag, "port = ABC Port $port")
        } else {
            // The index moves before it is read, so after wrapping at ports.size it names the port
            // being used now.
            portIndex++
            if (portIndex == ports.size) {
                portIndex = 0
            }
            Logger.d(logTag, "port = " + ports[portIndex])
            port = ports[portIndex]
        }
        return port
    }

    private val canStartRegister: Boolean
        /**
         * Without network it also clears registering and posts a disconnected status, so a waiting
         * loop exits once woken. With network it refuses only when a loop is already marked
         * running.
         */
        private get() {
            if (!ZangiApplication.isNetworkConnected()) {
                Logger.d(logTag, "Don't have internet connection")
                registering.set(false)
                NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
                return false
            } else {
                if (registering.get()) {
                    return false
                }
            }
            return true
        }

    /**
     * Starts the supervisor only when none is held and does no registering itself; the supervisor
     * calls register() on its first pass if the connection is not alive.
     */
    fun startService(): Boolean {
        Logger.d(logTag, "RegistrationService starting...")
        if (!registerThreadRunning()) {
            Logger.d(logTag, "registrationThread start")
            registrationThread.set(RegistrationThread())
            registrationThread.get()!!.start()
        }
        Logger.d(logTag, "RegistrationService started")
        return true
    }

    fun stopService(): Boolean {
        Logger.d(logTag, "RegistrationService start stop ...")
        doUnregister(true)
        Logger.d(logTag, "RegistrationService finish stop ...")
        return true
    }

    fun register() {
        // A null or empty user name stops the whole service instead of registering.
        if (UserIdentity.username == null || UserIdentity.username == "") {
            stopService()
            return
        }
        Logger.d(logTag, "Start register")
        if (!registerThreadRunning()) {
            Logger.d(logTag, "is not started, starting ...")
            startService()
            return
        }
        if (!canStartRegister) {
            Logger.d(logTag, "Register process already running")
            return
        }
        Logger.d(logTag, "Start register process")
        // Checked and set at once, so of two callers at the same time only one goes on.
        if (!registering.compareAndSet(false, true)) {
            return
        }
        // If the previous loop thread has not yet cleared its slot, no thread starts here; the
        // tail of that thread repeats the request.
        if (registerThread.get() == null) {
            registerThread.set(Thread {
                Logger.d(logTag, "Start register process in While")
                while (registering.get()) {
                    Logger.d(logTag, "Start While loop")
                    // Losing network ends the loop: registering turns false, and continue goes
                    // back to the while check, which then fails.
                    if (!ZangiApplication.isNetworkConnected()) {
                        registering.set(false)
                        continue
                    }
                    if (registering.get()) {
                        // Tries only once the retry time has passed; a notify that arrives earlier
                        // just posts the status and sleeps again.
                        if (nextRetryTime == 0L || currentTimeMillis() >= nextRetryTime) {
                            if (connectStartTime == 0L) {
                                connectStartTime = currentTimeMillis()
                            }
                            if (registered) {
                                Logger.d(logTag, "Reconnect")
                                registrationWrapper.reconnect(selectPort())
                            } else {
                                Logger.d(logTag, "Start connect to server")
                                connectWithSettings()
                            }
                            // Default gap of 8000 ms; onTcpConnected may replace it with a delay
                            // based on the measured connect time.
                            nextRetryTime = currentTimeMillis() + 8000L
                        }
                        NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
                        // Waits the time left until nextRetryTime, but a remainder under 3000
                        // becomes 8000. For example, 2000 ms left gives an 8000 ms wait, while
                        // 6000 ms left stays 6000.
                        var timeToSleep = nextRetryTime - currentTimeMillis()
                        if (timeToSleep < 3000) {
                            timeToSleep = 8000L
                        }
                        Logger.d(logTag, "Sleeping " + timeToSleep + " sec")
                        synchronized(RegistrationService) { (RegistrationService as java.lang.Object).wait(timeToSleep) }
                        Logger.d(logTag, "Finish sleeping " + timeToSleep + " sec")
                    }
                }
                Logger.d(logTag, "Finish while loop in registration Thread")
                // Clearing the slot lets the next register() start a fresh loop thread. A register()
                // that came after the loop's last check found the slot still taken and started no
                // loop, so it is made again here.
                registerThread.set(null)
                if (registering.compareAndSet(true, false)) {
                    register()
                }
            })
            registerThread.get()!!.start()
        }
    }

    private fun connectWithSettings() {
        // Reads the host, credentials, device id, screen size and flags from the engine settings
        // and storage, then makes a full connect on the next selected port.
        val serverHost = ZangiEngine.getInstance().settings.get("SIP_HOST.com.bibimessenger.bibi.core.c.b", "")
        val regUsername = ZangiEngine.getInstance().settings.get("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "")
        val regPassword = ZangiEngine.getInstance().settings.get("IDENTITY_PASSWORD.com.bibimessenger.bibi.core.c.b", SettingsDefaults.defaultPassword)
        var uuid = ZangiEngine.getInstance().settings.get("PHONE_UDID.com.bibimessenger.bibi.core.c.b", null as String?)
        // The device id is generated once and saved, so later connects reuse it.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            ZangiEngine.getInstance().settings.put("PHONE_UDID.com.bibimessenger.bibi.core.c.b", uuid, true)
        }
        val screenWidth: Int = ZangiEngine.getInstance().settings.get("SCREEN_REAL_WIDHTcom.bibimessenger.bibi.core.c.b", 480)
        val screenHeight: Int = ZangiEngine.getInstance().settings.get("SCREEN_REAL_HEIGHTcom.bibimessenger.bibi.core.c.b", 640)
        var rtmpHost = ZangiEngine.getInstance().settings.get("RTMP_HOST_v330.com.bibimessenger.bibi.core.c.b", null as String?)
        // With no host stored, the wrapper's SERVER url is saved first and then read back.
        if (rtmpHost == null) {
            ZangiEngine.getInstance().settings.put("RTMP_HOST_v330.com.bibimessenger.bibi.core.c.b", ZangiWrapper.getUrlByType(UrlType.SERVER.ordinal), true)
            rtmpHost = ZangiEngine.getInstance().settings.get("RTMP_HOST_v330.com.bibimessenger.bibi.core.c.b", ZangiWrapper.getUrlByType(UrlType.SERVER.ordinal))
        }
        val chatService = ZangiEngine.getInstance().getStorageService()
        // The stored value wins, and the settings value is used only as its default.
        val sendJoinPush = chatService.getBoolean(AppConstants.joinPushKey, ZangiEngine.getInstance().settings.get(AppConstants.joinPushKey, AppConstants.soundEnabled))
        val showOnlineStatus = ZangiEngine.getInstance().getStorageService().getBoolean("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().settings.get("SHOW_ONLINE_STATUS", true))
        registered = registrationWrapper.connect(rtmpHost, selectPort(), uuid, serverHost, regUsername, regPassword, "", screenWidth, screenHeight, showOnlineStatus, sendJoinPush, false)
    }

    /**
     * destroy=false keeps registered, so the next round reconnects; destroy=true also clears it
     * and stops the wrapper. Both forms drop the supervisor and end the retry loop.
     */
    private fun doUnregister(destroy: Boolean): Boolean {
        Logger.d(logTag, "unregister starting ...")
        if (registrationThread.get() != null) {
            registrationThread.set(null)
            Logger.d(logTag, "registrationThread destroyed")
        }
        // The register loop ends too, when the notify below wakes it.
        registering.set(false)
        registrationWrapper.destroy(destroy)
        if (destroy) {
            Logger.d(logTag, "Destroyed all RegistrationService")
            registered = false
            ZangiWrapper.stop()
        }
        synchronized(this) { (this as java.lang.Object).notify() }
        Logger.d(logTag, "unregister finished")
        return true
    }

    fun onTcpConnected() {
        Logger.d(logTag, "TCP connected")
        // Leaves registering set and only pushes the next attempt out. A connect started at t and
        // finished at t+4000 gives 8000 ms; with connectStartTime at 0, the elapsed time is the
        // whole clock value and gives 40000.
        val elapsedTime = currentTimeMillis() - connectStartTime
        nextRetryTime = currentTimeMillis() + getRetryDelay(elapsedTime)
        // Wakes the loop, which then waits out the new delay.
        synchronized(this) { (this as java.lang.Object).notify() }
    }

    fun onRegistrationConnected() {
        // Ends the round: the loop wakes, sees registering false and exits, and the zeroed timing
        // lets the next round try at once.
        Logger.d(logTag, "Registration connected")
        NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, true)
        registering.set(false)
        connectStartTime = 0
        nextRetryTime = 0
        synchronized(this) { (this as java.lang.Object).notify() }
    }

    // Longer TCP connect times lead to longer waits before the next attempt
    fun getRetryDelay(elapsedTime: Long): Long {
        Logger.d(logTag, "TCP connection duration = $elapsedTime")
        // The bounds are strict: an elapsed time of exactly 1500 gives 3000, and exactly 5000
        // gives 8000.
        return if (elapsedTime > 8000) 40000L else if (elapsedTime > 5000) 32000L else if (elapsedTime > 3000) 8000L else if (elapsedTime > 1500) 6000L else 3000L
    }

    fun onRegistrationFailed() {
        // Resets the round the same way as success but posts disconnected; if the connection is
        // still dead, the supervisor starts a new round within about a second.
        Logger.d(logTag, "Registration faild")
        NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
        registering.set(false)
        connectStartTime = 0
        nextRetryTime = 0
        synchronized(this) { (this as java.lang.Object).notify() }
    }

    fun setInBackground(inBackground: Boolean) {
        // Acts only on a change. Entering the background opens the 90-second window; returning
        // clears it and registers at once if the connection is dead.
        if (this.inBackground != inBackground) {
            this.inBackground = inBackground
            if (inBackground) {
                Logger.d(logTag, "Application went to background")
                recordBackgroundTime()
            } else {
                Logger.d(logTag, "Application went to foreground")
                backgroundTime.set(0)
                if (!isConnectionAlive) {
                    register()
                }
            }
        }
    }

    fun recordBackgroundTime() {
        Logger.d(logTag, "Restart background time")
        backgroundTime.set(currentTimeMillis())
    }

    fun onPushWakeUp() {
        // Restarting the window gives the supervisor another 90 seconds before it unregisters.
        Logger.d(logTag, "App wake up from push")
        recordBackgroundTime()
        register()
    }

    fun onNetworkChange() {
        Logger.d(logTag, "App wake up from network change")
        // In the background, it registers only within 90000 ms of backgroundTime; in the
        // foreground it always registers.
        if (inBackground) {
            val time = backgroundTime.get()
            if (currentTimeMillis() - time > 90000L) {
                Logger.d(logTag, "Not register from network change, current time = " + currentTimeMillis() + " , background time = " + backgroundTime)
            } else {
                Logger.d(logTag, "Register from network change")
                register()
            }
        } else {
            register()
        }
    }

    class RegistrationThread : Thread() {
        override fun run() {
            super.run()
            while (registerThreadRunning()) {
                if (!isConnectionAlive) {
                    Logger.d(logTag, "isConnected -> " + isConnectionAlive)
                    Logger.d(logTag, "isOnBackground -> $inBackground")
                    NotificationCenter.postNotification(NotificationType.CONNECTION_STATUS_CHANGED, false)
                }
                if (inBackground) {
                    // An active call refreshes backgroundTime on each pass, so the 90-second limit
                    // counts from when the last call ends.
                    if (AvSession.getActiveCallCount() > 0) {
                        Logger.d(logTag, "has call")
                        recordBackgroundTime()
                    } else {
                        val time = backgroundTime.get()
                        if (currentTimeMillis() - time > 90000L) {
                            Logger.d(logTag, "BackgroundTask finish")
                            // This clears registrationThread, so this pass is the supervisor's
                            // last.
                            doUnregister(false)
                            NotificationCenter.postNotification(NotificationType.BACKGROUND_TASK_FINISH, null)
                        } else {
                            if (!isConnectionAlive) {
                                Logger.d(logTag, "Trying to register in background")
                                register()
                            }
                        }
                    }
                } else {
                    if (!isConnectionAlive) {
                        Logger.d(logTag, "Trying to register")
                        register()
                    }
                }
                sleep(1000)
            }
            Logger.d(logTag, "Registration thread finish his work")
        }
    }
}
