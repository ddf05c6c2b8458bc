package bitstream;

import errors.MappingException;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a decoded GS1 element string into its human-readable form, each application identifier
 * (AI) in brackets before its data: 0112345678901231 gives (01)12345678901231.
 */
final class TextMapper {

  /**
   * The AIs of the GS1 General Specifications: "FIRST[-LAST][+] LENGTH" gives the AI prefixes
   * FIRST to LAST ('+': the AI has one more digit, any), then the data length, fixed, or with
   * ".." a variable length up to that maximum.
   */
  private static final String TABLE =
      "00 18,01-02 14,10 ..20,11-13 6,15-17 6,20 2,21-22 ..20,30 ..8,37 ..8,90 ..30,91-99 ..90,"
          + "235 ..28,240-241 ..30,242 ..6,243 ..20,250-251 ..30,253 ..30,254 ..20,255 ..25,"
          + "400-401 ..30,402 17,403 ..30,410-417 13,420 ..20,421 ..12,422 3,423 ..15,424 3,"
          + "425 ..15,426 3,427 ..3,710-715 ..20,"
          + "310-316+ 6,320-329+ 6,330-337+ 6,340-349+ 6,350-357+ 6,360-369+ 6,390+ ..15,"
          + "391+ ..18,392+ ..15,393+ ..18,394+ 4,395+ 6,703+ ..30,"
          + "7001 13,7002 ..30,7003 10,7004 ..4,7005 ..12,7006 6,7007 ..12,7008 ..3,7009 ..10,"
          + "7010 ..2,7020-7022 ..20,7023 ..30,7040 4,7240 ..20,8001 14,8002 ..20,8003 ..30,"
          + "8004 ..30,8005 6,8006 18,8007 ..34,8008 ..12,8009 ..50,8010 ..30,8011 ..12,"
          + "8012 ..20,8013 ..25,8017-8018 18,8019 ..10,8020 ..25,8026 18,8110 ..70,8111 4,"
          + "8112 ..70,8200 ..70";

  /** Per AI prefix: { AI length, data length, 1 when that length is a maximum }. */
  private static final Map<String, int[]> AIS = new HashMap<>();

  static {
    for (String entry : TABLE.split(",")) {
      String[] parts = entry.split(" ");
      String range = parts[0];
      int extraDigit = range.endsWith("+") ? 1 : 0;
      String[] bounds = range.replace("+", "").split("-");
      int first = Integer.parseInt(bounds[0]);
      int last = Integer.parseInt(bounds[bounds.length - 1]);
      boolean variable = parts[1].startsWith("..");
      int length = Integer.parseInt(parts[1].replace("..", ""));
      for (int ai = first; ai <= last; ai++) {
        String prefix = String.format("%0" + bounds[0].length() + "d", ai);
        AIS.put(prefix, new int[] {prefix.length() + extraDigit, length, variable ? 1 : 0});
      }
    }
  }

  private TextMapper() {
  }

  static String map(String raw) throws MappingException {
    if (raw.isEmpty()) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    int position = 0;
    while (position < raw.length()) {
      int[] ai = null;
      for (int digits = 2; digits <= 4 && ai == null; digits++) {
        if (position + digits <= raw.length()) {
          ai = AIS.get(raw.substring(position, position + digits));
        }
      }
      if (ai == null || position + ai[0] > raw.length()) {
        throw new MappingException("No known application identifier: " + raw.substring(position));
      }
      int dataStart = position + ai[0];
      int dataEnd = dataStart + ai[1];
      if (ai[2] == 1) {
        dataEnd = Math.min(dataEnd, raw.length());
      } else if (dataEnd > raw.length()) {
        throw new MappingException("Shorter than its fixed length: " + raw.substring(position));
      }
      text.append('(').append(raw, position, dataStart).append(')').append(raw, dataStart, dataEnd);
      position = dataEnd;
    }
    return text.toString();
  }
}
