/*
 * Posts an incident summary to every Cisco Spark room listed in the extension configuration. Each
 * processIncident call stores the configuration in a static field and gets an access token through
 * setAccessToken. It then builds a text and markdown body with getRequestContent and posts that
 * body once per room with a bearer header. The token request uses a refresh-token grant whose body
 * comes from createAccessTokenBody. No message is posted when no token is obtained.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import serverGraphRCA.MakeHTML;

/**
 * Sends incident notifications to the Cisco Spark rooms listed in the
 * extension configuration.
 *
 */
public class CiscoSpark implements ServiceData {

  /**
   * Replaced by the logger passed to each processIncident call, so every instance logs to
   * whichever logger arrived last.
   */
  private static Logger logger = LogManager.getLogger(CiscoSpark.class);
  /**
   * Static, so all instances share it and it holds the configuration of the most recent call;
   * setAccessToken and getRequestContent read it, so it must be assigned before either runs.
   */
  public static JsonObject apiConfig;
  private Proxy systemProxy;
  private Integer timeOut;
  /**
   * Starts null on each new instance, which makes the first setAccessToken call request a fresh
   * token.
   */
  private String access_token = null;
  
  /**
   * Only stores the proxy and timeout; the timeout goes to both HTTP calls and also feeds the
   * expiry test in setAccessToken.
   */
  @Override
  public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
    systemProxy = proxy;
    timeOut = connectionTimeout;
  }

  @Override
  public void processIncident(Incident incident, JsonObject con, Logger logger) throws Exception {
    CiscoSpark.logger = logger;
    apiConfig = con;
    // Runs after apiConfig is assigned because it reads hostName, expires_in and the credentials
    // from it.
    setAccessToken();
    if (access_token != null) {
      HashMap<String, Object> requestContent = (HashMap<String, Object>) getRequestContent(incident);
      // hostName is concatenated directly, so it must already end where "messages" can follow, for
      // example with a slash.
      String url = apiConfig.get("hostName").getAsString() + "messages";

      // roomId is an array of JSON objects; every value in each object is used as a room id,
      // whatever its key.
      JsonArray ciscoRooms = apiConfig.getAsJsonArray("roomId");
      HashMap<String, String> authProperty = new HashMap<>();
      authProperty.put("authorization", "Bearer " + access_token);
      for (JsonElement ele : ciscoRooms) {
        // send the message to each configured room
        for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
          // The same map is reused, so each room overwrites roomId while text and markdown stay
          // identical.
          requestContent.put("roomId", kVp.getValue().getAsString());
          String requestJson = new Gson().toJson(requestContent);
          logger.debug("url: {} ", url);
          String jsonResponse = Connection.sendhttpsPostrequest(url, requestJson, timeOut, systemProxy, authProperty);
          logger.debug("Response: {}", jsonResponse);
        }
      }
    }
    logger.trace("message status: successfully sent");
  }
  
  /**
   * Returns a map with "text" and "markdown" entries; the plain text joins each label directly to
   * its value with no separator, e.g. "Start_Time" followed at once by the start time.
   */
  private static Object getRequestContent(Incident incidentObj) throws Exception{
    Map<String,Object> body = new HashMap<>();
    MakeHTML make = new MakeHTML();
    String summary = "";
    ArrayList<RcaLegendObj> rca = null;
    // Ids starting with "T" are treated as tier incidents, so causing indices are gathered from
    // every incident of the tier, each block prefixed by a newline.
    if (incidentObj.getId().startsWith("T")) {
      ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
      for (int i = 0; i < inc.size(); i++) {
        String probableRootCause = inc.get(i).getProbableRootCause();
        // Entries whose probable root cause is "NA" are skipped, and a chart failure is swallowed
        // so that entry adds nothing to the summary.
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
    StringBuilder sb = new StringBuilder();
    StringBuilder markdown = new StringBuilder();

    HashMap<String, String> msgMap = new HashMap<>();

    // A field is included only when IncidentMessageData maps its key to the exact placeholder
    // string; any other value leaves it out, and a missing IncidentMessageData object throws.
    JsonObject jobj = apiConfig.get("IncidentMessageData").getAsJsonObject();
    for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) {
      msgMap.put(kVp.getKey(), kVp.getValue().getAsString());
    }

    if (msgMap.containsKey("incident_id")) {
      if (msgMap.get("incident_id").equals("$incident.id$")) {
        markdown.append("<h4>ML Dashboard Incident : " + incidentObj.getId() + "</h4>");
      }
    }

    if (msgMap.containsKey("Start_Time")) {
      if (msgMap.get("Start_Time").equals("$incident.starttime$")) {
        sb.append("Start_Time").append(incidentObj.getStartTime());
        markdown.append("<strong>StartTime</strong>").append("<br>" + incidentObj.getStartTime()).append("<br>");
      }
    }

    if (msgMap.containsKey("End_Time")) {
      if (msgMap.get("End_Time").equals("$incident.endtime$")) {
        sb.append("End_Time").append(incidentObj.getEndTime());
        markdown.append("<strong>EndTime</strong>").append("<br>" + incidentObj.getEndTime()).append("<br>");

      }
    }

    if (msgMap.containsKey("Root_Cause")) {
      if (msgMap.get("Root_Cause").equals("$incident.rootcause$")) {
        String rcause = incidentObj.getRootCause();
        // '#' and '$' are stripped for the markdown only, so "#cpu$" shows as "cpu" there while
        // the plain text keeps the raw root cause.
        String root = rcause.replaceAll("#", "");
        root = root.replace("$", "");
        sb.append("Root_Cause").append(incidentObj.getRootCause());
        markdown.append("<strong>RootCause</strong>").append("<br>").append(root).append("<br>");
      }
    }

    /*indices*/
    if (msgMap.containsKey("Causing_Indices")) {
      if (msgMap.get("Causing_Indices").equals("$incident.indices$")) {
        try{
        sb.append("Causingindices").append("\n").append(summary);
        markdown.append("<strong>Causingindices</strong>").append("<br>").append(summary);
        }catch(Exception e){
        }
      }
    }
    body.put("text", sb.toString());
    body.put("markdown", markdown.toString());
    return body;
  }

  /**
   * Decides whether to reuse the configured access_token or request a new one. With timeOut 5000
   * the lapse is the current time minus 5000 ms, far above an ordinary expires_in, so a token is
   * requested. With timeOut 0 the lapse is 0, and the configured token is reused only when
   * expires_in is positive and access_token is already set. Any failure is logged and leaves
   * access_token as it was.
   */
  public void setAccessToken() {

    try {
      String tmpExpiryTime = this.apiConfig.get("expires_in") == null ? null : this.apiConfig.get("expires_in").getAsString();
      if (tmpExpiryTime == null) {
        tmpExpiryTime = "0";
      }
      // A null timeout is set to 0 on the field itself, so later posts also receive 0 as their
      // timeout.
      if (timeOut == null) {
        timeOut = 0;
      }
      long expiryTime = Long.parseLong(tmpExpiryTime);
      long totalTimeLapse = System.currentTimeMillis() - timeOut;
      if (timeOut == 0) {
        totalTimeLapse = 0;
      }
      logger.trace("tmpExpiryTime: {}, tmpResponseTime: {}, totalTimeLapse: {}", tmpExpiryTime, tmpExpiryTime, totalTimeLapse);
      if (!((totalTimeLapse > expiryTime) || (timeOut == expiryTime) || (access_token == null))) {
        access_token = this.apiConfig.get("access_token").getAsString();      
      } else {
        String bodyContent = createAccessTokenBody(apiConfig);
        // JsonElement.toString keeps the JSON quotes around hostName, which is why quotes are
        // stripped from the URL when it is sent.
        String url = this.apiConfig.get("hostName") + "access_token";
        logger.debug("URL: {}\nRequest Body:", url, bodyContent);
        String responseBody = Connection.sendhttpPostrequest(url.replace("\"", ""), bodyContent,  systemProxy, timeOut);
        // A reply that is not a JSON object throws here and is caught below, leaving the token
        // unchanged.
        JsonObject authResponse = new JsonParser().parse(responseBody).getAsJsonObject();
        logger.debug("Response received for access token request");
        if (authResponse != null) {
          if (authResponse.get("access_token") == null) {
            logger.info("unable to get auth_token");
          }else{
            access_token = authResponse.get("access_token").getAsString();
          }
        }
      }
    } catch (Exception ex) {
      logger.error("unable to get auth_token {}", ex);
    }
    logger.debug("accessToken available: {}", access_token != null);
  }
    /**
     * Builds a JSON refresh-token grant from client_id, client_secret and refresh_token, checked
     * in that order; the first missing one makes it return an empty string without building the
     * rest.
     */
    public static String createAccessTokenBody(JsonObject config) {
    logger.trace("Going to create request body");
    String body = "";
    try {
      HashMap<String, Object> bodyContent = new HashMap<>();
      bodyContent.put("grant_type", "refresh_token");
      if (config.get("client_id") == null) {
        logger.info("Please provide client id in cisco spark extension configuration.");
        return body;
      } else {
        bodyContent.put("client_id", config.get("client_id").getAsString());
      }
      
      if (config.get("client_secret") == null) {
        logger.info("Please provide client secreat key in cisco spark extension configuration.");
        return body;
      } else {
        bodyContent.put("client_secret", config.get("client_secret").getAsString());
      }
      
      if (config.get("refresh_token") == null) {
        logger.info("Please provide refresh token in cisco spark extension configuration.");
        return body;
      } else {
        bodyContent.put("refresh_token", config.get("refresh_token").getAsString());
      }
      
      body = new GsonBuilder().create().toJson(bodyContent);
    } catch (Exception e) {
      logger.error("Exception: {}", e);
    }
    return body;
  }
}
