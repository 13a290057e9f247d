/*
 * Writes analytics messages to the Android log under one tag; exceptions go at error level with
 * their stack trace.
 */
package com.cocos.analytics.c;

import android.util.Log;

/**
 * Analytics log.
 */
public final class AnalyticsLog
{
  private static final String TAG = "CocosAnalytics";
  
  public static void exception(Throwable throwable)
  {
    Log.e(TAG, throwable.toString(), throwable);
  }
  
  public static void error(String message)
  {
    Log.e(TAG, message);
  }
  
  public static void debug(String message)
  {
    Log.d(TAG, message);
  }
}
