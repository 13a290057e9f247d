package com.cocos.analytics.b;

/**
 * After addEvent: moves the pending events to the database.
 */
final class e implements Runnable
{
  private final EventManager manager;
  
  e(EventManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    this.manager.saveEventsToDatabase();
  }
}
