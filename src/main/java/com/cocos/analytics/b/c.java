package com.cocos.analytics.b;

/**
 * Every 60 s: adds a heartbeat event while heartbeats are on.
 */
final class c implements Runnable
{
  private final EventManager manager;
  
  c(EventManager manager)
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
      com.cocos.analytics.c.b.a(ex);
    }
  }
}
