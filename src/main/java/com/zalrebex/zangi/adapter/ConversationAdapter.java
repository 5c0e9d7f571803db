/*
 * Feeds a RecyclerView from one mixed list whose rows are SmsConversation, ZangiContact,
 * ZangiMessage or HeaderItem objects, all drawn from one layout; onBindViewHolder fills the fields
 * by the row's runtime type. Which conversations are selected is kept by the SelectionListener,
 * keyed by jid; the adapter asks it, toggles ids and redraws the row. Calls from outside name a
 * conversation by jid and find its row with indexOf, a linear scan. onMessageReceived puts an
 * arriving unpinned conversation below the leading pinned ones, and reorderItems sorts every
 * conversation pinned first.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.SelectionListener;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.list.HeaderItem;
import com.zalrebex.zangi.utils.AvatarImageLoader;
import com.zalrebex.zangi.utils.ConversationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of the conversation list: conversations, and the contacts, messages and section
 * headers of a search. A row click goes to the click listener. A click on a conversation's avatar
 * selects it; while conversations are selected, a row click selects or deselects it too. The
 * listener is told when a selection starts.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationListItem> {

    /**
     * Called by toggleSelection when the toggled conversation became selected and is the only
     * selected id, that is, when a selection has just begun; later additions don't call it.
     */
    public interface ConversationAdapterListener {
        void onConversationSelected(ConversationListItem holder);
    }

    public ConversationAdapterListener listener;

    private final Fragment fragment;
    private final ItemClickListener clickListener;
    /**
     * May stay null: then avatar taps do nothing, no row is highlighted and every row tap goes to
     * clickListener.
     */
    private SelectionListener selectionListener;
    /**
     * The mixed row list. setItems and reorderItems replace it with a new list; the other methods
     * change it in place, and getItems hands out this same list.
     */
    private List<Object> items = new ArrayList<>();

    public ConversationAdapter(Fragment fragment, ItemClickListener clickListener) {
        this.fragment = fragment;
        this.clickListener = clickListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public ConversationListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationListItem(view);
    }

    @Override
    public void onBindViewHolder(final ConversationListItem holder, int position) {
        Object item = items.get(position);
        View row = holder.itemView;
        TextView name = (TextView) row.findViewById(R.id.display_name);
        TextView text = (TextView) row.findViewById(R.id.last_message);
        TextView unread = (TextView) row.findViewById(R.id.unread_count);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        View muted = row.findViewById(R.id.mute_icon);
        View pinned = row.findViewById(R.id.pin_icon);
        // Holders are recycled across row kinds, so every optional view is reset before the
        // branch; otherwise a contact row reusing the holder of a muted conversation would keep
        // its mute icon.
        unread.setVisibility(View.GONE);
        muted.setVisibility(View.GONE);
        pinned.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        avatar.setOnClickListener(null);

        if (item instanceof SmsConversation) {
            SmsConversation conversation = (SmsConversation) item;
            name.setText(conversation.displayName != null ? conversation.displayName
                    : ConversationUtils.getDisplayName(fragment.getContext(), conversation));
            ZangiMessage last = conversation.getLastMessage();
            text.setText(last != null ? last.getMsg() : "");
            if (conversation.getUnreadCount() > 0) {
                unread.setText(String.valueOf(conversation.getUnreadCount()));
                unread.setVisibility(View.VISIBLE);
            }
            if (ZangiEngine.getInstance().getMuteService().getMuteState(conversation.getJid()) != MuteInfo.MuteState.NOT_MUTED) {
                muted.setVisibility(View.VISIBLE);
            }
            if (conversation.isPinned()) {
                pinned.setVisibility(View.VISIBLE);
            }
            if (conversation.isGroup()) {
                avatar.setImageResource(R.drawable.group_chat_default_avatar);
            } else {
                // The name chosen above is compared with the display number; when they are equal
                // the row shows just the number, and the loader gets null for the name.
                String shown = name.getText().toString();
                loadAvatar(avatar, conversation.getNumber(), shown.equals(conversation.getDisplayNumber()) ? null : shown);
            }
            // This is how a selection starts: the avatar toggles even when nothing is selected,
            // while a row tap toggles only once something is.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(holder);
                }
            });
            boolean selected = selectionListener != null && selectionListener.isSelected(conversation.getJid());
            // Colour 0 is transparent, clearing any highlight a recycled holder carries; the
            // contact, message and header branches do the same.
            row.setBackgroundColor(selected ? row.getResources().getColor(R.color.app_gray_2) : 0);
        } else if (item instanceof ZangiContact) {
            ZangiContact contact = (ZangiContact) item;
            name.setText(contact.getDisplayName());
            text.setText(contact.getCallNumber());
            loadAvatar(avatar, contact.getCallNumber(), contact.getDisplayName());
            row.setBackgroundColor(0);
        } else if (item instanceof ZangiMessage) {
            ZangiMessage message = (ZangiMessage) item;
            name.setText(message.getChat());
            text.setText(message.getMsg());
            avatar.setImageResource(R.drawable.default_contact_avatar);
            row.setBackgroundColor(0);
        } else if (item instanceof HeaderItem) {
            name.setText(((HeaderItem) item).getTitle());
            text.setText("");
            avatar.setVisibility(View.GONE);
            row.setBackgroundColor(0);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because rows can move through notifyItemInserted and
                // notifyItemRemoved without a rebind; NO_POSITION means the holder has left the
                // list, and headers ignore taps.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || items.get(pos) instanceof HeaderItem) {
                    return;
                }
                // While a selection is open only conversation rows toggle; contact and message
                // rows still go to clickListener.
                if (items.get(pos) instanceof SmsConversation && selectionListener != null && selectionListener.hasSelection()) {
                    toggleSelection(holder);
                } else {
                    clickListener.onItemClick(v, pos);
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || items.get(pos) instanceof HeaderItem) {
                    return false;
                }
                clickListener.onItemLongClick(v, pos);
                return true;
            }
        });
    }

    /**
     * The picture of the number's user (its profile, and with it the picture, is asked of the
     * server), else the initials of the name, else the default avatar.
     */
    private void loadAvatar(ImageView avatar, String number, String name) {
        // The profile request comes before the image load, on every bind of a contact row or a
        // conversation row that isn't a group.
        ZangiEngine.getInstance().getProfileService().requestProfile(number);
        AvatarImageLoader.INSTANCE.loadImage(fragment.getContext(), avatar, number, name, false, R.drawable.default_contact_avatar, null);
    }

    private void toggleSelection(ConversationListItem holder) {
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || selectionListener == null) {
            return;
        }
        // The cast holds because the avatar listener is set only in the conversation branch and
        // cleared on each bind, and the row listener checks the type first.
        SmsConversation conversation = (SmsConversation) items.get(pos);
        boolean selected = selectionListener.toggleSelection(conversation.getJid());
        // Worked case: nothing selected, tap A's avatar: toggle returns true with one id selected,
        // so the listener is told. Tap B's avatar: two ids, not told. Deselecting B returns false,
        // not told either.
        if (selected && selectionListener.getSelectedIds().size() == 1 && listener != null) {
            listener.onConversationSelected(holder);
        }
        notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Object> getItems() {
        return items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<Object> items, String query) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Index of the first conversation row with this jid, or -1; other row kinds are skipped. jid
     * must not be null, as it is the receiver of equals.
     */
    private int indexOf(String jid) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof SmsConversation && jid.equals(((SmsConversation) item).getJid())) {
                return i;
            }
        }
        return -1;
    }

    public void refreshConversation(String jid) {
        int index = jid != null ? indexOf(jid) : -1;
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Reloads the conversation from storage and moves it to the top, below the pinned ones.
     */
    public void onMessageReceived(String jid) {
        if (jid == null) {
            return;
        }
        // The stored conversation replaces the listed object, so the row shows what storage holds
        // now; if no conversation comes back, the list stays as it is.
        SmsConversation conversation = ConversationUtils.resolveName(
                ZangiEngine.getInstance().getMessagingService().getConversationByJid(jid));
        if (conversation == null) {
            return;
        }
        int index = indexOf(jid);
        if (index >= 0) {
            items.remove(index);
        }
        // A pinned conversation goes to index 0; an unpinned one skips the leading run of pinned
        // conversations. Example: [P1, P2, C1] with unpinned C2 arriving gives top 2 and [P1, P2,
        // C2, C1].
        int top = 0;
        if (!conversation.isPinned()) {
            while (top < items.size() && items.get(top) instanceof SmsConversation && ((SmsConversation) items.get(top)).isPinned()) {
                top++;
            }
        }
        items.add(top, conversation);
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows after the media kept too long were deleted.
     */
    public void updateLiveDurations() {
        notifyDataSetChanged();
    }

    /**
     * Drops the selection (the selection listener's live list of ids).
     */
    public void clearSelection() {
        if (selectionListener != null) {
            selectionListener.getSelectedIds().clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Puts the conversations in the stored order (pinned first, then by the newest message), so an
     * unpinned one goes back to its place; the other rows follow them.
     */
    public void reorderItems() {
        // Non-conversation rows keep their relative order and end up after every conversation.
        List<SmsConversation> conversations = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof SmsConversation) {
                conversations.add((SmsConversation) item);
            } else {
                others.add(item);
            }
        }
        Collections.sort(conversations, new Comparator<SmsConversation>() {
            @Override
            public int compare(SmsConversation a, SmsConversation b) {
                // Order: pinned before unpinned, then the higher last message id first, then the
                // higher conversation id first. Example: B (last message 9, id 3) and C (last
                // message 9, id 7) tie on the message, so C comes before B.
                if (a.isPinned() != b.isPinned()) {
                    return a.isPinned() ? -1 : 1;
                }
                int byMessage = Long.compare(lastMessageId(b), lastMessageId(a));
                return byMessage != 0 ? byMessage : Long.compare(b.getId(), a.getId());
            }
        });
        items = new ArrayList<Object>(conversations);
        items.addAll(others);
        notifyDataSetChanged();
    }

    private static long lastMessageId(SmsConversation conversation) {
        // A conversation with no last message gets -1, placing it after those whose last message
        // id is 0 or more.
        return conversation.getLastMessage() != null ? conversation.getLastMessage().getId() : -1;
    }

    /**
     * Replaces the row of the conversation, or adds it at the top. Without content the row keeps
     * the last message it shows.
     */
    public void updateConversation(SmsConversation conversation, boolean withContent) {
        int index = indexOf(conversation.getJid());
        if (index >= 0) {
            if (!withContent) {
                // Without content the new object takes the last message of the row it replaces,
                // which changes the passed conversation itself.
                conversation.setLastMessage(((SmsConversation) items.get(index)).getLastMessage());
            }
            items.set(index, conversation);
            notifyItemChanged(index);
        } else {
            // A conversation not yet listed goes in at index 0, and only that insertion is
            // announced.
            items.add(0, conversation);
            notifyItemInserted(0);
        }
    }

    public void removeConversation(String jid) {
        int index = indexOf(jid);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public int getConversationCount() {
        // Counts conversation rows only, so during a search it can be smaller than getItemCount,
        // which also counts contacts, messages and headers.
        int count = 0;
        for (Object item : items) {
            if (item instanceof SmsConversation) {
                count++;
            }
        }
        return count;
    }

    /**
     * The rows of the conversations with that number, given with or without its "+".
     */
    public List<Integer> getPositionsForNumber(String number) {
        List<Integer> positions = new ArrayList<>();
        List<Object> snapshot = new ArrayList<>(items);
        for (int i = 0; i < snapshot.size(); i++) {
            Object item = snapshot.get(i);
            // Every "+" is removed from both sides before comparing and other characters stay:
            // "+15551234" matches "15551234", but "+1 555" doesn't match "1555". Each
            // conversation's number must be non-null here.
            if (item instanceof SmsConversation && number.replace("+", "").equals(((SmsConversation) item).getNumber().replace("+", ""))) {
                positions.add(i);
            }
        }
        return positions;
    }
}
