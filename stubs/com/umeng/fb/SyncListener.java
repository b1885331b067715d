// Stand-in for com.umeng.fb.SyncListener (feedback service): callbacks of Conversation.sync, on the main thread.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    void onSendUserReply(List<Reply> replyList);

    void onReceiveDevReply(List<Reply> replyList);
}
