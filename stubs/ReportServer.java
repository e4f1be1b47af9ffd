// A stand-in for the reporting server, which can't be had here: it receives the library's
// session, custom and events reports on 127.0.0.1, prints each one and says what it received.
// Run: java -cp <org.json jar> stubs/ReportServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer
{
  public static void main(String[] args) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/session", ReportServer::receive);
    server.createContext("/custom", ReportServer::receive);
    server.start();
    System.out.println("ReportServer listening on 127.0.0.1:" + args[0]);
  }

  private static void receive(HttpExchange exchange) throws IOException
  {
    String params = null;
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for(String field : body.split("&"))
    {
      String[] pair = field.split("=", 2);
      if(pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("konyreportingparams"))
      {
        params = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
      }
    }
    int status = 400;
    String answer;
    if(params == null)
    {
      answer = "no konyreportingparams field";
    }
    else
    {
      try
      {
        JSONObject report = new JSONObject(params);
        System.out.println(exchange.getRequestURI().getPath() + " " + report);
        JSONObject received = new JSONObject().put("received", report.opt("reporttype"));
        if(report.has("events"))
        {
          received.put("events", report.getJSONArray("events").length());
        }
        answer = received.toString();
        status = 200;
      }
      catch(JSONException e)
      {
        answer = "konyreportingparams is not JSON: " + e.getMessage();
      }
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try(OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
