package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The chat screen.
 */
public class ConversationFragment extends BaseScreenFragment {

    /** Closes the chat, back to the screen under it. */
    public void handleBackPress() {
        getFragmentManager().popBackStack();
    }

    /** Told the outcome of a question, such as whether a number got blocked. */
    public interface BooleanCallback {
        void callback(boolean value);
    }

    // TODO(chat)
}
