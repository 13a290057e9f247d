package com.cocos.analytics.b;

import com.cocos.analytics.c.AnalyticsLog;

/**
 * Every 60 s: adds a heartbeat event while heartbeats are on.
 */
final class HeartbeatTask implements Runnable
{
  private final EventManager manager;
  
  HeartbeatTask(EventManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    try
    {
      EventManager.sendHeartbeat(this.manager);
    }
    catch (Exception ex)
    {
      // Only logged, so a failing heartbeat does not end the 60 s schedule.
      AnalyticsLog.exception(ex);
    }
  }
}
