/*
 * Buffers RUM events as strings in a deque and sends them to the log endpoint as newline-joined
 * bodies of at most 99 events per HTTP request. add appends and, once the deque reaches the
 * threshold, moves everything into a copy and flushes it; forceFlush does the same regardless of
 * size. save and restore move pending events to and from local storage across pause and resume.
 * Failed requests put their events back at the head of the deque, up to the 512-event limit. The
 * connection settings are static, so every instance and the static getters share the values passed
 * to the latest constructor.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Cache RUM events so that we can use the batch API.
 * <p/>
 * We should send less HTTP requests.
 */
public class RumEventQueue {

    private static final String LOG_TAG = "RumEventQueue";
    private static final String KEY_RUM_EVENTS = "Rum";
    private static final int QUEUE_LIMIT = 512;
    private static final int REQUEST_BATCH_SIZE = 99;
    /**
     * Used as its own lock in save, add, putBack and forceFlush; holds serialized events in
     * arrival order.
     */
    private final Deque<String> rumEventDeque;
    private static String appId, appTag, appKey, rumVersion, endpoint;
    private static int threshold;


    public RumEventQueue(String appId, String appTag, String appKey, String rumVersion, String endpoint, int threshold) {

        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;

        rumEventDeque = new LinkedBlockingDeque<String>();
    }

    /**
     * Splits the newline-joined string written by save back into events and re-adds each through
     * add, so QUEUE_LIMIT and the threshold flush apply; the stored copy is wiped afterwards.
     */
    public void restore() {
        String eventsString = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (eventsString != null) {
            String[] sEvents = eventsString.split("\\n");
            for (String s : sEvents) {
                add(s);
            }
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() != 0) {
                // Builds "\nA\nB" and then drops the leading newline, giving "A\nB" for restore to
                // split.
                String totalString = "";
                for (String ev : rumEventDeque) {
                    totalString += "\n" + ev;
                }
                totalString = totalString.substring(1);

                LocalStorageUtils.save(KEY_RUM_EVENTS, totalString);
                // Clearing after saving keeps the same events from being both stored and later
                // flushed from memory.
                rumEventDeque.clear();
            }
        }
    }

    public void add(RumBaseEvent e) {
        add(e.toString());
    }

    private void add(String s) {
        // At 512 queued events, new ones are dropped silently.
        if (rumEventDeque.size() >= QUEUE_LIMIT) {
            return;
        }

        synchronized (rumEventDeque) {
            rumEventDeque.add(s);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM queue size: " + rumEventDeque.size());

            // send request when reach threshold.
            if (rumEventDeque.size() >= threshold) {
                // copy to a temp deque, keeping the order from first to last.
                Deque<String> tempDeque = new LinkedBlockingDeque<String>(rumEventDeque);
                // The copy is taken and the deque cleared while the lock is held, so a concurrent
                // add starts a fresh batch instead of being sent twice.
                rumEventDeque.clear();
                flush(tempDeque);
            }
        }
    }

    /**
     * Re-queues a failed event at the head, and returns false at the limit so the caller stops.
     * Because callers walk a batch front to back, the batch re-enters in reverse order, ahead of
     * newer events.
     */
    private boolean putBack(String s) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            rumEventDeque.addFirst(s);
        }
        return true;
    }

    // forceflush: flush events directly, from a copy as add does, so sent events leave the queue
    public void forceFlush() {
        synchronized (rumEventDeque) {
            Deque<String> tempDeque = new LinkedBlockingDeque<String>(rumEventDeque);
            rumEventDeque.clear();
            flush(tempDeque);
        }
    }

    /**
     * All requests from one call share a timestamp and signature. Example: 250 events produce
     * requests with num=99, 99 and 52; the loop sends each full batch, and the block after the
     * loop sends the remainder.
     */
    public void flush(Deque<String> deque) {
        String timestampStr = "" + System.currentTimeMillis();
        String signature = ContextUtils.makeSignature(appTag, timestampStr, appKey);
        int count = 0;

        final List<String> events = new CopyOnWriteArrayList<String>();
        for (String ev : deque) {

            events.add(ev);
            count++;

            // send a request for every full batch
            if (count == REQUEST_BATCH_SIZE) {
                final String url = endpoint +
                        "?tag=" + appTag +
                        "&timestamp=" + timestampStr +
                        "&num=" + count +
                        "&signature=" + signature;

                // A copy is needed because events is cleared right after this, while the error
                // listener may run later.
                final List<String> batch = new CopyOnWriteArrayList<String>(events);
                ObterexStringRequest request = new ObterexStringRequest(url, TextUtils.join("\n", batch),
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, request: " + url);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                for (String ev : batch) {
                                    if (!putBack(ev)) {
                                        break;
                                    }
                                }

                            }
                        });

                // Requests are queued for asynchronous sending, so putBack in the listeners runs
                // after flush has returned.
                NetworkUtils.add(request);

                count = 0;
                events.clear();
            }

        }
        // don't send empty request
        if (count != 0) {
            // The remainder request uses events itself; it is not cleared afterwards, so the error
            // listener still sees these events.
            final String url = endpoint +
                    "?tag=" + appTag +
                    "&timestamp=" + timestampStr +
                    "&num=" + count +
                    "&signature=" + signature;

            ObterexStringRequest request = new ObterexStringRequest(url, TextUtils.join("\n", events),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                    "RUM events flushed, request: " + url);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                                    "RUM events flushed, request error: " + error.getMessage());
                            for (String ev : events) {
                                if (!putBack(ev)) {
                                    break;
                                }
                            }
                        }
                    });

            NetworkUtils.add(request);

        }
    }

    /**
     * Returns the value from the most recently constructed queue, or null before any queue exists.
     */
    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }
}
