// Stand-in for com.umeng.fb.model.Conversation (feedback service): replies kept on the device, synced with the feedback server at system property calc.server.base.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.umeng.fb.SyncListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reply list is changed only on the main thread. sync posts each unsent user reply (or, with
 * none, an empty one to fetch) as {@code POST {base}/feedback uid=..&content=..}; the server answers
 * the uid's whole conversation as a JSON array, whose dev replies not yet known are appended.
 * Every sync ends with onReceiveDevReply, with an empty list when nothing came or there is no server.
 */
public class Conversation {
    private static final String TAG = "Conversation";
    private static final String PREFS = "umeng_fb_conversation";
    private static final String KEY_REPLIES = "replies";
    private static final String KEY_UID = "uid";
    public static final String SERVER_BASE_PROPERTY = "calc.server.base";

    private static Conversation sDefault;

    private final SharedPreferences mPrefs;
    private final List<Reply> mReplyList = new ArrayList<Reply>();
    private String mUid;

    public static synchronized Conversation getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new Conversation(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sDefault;
    }

    private Conversation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            List<Reply> saved = new Gson().fromJson(mPrefs.getString(KEY_REPLIES, "[]"),
                    new TypeToken<List<Reply>>() {}.getType());
            if (saved != null) mReplyList.addAll(saved);
        } catch (Throwable e) {
            Log.w(TAG, "stored conversation unreadable", e);
        }
        try {
            mUid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        if (mUid == null || mUid.length() == 0) {
            mUid = mPrefs.getString(KEY_UID, null);
            if (mUid == null) {
                mUid = UUID.randomUUID().toString();
                mPrefs.edit().putString(KEY_UID, mUid).commit();
            }
        }
    }

    public List<Reply> getReplyList() {
        return mReplyList;
    }

    public void addUserReply(String content) {
        mReplyList.add(new Reply(Reply.TYPE_USER_REPLY, content, System.currentTimeMillis()));
        save();
    }

    public void sync(final SyncListener listener) {
        final List<Reply> toSend = new ArrayList<Reply>();
        for (Reply r : mReplyList) {
            if (!Reply.TYPE_DEV_REPLY.equals(r.type) && !r.sent && !r.sending) {
                r.sending = true;
                toSend.add(r);
            }
        }
        // The server address comes only from the system property calc.server.base, read at each
        // sync. When it is unset or empty, nothing is posted, pending replies stay unsent, and the
        // listener still gets an empty onReceiveDevReply, whereas the real feedback SDK syncs with
        // its own service.
        final String base = System.getProperty(SERVER_BASE_PROPERTY);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Reply> sent = new ArrayList<Reply>();
                String answer = null;
                if (base != null && base.length() > 0) {
                    try {
                        if (toSend.isEmpty()) {
                            answer = post(base, "");
                        }
                        for (Reply r : toSend) {
                            answer = post(base, r.content);
                            sent.add(r);
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "feedback sync failed", e);
                    }
                }
                final String lastAnswer = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSync(listener, toSend, sent, lastAnswer);
                    }
                });
            }
        }, "feedback-sync").start();
    }

    private void finishSync(SyncListener listener, List<Reply> toSend, List<Reply> sent, String answer) {
        List<Reply> received = new ArrayList<Reply>();
        try {
            for (Reply r : toSend) {
                r.sending = false;
            }
            for (Reply r : sent) {
                r.sent = true;
            }
            if (answer != null) {
                JsonArray array = JsonParser.parseString(answer).getAsJsonArray();
                for (JsonElement e : array) {
                    JsonObject o = e.getAsJsonObject();
                    if (!Reply.TYPE_DEV_REPLY.equals(o.get("type").getAsString())) continue;
                    Reply dev = new Reply(Reply.TYPE_DEV_REPLY, o.get("content").getAsString(),
                            o.get("created_at").getAsLong());
                    if (!hasReply(dev)) {
                        mReplyList.add(dev);
                        received.add(dev);
                    }
                }
            }
            save();
        } catch (Throwable e) {
            Log.w(TAG, "bad feedback answer", e);
        }
        try {
            if (listener != null) {
                if (!sent.isEmpty()) listener.onSendUserReply(sent);
                listener.onReceiveDevReply(received);
            }
        } catch (Throwable e) {
            Log.e(TAG, "sync listener failed", e);
        }
    }

    private boolean hasReply(Reply dev) {
        for (Reply r : mReplyList) {
            if (Reply.TYPE_DEV_REPLY.equals(r.type) && r.created_at == dev.created_at
                    && String.valueOf(r.content).equals(dev.content)) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        try {
            mPrefs.edit().putString(KEY_REPLIES, new Gson().toJson(mReplyList)).commit();
        } catch (Throwable e) {
            Log.w(TAG, "save failed", e);
        }
    }

    private String post(String base, String content) throws Exception {
        byte[] body = ("uid=" + URLEncoder.encode(mUid, "UTF-8") + "&content="
                + URLEncoder.encode(content == null ? "" : content, "UTF-8")).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/feedback").openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
