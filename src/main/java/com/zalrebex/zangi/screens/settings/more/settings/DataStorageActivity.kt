package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.utils.DialogUtils
import org.jetbrains.anko.AnkoContext
import java.io.File

/**
 * The data storage settings screen, built by CacheUsageSettingsView: autosave, how long media is
 * kept (LIVE_DURATION_SETTINGS) and the size of the cache, whose row opens the cache usage list.
 */
class DataStorageActivity : AppCompatActivity() {

    private lateinit var settingsView: CacheUsageSettingsView

    var cacheFragment: Fragment? = null
        private set

    private val keepMediaModes = listOf(
        LiveDuration.KeepMediaEnums.THREE_DAY to R.string.three_days,
        LiveDuration.KeepMediaEnums.ONE_WEEK to R.string.one_week,
        LiveDuration.KeepMediaEnums.ONE_MONTH to R.string.one_month,
        LiveDuration.KeepMediaEnums.FOREVER to R.string.forever
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.cache_usage)
        settingsView = CacheUsageSettingsView(this)
        setContentView(settingsView.createView(AnkoContext.create(this, this)))
        cacheFragment = CacheUsageFragment()
        loadCacheSize()
    }

    /** Lets the user pick how long media is kept; the choice is stored and shown at once. */
    fun keepMediaDialog() {
        val preferences = ZangiEngine.getInstance().getPreferencesService()
        val current = preferences.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        val titles = keepMediaModes.map { getString(it.second) }.toTypedArray<CharSequence>()
        val checked = keepMediaModes.indexOfFirst { it.first.value == current }
        DialogUtils.getAlertDialogBuilder(this)
            .setTitle(R.string.keep_media)
            .setSingleChoiceItems(titles, checked) { dialog, which ->
                preferences.put("LIVE_DURATION_SETTINGS", keepMediaModes[which].first.value, true)
                settingsView.keepMediaModeText?.text = titles[which]
                dialog.dismiss()
            }
            .show()
    }

    fun replaceFragment(containerId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }

    /** Back from the cache usage list shows the settings again. */
    override fun onBackPressed() {
        val fragment = cacheFragment
        if (settingsView.contentLayout?.visibility == View.GONE && fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            settingsView.cacheFragmentContainer?.visibility = View.GONE
            settingsView.contentLayout?.visibility = View.VISIBLE
            loadCacheSize()
        } else {
            super.onBackPressed()
        }
    }

    /** Sums the cache folder off the main thread, then shows the size in place of the spinner. */
    private fun loadCacheSize() {
        settingsView.cacheSizeText?.visibility = View.GONE
        settingsView.cacheProgress?.visibility = View.VISIBLE
        val cacheDir = cacheDir
        ZangiApplication.getMainTaskExecutor().execute {
            val size = folderSize(cacheDir)
            runOnUiThread {
                settingsView.cacheSizeText?.text = PhoneNumberUtils.formatSize(size)
                settingsView.cacheSizeText?.visibility = View.VISIBLE
                settingsView.cacheProgress?.visibility = View.GONE
            }
        }
    }

    companion object {
        /** The folder that keeps a conversation's files: its jid under the cache folder. */
        @JvmStatic
        fun conversationFolder(cacheDir: File, jid: String): File = File(cacheDir, jid)

        /** The bytes of all files under the folder. */
        @JvmStatic
        fun folderSize(folder: File): Long {
            val files = folder.listFiles() ?: return 0
            return files.sumOf { if (it.isDirectory) folderSize(it) else it.length() }
        }
    }
}
