package com.wellato.cms.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The event buffer, the session, and the reports that are posted.
 */
class MetricsUtility
{
  /**
   * Static, so it holds events across calls to init; the tests clear it before each run.
   */
  static Vector<Hashtable> eventBuffer = new Vector<Hashtable>();

  /** The number of stored events that the next events report carries. */
  static int temp_batchSize;

  static String sessionId;

  /**
   * Sent as "sessiontype" in every report.
   */
  static String sessionType = "I";

  private static String groupId;

  static void setGroupId(String id)
  {
    groupId = id;
  }

  /**
   * Keeps the report data as JSON text until its custom report is sent.
   */
  static void setMetrics(Object reportData)
  {
    String json;
    if(reportData instanceof Hashtable)
    {
      json = new JSONObject((Hashtable)reportData).toString();
    }
    else if(reportData instanceof Vector)
    {
      json = new JSONArray((Vector)reportData).toString();
    }
    else
    {
      // Any other object, such as a String, is kept as its toString text, which getDeviceInfo
      // later parses as JSON.
      json = reportData.toString();
    }
    KonyCMSClient.getStorageManager().storeItem("konyCustomReportData", json);
  }

  static void captureBackgroundTime()
  {
    // Epoch milliseconds, boxed as a Long.
    KonyCMSClient.getStorageManager().storeItem("konyLastAccessTime", Long.valueOf(new Date().getTime()));
  }

  static void clearLastAccess()
  {
    KonyCMSClient.getStorageManager().removeItem("konyLastAccessTime");
  }

  static String getCurrentDateTime()
  {
    // A new formatter on each call, since SimpleDateFormat is not thread-safe; the result is UTC
    // with milliseconds and a literal Z.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Synchronized so two first callers cannot each create a different ID.
   */
  static synchronized String getSID()
  {
    if(sessionId == null)
    {
      sessionId = UUID.randomUUID().toString();
    }
    return sessionId;
  }

  /**
   * The report for a request: a session report begins a new session, a custom report carries the
   * group id and the stored data, and an events report the temp_batchSize oldest stored events.
   */
  static synchronized JSONObject getDeviceInfo(MetricsRequestType requestType)
  {
    StorageManager storage = KonyCMSClient.getStorageManager();
    JSONObject report = new JSONObject();
    if(requestType == MetricsRequestType.TYPE_SESSION)
    {
      // Dropping the ID makes getSID below create a fresh UUID, so every session report starts a
      // new session and replaces any ID set before.
      sessionId = null;
      // putOpt leaves the field out while no offline-session count is stored.
      report.putOpt("offlinesessions", storage.getItem("konyOfflineSessionsCount"));
    }
    else if(requestType == MetricsRequestType.TYPE_CUSTOM_METRICS)
    {
      report.put("groupid", groupId);
      Object reportData = storage.getItem("konyCustomReportData");
      if(reportData != null)
      {
        // The stored item is the JSON text from setMetrics; parsing it nests the data as an object
        // or array rather than a string.
        report.put("reportdata", new JSONTokener((String)reportData).nextValue());
      }
    }
    else
    {
      // Reused while set, so a resend of a failed batch carries the same request ID.
      if(BatchEventManager.requestID == null)
      {
        BatchEventManager.requestID = UUID.randomUUID().toString();
      }
      report.put("requestid", BatchEventManager.requestID);
      report.put("events", new JSONArray(BatchEventManager.getBatchEventsFromDB(temp_batchSize)));
    }
    report.put("reporttype", requestType.toString());
    report.put("sid", getSID());
    report.put("sessiontype", sessionType);
    // Left out while no user ID is stored.
    report.putOpt("userid", storage.getItem("konyUserID"));
    report.put("sdkversion", KonyCMSVersion.getSdkVersion());
    report.put("sdktype", KonyCMSVersion.getSdkType());
    report.put("platform", KonyCMSVersion.getPlatformType());
    report.put("os", System.getProperty("os.name"));
    report.put("osversion", System.getProperty("os.version"));
    report.put("ts", getCurrentDateTime());
    return report;
  }
}
