/*
 * Records analytics for the client app: session starts, custom reports, and typed events such as
 * errors and exceptions. Events are checked and added to the shared in-memory buffer
 * MetricsUtility.eventBuffer. The buffer is copied into the CMSEvents SQLite table when it reaches
 * the auto-flush count, or at once for error and crash events. Rows are then posted in batches to
 * the "customurl" endpoint: a successful post deletes the batch and starts the next one, and a
 * failed post tags the batch with a request ID. Sessions are posted to "sessionurl". A new session
 * starts every 4 hours, and also on returning to the foreground after more than 30 minutes away.
 * The static flags make sure only one flush request is outstanding at a time, across all
 * instances.
 */
package com.wellato.cms.client;

import com.wellato.cms.common.KonyCMSException;
import com.wellato.cms.services.metrics.MetricsService;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MetricsServiceImpl implements MetricsService
{
  private static String TAG = "MetricsServiceImpl";

  /**
   * Default auto-flush threshold: once the buffer holds at least this many events, sendEvent
   * stores them in the DB and tries a flush. The two-argument setEventConfig replaces it.
   */
  private int eventBufferAutoFlushCount = 15;

  /**
   * Cap on events held in the buffer and in the DB together; sendEvent rejects new events once the
   * cap is reached. It is also the upper bound that setBatchSize accepts.
   */
  private int eventBufferMaxCount = 1000;

  private String confType = "BUFFER";

  /**
   * Starts as "" rather than null, so an event sent with a null flowTag argument still carries an
   * empty flowTag field unless setFlowTag(null) was called.
   */
  private String flowTag = "";

  /**
   * Field names of each event Hashtable; they become the JSON keys when the events are stored and
   * sent.
   */
  private final String KEY_EVENT_TYPE = "evttype";

  private final String KEY_EVENT_SUB_TYPE = "evtSubType";

  private final String KEY_FORM_ID = "formID";

  private final String KEY_WIDGET_ID = "widgetID";

  private final String KEY_FLOW_TAG = "flowTag";

  private final String KEY_SESSION_TAG = "SID";

  private final String KEY_TIMESTAMP_TAG = "ts";

  private final String KEY_METADATA = "metaData";

  /**
   * True while no flush POST is outstanding. It is cleared just before the POST and set again in
   * both callbacks. Being static, it is shared by every instance.
   */
  private static boolean flusheventsFlag = true;

  /**
   * Set by flushEvents so that a flush proceeds even below the batch size. It stays true through
   * the chain of success callbacks and is reset when the table is empty, when the request-ID
   * lookup fails, or on a POST error.
   */
  private static boolean forceFlushFlag = false;

  private TimerTask sessionExpiryTask;

  /**
   * Static, so all instances share one schedule. A cancelled Timer cannot schedule again, which is
   * why scheduleOrResetTimerTask replaces it rather than reusing it.
   */
  private static Timer sessionExpiryTimer = new Timer();

  /**
   * Fails fast when reportConfiguration was never set. If initialization recorded a
   * currentException, the thrown KonyCMSException is built from it; otherwise the message only
   * tells the caller to init first.
   */
  public MetricsServiceImpl() throws KonyCMSException
  {
    if(KonyCMSSettings.reportConfiguration == null)
    {
      if(KonyCMSSettings.currentException == null)
      {
        throw new KonyCMSException("Call Init First");
      }
      else
      {
        throw new KonyCMSException(KonyCMSSettings.currentException);
      }
    }
  }

  private void createSessionOnFgFromBg()
  {
    if(KonyCMSClient.getStorageManager().getItem("konyLastAccessTime") != null)
    {
      Date nowDate = new Date();
      Long lastAccessTime = (Long)KonyCMSClient.getStorageManager().getItem("konyLastAccessTime");
      // konyLastAccessTime is read as a Long of epoch milliseconds. The limit is 30 * 60 * 1000 =
      // 1,800,000 ms. For example, 31 minutes away gives 1,860,000, which starts a session;
      // exactly 30 minutes does not.
      long diff = nowDate.getTime() - lastAccessTime;
      // start a new session after 30 minutes in background
      if(diff > 30 * (60 * 1000))
      {
        sendNewIST(false);
      }
    }
  }

  public void captureSessionInfo(boolean newLaunch)
  {
    // Runs on every call, so the 4-hour period always counts from the most recent session start.
    scheduleOrResetTimerTask();
    if(newLaunch)
    {
      try
      {
        // The listener is added only when none are registered, so repeated launches do not
        // register it twice. Any exception here is logged and the session is still posted.
        if(KonyCMSClient.applicationStatus != null && KonyCMSClient.applicationStatus.listeners.size() == 0)
        {
          KonyCMSClient.applicationStatus.addListener(applicationStatusListener);
        }
      }
      catch(Exception e)
      {
        KonyLogger.getSharedInstance().logError("Exception while cancelling the timer : " + e.getMessage());
      }
    }
    try
    {
      // Posting failures are logged rather than thrown, so callers such as the timer task and the
      // foreground listener never see them.
      postSessionInfoInBackground();
    }
    catch(KonyCMSException e)
    {
      KonyLogger.getSharedInstance().logException("failed to post session info", e);
    }
  }

  /**
   * Both are cancelled: the task stops recurring, and the Timer's thread ends.
   */
  private void cancelTimerAndTask()
  {
    if(sessionExpiryTask != null)
    {
      sessionExpiryTask.cancel();
    }
    if(sessionExpiryTimer != null)
    {
      sessionExpiryTimer.cancel();
    }
  }
  private void scheduleOrResetTimerTask()
  {
    cancelTimerAndTask();
    sessionExpiryTimer = new Timer();
    // A TimerTask can be scheduled only once, so a fresh one is built for the fresh Timer. The
    // schedule then fires first after 4 * 60 * 60 * 1000 = 14,400,000 ms and repeats at that
    // period.
    createNewTimerTask();
    // start a new session every 4 hours
    sessionExpiryTimer.scheduleAtFixedRate(sessionExpiryTask, 4 * (60 * 60 * 1000), 4 * (60 * 60 * 1000));
  }

  private void createNewTimerTask()
  {
    sessionExpiryTask  = new TimerTask()
    {
      @Override
      public void run() {
        sendNewIST(false);
      }
    };
  }
  /**
   * Clears the last-access record first, then runs the full session capture, which also restarts
   * the 4-hour timer. Timer-driven calls run on the Timer's thread.
   */
  private void sendNewIST(boolean newLaunch)
  {
    MetricsUtility.clearLastAccess();
    captureSessionInfo(newLaunch);
  }


  /**
   * Posts the TYPE_SESSION device info to "sessionurl". On success the offline bookkeeping keys
   * are removed, and any events already in CMSEvents are flushed, so queued events go out once a
   * session post succeeds. On error the stored offline session count is increased.
   */
  private void postSessionInfoInBackground() throws KonyCMSException
	{
		String sessionURL = KonyCMSSettings.reportConfiguration.get("sessionurl");
		MetricsRequestType requestType = MetricsRequestType.TYPE_SESSION;

		Hashtable body = addSessionParams(requestType);

		INetworkMetricsCallback callback = new INetworkMetricsCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				KonyLogger.getSharedInstance().logDebug("Response body of network call : " + response);
				KonyCMSClient.getStorageManager().removeItem("konyOfflineAccessData");
				KonyCMSClient.getStorageManager().removeItem("konyOfflineSessionsCount");

        // Flush failures here are logged only; the session post has already succeeded.
        if(SQLiteUtil.getRecordInCMSTable("CMSEvents") > 0)
        {
          try
          {
            flushEventsInBackground();
          }
          catch(KonyCMSException e)
          {
            KonyLogger.getSharedInstance().logException("flushEventsInBackground failed", e);
          }
        }
			}

			@Override
			public void onError(String error)
			{
			        KonyLogger.getSharedInstance().logError("failed to post customreport" + error);
			        // Counts consecutive failed session posts. On the first failure nothing is
			        // stored yet, so 1 is stored and count stays 0. Later, a stored 499 becomes
			        // 500, which reaches the limit and is logged. Counting carries on past 500.
			        int count = 0;
			        int offlineCount = 1;
                                /* Updation of Count offline Data */
			        if(KonyCMSClient.getStorageManager().getItem("konyOfflineSessionsCount") != null)
			        {
			                        offlineCount = incrementOfflineSessionCount(offlineCount);
			                        count = offlineCount;
			        }
			        KonyCMSClient.getStorageManager().storeItem("konyOfflineSessionsCount", offlineCount);

			        if(count >= 500)
			        {
			                        KonyLogger.getSharedInstance().logDebug("Maximum Offline Sessions Exceeded " + count);
			        }
			}
		};
		MetricsNetworkUtility.POST(sessionURL, null, requestType, body, callback, null);
	}
  /**
   * The argument's value is overwritten: the result is always the stored Integer count plus one.
   */
  private int incrementOfflineSessionCount(int count){
    count = (Integer) KonyCMSClient.getStorageManager().getItem("konyOfflineSessionsCount");
    count = count + 1;
    return count;
  }



  @Override
  public void sendCustomMetrics(String groupId, Object reportData)
  {
    // Only non-null JSONArray, JSONObject, Vector or Hashtable data with a non-null groupId is
    // accepted. Anything else is logged and ignored, not thrown.
    if(!(groupId == null || reportData == null) && (reportData instanceof JSONArray || reportData instanceof JSONObject
        || reportData instanceof Vector || reportData instanceof Hashtable))
    {
      // A groupId of up to 250 characters is accepted; 251 or more drops the report with a debug
      // log.
      if(groupId.length() > 250)
      {
        KonyLogger.getSharedInstance().logDebug("groupId exceed the limit of 250 chars");
      }
      else
      {
        // The group ID and data are handed to MetricsUtility before posting; the post body itself
        // is built only from getDeviceInfo for TYPE_CUSTOM_METRICS.
        MetricsUtility.setGroupId(groupId);
        MetricsUtility.setMetrics(reportData);
        try
        {
          postCustomReportInBackground();
        }
        catch(KonyCMSException e)
        {
          KonyLogger.getSharedInstance().logException("postCustomReportInBackground failed", e);
        }
      }
    }
    else
    {
      KonyLogger.getSharedInstance().logDebug("Invalid Parameters to Kony.metric.sendCustomMetrics");
    }
  }
  /**
   * Posts to "customurl". On success the stored konyCustomReportData key is removed. On error the
   * failure is only logged and nothing retries here.
   */
  private void postCustomReportInBackground() throws KonyCMSException
	{
		String reportingURL = KonyCMSSettings.reportConfiguration.get("customurl");
		MetricsRequestType requestType = MetricsRequestType.TYPE_CUSTOM_METRICS;

		Hashtable body = addSessionParams(requestType);

		INetworkMetricsCallback callback = new INetworkMetricsCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				KonyLogger.getSharedInstance().logDebug("Response body of network call : " + response);
				KonyCMSClient.getStorageManager().removeItem("konyCustomReportData");
			}

			@Override
			public void onError(String error)
			{
				KonyLogger.getSharedInstance().logError("failed to post customreport" + error);
			}
		};
		MetricsNetworkUtility.POST(reportingURL, null, requestType, body, callback, null);
	}

  protected void removeUserId()
  {
    if(KonyCMSClient.getStorageManager().getItem("konyUserID") != null)
    {
      KonyCMSClient.getStorageManager().removeItem("konyUserID");
    }
  }
  @Override
  public void setUserId(String userId)
  {
    // Invalid IDs are logged and ignored, so an earlier stored user ID stays in place. Exactly 100
    // characters is accepted.
    if(userId == null)
    {
      KonyLogger.getSharedInstance().logDebug("Invalid Parameters to setUserId()");
    }
    else if(userId.length() > 100)
    {
      KonyLogger.getSharedInstance().logDebug("userId exceed the limit of 100 chars");
    }
    else
    {
      KonyCMSClient.getStorageManager().storeItem("konyUserID", userId);
    }
  }

  /**
   * Registered from captureSessionInfo on a new launch. Going to the background records the time
   * through MetricsUtility; coming back applies the 30-minute rule in createSessionOnFgFromBg.
   */
  ApplicationStatus.Listener applicationStatusListener = new ApplicationStatus.Listener()
      {

    @Override
    public void onBecameForeground() {
      KonyLogger.getSharedInstance().logDebug("inForeground");
      createSessionOnFgFromBg();
    }

    @Override
    public void onBecameBackground() {
      KonyLogger.getSharedInstance().logDebug("inbackground");
      MetricsUtility.captureBackgroundTime();
    }
      };

  /**
   * Every post in this class (session, custom report and event flush) sends the same shape: one
   * "konyreportingparams" entry holding the string form of the device info for that request type.
   */
  private Hashtable addSessionParams(MetricsRequestType requestType)
  {
    Hashtable sessionParams = new Hashtable<String, String>();
    sessionParams.put("konyreportingparams", MetricsUtility.getDeviceInfo(requestType).toString());
    return sessionParams;
  }

  @Override
  public void setEventConfig(EventConfigType confType, int eventBufferAutoFlushCount, int eventBufferMaxCount)
      throws KonyCMSException
  {
    // Only null is rejected here; the counts are checked and stored by the two-argument overload.
    if(confType == null)
    {
      throw new KonyCMSException("Provide a proper confType. It should be either INSTANT or BUFFER", "KNY2005E");
    }
    else
    {
      KonyLogger.getSharedInstance()
          .logDebug("setEventConfig(ConfType: " + confType.toString() + ", eventBufferAutoFlushCount: "
              + eventBufferAutoFlushCount + ", eventBufferMaxCount: " + eventBufferMaxCount + ") called");
      setEventConfig(eventBufferAutoFlushCount, eventBufferMaxCount);
    }
  }

  public void setEventConfig(int eventBufferAutoFlushCount, int eventBufferMaxCount) throws KonyCMSException
  {
    KonyLogger.getSharedInstance().logDebug("setEventConfig(eventBufferAutoFlushCount: " + eventBufferAutoFlushCount
        + ", eventBufferMaxCount: " + eventBufferMaxCount + ") called");
    // Both counts must be positive, and the flush count may not exceed the max. For example, (20,
    // 10) throws, while (10, 10) is accepted.
    if(eventBufferAutoFlushCount <= 0)
    {
      throw new KonyCMSException("Value of eventBufferAutoFlushCount can not be less than  or equals to zero",
          "KNY2005E");
    }
    else if(eventBufferMaxCount <= 0)
    {
      throw new KonyCMSException("Value of eventBufferMaxCount value can not be less than or equals to zero",
          "KNY2005E");
    }
    // Throwing error if eventBufferAutoFlushCount is greater than
    // eventBufferMaxCount as the buffer being flushed will always be less
    // than the provided buffer max count.
    else if(eventBufferAutoFlushCount > eventBufferMaxCount)
    {
      throw new KonyCMSException(
          "Value of eventBufferAutoFlushCount can not be greater than eventBufferMaxCount value", "KNY2005E");
    }

    this.eventBufferAutoFlushCount = eventBufferAutoFlushCount;
    this.eventBufferMaxCount = eventBufferMaxCount;

    // Whatever is already buffered is persisted right away, rather than waiting to reach the new
    // threshold.
    storeEventsInDB(MetricsUtility.eventBuffer);

  }

  @Override
  public void setBatchSize(int batchSize) throws KonyCMSException
  {
    // Valid range is 1 to eventBufferMaxCount inclusive, checked against the current max. With the
    // default 1000, a batch size of 1000 passes and 1001 throws, so raise the max first.
    if(batchSize<= 0 || batchSize > eventBufferMaxCount)
    {
      throw new KonyCMSException("Provide a proper batchSize. It should not be less than 0 and greater then eventBufferMaxCount", "KNY2005E");}
    else{
      BatchEventManager.batchSize = batchSize;
    }
    KonyLogger.getSharedInstance().logDebug("Batch size set to: "+ BatchEventManager.batchSize);
  }


  @Override
  public void setFlowTag(String flowTag) throws KonyCMSException
  {
    KonyLogger.getSharedInstance().logDebug("setEventFlowTag(flowTag: " + flowTag + ") called");
    // null is allowed and passes no length check. 256 characters is accepted; 257 throws and
    // leaves the old tag in place.
    if(flowTag != null)
    {
      if(flowTag.length() > 256)
      {
        throw new KonyCMSException(
            "flowTag value is greater than 256 characters. Provide a flowTag with at most 256 chars", "KNY2005E");
      }
    }
    this.flowTag = flowTag;
  }
  @Override
  public String getFlowTag()
  {
    return this.flowTag;
  }
  @Override
  public void clearFlowTag()
  {
    // Resets to "" rather than null, so later events without their own flowTag still carry an
    // empty flowTag field.
    this.flowTag = "";

  }
  @Override
  public void reportError(String errorcode, String errorType, String errorMessage, String errorDetails)
      throws KonyCMSException
  {
    // Builds the metaData JSON from the code and message, plus selected keys copied from the
    // errorDetails JSON string. flowTag, formID and widgetID come only from errorDetails, never
    // from the instance fields, though sendEvent may still add the instance flowTag.
    JSONObject metaDataJSON = new JSONObject();
    JSONObject errorDetailsJSON = null;
    String currFlowTag = null;
    String currWidgetId = null;
    String currFormId = null;

    try
    {
      if(errorcode != null)
      {
        metaDataJSON.put("errcode", errorcode);
      }
      if(errorMessage != null)
      {
        metaDataJSON.put("errmsg", errorMessage);
      }

      if(errorDetails != null)
      {
        // Unparsable errorDetails text is caught below. The event is still sent with whatever was
        // collected before the failure.
        errorDetailsJSON = new JSONObject(errorDetails);
        if(!errorDetailsJSON.isNull("errfile"))
        {
          metaDataJSON.put("errfile", errorDetailsJSON.getString("errfile") );
        }

        if(!errorDetailsJSON.isNull("errmethod"))
        {
          metaDataJSON.put("errmethod",errorDetailsJSON.getString("errmethod"));
        }

        if(!errorDetailsJSON.isNull("errline"))
        {
          metaDataJSON.put("errline", errorDetailsJSON.getString("errline"));
        }

        if(!errorDetailsJSON.isNull("errstacktrace"))
        {
          metaDataJSON.put("errstacktrace", errorDetailsJSON.getString("errstacktrace"));
        }

        if(!errorDetailsJSON.isNull("flowTag"))
        {
          currFlowTag = errorDetailsJSON.getString("flowTag");
        }
        if(!errorDetailsJSON.isNull("formID"))
        {
          currFormId = errorDetailsJSON.getString("formID");
        }
        if(!errorDetailsJSON.isNull("widgetID"))
        {
          currWidgetId = errorDetailsJSON.getString("widgetID");
        }
      }
    }


    catch(JSONException e)
    {
      KonyLogger.getSharedInstance().logException("Exception occured while converting ErrorDetails to a JSON", e);
    }
    catch(Exception e)
    {
      KonyLogger.getSharedInstance().logException("Exception occured while reporting error",e);
    }

    // Sent as an ERROR event, which makes sendEvent store the buffer and try a flush at once.
    sendEvent(EventType.EVENT_TYPE_ERROR, errorType, currFormId, currWidgetId, currFlowTag, metaDataJSON.toString());

  }
  @Override
  public void reportHandledException(String exceptionCode, String exceptionType, String exceptionMessage,
      String exceptionDetails) throws KonyCMSException
  {
    // Same as reportError, but with "exception…" keys. It is sent as an EXCEPTION event, which
    // does not force an immediate store and flush.
    JSONObject metaDataJSON = new JSONObject();
    JSONObject exceptionDetailsJSON = null;
    String currFlowTag = null;
    String currWidgetId = null;
    String currFormId = null;

    try
    {
      if(exceptionCode != null)
      {
        metaDataJSON.put("exceptioncode",exceptionCode );
      }
      if(exceptionMessage != null)
      {
        metaDataJSON.put("exceptionmsg", exceptionMessage);
      }

      if(exceptionDetails != null)
      {
        exceptionDetailsJSON = new JSONObject(exceptionDetails);
        if(!exceptionDetailsJSON.isNull("exceptionfile"))
        {
          metaDataJSON.put("exceptionfile", exceptionDetailsJSON.getString("exceptionfile"));
        }

        if(!exceptionDetailsJSON.isNull("exceptionmethod"))
        {
          metaDataJSON.put("exceptionmethod", exceptionDetailsJSON.getString("exceptionmethod"));
        }

        if(!exceptionDetailsJSON.isNull("exceptionline"))
        {
          metaDataJSON.put("exceptionline", exceptionDetailsJSON.getString("exceptionline"));
        }

        if(!exceptionDetailsJSON.isNull("exceptionstacktrace"))
        {
          metaDataJSON.put("exceptionstacktrace", exceptionDetailsJSON.getString("exceptionstacktrace"));
        }

        if(!exceptionDetailsJSON.isNull("flowTag"))
        {
          currFlowTag = exceptionDetailsJSON.getString("flowTag");
        }
        if(!exceptionDetailsJSON.isNull("formID"))
        {
          currFormId = exceptionDetailsJSON.getString("formID");
        }
        if(!exceptionDetailsJSON.isNull("widgetID"))
        {
          currWidgetId = exceptionDetailsJSON.getString("widgetID");
        }
      }
    }
    catch(JSONException e)
    {
      KonyLogger.getSharedInstance()
          .logException("Exception Occured while converting Exception Details to a JSON", e);

    }
    catch(Exception e)
    {
      KonyLogger.getSharedInstance().logException("Exception occured while reporting exception",e);
    }

    sendEvent(EventType.EVENT_TYPE_EXCEPTION, exceptionType, currFormId, currWidgetId, currFlowTag,
        metaDataJSON.toString());
  }

  @Override
  public void sendEvent(EventType eventType, String eventSubType, String formID, String widgetID, String flowTag,
      String metaData) throws KonyCMSException
  {
    // service calls for image resources are not reported
    if(eventSubType != null && (eventType.equals(EventType.EVENT_TYPE_SERVICE_REQUEST) || eventType.equals(EventType.EVENT_TYPE_SERVICE_RESPONSE)))
    {
      // Matches the whole subtype: one or more non-whitespace characters ending in an image
      // extension, in any letter case. For example, "images/logo.PNG" matches and is dropped
      // silently. "my logo.png" does not match, because whitespace is not allowed.
      final Pattern FILE_EXTENSION_DISCARD_PATTERN = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|jpeg|tiff|gif|bmp|svg|ico))$)");
      Matcher matcher = FILE_EXTENSION_DISCARD_PATTERN.matcher(eventSubType);
      if(matcher.matches()) {
        return;
      }
    }
    sendEvent(eventType.toString(),eventSubType,formID,widgetID,flowTag,metaData);
  }

  private void sendEvent(String eventType, String eventSubType, String formID, String widgetID, String flowTag,
      String metaData) throws KonyCMSException
  {
    // Checks run in this order, so a bad argument throws before anything is counted or buffered.
    if(eventType == null)
    {
      throw new KonyCMSException("eventType can not be null. Provide a proper eventType", "KNY2005E");
    }

    this.isArgumentValid(eventSubType, "eventSubType value is greater than 256 characters. "
        + "Provide a Event Subtype with at most 256 chars");

    this.isArgumentValid(formID, "formId value is greater than 256 characters. "
        + "Provide a Form ID with at most 256 chars");

    this.isArgumentValid(widgetID, "widgetID value is greater that 256 characters. "
        + "Provide a widget ID with at most 256 chars");


    this.isArgumentValid(flowTag, "flowTag value is greater than 256 characters. "
        + "Provide a flowTag with at most 256 chars");

    // The cap counts DB rows and buffered events together. With max 1000, 990 rows and 9 buffered
    // gives 999, so the event is accepted. The next call sees 990 + 10 = 1000, which is not below
    // 1000, so it is rejected.
    long noOfEventsInDB = SQLiteUtil.getRecordInCMSTable("CMSEvents");
    KonyLogger.getSharedInstance().logInfo("Events in Storage: "+noOfEventsInDB);

    // proceed and add the events in event buffer and call storeEventsInDB if the no of events in
    // event buffer and in db are less than the configured MaxCount.
    if(noOfEventsInDB + MetricsUtility.eventBuffer.size() < eventBufferMaxCount){
      Hashtable eventData = new Hashtable() ;
      boolean invalidJson = false;

      try{
        eventData.put(this.KEY_TIMESTAMP_TAG, MetricsUtility.getCurrentDateTime());
        eventData.put(this.KEY_SESSION_TAG, MetricsUtility.getSID());
        eventData.put(this.KEY_EVENT_TYPE, eventType);

        if(eventSubType != null){
          eventData.put(this.KEY_EVENT_SUB_TYPE, eventSubType);
        }
        if(formID != null){
          eventData.put(this.KEY_FORM_ID, formID);
        }
        if(widgetID != null ){
          eventData.put(this.KEY_WIDGET_ID, widgetID);
        }
        if(flowTag != null ){
          eventData.put(this.KEY_FLOW_TAG, flowTag);
        }else if(this.flowTag != null){
          // An explicit flowTag argument wins over the instance flowTag, which is used only when
          // the argument is null. After setFlowTag(null) the event carries no flowTag.
          eventData.put(this.KEY_FLOW_TAG,this.flowTag);
        }
        if(metaData !=null){
          eventData.put(this.KEY_METADATA,metaData);
        }

        JSONObject eventJSON = null;
        try
        {
          // The JSONObject is built only to check that the data converts; the Hashtable, not the
          // JSON, is what gets buffered.
          eventJSON = new JSONObject(eventData);
        }
        catch (NullPointerException nex)
        {
          invalidJson = true;
          KonyLogger.getSharedInstance().logException("JSONException", nex);
        }
        if(eventJSON == null){
          KonyLogger.getSharedInstance().logWarning(" sendEvent Invalid eventJSON.");
          invalidJson = true;
        }else{
          MetricsUtility.eventBuffer.addElement(eventData);
        }
      }
      catch(Exception e)
      {
        KonyLogger.getSharedInstance().logException("Exception", e);
      }
      // Thrown after the catch blocks, so an event that failed conversion is never buffered.
      if(invalidJson){
        throw new KonyCMSException("Invalid json string for events data");
      }else{
        KonyLogger.getSharedInstance().logInfo("EventData posted by user: " + eventData.toString());
      }
      KonyLogger.getSharedInstance().logInfo("Events in Buffer After call: " + MetricsUtility.eventBuffer.size());

      // if the size of event buffer has reached the threshold limit or the event type is an
      // error or crash, store the events buffer to DB and try flushing events
      if(MetricsUtility.eventBuffer.size() >= this.eventBufferAutoFlushCount
          || eventType.equals(EventType.EVENT_TYPE_ERROR.toString()) || eventType.equals(EventType.EVENT_TYPE_CRASH.toString())){
        // Storing the buffer does not mean a POST: flushEventsInBackground still requires the DB
        // row count to reach the batch size unless a flush is forced.
        storeEventsInDB(MetricsUtility.eventBuffer);
        flushEventsInBackground();

      }
    }

    else{
      // The new event is discarded here, not buffered.
      KonyLogger.getSharedInstance().logError("Event buffer size has exceeded the provided maxBufferSize limit");
      // flush the stored data in batches
      flushEventsInBackground();
    }

  }

  /**
   * Static and synchronized on the class, so stores from any instance or thread do not overlap. On
   * success it clears MetricsUtility.eventBuffer itself, not the argument; every call shown passes
   * that same vector. If the insert fails, the buffer is kept for the next attempt.
   */
  protected static synchronized void storeEventsInDB(Vector<Hashtable> eventData){
    if(eventData.isEmpty()){
      KonyLogger.getSharedInstance().logDebug("Events buffer is empty, doing nothing");
    }else{
      try{
        SQLiteUtil.executeInsert("CMSEvents", eventData);
        KonyLogger.getSharedInstance().logDebug("Buffered events inserted in database successfully");
        MetricsUtility.eventBuffer.clear();
      }
      catch(KonyCMSException kce){
        KonyLogger.getSharedInstance().logException("Exception Occured while storing events in DB: ", kce);
      }
      catch(Exception e){
        KonyLogger.getSharedInstance().logException("Exception Occured while storing events in DB: ", e);
      }
    }
  }

  @Override
  public void flushEvents()
  {
    // Input buffer events and save it in DB
    storeEventsInDB(MetricsUtility.eventBuffer);
    try
    {
      // If a flush is already in flight, the call below returns at once but the flag stays set, so
      // that chain's next recursive flush honours it.
      forceFlushFlag = true; //variable used to override the batch size (to flush even if batch size is not satisfied) when flushEvents is called
      this.flushEventsInBackground(); // flushing events in Batches

    }
    catch(KonyCMSException e)
    {
      KonyLogger.getSharedInstance().logException("Exception", e);
    }
  }

  private void   flushEventsInBackground() throws KonyCMSException
  {
    // a flush request is already in progress
    if(!flusheventsFlag){
      return;
    }

    // An empty table also ends a forced flush chain, so later flushes again need a full batch.
    long noOfRows = SQLiteUtil.getRecordInCMSTable("CMSEvents");

    if(noOfRows == 0){
      forceFlushFlag = false;
      KonyLogger.getSharedInstance().logInfo("There are no events to flush");
      return;
    }

    int reqIDCount;
    try {
      // Rows already tagged with a request ID come from an earlier failed POST. When there are
      // some, their count replaces the configured batch size in temp_batchSize, which the
      // callbacks use to delete or tag that many rows. For example, 50 tagged rows with a batch
      // size of 20 gives 50.
      reqIDCount = SQLiteUtil.getCountOfEventsWithRequestID();
    }
    catch (KonyCMSException ex){
      KonyLogger.getSharedInstance().logException(ex.getMessage(), ex);
      forceFlushFlag = false;
      return;
    }
    MetricsUtility.temp_batchSize = (reqIDCount == 0) ? BatchEventManager.getBatchSize(): reqIDCount;
    // The threshold uses the configured batch size, not temp_batchSize. For example, with a batch
    // size of 20, 15 rows and no force, nothing is sent.
    if (noOfRows >= BatchEventManager.getBatchSize() || forceFlushFlag)
    {
      // Cleared before the POST so that any flush started meanwhile returns early until a callback
      // sets it back.
      flusheventsFlag = false;
      String reportingURL = KonyCMSSettings.reportConfiguration.get("customurl");
      MetricsRequestType requestType = MetricsRequestType.TYPE_METRICS;

      //get standard body
      Hashtable body = this.addSessionParams(requestType);

      INetworkMetricsCallback flusheventscallback = new INetworkMetricsCallback() {
        @Override
        public void onSuccess(String response)
        {
          KonyLogger.getSharedInstance().logDebug("Inside Success Response" + response);
          // After a successful delete, the request ID is cleared and the next batch is flushed
          // recursively. The chain stops when the table empties or the rows fall below the batch
          // size without force. If the delete fails, the flag is reset but no further batch is
          // sent.
          if(BatchEventManager.deleteBatchEventsFromDB(MetricsUtility.temp_batchSize)){
            KonyLogger.getSharedInstance().logInfo("Batch deleted from DB");
            flusheventsFlag = true; // setting flusheventsFlag as true to initiate next call.
            BatchEventManager.requestID = null;
            try{
              KonyLogger.getSharedInstance().logInfo("Flushing next batch with forceFlushFlag as :"+forceFlushFlag);
              flushEventsInBackground(); // subsequent events are flushed
            }catch(KonyCMSException e){
              KonyLogger.getSharedInstance().logException("Exception Occurred In flushing events: ",e);
            }
          }
          else{
            KonyLogger.getSharedInstance().logError("Batch not deleted from DB");
            flusheventsFlag = true; // setting flusheventsFlag as true
          }
        }


        @Override
        public void onError(String error)
        {
          KonyLogger.getSharedInstance().logDebug("CMS call failed " + error);
          // The failed batch is tagged so that the next attempt reuses its size. Nothing is
          // retried here; the next flush waits for another trigger such as the auto-flush
          // threshold, a successful session post, or flushEvents.
          if(BatchEventManager.updateBatchWithRequestID(MetricsUtility.temp_batchSize)){
            KonyLogger.getSharedInstance().logInfo("Events batch updated with requestID");
          }else{
            KonyLogger.getSharedInstance().logError("Update with requestID failed");
          }
          flusheventsFlag = true; // set flush flag to accept other calls if there are any.
          forceFlushFlag=false;
        }
      };
      MetricsNetworkUtility.POST(reportingURL, null, requestType, body, flusheventscallback, null);
    }
    else{
      KonyLogger.getSharedInstance()
          .logInfo("Events cannot be flushed as no. of events in storage are not greater than or equal to the batch Size");
    }
  }

  /**
   * Either throws or returns true. null passes, 256 characters passes, 257 throws.
   */
  private boolean isArgumentValid(String argument, String errorMessage) throws KonyCMSException
  {
    if(argument != null)
    {
      if(argument.length() > 256)
      {
        throw new KonyCMSException(errorMessage, "KNY2005E");
      }
    }
    return true;
  }

  @Override
  public Vector<Hashtable> getEventsInBuffer(){

    Vector<Hashtable> allEvents = new Vector<Hashtable>();

    // DB events come first, followed by the in-memory buffer. Nothing is removed from either
    // place.
    if(SQLiteUtil.getRecordInCMSTable("CMSEvents")>0){
      allEvents = BatchEventManager.getAllEventsFromDB();
    }


    for(int i=0;i<MetricsUtility.eventBuffer.size();i++){
      allEvents.add(MetricsUtility.eventBuffer.elementAt(i));
    }

    return allEvents;
  }
  @Override
  public void setSessionId(String sessionID)
  {
    /*
     * Format of sessionID: "<Session ID>, <Session Type>"
     * Ex: "Sesions1234, I"
     */
    String[] sessionInfo = sessionID.split(",");
    // split drops trailing empty strings. So "abc, I" gives id "abc" and type "I". "abc," gives
    // one part and takes the default branch. "a,b,c" has three parts, and the untrimmed whole
    // string becomes the id.
    if (sessionInfo.length == 2){
      MetricsUtility.sessionId = sessionInfo[0].trim();
      MetricsUtility.sessionType = sessionInfo[1].trim();
    }
    else{
      KonyLogger.getSharedInstance().logWarning("Default case: setting session type as interactive for cms ide android");
      MetricsUtility.sessionId = sessionID;
      MetricsUtility.sessionType = "I"; //setting interactive as default session type
    }
  }
}
