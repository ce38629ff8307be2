/*
 * Contract for incident notifiers: initConnectionConfig supplies proxy and timeout, then
 * processIncident sends one incident using its configuration and logger.
 */
package com.dorrerio.Extensions;

import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;

import org.apache.logging.log4j.Logger;

public interface ServiceData {

  public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception;
  public void processIncident(Incident incident,  JsonObject con, Logger logger) throws Exception;
}
