package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.lang.ref.WeakReference;

/**
 * The chat screen: the conversation's title, its messages from storage (the user's own on the
 * right), a text field and send. A new chat without a number first asks for the number.
 * The conversation is the one the arguments' notification names, else the one last opened.
 */
public class ConversationFragment extends BaseScreenFragment {

    private SmsConversation conversation;
    private TextView titleView;
    private EditText numberEdit;
    private EditText messageEdit;
    private LinearLayout messagesList;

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
        MsgNotification notification = getArguments() == null ? null : (MsgNotification) getArguments().getParcelable(AppConstants.unreadMsgAction);
        if (notification != null) {
            conversation = getMessagingService().getConversationByJid(notification.getJid());
            ActiveScreen.Refs.setCurrentConversation(conversation);
        } else {
            conversation = ActiveScreen.Refs.getCurrentConversation();
        }
        ActiveScreen.INSTANCE.setConversationRef(new WeakReference<>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.conversation_title);
        numberEdit = (EditText) view.findViewById(R.id.conversation_number);
        messageEdit = (EditText) view.findViewById(R.id.message_edit);
        messagesList = (LinearLayout) view.findViewById(R.id.messages_list);
        numberEdit.setVisibility(conversation.getJid() == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.bibimessenger.bibi.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_SEND");
        filter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_UPDATE");
        getActivity().registerReceiver(messagesReceiver, filter);
        if (conversation.getJid() != null) {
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

    /** Sends the typed text; a new chat takes its number from the number field first. */
    private void send() {
        String text = messageEdit.getText().toString().trim();
        if (conversation.getJid() == null) {
            String number = numberEdit.getText().toString().trim();
            if (number.isEmpty()) {
                return;
            }
            conversation.setNumber(number);
            numberEdit.setVisibility(View.GONE);
        }
        if (text.isEmpty()) {
            showMessages();
            return;
        }
        messageEdit.setText("");
        getMessagingService().sendTextMessage(conversation.getJid(), text, conversation.isGroup(), null, null);
    }

    private void showMessages() {
        titleView.setText(getTitle());
        messagesList.removeAllViews();
        if (conversation.getJid() == null) {
            return;
        }
        for (ZangiMessage message : getMessagingService().getMessages(conversation.getJid(), 0, -1, null)) {
            TextView row = new TextView(getActivity());
            row.setText(message.getMsg());
            row.setPadding(16, 8, 16, 8);
            row.setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
            messagesList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final ScrollView scroll = (ScrollView) messagesList.getParent();
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /** The name given to the chat, else the contact's name, else the number. */
    private String getTitle() {
        if (conversation.displayName != null) {
            return conversation.displayName;
        }
        if (conversation.getConversationName() != null) {
            return conversation.getConversationName();
        }
        if (conversation.getNumber() == null) {
            return "";
        }
        ZangiContact contact = getContactService().getContactByNumber(conversation.getNumber());
        return contact != null && contact.getName() != null ? contact.getName() : conversation.getNumber();
    }

    /** Closes the chat, back to the screen under it. */
    public void handleBackPress() {
        getFragmentManager().popBackStack();
    }

    /** Told the outcome of a question, such as whether a number got blocked. */
    public interface BooleanCallback {
        void callback(boolean value);
    }
}
