/*
 * Keeps analytics records in a private SQLite table whose autoincrement id grows with each insert,
 * so lower ids are older records. The agent's start opens the shared handle. The package-private
 * members all use that handle under the class lock and assume open has already succeeded.
 */
package com.cocos.analytics.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.c.AnalyticsLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event database: records waiting for upload, oldest first.
 */
public final class EventDatabase
{
  private static final String DB_NAME = "cocos_analytics.db";
  private static final String TABLE = "events";
  private static SQLiteDatabase db = null;
  
  /**
   * Opens the database in the agent's context; it stays closed before the agent is started.
   */
  public static synchronized void open()
  {
    // A repeated call keeps the handle that is already open.
    if (isOpen()) {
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
      AnalyticsLog.exception(ex);
      // On failure the handle stays null, so isOpen reports false and a later open can try again.
      db = null;
    }
  }
  
  static synchronized boolean isOpen()
  {
    return db != null && db.isOpen();
  }
  
  static synchronized int count()
  {
    return (int) DatabaseUtils.queryNumEntries(db, TABLE);
  }
  
  static synchronized void insert(String type, byte[] record)
  {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("record", record);
    db.insert(TABLE, null, values);
  }
  
  /**
   * Up to limit records by id, oldest first.
   */
  static synchronized Map<Long, byte[]> oldest(int limit)
  {
    Map<Long, byte[]> records = new LinkedHashMap<>();
    // Orders by id with the limit passed as text. For limit 100 and stored ids 5 to 300, it
    // returns ids 5 to 104, and the LinkedHashMap keeps that order for the caller.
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
  static synchronized void deleteUpTo(long maxId)
  {
    // Ids only grow, so deleting up to the largest id of a batch removes that batch and leaves
    // every record inserted after it.
    db.delete(TABLE, "id <= ?", new String[] { String.valueOf(maxId) });
  }
}
