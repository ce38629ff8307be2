/*
 * Loads the incidents of a child incident's tier and swaps the stored copy of the child for the
 * given incident, so callers read its current fields.
 */
package com.dorrerio.Extensions;

import db.psql.ExecuteQuery;
import db.schema.Incident;

import java.util.ArrayList;

public class ChildRootcause {

  public static ArrayList<Incident> getRoot(String childIncidentId, Incident incidentdb) {
    // The tier id runs from the last 'T' to the end, so "T4T17" gives "T17"; an id with no 'T'
    // makes substring(-1) throw.
    String parentId = childIncidentId.substring(childIncidentId.lastIndexOf('T'), childIncidentId.length());
    ArrayList<Incident> childIncident = ExecuteQuery.getServersOfTierIncident(parentId);
    Incident oldIncidentEntry = null;
    for (Incident entry : childIncident) {
      if (entry.getId().equals(childIncidentId)) {
        oldIncidentEntry = entry;
      }
    }
    if (oldIncidentEntry != null) {
      childIncident.remove(oldIncidentEntry);
      childIncident.add(incidentdb);
    }
    return childIncident;
  }
}
