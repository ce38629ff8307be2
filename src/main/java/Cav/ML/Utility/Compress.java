package Cav.ML.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class Compress {

  /** Gunzips the data and decodes it, as UTF-8 where the charset is null. Throws for non-gzip data. */
  public static String decompress(byte[] data, String charsetName) throws IOException {
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return new String(in.readAllBytes(), charsetName == null ? "UTF-8" : charsetName);
    }
  }
}
