/*
 * Builds one analytics event as a JSON object holding the name under "event" and the creation time
 * in milliseconds under "ts". put adds a value and returns the event for chaining; toJson hands
 * out that same object.
 */
package com.cocos.analytics.a;

import com.cocos.analytics.c.AnalyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name, the time it happened and its own values.
 */
public class Event
{
  private final JSONObject json = new JSONObject();
  
  public Event(String name)
  {
    try
    {
      this.json.put("event", name);
      this.json.put("ts", System.currentTimeMillis());
    }
    catch (JSONException ex)
    {
      AnalyticsLog.exception(ex);
    }
  }
  
  public final Event put(String key, Object value)
  {
    try
    {
      this.json.put(key, value);
    }
    catch (JSONException ex)
    {
      // A failed put is only logged, so the event keeps the values it already had.
      AnalyticsLog.exception(ex);
    }
    return this;
  }
  
  public final JSONObject toJson()
  {
    return this.json;
  }
}
