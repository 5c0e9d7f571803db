/*
 * Runs one chat screen. onCreate picks the conversation and registers this fragment with
 * ActiveScreen through a weak reference. onCreateView builds the views and stacks the image viewer
 * above them. From onResume to onPause a receiver listens for message broadcasts, and showMessages
 * rebuilds the whole list from storage whenever one concerns this chat. The conversation field and
 * replyView's message are shared across the screen: send, replyTo, the long-press menu, the quotes
 * and the viewer all read or change them. onCreate must run before onCreateView, because the views
 * read the conversation as they are built.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.adapter.FilterableContactsAdapter;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.mediabrowser.ImagePreviewAnimation;
import com.zalrebex.zangi.mediabrowser.ImageSlideView;
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ReplyView;
import com.zalrebex.zangi.screens.loaders.ImageLoader;
import com.zalrebex.zangi.screens.GroupMembersActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen: the conversation's title, its messages from storage (the user's own on the
 * right), a text field and send. A new chat without a number first asks for the number.
 * The conversation is the one the arguments' notification names, else the one last opened.
 */
public class ConversationFragment extends BaseScreenFragment implements ReplyView.OnReplyViewClickListener, VoiceRecordFragment.RecordListener, StickerPanelFragment.StickerSelectedListener {

    private SmsConversation conversation;
    private TextView titleView;
    private EditText numberEdit;
    private EditText messageEdit;
    private LinearLayout messagesList;
    private ReplyView replyView;
    private ImageSlideView slideView;
    /**
     * The thumbnail whose image the viewer last opened; handleBackPress animates the viewer back
     * into it.
     */
    private ImageView openedThumb;
    /**
     * One loader serves both the image rows and the viewer's pages, which openImage hands it.
     */
    private final ImageLoader imageLoader = new ImageLoader();

