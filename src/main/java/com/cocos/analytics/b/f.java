package com.cocos.analytics.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event database: records waiting for upload, oldest first.
 */
public final class f
{
  private static final String DB_NAME = "cocos_analytics.db";
  private static final String TABLE = "events";
  private static SQLiteDatabase db = null;
  
  /**
   * Opens the database in the agent's context; it stays closed before the agent is started.
   */
  public static synchronized void a()
  {
    if (b()) {
      return;
    }
    Context context = CAAgent.sharedInstance().getContext();
    if (context == null) {
      return;
    }
    try
    {
      db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, record BLOB)");
    }
    catch (Exception ex)
    {
      com.cocos.analytics.c.b.a(ex);
      db = null;
    }
  }
  
  static synchronized boolean b()
  {
    return db != null && db.isOpen();
  }
  
  static synchronized int c()
  {
    return (int) DatabaseUtils.queryNumEntries(db, TABLE);
  }
  
  static synchronized void a(String type, byte[] record)
  {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("record", record);
    db.insert(TABLE, null, values);
  }
  
  /**
   * Up to limit records by id, oldest first.
   */
  static synchronized Map<Long, byte[]> d(int limit)
  {
    Map<Long, byte[]> records = new LinkedHashMap<>();
    try (Cursor cursor = db.query(TABLE, new String[] { "id", "record" }, null, null, null, null, "id", String.valueOf(limit)))
    {
      while (cursor.moveToNext()) {
        records.put(cursor.getLong(0), cursor.getBlob(1));
      }
    }
    return records;
  }
  
  /**
   * Deletes the records up to and including maxId.
   */
  static synchronized void e(long maxId)
  {
    db.delete(TABLE, "id <= ?", new String[] { String.valueOf(maxId) });
  }
}
