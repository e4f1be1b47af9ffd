package com.wellato.cms.client;

import java.util.Hashtable;

/**
 * Shared static state, set by KonyCMSClient.init and read by MetricsServiceImpl.
 */
class KonyCMSSettings
{
  /** The report URLs under "sessionurl" and "customurl"; null until an init succeeds. */
  static Hashtable<String, String> reportConfiguration;

  /** The exception of the last failed init. */
  static Exception currentException;
}
