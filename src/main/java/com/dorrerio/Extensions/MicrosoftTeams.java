/*
 * Posts an incident summary to every Microsoft Teams connector URL in the configuration.
 * processIncident stores the configuration and logger and builds one body with a title and text
 * through getRequestContent. It then posts that same JSON to each connector with no extra headers.
 * For ids starting with "T", the causing indices are gathered across the whole tier.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class MicrosoftTeams implements ServiceData {

  /**
   * Static and replaced on each processIncident call, so all instances share the most recent
   * logger.
   */
  public static Logger teamslogger;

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
    // Must be set before getRequestContent runs, since that method reads IncidentMessageData from
    // it.
    this.config = con;
    teamslogger = logger;
    HashMap<String, Object> requestContent = (HashMap<String, Object>) getRequestContent(incident);
    String requestJson = new Gson().toJson(requestContent);
    // connectors is an array of JSON objects; each value, whatever its key, is posted to as a URL.
    JsonArray webhookArray = this.config.getAsJsonArray("connectors");
    for (JsonElement ele : webhookArray) {
      for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
        teamslogger.info("connector url : -- {}", kVp.getValue().getAsString());
        String jsonResponse = Connection.sendhttpsPostrequest(kVp.getValue().getAsString(), requestJson, timeOut, systemProxy, new HashMap<>());
        teamslogger.info("response: -- {}", jsonResponse);
      }
    }
    System.out.println("Done");
    teamslogger.info("incident id -- { {}} message sent successfully", incident.getId());
  }

  private Object getRequestContent(Incident incidentObj) throws Exception {
    Map<String,Object> body = new HashMap<>();
    MakeHTML make = new MakeHTML();
    String summary = "";
    ArrayList<RcaLegendObj> rca = null;
    if (incidentObj.getId().startsWith("T")) {
      ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
      for (int i = 0; i < inc.size(); i++) {
        String probableRootCause = inc.get(i).getProbableRootCause();
        // "NA" root causes are skipped and chart failures are swallowed, so such incidents add
        // nothing to the summary.
        if (!probableRootCause.equals("NA")) {
          try {
            rca = make.rcaMakeLineChartV2(probableRootCause);
            StringBuilder indices = new StringBuilder();
            for (RcaLegendObj obj : rca) {
              indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]")
                      .append(System.getProperty("line.separator"));
            }
            // Each tier member's block starts with a newline, so two members give "\n" + first
            // block + "\n" + second block.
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
    StringBuilder title = new StringBuilder();

    HashMap<String, String> msgMap = new HashMap<>();

        // Any field whose value in IncidentMessageData differs from its exact placeholder is left
        // out; the title stays empty unless incident_id is enabled.
        JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
        for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) {
            msgMap.put(kVp.getKey(), kVp.getValue().getAsString());
      }

    if (msgMap.containsKey("incident_id")) {
      if (msgMap.get("incident_id").equals("$incident.id$")) {
        title.append("ML Dashboard Incident : ").append(incidentObj.getId());
      }
    }

    if (msgMap.containsKey("Start_Time")) {
      if (msgMap.get("Start_Time").equals("$incident.starttime$")) {
        // Each field is a bold label with its value between <br> tags, appended in this fixed
        // order whatever the key order in the configuration.
        sb.append("**Start_Time**").append("<br>" + incidentObj.getStartTime() + "<br>");

      }
    }

    if (msgMap.containsKey("End_Time")) {
      if (msgMap.get("End_Time").equals("$incident.endtime$")) {
        sb.append("**End_Time**").append("<br>" + incidentObj.getEndTime() + "<br>");

      }
    }

        if (msgMap.containsKey("Root_Cause")) {
            if (msgMap.get("Root_Cause").equals("$incident.rootcause$")) {
                String rcause = incidentObj.getRootCause();
                // '#' is removed through a regex and '$' literally, so "#cpu$" becomes "cpu".
                String root = rcause.replaceAll("#", "");
                root = root.replace("$", "");
                sb.append("**RootCause**").append("<br>" + root + "<br>");
            }
        }
    if (msgMap.containsKey("Causing_Indices")) {

      if (msgMap.get("Causing_Indices").equals("$incident.indices$")) {
        try {
          sb.append("**Causingindices**").append("<br>" + summary);
        } catch (Exception e) {
        }
      }

    }
            
            // The map serializes to an object with only "text" and "title" keys.
            body.put("text", sb.toString());
            body.put("title", title.toString());
            return body;
    }
}
