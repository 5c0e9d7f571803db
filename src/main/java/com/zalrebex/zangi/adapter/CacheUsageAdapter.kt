package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangi.screens.avatar.GroupAvatarInitialLoader
import org.jetbrains.anko.AnkoContext

/**
 * The cache usage list: one CacheRowLayout row per conversation, then the CacheFooterUi footer with
 * the total cache size. Tapping a row asks for that conversation's files to be cleared; tapping the
 * footer, the whole cache.
 */
class CacheUsageAdapter(
    private val context: Context,
    private val avatarInitialLoader: AvatarInitialLoader,
    private val groupAvatarInitialLoader: GroupAvatarInitialLoader,
    private val onClearConversation: (ConversationSize) -> Unit,
    private val onClearCache: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A null entry is a conversation whose size is still being computed. */
    var sizes: List<ConversationSize?> = emptyList()

    /** The formatted total, or "" while it is being computed. */
    var cacheSize: String = ""

    override fun getItemCount(): Int = sizes.size + 1

    override fun getItemViewType(position: Int): Int = if (position == sizes.size) TYPE_FOOTER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ui = AnkoContext.create(context, parent)
        val view: View = if (viewType == TYPE_FOOTER) CacheFooterUi(context).createView(ui) else CacheRowLayout(context).createView(ui)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (viewType == TYPE_FOOTER) {
            view.setOnClickListener { onClearCache() }
            return CacheFooterViewHolder(view)
        }
        val holder = ConversationCacheViewHolder(view)
        view.setOnClickListener { sizes.getOrNull(holder.adapterPosition)?.let(onClearConversation) }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CacheFooterViewHolder) {
            holder.bindCache(cacheSize)
        } else if (holder is ConversationCacheViewHolder) {
            holder.bind(context, sizes[position], avatarInitialLoader, groupAvatarInitialLoader)
        }
    }

    companion object {
        private const val TYPE_ROW = 0
        private const val TYPE_FOOTER = 1
    }
}
