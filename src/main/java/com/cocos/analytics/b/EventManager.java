/*
 * Buffers analytics events in memory, writes them to a database and starts uploads in the
 * background. addEvent queues an event's JSON under a lock shared by all instances and schedules a
 * save on the single scheduler thread, which also runs the periodic tasks. checkAndUploadLog
 * flushes the buffer and submits an upload to a separate single-thread executor, but only when
 * records exist and no earlier upload is still running. Heartbeat events are added only while the
 * heartbeat flag is set.
 */
package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.a.Event;
import com.cocos.analytics.a.HeartbeatEvent;
import com.cocos.analytics.c.AnalyticsLog;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventManager
{
  /**
   * Static, so every EventManager instance serialises its buffer swaps against the same monitor.
   */
  private static final Object lock = new Object();
  private ScheduledExecutorService scheduler = null;
  ExecutorService uploadExecutor = null;
  /**
   * Null until the first upload is submitted. checkAndUploadLog reads it to avoid overlapping
   * uploads.
   */
  Future uploadTask = null;
  private JSONArray pendingEvents = new JSONArray();
  
  boolean heartbeatEnabled = false;
  
  public EventManager()
  {
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
    // Both tasks run on the one scheduler thread: the upload check every 30 s and the heartbeat
    // every 60 s, each after an equal first delay.
    this.scheduler.scheduleWithFixedDelay(new UploadCheckTask(this), 30L, 30L, TimeUnit.SECONDS);
    this.scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 60L, 60L, TimeUnit.SECONDS);
    this.uploadExecutor = Executors.newSingleThreadExecutor();
  }
  
  // Flushes pending events to the database and starts an upload if records exist and none is running.
  static void checkAndUploadLog(EventManager manager)
  {
    AnalyticsLog.debug("checkAndUploadLog");
    if (!CAAgent.isInited()) {
      return;
    }
    if (!EventDatabase.isOpen()) {
      EventDatabase.open();
    }
    // Checked again because open may leave the database closed. In that case nothing is flushed,
    // and events stay in memory.
    if (!EventDatabase.isOpen())
    {
      AnalyticsLog.error("checkAndUploadLog, database is not open!");
      return;
    }
    manager.saveEventsToDatabase();
    if (EventDatabase.count() != 0 && (manager.uploadTask == null || manager.uploadTask.isDone())) {
      manager.uploadTask = manager.uploadExecutor.submit(new UploadTask(manager));
    }
  }
  
  static void sendHeartbeat(EventManager manager)
  {
    // Off by default, so no heartbeat is sent until startHeartbeat sets the flag.
    if (!manager.heartbeatEnabled) {
      return;
    }
    AnalyticsLog.debug("send heartbeat event");
    Context context = CAAgent.sharedInstance().getContext();
    if (context != null) {
      manager.addEvent(new HeartbeatEvent(context));
    }
  }
  
  private synchronized void addRecordToDatabase(String type, String record)
  {
    if (!EventDatabase.isOpen())
    {
      AnalyticsLog.error("addRecordToDataBase, database init failed!");
      return;
    }
    EventDatabase.insert(type, toUtf8Bytes(record));
  }
  
  private static byte[] toUtf8Bytes(String value)
  {
    if (value == null) {
      return null;
    }
    try
    {
      return value.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex) {}
    return null;
  }
  
  final void saveEventsToDatabase()
  {
    if (this.pendingEvents == null) {
      return;
    }
    synchronized (lock)
    {
      for (int i = 0; i < this.pendingEvents.length(); i++) {
        try
        {
          addRecordToDatabase("userEvent", this.pendingEvents.get(i).toString());
        }
        catch (JSONException ex)
        {
          AnalyticsLog.exception(ex);
        }
      }
      // The buffer is replaced even when some elements failed, so a failed element is dropped
      // rather than retried.
      this.pendingEvents = new JSONArray();
    }
  }
  
  public final void destroy()
  {
    AnalyticsLog.debug("destroy...");
    saveEventsToDatabase();
    // Pending events are written first. After shutdown, any later addEvent call would have its
    // execute call rejected by the scheduler.
    this.scheduler.shutdown();
    this.uploadExecutor.shutdown();
  }
  
  public final void addEvent(Event event)
  {
    if (this.pendingEvents == null) {
      return;
    }
    synchronized (lock)
    {
      // Events are queued under the same lock as the flush. The save task then runs on the
      // scheduler thread rather than on the caller's thread.
      this.pendingEvents.put(event.toJson());
      this.scheduler.execute(new SaveEventsTask(this));
    }
  }
  
  public final void stopHeartbeat()
  {
    this.heartbeatEnabled = false;
  }
  
  public final void startHeartbeat()
  {
    this.heartbeatEnabled = true;
  }
}
