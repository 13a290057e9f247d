package com.cocos.analytics.b;

/**
 * Every 30 s: moves pending events to the database and starts an upload.
 */
final class b implements Runnable
{
  private final EventManager manager;
  
  b(EventManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    // An exception would end the schedule, so it is only logged.
    try
    {
      EventManager.checkAndUploadLog(this.manager);
    }
    catch (Exception ex)
    {
      com.cocos.analytics.c.b.a(ex);
    }
  }
}
