/*
 * Sends a JSON body by POST and returns the whole reply as a UTF-8 string. The three public
 * methods differ only in the headers they pass to the shared private post. Each post first
 * installs process-wide HttpsURLConnection defaults through doSslHandshake. It then opens the
 * connection, through the proxy when one is given, applies the optional timeout, sets the headers,
 * writes the body and reads the reply.
 */
package Cav.ML.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * POSTs JSON to the services the extensions notify, over http or https. An error status throws
 * the IOException of HttpURLConnection.
 */
public class Connection {

  /**
   * The headers map goes to post as it is, so a caller's own Content-Type entry replaces the JSON
   * one.
   */
  public static String sendhttpsPostrequest(String url, String json, Integer timeout, Proxy proxy, HashMap<String, String> headers) throws IOException, GeneralSecurityException {
    return post(url, json, timeout, proxy, headers);
  }

  /** The same, with HTTP Basic authorization. */
  public static String sendhttpsPostrequest(String url, String json, String userName, String password, Integer timeout, Proxy proxy) throws IOException, GeneralSecurityException {
    HashMap<String, String> headers = new HashMap<>();
    String credentials = userName + ":" + password;
    // For user "admin" and password "pw" the value is "Basic " followed by the Base64 of the UTF-8
    // bytes of "admin:pw". A null name or password is joined as the text "null".
    headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    return post(url, json, timeout, proxy, headers);
  }

  /**
   * Unlike the https variants, the proxy comes before the timeout here, and no extra headers are
   * sent.
   */
  public static String sendhttpPostrequest(String url, String body, Proxy proxy, Integer timeout) throws IOException, GeneralSecurityException {
    return post(url, body, timeout, proxy, new HashMap<>());
  }

  /**
   * Makes HttpsURLConnection accept the server's certificate and host name, since these services
   * may sit behind self-signed certificates.
   */
  public static void doSslHandshake() throws GeneralSecurityException {
    TrustManager[] trustAll = {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }};
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trustAll, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier((hostName, session) -> true);
  }

  private static String post(String url, String json, Integer timeout, Proxy proxy, HashMap<String, String> headers) throws IOException, GeneralSecurityException {
    // Runs before openConnection because an HttpsURLConnection takes the default socket factory
    // and host name verifier when it is created.
    doSslHandshake();
    URL target = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
    // A null timeout keeps the connection's defaults. Otherwise the same number of milliseconds
    // bounds both connecting and each read.
    if (timeout != null) {
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
    }
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Set before the caller's headers, since setRequestProperty replaces an earlier value of the
    // same name.
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    try (OutputStream os = connection.getOutputStream()) {
      os.write(json.getBytes(StandardCharsets.UTF_8));
    }
    // The reply is decoded as UTF-8 whatever charset the server names, and it is not gunzipped
    // here.
    try (InputStream is = connection.getInputStream()) {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
