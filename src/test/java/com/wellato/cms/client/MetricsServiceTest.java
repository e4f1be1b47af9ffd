/*
 * Runs the library against an in-process HttpServer on a free loopback port, which records each
 * posted report and answers 200, or 500 for the path in failingPath. Each test inits the client on
 * a new temporary folder, so its database and stored items start empty. Posts finish on their own
 * threads, so checks on them poll through await.
 */
package com.wellato.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellato.cms.common.KonyCMSException;
import com.wellato.cms.services.metrics.MetricsService;
import com.wellato.cms.services.metrics.MetricsService.EventConfigType;
import com.wellato.cms.services.metrics.MetricsService.EventType;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsServiceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer receiver;

  /** Each report the receiver got: its path under "path", then the report's fields. */
  private final List<JSONObject> reports = new Vector<JSONObject>();

  /** The path that the receiver answers with 500. */
  private volatile String failingPath = "";

  private File dataDir;

  private MetricsService metrics;

  @Before
  public void start() throws Exception
  {
    // Static fields outlive a test, so events buffered or a batch size set by an earlier test
    // would leak into this one.
    MetricsUtility.eventBuffer.clear();
    BatchEventManager.batchSize = 50;
    // Port 0 asks the system for any free port; init reads the chosen one back.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/", exchange -> {
      String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
      // Takes the value of the first form field, e.g. "r=%7B%7D" gives "{}", and parses it as the
      // report JSON.
      String params = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
      String path = exchange.getRequestURI().getPath();
      reports.add(new JSONObject(params).put("path", path));
      // A length of -1 means the answer has no body.
      exchange.sendResponseHeaders(path.equals(failingPath) ? 500 : 200, -1);
      exchange.close();
    });
    receiver.start();
    dataDir = folder.newFolder();
  }

  @After
  public void stop()
  {
    receiver.stop(0);
  }

  private void init() throws Exception
  {
    String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
    // Events reports go to the custom URL too; failing "/custom" is what makes a batch send fail
    // further down.
    KonyCMSClient.init(url + "/session", url + "/custom", dataDir);
    metrics = KonyCMSClient.getMetricsService();
  }

  private static void await(Callable<Boolean> condition) throws Exception
  {
    // Polls every 10 ms for up to 10 seconds, failing with "timed out" once the deadline passes
    // while the condition is still false.
    long deadline = System.currentTimeMillis() + 10000;
    while(!condition.call())
    {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  private List<JSONObject> reports(String type)
  {
    List<JSONObject> found = new Vector<JSONObject>();
    // Iterates over a copy because the receiver thread may add reports meanwhile, which would make
    // the Vector's iterator throw ConcurrentModificationException.
    for(JSONObject report : reports.toArray(new JSONObject[0]))
    {
      if(report.getString("reporttype").equals(type))
      {
        found.add(report);
      }
    }
    return found;
  }

  private JSONObject awaitReport(String type, int count) throws Exception
  {
    await(() -> reports(type).size() >= count);
    // count is 1-based: a count of 2 waits for two reports of the type and returns the second in
    // arrival order.
    return reports(type).get(count - 1);
  }

  private static long rows()
  {
    return SQLiteUtil.getRecordInCMSTable("CMSEvents");
  }

  private void sendEvents(String... subTypes) throws Exception
  {
    for(String subType : subTypes)
    {
      metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, subType, null, null, null, null);
    }
  }

  private interface Call
  {
    /**
     * Unlike Runnable it may throw checked exceptions, and unlike Callable it returns nothing.
     */
    void run() throws Exception;
  }

  private static KonyCMSException thrownBy(Call call) throws Exception
  {
    try
    {
      call.run();
    }
    catch(KonyCMSException e)
    {
      return e;
    }
    // Reached only when call finished normally; exceptions other than KonyCMSException propagate
    // unchanged.
    throw new AssertionError("no exception");
  }

  private static void assertRejected(Call call) throws Exception
  {
    // KNY2005E is the code these tests expect for every rejected argument.
    assertEquals("KNY2005E", thrownBy(call).getErrorCode());
  }

  @Test
  public void initPostsTheLaunchSessionWithTheVersion() throws Exception
  {
    init();
    JSONObject session = awaitReport("TYPE_SESSION", 1);
    assertEquals("/session", session.getString("path"));
    assertEquals(KonyCMSVersion.getSdkVersion(), session.getString("sdkversion"));
    assertEquals(KonyCMSVersion.getSdkType(), session.getString("sdktype"));
    assertEquals(KonyCMSVersion.getPlatformType(), session.getString("platform"));
  }

  @Test
  public void getMetricsServiceThrowsBeforeInitAndAfterAFailedInit() throws Exception
  {
    File plainFile = folder.newFile();
    // A regular file as the data folder makes opening cms.db beneath it fail, so init records the
    // failure in currentException.
    KonyCMSClient.init("http://127.0.0.1:1/session", "http://127.0.0.1:1/custom", plainFile);
    // The test expects the service getter to rethrow the recorded failure's message and, once that
    // is cleared, to say that init must come first.
    assertEquals(KonyCMSSettings.currentException.getMessage(),
        thrownBy(KonyCMSClient::getMetricsService).getMessage());
    KonyCMSSettings.currentException = null;
    assertEquals("Call Init First", thrownBy(KonyCMSClient::getMetricsService).getMessage());
  }

  @Test
  public void onlyAReturnAfterMoreThan30MinutesStartsANewSession() throws Exception
  {
    init();
    String launchSid = awaitReport("TYPE_SESSION", 1).getString("sid");
    KonyCMSClient.applicationStatus.wentToBackground();
    KonyCMSClient.applicationStatus.cameToForeground();
    assertTrue(KonyCMSClient.getStorageManager().getItem("konyLastAccessTime") instanceof Long);
    // Backdating by 31 minutes, 1,860,000 ms, puts the return past the 30-minute limit; the long
    // literal keeps the product in long arithmetic.
    KonyCMSClient.getStorageManager().storeItem("konyLastAccessTime", System.currentTimeMillis() - 31 * 60 * 1000L);
    KonyCMSClient.applicationStatus.cameToForeground();
    assertNull(KonyCMSClient.getStorageManager().getItem("konyLastAccessTime"));
    // The new session report must carry a new sid, since building a session report clears the old
    // one.
    assertNotEquals(launchSid, awaitReport("TYPE_SESSION", 2).getString("sid"));
  }

  @Test
  public void failedSessionsAreCountedAcrossLaunchesAndClearedOnSuccess() throws Exception
  {
    // Every session post now answers 500, so each launch report fails.
    failingPath = "/session";
    init();
    await(() -> Integer.valueOf(1).equals(KonyCMSClient.getStorageManager().getItem("konyOfflineSessionsCount")));
    // The second init reloads the stored items from the same folder, so the count of 1 survives
    // and goes out as offlinesessions.
    init();
    assertEquals(1, awaitReport("TYPE_SESSION", 2).getInt("offlinesessions"));
    await(() -> Integer.valueOf(2).equals(KonyCMSClient.getStorageManager().getItem("konyOfflineSessionsCount")));
    failingPath = "";
    init();
    // Once posts succeed, the report still carries the count of 2, and the stored count is removed
    // afterwards.
    assertEquals(2, awaitReport("TYPE_SESSION", 3).getInt("offlinesessions"));
    await(() -> KonyCMSClient.getStorageManager().getItem("konyOfflineSessionsCount") == null);
  }

  @Test
  public void customMetricsArePostedAndInvalidOnesOnlyLogged() throws Exception
  {
    init();
    Hashtable<String, Object> data = new Hashtable<String, Object>();
    data.put("items", 3);
    metrics.sendCustomMetrics("cart", data);
    JSONObject report = awaitReport("TYPE_CUSTOM_METRICS", 1);
    assertEquals("/custom", report.getString("path"));
    assertEquals("cart", report.getString("groupid"));
    assertEquals(3, report.getJSONObject("reportdata").getInt("items"));
    await(() -> KonyCMSClient.getStorageManager().getItem("konyCustomReportData") == null);

    // A null group, null data, a plain string and a 251-character group are each expected to be
    // refused without storing any data.
    metrics.sendCustomMetrics(null, data);
    metrics.sendCustomMetrics("cart", null);
    metrics.sendCustomMetrics("cart", "items=3");
    metrics.sendCustomMetrics(new String(new char[251]).replace('\0', 'g'), data);
    assertNull(KonyCMSClient.getStorageManager().getItem("konyCustomReportData"));
    // A Vector is stored as a JSON array; data holds the single value 3, so element 0 is 3.
    metrics.sendCustomMetrics("list", new Vector<Object>(data.values()));
    assertEquals(3, awaitReport("TYPE_CUSTOM_METRICS", 2).getJSONArray("reportdata").getInt(0));
  }

  @Test
  public void theUserIdGoesIntoLaterReports() throws Exception
  {
    init();
    metrics.setUserId("user-1");
    // Neither null nor the 101-character id may replace the last valid one.
    metrics.setUserId(null);
    metrics.setUserId(new String(new char[101]).replace('\0', 'u'));
    metrics.sendCustomMetrics("g", new Hashtable<String, Object>());
    assertEquals("user-1", awaitReport("TYPE_CUSTOM_METRICS", 1).getString("userid"));
  }

  @Test
  public void theSessionIdAndTypeComeFromSetSessionId() throws Exception
  {
    init();
    // The test expects events to take the part before the comma as their SID.
    metrics.setSessionId("abc, B");
    sendEvents("first");
    assertEquals("abc", metrics.getEventsInBuffer().get(0).get("SID"));
    metrics.setSessionId("xyz");
    metrics.sendCustomMetrics("g", new Hashtable<String, Object>());
    JSONObject report = awaitReport("TYPE_CUSTOM_METRICS", 1);
    assertEquals("xyz", report.getString("sid"));
    // After an id without a comma, sessiontype is expected to be the default "I".
    assertEquals("I", report.getString("sessiontype"));
  }

  @Test
  public void eventsAreStoredThenSentInBatches() throws Exception
  {
    init();
    metrics.setEventConfig(EventConfigType.BUFFER, 2, 100);
    metrics.setBatchSize(3);
    sendEvents("e1", "e2");
    // Two events reach the auto-flush count of 2 and are expected as two stored rows.
    assertEquals(2, rows());
    sendEvents("e3", "e4");
    // With four rows, one send carries only the 3 oldest, which leaves e4 as the single remaining
    // row.
    assertEquals(3, awaitReport("TYPE_METRICS", 1).getJSONArray("events").length());
    await(() -> rows() == 1);
    sendEvents("e5");
    Vector<Hashtable> all = metrics.getEventsInBuffer();
    // The listing is expected to hold the leftover stored e4 ahead of the newer e5.
    assertEquals("e4", all.get(0).get("evtSubType"));
    assertEquals("e5", all.get(1).get("evtSubType"));
    metrics.flushEvents();
    assertEquals(2, awaitReport("TYPE_METRICS", 2).getJSONArray("events").length());
    await(() -> rows() == 0);
  }

  @Test
  public void aFailedBatchIsTaggedAndExactlyThoseRowsAreResent() throws Exception
  {
    init();
    // Events reports now fail with 500, so the next batch is expected to stay stored and be tagged
    // with its request id.
    failingPath = "/custom";
    sendEvents("e1", "e2");
    metrics.flushEvents();
    String requestID = awaitReport("TYPE_METRICS", 1).getString("requestid");
    await(() -> SQLiteUtil.getCountOfEventsWithRequestID() == 2);
    failingPath = "";
    sendEvents("e3");
    // the failed send's callback lets later flushes through only once it has ended
    await(() -> {
      metrics.flushEvents();
      return reports("TYPE_METRICS").size() >= 2;
    });
    JSONObject resent = awaitReport("TYPE_METRICS", 2);
    // The resent batch keeps the failed batch's request id and exactly its two rows, oldest first,
    // without e3.
    assertEquals(requestID, resent.getString("requestid"));
    assertEquals(2, resent.getJSONArray("events").length());
    assertEquals("e2", resent.getJSONArray("events").getJSONObject(1).getString("evtSubType"));
    JSONObject next = awaitReport("TYPE_METRICS", 3);
    // A fresh request id appears only after that success, on the batch that holds e3.
    assertNotEquals(requestID, next.getString("requestid"));
    assertEquals("e3", next.getJSONArray("events").getJSONObject(0).getString("evtSubType"));
    await(() -> rows() == 0);
  }

  @Test
  public void imageUrlsInServiceEventsAreDropped() throws Exception
  {
    init();
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, "https://cdn.example.com/logo.PNG", null, null, null, null);
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_RESPONSE, "https://cdn.example.com/a.jpeg", null, null, null, null);
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, "https://api.example.com/cart", null, null, null, null);
    // Extension matching is expected to ignore case, so .PNG and .jpeg are both dropped and only
    // the API URL is buffered.
    assertEquals(1, metrics.getEventsInBuffer().size());
  }

  @Test
  public void eventSettingsAndFieldsOutsideTheirLimitsAreRejected() throws Exception
  {
    init();
    final String tooLong = new String(new char[257]).replace('\0', 'x');
    assertRejected(() -> metrics.setEventConfig(null, 15, 1000));
    assertRejected(() -> metrics.setEventConfig(EventConfigType.INSTANT, 0, 1000));
    assertRejected(() -> metrics.setEventConfig(EventConfigType.INSTANT, 15, 0));
    // An auto-flush count above the maximum, 20 over 10, is refused just as zero values are.
    assertRejected(() -> metrics.setEventConfig(EventConfigType.INSTANT, 20, 10));
    assertRejected(() -> metrics.setBatchSize(0));
    assertRejected(() -> metrics.setBatchSize(1001));
    assertRejected(() -> metrics.setFlowTag(tooLong));
    assertRejected(() -> metrics.sendEvent(EventType.EVENT_TYPE_ERROR, tooLong, null, null, null, null));
    assertRejected(() -> metrics.sendEvent(EventType.EVENT_TYPE_ERROR, null, null, null, tooLong, null));
    assertEquals(0, metrics.getEventsInBuffer().size());

    metrics.setEventConfig(EventConfigType.BUFFER, 2, 2);
    sendEvents("e1", "e2", "e3");
    // With a maximum of 2, the third event is expected to leave only two rows and two listed
    // events.
    assertEquals(2, rows());
    assertEquals(2, metrics.getEventsInBuffer().size());
  }

  @Test
  public void eventsCarryTheSetFlowTagUnlessTheyHaveTheirOwn() throws Exception
  {
    init();
    metrics.setFlowTag("checkout");
    assertEquals("checkout", metrics.getFlowTag());
    sendEvents("e1");
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, "e2", null, null, "own", null);
    metrics.clearFlowTag();
    sendEvents("e3");
    metrics.setFlowTag(null);
    sendEvents("e4");
    Vector<Hashtable> events = metrics.getEventsInBuffer();
    assertEquals("checkout", events.get(0).get("flowTag"));
    assertEquals("own", events.get(1).get("flowTag"));
    // After clearFlowTag an event carries an empty tag, but after setFlowTag(null) it has no
    // flowTag key at all.
    assertEquals("", events.get(2).get("flowTag"));
    assertFalse(events.get(3).containsKey("flowTag"));
  }

  @Test
  public void errorsAndHandledExceptionsBecomeEventsAndAnErrorIsFlushedAtOnce() throws Exception
  {
    init();
    metrics.setBatchSize(2);
    metrics.reportHandledException("X1", "IOException", "disk full",
        "{\"exceptionfile\":\"Store.java\",\"formID\":\"CartForm\"}");
    Hashtable exception = metrics.getEventsInBuffer().get(0);
    assertEquals("EVENT_TYPE_EXCEPTION", exception.get("evttype"));
    // formID is expected to come from the details JSON, while the other details fields join the
    // exception code in metaData.
    assertEquals("CartForm", exception.get("formID"));
    JSONObject metaData = new JSONObject((String)exception.get("metaData"));
    assertEquals("X1", metaData.getString("exceptioncode"));
    assertEquals("Store.java", metaData.getString("exceptionfile"));
    // The handled exception stays in the buffer and is not yet stored.
    assertEquals(0, rows());

    metrics.reportError("E1", "PaymentError", "declined", "{\"errline\":\"12\",\"flowTag\":\"pay\"}");
    assertTrue(MetricsUtility.eventBuffer.isEmpty());
    // With a batch size of 2, the report holds the earlier exception at index 0 and the error at
    // index 1.
    JSONObject error = awaitReport("TYPE_METRICS", 1).getJSONArray("events").getJSONObject(1);
    assertEquals("pay", error.getString("flowTag"));
    metaData = new JSONObject(error.getString("metaData"));
    assertEquals("declined", metaData.getString("errmsg"));
    assertEquals("12", metaData.getString("errline"));
    // The error's metaData must not inherit fields from the exception reported before it.
    assertFalse(metaData.has("exceptioncode"));
  }
}
