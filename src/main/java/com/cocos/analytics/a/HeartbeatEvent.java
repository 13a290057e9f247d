package com.cocos.analytics.a;

import android.content.Context;

/**
 * The heartbeat event, naming the app that is alive.
 */
public final class HeartbeatEvent extends Event
{
  public HeartbeatEvent(Context context)
  {
    super("heartbeat");
    // The package name tells which app sent the heartbeat.
    put("package", context.getPackageName());
  }
}
