/*
 * Buffers BI event strings in two in-memory deques, one for Core and one for Custom, and posts
 * them as newline-joined bodies to a signed endpoint URL. Events are sent once a queue reaches the
 * threshold, or when forceFlush is called. add caps each queue by dropping the oldest entries,
 * takeAll snapshots and clears a queue under its lock, flush cuts the snapshot into batches, and
 * sendBIData issues each request through NetworkUtils. When a request fails, its lines are pushed
 * back to the front of the queue. saveAll persists the queues to local storage, or to database
 * rows in offline mode, and restoreAll reloads only the local-storage copy. The constructor writes
 * static configuration that every instance shares.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理BI事件上传的类
 */
public class BiEventQueue {
    private final static String LOG_TAG = BiEventQueue.class.getSimpleName();
    /**
     * Maximum entries per deque: add drops head entries to make room, and putBack refuses to add
     * once this size is reached.
     */
    private static final int QUEUE_LIMIT = 512;
    /**
     * Line count per request in flush; the failure handler also uses it as the queue size at which
     * an offline queue is moved to the database.
     */
    private static final int REQUEST_BATCH_SIZE = 99;
    /**
     * These static fields are overwritten by each construction and read by sendBIData and the
     * static getters.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;

    private static String endpoint;

    /**
     * 触发上报的队列长度阈值
     */
    private static int threshold;

    private final Deque<String> kpiEventDeque;

    private final Deque<String> customEventDeque;


    /**
     * 事件队列
     *
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BiEventQueue(String appTag, String appKey, String dataVersion, String endpoint, int threshold) {
        BiEventQueue.appTag = appTag;
        BiEventQueue.appKey = appKey;
        BiEventQueue.dataVersion = dataVersion;
        BiEventQueue.endpoint = endpoint;
        BiEventQueue.threshold = threshold;
        // The deques are unbounded here, and QUEUE_LIMIT is enforced only by add and putBack.
        // Compound steps lock on the deque object itself.
        this.kpiEventDeque = new LinkedBlockingDeque<>();
        this.customEventDeque = new LinkedBlockingDeque<>();
    }

    /**
     * 初始化加载持久化数据的BI事件
     */
    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    /**
     * 把持久化保存在磁盘中的Event恢复到队列
     */
    private void restore(EventTag tag) {
        // The stored text is split on newlines, and each line is re-added on its own, so a restore
        // can itself trigger a flush once the threshold is reached.
        String backData = LocalStorageUtils.retrieve(tag.name(), null);
        if (backData != null) {
            String[] backArr = backData.split("\\n");
            for (String event : backArr) {
                add(tag, event, 1);
            }
        }
        // Storage is wiped even when nothing was stored, so a later restore cannot replay the same
        // events.
        LocalStorageUtils.wipe(tag.name());
    }

