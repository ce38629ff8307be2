/*
 * Carries one incident as five plain strings, filled by the constructor or by Gson through the
 * field names, and read only through getters. probableRootCause holds causing indices separated by
 * ';', each "graph|vector|value|timestamp", as MakeHTML reads it.
 */
package db.schema;

/**
 * An incident as the extensions receive it. A probable root cause of "NA" means none.
 */
public class Incident {

  private String id;
  private String startTime;
  private String endTime;
  private String rootCause;
  private String probableRootCause;

  public Incident(String id, String startTime, String endTime, String rootCause, String probableRootCause) {
    this.id = id;
    this.startTime = startTime;
    this.endTime = endTime;
    this.rootCause = rootCause;
    this.probableRootCause = probableRootCause;
  }

  public String getId() {
    return id;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public String getRootCause() {
    return rootCause;
  }

  public String getProbableRootCause() {
    return probableRootCause;
  }
}
