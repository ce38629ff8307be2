/*
 * Sends one PagerDuty event per configured routing key for an incident. processIncident reads the
 * endpoint URL and builds a separate body for each key with getRequestContent. It posts each body
 * through this class's own sendhttpPostrequest and reads the dedup key from each reply in
 * updateIncidentTicket. Each body holds a payload of source, severity, summary and custom-details
 * text, plus event_action and the routing key. Configuration and logger arrive with every call and
 * are kept in fields.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Compress;
import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class PagerDuty implements ServiceData {

  /**
   * Replaced by the logger passed to each processIncident call; being static, it is shared by all
   * instances.
   */
  public static Logger PagerDutylogger = LogManager.getLogger(PagerDuty.class);

  private String url;
  private JsonObject config;
  private Proxy systemProxy;
  private Integer timeOut;

  @Override
  public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
    systemProxy = proxy;
    timeOut = connectionTimeout;
  }

  @Override
  public void processIncident(Incident incident, JsonObject con, Logger logger) throws Exception {
    PagerDutylogger = logger;
    config = con;
    url = this.config.get("url").getAsString();
    // routing_keys is an array of JSON objects; every value is used as a routing key and gets its
    // own request, because the key is part of the body.
    JsonArray routing_keys = this.config.getAsJsonArray("routing_keys");
    PagerDutylogger.info("url: -- {}", this.url);
    for (JsonElement ele : routing_keys) {
      for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
        HashMap<String, Object> requestContent = (HashMap<String, Object>) getRequestContent(incident, kVp.getValue().getAsString());
        String requestJson = new Gson().toJson(requestContent);
        // Uses the POST helper below, which follows redirects and also accepts 202, instead of the
        // Connection helper.
        String jsonResponse = sendhttpPostrequest(url, requestJson, timeOut, systemProxy, new HashMap<String, String>());
        PagerDutylogger.info("Incident id :-- { {}} message sent successfully ", incident.getId());
        // Runs after every post; if the reply is not a JSON object holding dedup_key, this throws
        // out of processIncident and the remaining routing keys are not sent.
        updateIncidentTicket(jsonResponse);
      }
    }
    System.out.println("Done");
  }

  private void updateIncidentTicket(String jsonResponse) {
    String dedup_key = new JsonParser().parse(jsonResponse).getAsJsonObject().get("dedup_key").getAsString();
  }

  private Object getRequestContent(Incident incidentObj, String routing_key) throws Exception {
    Map<String, Object> bodyMap = new HashMap<>();
    MakeHTML make = new MakeHTML();
    String summary = "";
    ArrayList<RcaLegendObj> rca = null;
    // Ids starting with "T" gather causing indices from every incident of the tier, skipping "NA"
    // root causes and swallowing chart failures.
    if (incidentObj.getId().startsWith("T")) {
      ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
      for (int i = 0; i < inc.size(); i++) {
        String probableRootCause = inc.get(i).getProbableRootCause();
        if (!probableRootCause.equals("NA")) {
          try {
            rca = make.rcaMakeLineChartV2(probableRootCause);
            StringBuilder indices = new StringBuilder();
            for (RcaLegendObj obj : rca) {
              indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]")
                      .append(System.getProperty("line.separator"));
            }
            summary = summary + "\n" + indices.toString();
          } catch (Exception e) {
          }
        }
      }
    } else {
      try {
        rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
        StringBuilder indices = new StringBuilder();
        for (RcaLegendObj obj : rca) {
          indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]")
                  .append(System.getProperty("line.separator"));
        }
        summary = indices.toString();
      } catch (Exception e) {
      }
    }

    // Any failure here, such as no "payload" or "event_action" key, is printed and thrown, so
    // nothing is posted.
    try {
            HashMap<String, Object> body = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            JsonObject sobj = config.get("payload").getAsJsonObject();
            HashMap<String, String> pMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> skVp : sobj.entrySet()) {
                pMap.put(skVp.getKey(), skVp.getValue().getAsString());
            }
            // source and severity are copied as configured; a key missing from payload is put as
            // null.
            body.put("source", pMap.get("source"));
            body.put("severity", pMap.get("severity"));
            if (pMap.containsKey("summary")) {
                // The summary is set only when the configured value is the "$summary$"
                // placeholder; otherwise the payload has no summary.
                if (pMap.get("summary").equals("$summary$")) {
                    body.put("summary", "ML Dashboard Incident: " + incidentObj.getId());
                }
            }
            // Each detail line is included only when IncidentMessageData maps its key to the exact
            // placeholder.
            JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
          HashMap<String, String> msgMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) {
                msgMap.put(kVp.getKey(), kVp.getValue().getAsString());
            }
            if (msgMap.containsKey("Start_Time")) {
                if (msgMap.get("Start_Time").equals("$incident.starttime$")) {
            sb.append("StartTime\n").append(incidentObj.getStartTime()+"\n");
                }
            }

            if (msgMap.containsKey("End_Time")) {
                if (msgMap.get("End_Time").equals("$incident.endtime$")) {
            sb.append("EndTime ").append("\n").append(incidentObj.getEndTime()+System.getProperty("line.separator"));
                }
            }

            if (msgMap.containsKey("Root_Cause")) {
                if (msgMap.get("Root_Cause").equals("$incident.rootcause$")) {
                    String rcause = incidentObj.getRootCause();
                    String root = rcause.replaceAll("#", "");
                    // '#' and '$' are removed before the root cause goes into the details, so
                    // "#cpu$" becomes "cpu".
                    root = root.replace("$", "");
            sb.append("RootCause").append("\n").append(root+System.getProperty("line.separator"));
                }
            }

          /*indices*/
            if (msgMap.containsKey("Causing_Indices")) {
                if (msgMap.get("Causing_Indices").equals("$incident.indices$")) {
                    try {
                        sb.append("Causingindices").append("\n").append(summary);
                  } catch (Exception e) {
                    }
            }
            }

            // custom_details is a single plain string with each label and value on separate lines.
            body.put("custom_details", sb.toString());
            bodyMap.put("payload", body);
            bodyMap.put("event_action", this.config.get("event_action").getAsString());
      bodyMap.put("routing_key", routing_key);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
        
    return bodyMap;
  }

  /**
   * Returns the response body, or "" when the URL is not HTTP, the status is not handled, a
   * redirect has no Location, or an exception occurs, whose trace is printed.
   */
  public static String sendhttpPostrequest(String baseURLPath, String json, Integer connectiontimeoutinMillis, Proxy systemProxy, HashMap<String, String> authProperty) {
    URL url;
    URLConnection urlConn = null;
    HttpURLConnection httpConnection;
    int resStatus = 0;
    InputStream is = null;
    try {
      url = new URL(baseURLPath);
      Connection.doSslHandshake();
      urlConn = url.openConnection();
      // With a proxy, a second connection is opened through it and replaces the first.
      if (systemProxy != null) {
        urlConn = url.openConnection(systemProxy);
      }
      // Only the connect timeout is set; reads keep the connection's default timeout.
      if (connectiontimeoutinMillis != null) {
        urlConn.setConnectTimeout(connectiontimeoutinMillis);
      }
      urlConn.setDoInput(true);
      urlConn.setUseCaches(false);
      if (urlConn instanceof HttpURLConnection) {
        httpConnection = (HttpURLConnection) urlConn;
      } else {
        return "";
      }
      httpConnection.setRequestMethod("POST");
      httpConnection.setDoOutput(true);
      byte[] out = json.getBytes(StandardCharsets.UTF_8);
      // The fixed length is the UTF-8 byte count, not the character count; for example "é" counts
      // as 2 bytes.
      httpConnection.setFixedLengthStreamingMode(out.length);
      httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      for (Map.Entry<String, String> kVp : authProperty.entrySet()) {
        httpConnection.setRequestProperty(kVp.getKey(), kVp.getValue());
      }
      httpConnection.connect();
      try (OutputStream os = httpConnection.getOutputStream()) {
        os.write(out);

      }
      httpConnection.setInstanceFollowRedirects(true);
      resStatus = httpConnection.getResponseCode();

      // Only 200, 201 and 202 are read as success; other 2xx codes fall to the last branch and
      // return "".
      if ((resStatus == 200 || resStatus == 201)||resStatus==202) {
        is = urlConn.getInputStream();
        int available = is.available();
        // a zero-length buffer would never reach end of stream
        byte[] curr = new byte[available > 0 ? available : 4096];
        int numberofBytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((numberofBytesRead = is.read(curr)) != -1) {
          baos.write(curr, 0, numberofBytesRead);
        }
        is.close();
        byte[] byteBuff = baos.toByteArray();
        // The body is first tried as compressed data, and if that throws it is decoded as UTF-8
        // text.
        try {
          return Compress.decompress(byteBuff, null);
        } catch (Exception ex) {
          return new String(byteBuff, "UTF-8");
        }

      } else if (resStatus >= 300 && resStatus < 400) {
        // The Location header is resolved against the current URL, so a relative "/x" keeps the
        // host, and the same body and headers are posted there again.
        String location = httpConnection.getHeaderField("Location");
        if (location == null) {
          return "";
        }
        return sendhttpPostrequest(new URL(url, location).toString(), json, connectiontimeoutinMillis, systemProxy, authProperty);
      } else {
        // Any other status is printed to standard output, and the method returns "".
        System.out.println(resStatus);
        return "";
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
