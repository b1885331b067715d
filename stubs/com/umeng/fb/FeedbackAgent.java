// Stand-in for com.umeng.fb.FeedbackAgent (feedback service): hands out the device's one conversation.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    /** The same conversation for the whole process, loaded from app-private storage on first use. */
    public Conversation getDefaultConversation() {
        return Conversation.getDefault(mContext);
    }
}
