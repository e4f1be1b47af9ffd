/*
 * Posts a report as a URL-encoded form on a thread of its own and hands the outcome to a callback.
 * POST returns at once. The thread builds the form, sends it, reads the answer through read, and
 * then calls one callback method, so any work that depends on the send belongs in the callback.
 */
package com.wellato.cms.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

class MetricsNetworkUtility
{
  /**
   * Posts body as form fields on a thread of its own, then calls exactly one of the callback's
   * methods: onSuccess with the response text for a 2xx answer, else onError.
   */
  static void POST(final String url, final Hashtable<String, String> headers, final MetricsRequestType requestType,
      final Hashtable body, final INetworkMetricsCallback callback, final Integer timeoutMillis)
  {
    // The thread is named after the request type, e.g. "CMS TYPE_METRICS", and the callback runs
    // on it rather than on the caller's thread.
    new Thread("CMS " + requestType)
    {
      @Override
      public void run()
      {
        String response = null;
        String error = null;
        try
        {
          StringBuilder form = new StringBuilder();
          for(Object entry : body.entrySet())
          {
            Map.Entry field = (Map.Entry)entry;
            // Fields are joined with '&', with each key and value encoded as UTF-8; a body holding
            // a=1 and b=x y gives a=1&b=x+y, in whatever order the Hashtable yields them.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey().toString(), "UTF-8"))
                .append('=').append(URLEncoder.encode(field.getValue().toString(), "UTF-8"));
          }
          HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
          // Method, headers and timeouts must be set before getOutputStream connects;
          // HttpURLConnection no longer accepts them afterwards.
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          if(headers != null)
          {
            for(Map.Entry<String, String> header : headers.entrySet())
            {
              connection.setRequestProperty(header.getKey(), header.getValue());
            }
          }
          // A null timeout keeps the connection's defaults; otherwise the one value bounds both
          // connecting and each read.
          if(timeoutMillis != null)
          {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
          }
          OutputStream out = connection.getOutputStream();
          out.write(form.toString().getBytes("UTF-8"));
          out.close();
          int code = connection.getResponseCode();
          // Codes below 400 carry their text on the input stream, others on the error stream,
          // which may be null.
          String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
          // Only 2xx counts as success, so a 304 is read from the input stream yet reported as
          // "HTTP 304 ...".
          if(code / 100 == 2)
          {
            response = text;
          }
          else
          {
            error = "HTTP " + code + " " + text;
          }
        }
        catch(Exception e)
        {
          error = e.toString();
        }
        if(error == null)
        {
          callback.onSuccess(response);
        }
        else
        {
          callback.onError(error);
        }
      }
    }.start();
  }

  /**
   * An absent stream reads as empty text; otherwise bytes are gathered until read returns -1 and
   * then decoded as one whole, so a UTF-8 character split across chunks stays intact.
   */
  private static String read(InputStream in) throws IOException
  {
    if(in == null)
    {
      return "";
    }
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for(int n = in.read(buffer); n > 0; n = in.read(buffer))
    {
      text.write(buffer, 0, n);
    }
    in.close();
    return text.toString("UTF-8");
  }
}
