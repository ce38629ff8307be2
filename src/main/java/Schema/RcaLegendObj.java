/*
 * Holds the four parts of one causing index in the order graph, vector, value, timestamp, all kept
 * as strings. They are set once by the constructor and only read afterwards.
 */
package Schema;

/**
 * One legend entry of the root-cause chart: a causing index.
 */
public class RcaLegendObj {

  private String graph;
  private String vector;
  private String value;
  private String timeStamp;

  public RcaLegendObj(String graph, String vector, String value, String timeStamp) {
    this.graph = graph;
    this.vector = vector;
    this.value = value;
    this.timeStamp = timeStamp;
  }

  public String getGraph() {
    return graph;
  }

  public String getVector() {
    return vector;
  }

  public String getValue() {
    return value;
  }

  public String getTimeStamp() {
    return timeStamp;
  }
}
