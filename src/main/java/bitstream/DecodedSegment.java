package bitstream;

/**
 * The text decoded up to a position, with the digit left over after an FNC1, if any.
 */
final class DecodedSegment {
  private static final int NONE = -1;

  private final int position;
  private final String text;
  private final int extra;

  DecodedSegment(int position, String text) {
    this(position, text, NONE);
  }

  DecodedSegment(int position, String text, int extra) {
    this.position = position;
    this.text = text;
    this.extra = extra;
  }

  int position() {
    return position;
  }

  String text() {
    return text;
  }

  boolean hasExtra() {
    return extra != NONE;
  }

  int extra() {
    return extra;
  }
}