    /**
     * 保存到内存中Event
     */
    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    /**
     * 把内存中的队列Event持久化到磁盘中, 可以中断的时候恢复
     */
    private void save(EventTag tag) {
        Deque<String> deque = getDequeByTag(tag);
        // Holding the lock makes a concurrent add wait until the queue is persisted and cleared.
        synchronized (deque) {
            if (deque.size() != 0) {
                String s = TextUtils.join("\n", deque);
                // In offline mode the joined text becomes one database row, stamped with app live
                // time and the tag suffix, plus the user id when a user is present. Otherwise it
                // goes to local storage, keyed by the tag name that restore reads.
                if (ContextUtils.isOffLineMode()) {

                    UserInfo currentUser = ContextUtils.getCurrentUser();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Obterex warn] end save to DB Trace event tag:" + tag.getTagSuffix() + "  size:" + deque.size());
                    BiBean bean = new BiBean();
                    bean.setBiJson(s);
                    bean.setTimeStamp(SystemUtil.getAppLiveTime());
                    bean.setTag(tag.getTagSuffix());
                    if (currentUser != null) {
                        bean.setFpid(currentUser.getUid());
                    }
                    ObterexDBInstance.getInstance().addBiBean(bean);
                } else {
                    LocalStorageUtils.save(tag.name(), s);
                }
                // The queue is cleared in both branches, so persisted events are not also sent
                // from memory.
                deque.clear();
            }

        }
    }

    /**
     * 添加BI事件的数据，如果到达阀值就上传
     */
    public void add(BiBaseEvent eventBase) {
        add(eventBase.getEventTag(), eventBase.toString(), 1);
    }


    /**
     * 添加BI事件的数据，如果到达阀值就上传
     */
    public void add(EventTag tag, String eventStr, int count) {
        Deque<String> deque = getDequeByTag(tag);

        synchronized (deque) {
            // With 512 entries queued, one head entry is removed before the new event is appended,
            // leaving the size at 512.
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }
            deque.add(eventStr);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, tag.name() + " queue size: " + deque.size());
        }
        // The size is read after the lock is released. takeAll locks again, so the snapshot
        // includes anything added in between.
        if (deque.size() >= threshold) {
            flush(tag, takeAll(deque));

        }
    }


    /**
     * 如果上报BI事件失败，就重新填加到消息队列
     *
     */
    private boolean putBack(EventTag tag, String eventStr) {
        Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                return false;
            }
            deque.addFirst(eventStr);
        }
        return true;
    }

    /**
     * 手动强制发送事件
     */
    public void forceFlush() {
        if (this.kpiEventDeque != null && this.kpiEventDeque.size() > 0) {
            // As in add, the queue is copied and cleared, so sent events do not stay queued.
            flush(EventTag.Core, takeAll(this.kpiEventDeque));
        }
        if (this.customEventDeque != null && this.customEventDeque.size() > 0) {
            flush(EventTag.Custom, takeAll(this.customEventDeque));
        }
    }

    /**
     * Copies the queue and clears it under its lock, so an event added meanwhile is not lost.
     */
    private Deque<String> takeAll(Deque<String> deque) {
        synchronized (deque) {
            // The copy is what gets sent, and the original is emptied under the same lock, so
            // flush works on a private snapshot.
            Deque<String> newDeque = new LinkedBlockingDeque<>(deque);
            deque.clear();
            return newDeque;
        }
    }

    /**
     * 多个事件一并上报
     *
     */
    private void flush(final EventTag eventTag, Deque<String> deque) {
        // The batch split applies only when the snapshot holds at least 99 entries. Entries are
        // gathered and their lines counted, and a request goes out whenever the count reaches 99
        // or more. For example, 250 single-line entries go out as 99, 99, then 52. With fewer than
        // 99 entries, everything is sent in one request, so 50 entries of 3 lines each make one
        // 150-line request.
        CopyOnWriteArrayList<String> backData = new CopyOnWriteArrayList<>();

        if (deque != null && deque.size() > 0) {
            if (deque.size() >= REQUEST_BATCH_SIZE) {
                int nums = 0;
                for (String event : deque) {
                    backData.add(event);
                    nums += TextUtils.split(event, "\n").length;
                    if (nums >= REQUEST_BATCH_SIZE) {
                        // Collapses the blank lines left when joined entries already end or begin
                        // with a newline.
                        String message = TextUtils.join("\n", backData).replaceAll("\n\n", "\n");
                        sendBIData(nums, message, eventTag);
                        nums = 0;
                        backData.clear();

                    }
                }
                if (nums != 0) {
                    String message = TextUtils.join("\n", backData).replaceAll("\n\n", "\n");
                    sendBIData(nums, message, eventTag);
                }

            } else {
                String message = TextUtils.join("\n", deque).replaceAll("\n\n", "\n");
                sendBIData(message.split("\n").length, message, eventTag);
                backData.clear();

            }
        }
    }


    /**
     * 最终发送接口
     * {appTag}{tagSuffix}
     */
    private void sendBIData(int nums, final String message, final EventTag eventTag) {

        // An empty body sends no request.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The tag is appTag plus the suffix. The millisecond timestamp string is signed with
        // appKey, and num carries the line count passed in.
        String tag = appTag + eventTag.getTagSuffix();
        long timestamp = System.currentTimeMillis();
        String sign = ContextUtils.makeSignature(tag, timestamp + "", appKey);
        final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + nums + "&signature=" + sign;

        NetworkUtils.add(new ObterexStringRequest(url,
                message,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "BI events flushed success, request: " + url + "\n  message:" + message);
                        // Debug tracing runs on success and on failure alike.
                        traceBiTest(message, eventTag, url);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errorText = error.getLocalizedMessage();
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "BI events flushed fail, " + "onErrorResponse: " + errorText);
                        traceBiTest(message, eventTag, url);

                        try {
                            // The failed body is split back into single lines, which are requeued
                            // one at a time.
                            List<String> backData = Arrays.asList(message.split("\n"));

                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onErrorResponse backData size:%d \n url:%s \nmessage:%s \n", backData.size(), url, message));

                            for (String event : backData) {
                                Deque<String> deque = getDequeByTag(eventTag);
                                // This is checked on each line. If offline mode is on, the queue
                                // holds at least 99 entries and the error has text, the whole
                                // current queue is written as one database row and cleared before
                                // the line is requeued.
                                if (ContextUtils.isOffLineMode() && deque.size() >= REQUEST_BATCH_SIZE && !TextUtils.isEmpty(errorText)) {
                                    synchronized (deque) {
                                        String s = TextUtils.join("\n", deque).replaceAll("\n\n", "\n");

                                        UserInfo currentUser = ContextUtils.getCurrentUser();


                                        BiBean bean = new BiBean();
                                        bean.setBiJson(s);
                                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "deque size:" + deque.size());
                                        bean.setTimeStamp(SystemUtil.getAppLiveTime());
                                        bean.setTag(eventTag.getTagSuffix());
                                        if (currentUser != null) {
                                            bean.setFpid(currentUser.getUid());
                                        }
                                        ObterexDBInstance.getInstance().addBiBean(bean);
                                        deque.clear();
                                    }
                                }
                                // Once the queue is full, the remaining lines of this message are
                                // dropped.
                                if (!putBack(eventTag, event)) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during requeuing is only logged, so the lines not yet
                            // requeued are lost.
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, e.getLocalizedMessage());
                        }
                    }
                }));
    }

    /**
     * 调试输出事件流程
     */
    private void traceBiTest(String message, EventTag eventTag, String url) {
        // The whole message is parsed as a single JSON object to read its event field. If parsing
        // throws, the stack trace is printed and no entry is added to BiTestArray.
        if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {

            JSONObject biTestJson = new JSONObject();
            try {
                biTestJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));

                biTestJson.put("event_name", new JSONObject(message).getString("event"));

                biTestJson.put("url", url);
                biTestJson.put("event_param", message);

                LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "BITestJson:" + biTestJson.toString());
                ObterexBi.getInstance().BiTestArray.put(biTestJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * Any tag other than Core maps to the custom queue.
     */
    private Deque<String> getDequeByTag(EventTag tag) {
        Deque<String> deque;
        switch (tag) {
            case Core:
                deque = this.kpiEventDeque;
                break;
            case Custom:
                deque = this.customEventDeque;
                break;
            default:
                deque = this.customEventDeque;
                break;
        }
        return deque;
    }
}
