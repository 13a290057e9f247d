package com.cocos.analytics;

import android.content.Context;

import com.cocos.analytics.b.EventDatabase;

/**
 * The analytics agent: holds the app context and the collector URL once started.
 */
public final class CAAgent
{
  private static final CAAgent instance = new CAAgent();
  /**
   * volatile so a thread other than the one calling start sees the flag once it is set.
   */
  private static volatile boolean inited = false;
  private Context context = null;
  private String collectorUrl = null;
  
  public static CAAgent sharedInstance()
  {
    return instance;
  }
  
  /**
   * Starts the agent and opens its event database; the EventManager stores and uploads events
   * only after this.
   */
  public static void start(Context context, String collectorUrl)
  {
    // The application context is kept rather than the caller's own context.
    instance.context = context.getApplicationContext();
    instance.collectorUrl = collectorUrl;
    // open reads the context set above, so it must come after it; inited is set only after the
    // open is tried.
    EventDatabase.open();
    inited = true;
  }
  
  public static boolean isInited()
  {
    return inited;
  }
  
  public Context getContext()
  {
    return this.context;
  }
  
  public String getCollectorUrl()
  {
    return this.collectorUrl;
  }
}
