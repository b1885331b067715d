// Stand-in for com.umeng.fb.model.Reply (feedback service): one message of the conversation.
package com.umeng.fb.model;

public class Reply {
    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";

    public String type;
    public String content;
    /** epoch milliseconds */
    public long created_at;
    /** user replies only: accepted by the server */
    boolean sent;
    /** user replies only: being posted by a running sync */
    transient boolean sending;

    Reply(String type, String content, long createdAt) {
        this.type = type;
        this.content = content;
        this.created_at = createdAt;
    }
}
