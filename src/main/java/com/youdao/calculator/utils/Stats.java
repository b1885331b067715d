/*
 * init sets the endpoint and creates the sender. The do*Event methods funnel into send, which
 * builds the form body on the sender thread and posts it through HttpUtils.
 */
package com.youdao.calculator.utils;

import android.content.Context;
import android.util.Log;

import com.youdao.calculator.agent.Agent;
import com.youdao.calculator.agent.Env;
import com.youdao.calculator.constant.HttpConsts;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Page, action and keyboard events, posted one by one from a single background thread to the log
 * endpoint (the test one when debug is on). The body is the common query of Agent plus
 * type, action, value and time. Calls before init do nothing; a failed send drops the event.
 */
public class Stats {
    private static final String TAG = "stats";

    private static volatile String mUrl = null;
    private static ExecutorService mSender = null;

    public static synchronized void init(Context ctx, boolean isDebug) {
        // Another init call switches the endpoint; the sender thread is created only once.
        mUrl = isDebug ? HttpConsts.STATS_URL_LOG_TEST : HttpConsts.STATS_URL_LOG;
        if (mSender == null) {
            // A single thread sends events one at a time in the order they were queued.
            mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stats");
                    // A daemon thread does not keep the process alive.
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    public static void doPageEvent(String page) {
        send("page", page, null);
    }

    public static void doActionEvent(String action) {
        send("action", action, null);
    }

    public static void doActionEvent(String action, String value) {
        send("action", action, value);
    }

    public static void doKeyboardEvent(String key) {
        send("keyboard", key, null);
    }

    public static void doKeyboardEvent(String key, String formula) {
        send("keyboard", key, formula);
    }

    private static void send(final String type, final String action, final String value) {
        try {
            // Both are read once, so this call works with one consistent endpoint and sender.
            final String url = mUrl;
            final ExecutorService sender = mSender;
            if (url == null || sender == null) {
                return;
            }
            // Taken when the event happens, not when it is sent.
            final long time = System.currentTimeMillis();
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuilder data = new StringBuilder();
                        Agent agent = Env.agent();
                        try {
                            if (agent != null) {
                                // The common part, when present, comes first and is joined with
                                // "&".
                                data.append(agent.getCommonInfoWithoutAnd()).append("&");
                            }
                        } catch (Throwable t) {
                            // no package info: the event goes without the common part
                        }
                        data.append("type=").append(type);
                        // Action and value are URL-encoded, and null becomes empty. Type is one of
                        // the fixed words.
                        data.append("&action=").append(URLEncoder.encode(action == null ? "" : action, "UTF-8"));
                        data.append("&value=").append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                        data.append("&time=").append(time);
                        // The reply is ignored; a non-2xx status throws and the event is dropped
                        // below.
                        new HttpUtils().connectForString(new URL(url), data);
                    } catch (Throwable t) {
                        Log.d(TAG, "dropped " + type + " " + action + ": " + t);
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
