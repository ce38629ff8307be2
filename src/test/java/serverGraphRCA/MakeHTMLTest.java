/*
 * Checks that MakeHTML keeps the input order of causing indices with all four parts, returns none
 * for "NA" and throws ParseException for a malformed index.
 */
package serverGraphRCA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import Schema.RcaLegendObj;

import java.text.ParseException;
import java.util.List;

import org.junit.Test;

public class MakeHTMLTest {

  @Test
  public void readsIndicesInOrderNoneForNAAndRejectsAMalformedOne() throws Exception {
    MakeHTML make = new MakeHTML();
    List<RcaLegendObj> legend = make.rcaMakeLineChartV2("CPU|T1>S1|92.5|10:05;Heap|T1>S1>J1|1830|10:04");

    assertEquals(2, legend.size());
    RcaLegendObj second = legend.get(1);
    assertEquals(List.of("CPU", "Heap"), legend.stream().map(RcaLegendObj::getGraph).toList());
    assertEquals(List.of("T1>S1>J1", "1830", "10:04"), List.of(second.getVector(), second.getValue(), second.getTimeStamp()));
    assertTrue(make.rcaMakeLineChartV2("NA").isEmpty());
    // The second index, "Heap|T1>S1|1830", has three parts, so the whole call fails even though
    // the first index is valid.
    assertThrows(ParseException.class, () -> make.rcaMakeLineChartV2("CPU|T1>S1|92.5|10:05;Heap|T1>S1|1830"));
  }
}
