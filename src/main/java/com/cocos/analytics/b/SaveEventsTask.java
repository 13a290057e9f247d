package com.cocos.analytics.b;

/**
 * After addEvent: moves the pending events to the database.
 */
final class SaveEventsTask implements Runnable
{
  private final EventManager manager;
  
  SaveEventsTask(EventManager manager)
  {
    this.manager = manager;
  }
  
  public final void run()
  {
    // Exceptions here are not caught, unlike in the scheduled tasks.
    this.manager.saveEventsToDatabase();
  }
}
