/*
 * Files an incident record by POSTing JSON to the incident table endpoint under the configured
 * domain, sending the configured username and password with the request. initConnectionConfig is
 * meant to run first; it stores the proxy and timeout that processIncident later passes to
 * Connection. processIncident copies domain and credentials from the per-call config into fields,
 * builds the body through getRequestContent, serializes it with Gson, posts it, then reads
 * result.number from the reply to log and print. getRequestContent also reads config, so it relies
 * on processIncident having set that field first.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.io.IOException;
import java.net.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class ServiceNow implements ServiceData{
	/**
	 * Public and static, and processIncident replaces it with the caller's logger, so every
	 * instance logs through whichever logger was passed in last.
	 */
	public static Logger ServiceNowLogger = LogManager.getLogger(ServiceNow.class);
	private JsonObject config;
	/**
	 * Appended to the configured domain with no separator added, so the domain value is used
	 * exactly as given.
	 */
	private String urlExtension = "/api/now/table/incident";
	private String Url;
	private String userName;
	private String Password;
	private Proxy systemProxy;
	/**
	 * Stays null until initConnectionConfig runs, and is handed to Connection unchanged.
	 */
	private Integer timeOut;

	@Override
	public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
		this.systemProxy = proxy;		
		this.timeOut = connectionTimeout;

	}

	@Override
	public void processIncident(Incident incident, JsonObject con, Logger logger) throws Exception {
		ServiceNowLogger = logger;
		config = con;		
		// JsonObject.get returns null for an absent key, so a config missing domain, username or
		// password fails here with a NullPointerException.
		Url = config.get("domain").getAsString() + urlExtension;
		userName = config.get("username").getAsString();
		Password = config.get("password").getAsString();
		ServiceNowLogger.debug("Username: {}", userName);
		//Set request body data
		Map<String, Object> requestContent = (HashMap<String, Object>) getRequestContent(incident);
		String requestJson = new Gson().toJson(requestContent);
		ServiceNowLogger.info("Url: {}\nRequest: {}", Url, requestJson);
		// Proxy and timeout come from initConnectionConfig; if it was never called, both are null
		// here.
		String jsonResponse = Connection.sendhttpsPostrequest(Url, requestJson, userName, Password, timeOut, systemProxy);
		ServiceNowLogger.debug("Response: {}", jsonResponse);
		//Display ticket number
		String ticketnumber = new JsonParser().parse(jsonResponse)
				.getAsJsonObject().get("result").getAsJsonObject().get("number").getAsString();
		// The parse above throws if the reply has no result object or no number, so this line is
		// reached only when a ticket number came back.
		ServiceNowLogger.trace("Incident id: {} message sent successfully with ticket number: {}", incident.getId(), ticketnumber);
		// The ticket number goes to standard output as well as to the trace log.
		System.out.println(ticketnumber);
	}

	private void updateIncidentTicket(String jsonResponse) {
		String ticketNumber = "";
		if(jsonResponse!=null) {
			ticketNumber = new JsonParser().parse(jsonResponse)
					.getAsJsonObject().get("result").getAsJsonObject().get("number").getAsString();
		}
	}

	/**
	 * Returns a HashMap holding short_description, description, impact, priority, state, urgency,
	 * assignment_group and assigned_to; description is built from the IncidentMessageData template
	 * flags plus the causing-indices summary.
	 */
	private Object getRequestContent(Incident incidentObj) throws InterruptedException, ClassNotFoundException, ParseException, IOException {
		Map<String, Object> body = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		//set different fields for incident 
		MakeHTML make = new MakeHTML();
		String summary="";
		ArrayList<RcaLegendObj> rca =null;
		// ids starting with "T" collect the causing indices of their child incidents
		if(incidentObj.getId().startsWith("T"))
		{
			// Any child whose chart call throws is skipped silently, so the other children still
			// contribute. Each child block starts with "\n", and each legend entry becomes one
			// line in the form "graph vector [value @ timestamp]".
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
			// This call sits outside the try, so its exceptions propagate out of getRequestContent
			// and processIncident. Only failures in the loop are swallowed.
			rca= make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
			StringBuilder indices = new StringBuilder();
			try
			{
				for(RcaLegendObj obj :rca)
				{
					indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" ").append("[").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
				}
				// Assigned only after the loop finishes, so a failure partway through leaves
				// summary empty.
				summary = indices.toString();	
			}catch(Exception e)
			{

			}
		}
		
		// Each description section is included only when its key maps to the exact placeholder
		// string, for example Start_Time set to "$incident.starttime$"; any other value omits that
		// section.
		JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
		HashMap<String,String> msgMap = new HashMap<String,String>();
        
        for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) 
        {
        	// getAsString throws if a template value is an object or an array.
        	msgMap.put(kVp.getKey(), kVp.getValue().getAsString());
        }
        // Set unconditionally, whatever the template says.
        String sdesc = "ML Dashboard Incident: "+incidentObj.getId(); 
        body.put("short_description", sdesc);
        if(msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$"))
		{	
			sb.append("StartTime").append("\n").append(incidentObj.getStartTime()+System.getProperty("line.separator"));
		}
		if(msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$"))
		{
			sb.append("EndTime ").append("\n").append(incidentObj.getEndTime()+System.getProperty("line.separator"));
		}
		if(msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$"))
		{
			String rcause = incidentObj.getRootCause();
			// Strips every "#" and "$", so "#cpu$high" becomes "cpuhigh".
			String root = rcause.replaceAll("#", "").replace("$", "");
		    sb.append("RootCause").append("\n").append(root+System.getProperty("line.separator"));
		}
        if(msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$"))
		{
        	try
        	{
				sb.append("Causingindices").append("\n").append(summary);
        	}catch(Exception e)
        	{
        		
        	}
		}
		// Empty when no template placeholder matches.
		body.put("description", sb.toString());
		
		// These config keys are required; a missing one throws a NullPointerException when
		// getAsString is called on the null result.
		body.put("impact", config.get("impact").getAsString());

		body.put("priority", config.get("priority").getAsString());
		body.put("state", config.get("state").getAsString());
		body.put("urgency", config.get("urgency").getAsString());

		body.put("assignment_group", config.get("assignment_group").getAsString());
		body.put("assigned_to", config.get("assigned_to").getAsString());
		return body;
	}
}
