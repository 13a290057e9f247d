package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.c.AnalyticsLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the oldest stored records to the collector as one JSON array and deletes them once the
 * collector has answered 2xx; any other answer keeps them for the next round.
 */
final class UploadTask implements Runnable
{
  /**
   * At most 100 records go in one request; the rest wait for later rounds.
   */
  private static final int BATCH = 100;
  
  /**
   * EventManager hands itself over; the upload needs only the database and the agent.
   */
  UploadTask(EventManager manager)
  {
  }
  
  public final void run()
  {
    try
    {
      Map<Long, byte[]> records = EventDatabase.oldest(BATCH);
      if (records.isEmpty()) {
        return;
      }
      JSONArray events = new JSONArray();
      // The largest id sent; as the batch holds the oldest ids, deleting up to it removes the
      // records sent and no newer ones.
      long maxId = 0L;
      for (Map.Entry<Long, byte[]> record : records.entrySet())
      {
        // Each record is the UTF-8 JSON text of one event; a record that does not parse ends this
        // round with nothing deleted.
        events.put(new JSONObject(new String(record.getValue(), StandardCharsets.UTF_8)));
        maxId = Math.max(maxId, record.getKey());
      }
      // The collector URL is read on each run, as CAAgent.start set it.
      HttpURLConnection connection = (HttpURLConnection) new URL(CAAgent.sharedInstance().getCollectorUrl()).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream())
      {
        out.write(events.toString().getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode sends the request and waits for the answer; each phase is bounded by its
      // 10 s timeout.
      int code = connection.getResponseCode();
      connection.disconnect();
      // Any 2xx, e.g. 200 or 204, counts as accepted.
      if (code / 100 == 2)
      {
        EventDatabase.deleteUpTo(maxId);
        AnalyticsLog.debug("uploaded " + records.size() + " records");
      }
      else
      {
        AnalyticsLog.error("upload refused, code " + code);
      }
    }
    catch (Exception ex)
    {
      AnalyticsLog.exception(ex);
    }
  }
}
