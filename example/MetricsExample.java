// The library used the way an app would, against stubs/ReportServer.java on the port given.
// Run: java -cp "target/classes:target/dependency/*" example/MetricsExample.java PORT

import com.wellato.cms.client.KonyCMSClient;
import com.wellato.cms.services.metrics.MetricsService;
import com.wellato.cms.services.metrics.MetricsService.EventType;

import java.io.File;
import java.util.Hashtable;

public class MetricsExample
{
  public static void main(String[] args) throws Exception
  {
    // The port comes from the first argument, so running without one throws
    // ArrayIndexOutOfBoundsException here.
    String server = "http://127.0.0.1:" + args[0];
    KonyCMSClient.init(server + "/session", server + "/custom", new File("target/example-data"));
    MetricsService metrics = KonyCMSClient.getMetricsService();

    metrics.setUserId("user-42");
    metrics.setFlowTag("checkout");
    Hashtable<String, Object> cart = new Hashtable<String, Object>();
    cart.put("items", 3);
    cart.put("total", "59.90");
    metrics.sendCustomMetrics("cart", cart);

    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, "getCart", "CartForm", null, null, null);
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_RESPONSE, "getCart", "CartForm", null, null, "{\"status\":200}");
    // The subtype ends in .png, so sendEvent drops this request and never buffers it.
    metrics.sendEvent(EventType.EVENT_TYPE_SERVICE_REQUEST, "https://cdn.example.com/logo.png", "CartForm", null, null, null);
    // An error event writes the whole buffer to the database at once. With fewer than 50 stored
    // rows no batch is posted until flushEvents forces one.
    metrics.reportError("E42", "PaymentError", "card declined", "{\"errfile\":\"Pay.java\",\"formID\":\"PayForm\"}");
    System.out.println("events before the flush: " + metrics.getEventsInBuffer());
    metrics.flushEvents();

    // Posts answer on their own threads: wait until the stored events are sent.
    for(int i = 0; i < 100 && !metrics.getEventsInBuffer().isEmpty(); i++)
    {
      // At most 100 waits of 100 ms, about ten seconds in all.
      Thread.sleep(100);
    }
    System.out.println("events after the flush: " + metrics.getEventsInBuffer());
    // The session Timer runs on a non-daemon thread, so the JVM would not exit on its own.
    System.exit(0);
  }
}
