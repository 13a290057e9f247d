package com.cocos.analytics.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name, the time it happened and its own values.
 */
public class c
{
  private final JSONObject json = new JSONObject();
  
  public c(String name)
  {
    try
    {
      this.json.put("event", name);
      this.json.put("ts", System.currentTimeMillis());
    }
    catch (JSONException ex)
    {
      com.cocos.analytics.c.b.a(ex);
    }
  }
  
  public final c a(String key, Object value)
  {
    try
    {
      this.json.put(key, value);
    }
    catch (JSONException ex)
    {
      com.cocos.analytics.c.b.a(ex);
    }
    return this;
  }
  
  public final JSONObject b()
  {
    return this.json;
  }
}
