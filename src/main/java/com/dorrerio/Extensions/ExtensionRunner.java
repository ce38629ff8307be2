/*
 * Creates the extension named by the first argument, which must implement ServiceData and have a
 * no-argument constructor, and calls initConnectionConfig on it with null and 30000. It then uses
 * Gson to read the config file as a generic JSON object and the incident file as an Incident. The
 * extension processes the incident with a logger named after its class.
 */
package com.dorrerio.Extensions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;

/**
 * Runs one extension on one incident, as the back end does:
 * {@code <extension class> <config.json> <incident.json>}.
 */
public class ExtensionRunner {

  public static void main(String[] args) throws Exception {
    ServiceData extension = (ServiceData) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    extension.initConnectionConfig(null, 30000);
    Gson gson = new Gson();
    JsonObject config;
    Incident incident;
    try (Reader configReader = Files.newBufferedReader(Paths.get(args[1]));
         Reader incidentReader = Files.newBufferedReader(Paths.get(args[2]))) {
      config = gson.fromJson(configReader, JsonObject.class);
      // Gson fills Incident by field name, so the file's members must be id, startTime, endTime,
      // rootCause and probableRootCause.
      incident = gson.fromJson(incidentReader, Incident.class);
    }
    extension.processIncident(incident, config, LogManager.getLogger(extension.getClass()));
  }
}
