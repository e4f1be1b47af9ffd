/*
 * Declares the public metrics API: custom reports, the user and session ids, the flow tag, event
 * buffering settings and batch size, events, errors and handled exceptions, and flushing or
 * listing the buffered events.
 */
package com.wellato.cms.services.metrics;

import com.wellato.cms.common.KonyCMSException;

import java.util.Hashtable;
import java.util.Vector;

public interface MetricsService
{
  /**
   * The tests expect an event's "evttype" to hold this name, e.g. EVENT_TYPE_EXCEPTION for a
   * handled exception.
   */
  enum EventType
  {
    EVENT_TYPE_SERVICE_REQUEST, EVENT_TYPE_SERVICE_RESPONSE, EVENT_TYPE_ERROR, EVENT_TYPE_EXCEPTION, EVENT_TYPE_CRASH
  }

  enum EventConfigType
  {
    INSTANT, BUFFER
  }

  void sendCustomMetrics(String groupId, Object reportData);

  void setUserId(String userId);

  void setEventConfig(EventConfigType confType, int eventBufferAutoFlushCount, int eventBufferMaxCount)
      throws KonyCMSException;

  void setBatchSize(int batchSize) throws KonyCMSException;

  void setFlowTag(String flowTag) throws KonyCMSException;

  String getFlowTag();

  void clearFlowTag();

  void reportError(String errorcode, String errorType, String errorMessage, String errorDetails)
      throws KonyCMSException;

  void reportHandledException(String exceptionCode, String exceptionType, String exceptionMessage,
      String exceptionDetails) throws KonyCMSException;

  void sendEvent(EventType eventType, String eventSubType, String formID, String widgetID, String flowTag,
      String metaData) throws KonyCMSException;

  void flushEvents();

  /**
   * The example polls this until it is empty to tell that a flush has been sent.
   */
  Vector<Hashtable> getEventsInBuffer();

  void setSessionId(String sessionID);
}
