/*
 * Posts an incident summary as a single text field to every webhook listed in the per-call config.
 * initConnectionConfig stores the proxy and timeout that are later used for each post.
 * processIncident sets config and the logger, builds the body once through getRequestContent, and
 * sends the same JSON to each webhook in turn. The message text applies the same template gating
 * and causing-index summary as the ServiceNow extension, with headings wrapped in _* *_ markers
 * for Slack formatting.
 */
package com.dorrerio.Extensions.Slack;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.dorrerio.Extensions.ChildRootcause;
import com.dorrerio.Extensions.ServiceData;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class Slack implements ServiceData {
	
	/**
	 * processIncident replaces this with the caller's logger, so the last logger passed in applies
	 * to all instances.
	 */
	private static Logger slacklogger = LogManager.getLogger(Slack.class);
	private JsonObject config;
	private Proxy systemProxy;
	private Integer timeOut;
	@Override
	public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
		//set configuration details received
		this.systemProxy = proxy;		
		this.timeOut = connectionTimeout;
		
	}

	@Override
	public void processIncident(Incident incident, JsonObject con, Logger logger) throws Exception {
		slacklogger = logger;
		config = con;
		
		// Must follow the assignment of config above, because getRequestContent reads
		// IncidentMessageData from it.
		Map<String, Object> requestContent = (HashMap<String, Object>) getRequestContent(incident);
		String requestJson = new Gson().toJson(requestContent);
		
		// "url" must be an array of objects whose entries map a label to a webhook address; for
		// example [{"a":u1},{"b":u2,"c":u3}] yields three posts, each logged with its label.
		JsonArray webhookArray = config.getAsJsonArray("url");
		for(JsonElement ele : webhookArray)
		{
			for(Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet())
			{
				slacklogger.info("webhook -- {}",kVp.getKey());
				// Uses the overload that takes no credentials and an empty header map; the
				// response is only logged and never inspected.
				String jsonResponse = Connection.sendhttpsPostrequest(kVp.getValue().getAsString(), requestJson, timeOut, systemProxy, new HashMap<>());
				slacklogger.info("response : -- {}",jsonResponse);
			}
		}
		// A post that throws ends the loop, so any remaining webhooks are skipped and this success
		// line is never logged.
		slacklogger.info("incident id - {} message sent successfully",incident.getId());
		
	}

	/**
	 * The returned map has a single key, "text".
	 */
	private Object getRequestContent(Incident incidentObj) throws Exception {
		Map<String, Object> body = new HashMap<String, Object>();
		MakeHTML make = new MakeHTML();
		String summary="";
		ArrayList<RcaLegendObj> rca =null;
		// ids starting with "T" collect the causing indices of their child incidents
		if(incidentObj.getId().startsWith("T"))
		{
			// Only children whose probable root cause is not "NA" are charted, and a child that
			// throws is skipped, so the summary gathers whatever blocks succeeded.
			ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
			for(int i=0;i<inc.size();i++)
			{
				String probableRootCause = inc.get(i).getProbableRootCause();
				if(!probableRootCause.equals("NA"))
				{
					try
					{
						rca = make.rcaMakeLineChartV2(probableRootCause);
						StringBuilder indices = new StringBuilder();
						for(RcaLegendObj obj :rca)
						{
							indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" ").append("[").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
						}

						summary = summary+"\n"+indices.toString();
					}catch(Exception e)
					{

					}
				}
			}
		}
		else
		{
			// Here the chart call is inside the try, so any failure just leaves summary empty
			// instead of aborting the message.
			try
			{
				rca= make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
				StringBuilder indices = new StringBuilder();
				for(RcaLegendObj obj :rca)
				{
					indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" ").append("[").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
				}
				summary = indices.toString();
			}catch(Exception e)
			{
				
			}
		}
		
		StringBuilder sb = new StringBuilder();
		HashMap<String,String> msgMap = new HashMap<String,String>();
		JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
        for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) 
        {
        	msgMap.put(kVp.getKey(), kVp.getValue().getAsString());
        }
		// The incident id header is gated by its own placeholder, so the message may omit the id
		// entirely.
		if(msgMap.containsKey("incident_id") && msgMap.get("incident_id").equals("$incident.id$"))
		{		
		  sb.append("_*ML Dashboard Incident*_").append(" :"+incidentObj.getId()+"\n\n");
		}
		if(msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$"))
		{	
		  sb.append("_*StartTime*_ ").append("\n").append(incidentObj.getStartTime()+System.getProperty("line.separator"));
		}
		if(msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$"))
		{
		  sb.append("_*EndTime*_ ").append("\n").append(incidentObj.getEndTime()+System.getProperty("line.separator"));
		}
        if(msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$"))
		{
			String rcause = incidentObj.getRootCause();
			// Removes all "#" and "$" characters before the root cause is shown.
			String root = rcause.replaceAll("#", "").replace("$", "");
		  sb.append("_*RootCause*_").append("\n").append(root+System.getProperty("line.separator"));
		}
        if(msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$"))
		{
        	try {
        		sb.append("_*Causingindices*_").append("\n").append(summary);
        	}catch(Exception e)
        	{
        		
        	}
		  
		}
        // Can be an empty string if no template placeholder matched.
        body.put("text", sb.toString());
		return body;
	}

	 

}
