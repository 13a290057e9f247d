package com.cocos.analytics.b;

import com.cocos.analytics.c.AnalyticsLog;

/**
 * Every 30 s: moves pending events to the database and starts an upload.
 */
final class UploadCheckTask implements Runnable
{
  private final EventManager manager;
  
  UploadCheckTask(EventManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    // An exception would end the schedule, so it is only logged.
    try
    {
      // The manager owns the pending events and starts the upload.
      EventManager.checkAndUploadLog(this.manager);
    }
    catch (Exception ex)
    {
      AnalyticsLog.exception(ex);
    }
  }
}