    /**
     * Redraws only when the broadcast's chat id equals this conversation's. A new chat that has no
     * jid yet ignores every broadcast.
     */
    private final BroadcastReceiver messagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (conversation.getJid() != null && conversation.getJid().equals(intent.getStringExtra("com.bibimessenger.bibi.c_jid"))) {
                showMessages();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments may be absent or may lack the notification; either way the screen falls
        // back to the shared current conversation.
        MsgNotification notification = getArguments() == null ? null : (MsgNotification) getArguments().getParcelable(AppConstants.unreadMsgAction);
        if (notification != null) {
            conversation = getMessagingService().getConversationByJid(notification.getJid());
            // Making the opened chat the shared current one lets a later open without a
            // notification find it again.
            ActiveScreen.Refs.setCurrentConversation(conversation);
        } else {
            conversation = ActiveScreen.Refs.getCurrentConversation();
        }
        ActiveScreen.INSTANCE.setConversationRef(new WeakReference<>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        titleView = view.findViewById(R.id.conversation_title);
        // A group's title opens the group's info.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversation.isGroup()) {
                    GroupMembersActivity.start(getActivity(), conversation.getJid());
                }
            }
        });
        numberEdit = view.findViewById(R.id.conversation_number);
        messageEdit = view.findViewById(R.id.message_edit);
        messagesList = view.findViewById(R.id.messages_list);
        // The number field shows only while the chat has no jid. send hides it again once a number
        // is accepted.
        numberEdit.setVisibility(conversation.getJid() == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        view.findViewById(R.id.sticker_button).setOnClickListener(v -> toggleStickerPanel());
        replyView = new ReplyView(getActivity());
        replyView.setListener(this);
        ((ViewGroup) view.findViewById(R.id.reply_container)).addView(replyView.getReplyLayout());
        final View voicePanel = view.findViewById(R.id.voice_record_container);
        // isShown also checks the panel's ancestors, so a panel hidden by a parent counts as
        // hidden and is made visible.
        view.findViewById(R.id.voice_button).setOnClickListener(v -> voicePanel.setVisibility(voicePanel.isShown() ? View.GONE : View.VISIBLE));
        VoiceRecordFragment voice = new VoiceRecordFragment();
        voice.setRecordListener(this);
        // replace rather than add, so the container holds at most one recorder fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.voice_record_container, voice).commit();
        // Only a group gets the mention list, since it needs the group's members.
        if (conversation.isGroup()) {
            mentionMembers();
        }
        // The image viewer lies over the chat, hidden until an image opens.
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(view);
        // A FrameLayout draws its later children above earlier ones, so the viewer must be added
        // after the chat view.
        root.addView(slideView = new ImageSlideView(getActivity()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.bibimessenger.bibi.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_SEND");
        filter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_UPDATE");
        // Registered here and unregistered in onPause, so each registration has its matching
        // unregister. Broadcasts sent while paused are missed, and showMessages below catches up
        // on them.
        getActivity().registerReceiver(messagesReceiver, filter);
        if (conversation.getJid() != null) {
            // openChat runs only for a chat that has a jid; a new chat has nothing to open yet.
            getMessagingService().openChat(conversation);
        }
        showMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(messagesReceiver);
    }

    /** The conversation shown. */
    public SmsConversation getConversation() {
        return conversation;
    }

    /** Sends the typed text; a new chat takes its number, normalized, from the number field first. */
    private void send() {
        String text = messageEdit.getText().toString().trim();
        // For a new chat the number comes first. If normalizeNumber returns null, send stops and
        // leaves the typed text and the field as they are.
        if (conversation.getJid() == null) {
            String number = PhoneNumberUtils.normalizeNumber(numberEdit.getText().toString(), PhoneNumberUtils.getDefaultRegion(), false);
            if (number == null) {
                return;
            }
            conversation.setNumber(number);
            numberEdit.setVisibility(View.GONE);
        }
        // An empty or blank message sends nothing but redraws the list. After a number is just
        // set, this shows that chat's history. For example, "  " trims to "" and only showMessages
        // runs.
        if (text.isEmpty()) {
            showMessages();
            return;
        }
        // The field is cleared before the send. The reply target then goes out with the message
        // and is reset, so the next message is not a reply.
        messageEdit.setText("");
        getMessagingService().sendTextMessage(conversation.getJid(), text, conversation.isGroup(), null, replyView.getMessage());
        replyView.setMessage(null);
        ((View) replyView.getReplyLayout().getParent()).setVisibility(View.GONE);
    }

    /** The bar over the input quotes the message that the next one replies to. */
    private void replyTo(ZangiMessage message) {
        // The message stored here is the one send passes on as the reply target.
        replyView.setMessage(message);
        replyView.setMessageText(message.getMsg());
        ((View) replyView.getReplyLayout().getParent()).setVisibility(View.VISIBLE);
    }

    /** A tap on a quote scrolls the list to the quoted message. */
    @Override
    public void onReplyViewClick(ReplyView reply) {
        // Finds the row that showMessages tagged with the message's id. The row's top is relative
        // to messagesList, which is the ScrollView's child, so it works as the scroll offset. If
        // no row has the tag, the list stays where it is.
        View row = messagesList.findViewWithTag(reply.getMessageId());
        if (row != null) {
            ((ScrollView) messagesList.getParent()).scrollTo(0, row.getTop());
        }
    }

    /**
     * Nothing happens when recording starts; only the finished take matters.
     */
    @Override
    public void onRecordStarted() {
    }

    /** A kept take is sent as a voice message. */
    @Override
    public void onRecordFinished(String path, long duration) {
        // Nothing is sent without a path or to a chat that has no jid yet, so a take made in a new
        // chat is dropped.
        if (path != null && conversation.getJid() != null) {
            getMessagingService().sendFileMessage(conversation.getJid(), path, ZangiMessage.TYPE_VOICE, duration);
        }
    }

    /** The quote of the message that this one replies to, shown above it. */
    private View quoteOf(ZangiMessage message) {
        // The reply id is looked up as a string. If no stored message matches, the quote is built
        // with no message and null text.
        ZangiMessage quoted = getStorage().getMessageById(String.valueOf(message.getReplyId()));
        ReplyView quote = new ReplyView(getActivity());
        quote.setListener(this);
        quote.setMessage(quoted);
        quote.setMessageText(quoted == null ? null : quoted.getMsg());
        return quote.getReplyLayout();
    }

    /** An image message's picture; a tap opens it full screen. */
    private View imageRow(final ZangiMessage message) {
        final ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        // adjustViewBounds keeps the picture's aspect ratio while the height is capped at 400
        // pixels.
        image.setMaxHeight(400);
        imageLoader.loadImage(message, image, R.drawable.deletet_file, null);
        image.setOnClickListener(v -> openImage(image, message));
        return image;
    }

    /** Opens the chat's images in the viewer at this one, growing it out of its thumbnail. */
    private void openImage(ImageView thumb, ZangiMessage message) {
        // The images are gathered in the chat's order, and position is the index the tapped
        // message gets among them. Position is read before the image is added. For example, with
        // text 1, image 2, text 3, image 4, tapping 4 finds one image ahead of it and gives
        // position 1. If the id is not found, position stays 0.
        final List<ZangiMessage> images = new ArrayList<>();
        int position = 0;
        for (ZangiMessage m : getMessagingService().getMessages(conversation.getJid(), 0, -1, null)) {
            if (m.getId() == message.getId()) {
                position = images.size();
            }
            if (m.getMessageType() == ZangiMessage.TYPE_IMAGE) {
                images.add(m);
            }
        }
        // Each page is made on demand as a MediaBrowserFragment for its image, and it shares this
        // screen's loader.
        slideView.getViewPager().setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                return MediaBrowserFragment.Factory.newInstance(images.get(index), imageLoader);
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        slideView.getViewPager().setCurrentItem(position);
        // The preview starts with the thumbnail's drawable, so something shows at once while the
        // animation grows it.
        slideView.getFullImagePreview().setImageDrawable(thumb.getDrawable());
        openedThumb = thumb;
        // handleBackPress makes the same call with the third argument true to close the viewer.
        getView().startAnimation(new ImagePreviewAnimation(thumb, slideView, false, getView(), 250, false, false));
    }

    /**
     * Rebuilds the title and every row from storage on each call, so no row outlives a change. A
     * reply's quote is placed just above the reply.
     */
    private void showMessages() {
        titleView.setText(getTitle());
        messagesList.removeAllViews();
        // A new chat with no jid shows only its title and an empty list.
        if (conversation.getJid() == null) {
            return;
        }
        for (ZangiMessage message : getMessagingService().getMessages(conversation.getJid(), 0, -1, null)) {
            // A reply id of 0 means the message quotes nothing.
            if (message.getReplyId() != 0) {
                messagesList.addView(quoteOf(message));
            }
            TextView row = new TextView(getActivity());
            // formatElapsedTime reads its argument as seconds; a duration of 75 gives "01:15".
            row.setText(message.getMessageType() == ZangiMessage.TYPE_VOICE
                    ? getString(R.string.voice_message, DateUtils.formatElapsedTime(message.getDuration())) : message.getMsg());
            row.setPadding(16, 8, 16, 8);
            // Incoming messages sit at the start and the user's own at the end. stickerRow aligns
            // stickers the same way.
            row.setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
            row.setOnLongClickListener(messageActions(message));
            // Image and sticker rows replace the text row, so only text and voice rows carry the
            // long-press actions.
            View shown = message.getMessageType() == ZangiMessage.TYPE_IMAGE ? imageRow(message)
                    : message.getMessageType() == ZangiMessage.TYPE_STICKER ? stickerRow(message) : row;
            // This tag is what onReplyViewClick searches for.
            shown.setTag(message.getId());
            messagesList.addView(shown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The layout must make messagesList the direct child of a ScrollView, or this cast fails.
        // The scroll is posted so it runs after the new rows are laid out; run at once, it would
        // stop short of the new bottom.
        final ScrollView scroll = (ScrollView) messagesList.getParent();
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /** A long press on a message offers its actions: Forward opens the forward screen with its id. */
    private View.OnLongClickListener messageActions(final ZangiMessage message) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View row) {
                PopupMenu menu = new PopupMenu(getActivity(), row);
                // Forward gets the default item id. Reply's own listener returns true, which
                // consumes the click, so the menu-wide listener below only handles Forward.
                menu.getMenu().add(R.string.forward);
                menu.getMenu().add(0, 1, 0, R.string.reply).setOnMenuItemClickListener(item -> {
                    replyTo(message);
                    return true;
                });
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(String.valueOf(message.getId()));
                        // The forward screen gets a list holding this one message's id, as a
                        // string.
                        startActivity(new Intent(getActivity(), ForwardActivity.class).putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, ids));
                        return true;
                    }
                });
                menu.show();
                return true;
            }
        };
    }

    /** Over a group's input, the members whose name holds the text typed after an "@"; a tap puts the member there. */
    private void mentionMembers() {
        List<Pair<String, String>> members = new ArrayList<>();
        for (GroupMember member : getMessagingService().getGroupMembers(conversation.getJid())) {
            // Each member becomes a pair of name and phone, which the adapter filters and the
            // delegate reads back.
            members.add(new Pair<>(member.getName(), member.getPhone()));
        }
        final RelativeLayout box = new RelativeLayout(getActivity());
        ListView list = new ListView(getActivity());
        box.addView(list);
        box.setVisibility(View.GONE);
        ViewGroup input = (ViewGroup) messageEdit.getParent();
        ((ViewGroup) input.getParent()).addView(box, ((ViewGroup) input.getParent()).indexOfChild(input));
        final FilterableContactsAdapter adapter = new FilterableContactsAdapter(getActivity(), members, list);
        list.setAdapter(adapter);
        adapter.setDelegate(item -> {
            Pair<?, ?> member = (Pair<?, ?>) item;
            Editable text = messageEdit.getText();
            // Replaces everything after the last "@" with the name, or with the phone when the
            // name is empty, plus a space. For example, "hi @an" with Anna picked becomes "hi
            // @Anna ". The trailing space then hides the box on the next text change.
            text.replace(text.toString().lastIndexOf('@') + 1, text.length(), (member.first.toString().isEmpty() ? member.second : member.first) + " ");
        });
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int at = s.toString().lastIndexOf('@');
                // Suggestions show only while text follows the last "@" without a space. For "hi
                // @an", at is 3 and the filter gets "an". For "hi @Anna x", a space follows the
                // "@", so the box hides.
                boolean typing = at >= 0 && s.toString().indexOf(' ', at) < 0;
                box.setVisibility(typing ? View.VISIBLE : View.GONE);
                if (typing) {
                    adapter.getFilter().filter(s.subSequence(at + 1, s.length()));
                }
            }
        });
    }

    /** Shows the sticker panel (made when first shown) or hides it. */
    private void toggleStickerPanel() {
        View panel = getView().findViewById(R.id.sticker_panel_container);
        if (getChildFragmentManager().findFragmentById(R.id.sticker_panel_container) == null) {
            // commitNow adds the fragment at once, so the panel is filled before its visibility
            // flips. Later toggles reuse it.
            getChildFragmentManager().beginTransaction().add(R.id.sticker_panel_container, new StickerPanelFragment()).commitNow();
        }
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** A sticker picked in the panel is sent to the chat as a sticker message. */
    @Override
    public void onStickerSelected(String stickerName) {
        if (conversation.getJid() != null) {
            // The sticker's name travels as the message text. A chat without a jid gets nothing.
            getMessagingService().sendMessageWithType(conversation.getJid(), stickerName, "", ZangiMessage.TYPE_STICKER);
        }
    }

    /** A sticker message's image, from its pack's folder. */
    private View stickerRow(ZangiMessage message) {
        ImageView image = new ImageView(getActivity());
        // The sticker's file is found by its name plus ".png". When no such file exists, the row
        // still shows, with no picture but with the name as its description.
        File file = getStickerService().getStickerFolder(message.getMsg() + ".png", getActivity());
        if (file != null && file.isFile()) {
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
        image.setScaleType(message.isIncoming() ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_END);
        image.setContentDescription(message.getMsg());
        return image;
    }

    /** The name given to the chat, else the contact's name, else the number. */
    private String getTitle() {
        if (conversation.displayName != null) {
            return conversation.displayName;
        }
        if (conversation.getConversationName() != null) {
            return conversation.getConversationName();
        }
        // With no name and no number the title is empty. A contact whose name is null still falls
        // back to the number.
        if (conversation.getNumber() == null) {
            return "";
        }
        ZangiContact contact = getContactService().getContactByNumber(conversation.getNumber());
        return contact != null && contact.getName() != null ? contact.getName() : conversation.getNumber();
    }

    /** Closes the chat, back to the screen under it. */
    public void handleBackPress() {
        // While the viewer is shown, back closes it into openedThumb instead of leaving the chat.
        if (slideView.isShown()) {
            getView().startAnimation(new ImagePreviewAnimation(openedThumb, slideView, true, getView(), 250, false, false));
            return;
        }
        getFragmentManager().popBackStack();
    }

    /** Told the outcome of a question, such as whether a number got blocked. */
    public interface BooleanCallback {
        void callback(boolean value);
    }
}
