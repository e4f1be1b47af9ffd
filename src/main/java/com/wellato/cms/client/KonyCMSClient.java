package com.wellato.cms.client;

import com.wellato.cms.common.KonyCMSException;
import com.wellato.cms.services.metrics.MetricsService;

import java.io.File;
import java.util.Hashtable;

/**
 * The start of the library: init once with the two report URLs and a data folder, then take the
 * metrics service.
 */
public class KonyCMSClient
{
  /** The app reports through it that it went to the background and came back. */
  public static ApplicationStatus applicationStatus;

  private static StorageManager storageManager;

  private static MetricsService metricsService;

  /**
   * Opens the database and the stored items in dataDir and posts the launch session. A failure is
   * logged and kept, and getMetricsService() then throws it.
   */
  public static synchronized void init(String sessionURL, String customURL, File dataDir)
  {
    // These are reset first, so a failed re-init does not leave the previous configuration or
    // service in place.
    KonyCMSSettings.reportConfiguration = null;
    KonyCMSSettings.currentException = null;
    metricsService = null;
    try
    {
      dataDir.mkdirs();
      SQLiteUtil.open(dataDir);
      storageManager = new StorageManager(dataDir);
      // A fresh ApplicationStatus has no listeners, so captureSessionInfo(true) attaches this
      // service's listener.
      applicationStatus = new ApplicationStatus();
      Hashtable<String, String> reportConfiguration = new Hashtable<String, String>();
      reportConfiguration.put("sessionurl", sessionURL);
      reportConfiguration.put("customurl", customURL);
      // This must be set before the service is built, because the MetricsServiceImpl constructor
      // throws while it is null.
      KonyCMSSettings.reportConfiguration = reportConfiguration;
      MetricsServiceImpl service = new MetricsServiceImpl();
      // Assigned before captureSessionInfo, so if that throws, the exception is recorded and this
      // service is still returned.
      metricsService = service;
      service.captureSessionInfo(true);
    }
    catch(Exception e)
    {
      KonyLogger.getSharedInstance().logException("init failed", e);
      KonyCMSSettings.currentException = e;
    }
  }

  public static synchronized MetricsService getMetricsService() throws KonyCMSException
  {
    // With no service, a new one is built. Its constructor throws the recorded init exception or
    // "Call Init First".
    if(metricsService == null)
    {
      metricsService = new MetricsServiceImpl();
    }
    return metricsService;
  }

  static StorageManager getStorageManager()
  {
    return storageManager;
  }
}
