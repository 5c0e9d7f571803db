/*
 * Shows a RecyclerView of per-conversation cache sizes and the total cache size. The sizes are
 * computed on the main task executor and posted back to the main thread. Each conversation's files
 * live in DataStorageActivity.conversationFolder, named by its jid, and folderSize sums them.
 * Clearing deletes files off the main thread, asks the messaging service to forget the
 * conversation's images, then reloads the sizes.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.CacheUsageAdapter
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangi.screens.avatar.GroupAvatarInitialLoader
import java.io.File

/**
 * The cache usage list that DataStorageActivity shows in place of its settings: the storage each
 * conversation's files take and the total cache. Tapping a conversation clears its files; the
 * footer clears the whole cache.
 */
class CacheUsageFragment : Fragment() {

    /**
     * This is null outside the view's lifetime. Posted results reach it through ?. and so do
     * nothing once the view is gone.
     */
    private var adapter: CacheUsageAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        adapter = CacheUsageAdapter(
            context,
            AvatarInitialLoader(context, R.drawable.chat_default_avatar),
            GroupAvatarInitialLoader(context, R.drawable.group_chat_default_avatar),
            { clearConversation(it) }
        ) { clearCache() }
        list.adapter = adapter
        loadSizes()
        return list
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
    }

    /** Sizes are summed off the main thread; the rows show spinners until then. */
    private fun loadSizes() {
        // A detached fragment has no context, and then nothing is loaded.
        val cacheDir = context?.cacheDir ?: return
        adapter?.cacheSize = ""
        adapter?.notifyDataSetChanged()
        ZangiApplication.getMainTaskExecutor().execute {
            val total = DataStorageActivity.folderSize(cacheDir)
            val sizes = conversationSizes(cacheDir)
            ZangiApplication.getMainHandler().post {
                adapter?.let {
                    it.sizes = sizes
                    it.cacheSize = PhoneNumberUtils.formatSize(total)
                    it.notifyDataSetChanged()
                }
            }
        }
    }

    /** The conversations whose folders hold files, with their sizes. */
    private fun conversationSizes(cacheDir: File): List<ConversationSize> {
        return ZangiEngine.getInstance().messagingService.allConversations
            .map { ConversationSize(it.jid, DataStorageActivity.folderSize(DataStorageActivity.conversationFolder(cacheDir, it.jid))) }
            .filter { it.total > 0 }
    }

    private fun clearConversation(size: ConversationSize) {
        val cacheDir = context?.cacheDir ?: return
        ZangiApplication.getMainTaskExecutor().execute {
            // The folder is deleted before forgetImages and the reload, so the new sizes no longer
            // count it.
            deleteRecursive(DataStorageActivity.conversationFolder(cacheDir, size.jid))
            ZangiEngine.getInstance().messagingService.forgetImages(size.jid)
            ZangiApplication.getMainHandler().post { loadSizes() }
        }
    }

    private fun clearCache() {
        val cacheDir = context?.cacheDir ?: return
        ZangiApplication.getMainTaskExecutor().execute {
            // This deletes what is inside the cache folder; the folder itself stays so loadSizes
            // can sum it.
            cacheDir.listFiles()?.forEach { deleteRecursive(it) }
            ZangiEngine.getInstance().messagingService.run { allConversations.forEach { forgetImages(it.jid) } }
            ZangiApplication.getMainHandler().post { loadSizes() }
        }
    }

    private fun deleteRecursive(file: File) {
        // Children are deleted first because File.delete fails on a non-empty directory. For a
        // plain file, listFiles is null and only delete runs. Failed deletions are not reported,
        // and whatever remains shows up in the next sizes.
        file.listFiles()?.forEach { deleteRecursive(it) }
        file.delete()
    }
}
