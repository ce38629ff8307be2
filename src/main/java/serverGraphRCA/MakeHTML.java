package serverGraphRCA;

import Schema.RcaLegendObj;

import java.text.ParseException;
import java.util.ArrayList;

public class MakeHTML {

  /**
   * Reads the causing indices of a probable root cause: indices separated by ';', each
   * "graph|vector|value|timestamp". "NA" or "" gives none.
   */
  public ArrayList<RcaLegendObj> rcaMakeLineChartV2(String probableRootCause) throws ParseException {
    ArrayList<RcaLegendObj> legend = new ArrayList<>();
    if (probableRootCause.equals("NA") || probableRootCause.isEmpty()) {
      return legend;
    }
    for (String index : probableRootCause.split(";")) {
      String[] parts = index.split("\\|", -1);
      if (parts.length != 4) {
        throw new ParseException("causing index is not graph|vector|value|timestamp: " + index, 0);
      }
      legend.add(new RcaLegendObj(parts[0], parts[1], parts[2], parts[3]));
    }
    return legend;
  }
}
