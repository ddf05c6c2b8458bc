package bitstream;

/**
 * Where the decoder stands in the bits, and which encodation it reads there. It starts at 0 in
 * numeric mode.
 */
final class BitCursor {
  private enum Mode { NUMERIC, ALPHA, BYTE }

  private int position;
  private Mode mode = Mode.NUMERIC;

  int position() {
    return position;
  }

  void seek(int position) {
    this.position = position;
  }

  void advance(int bits) {
    position += bits;
  }

  boolean isAlphaMode() {
    return mode == Mode.ALPHA;
  }

  /** True in ISO/IEC 646 mode. */
  boolean isByteMode() {
    return mode == Mode.BYTE;
  }

  /** Follows the 3-zero-bit latch: back to numeric. */
  void setNumericMode() {
    mode = Mode.NUMERIC;
  }

  /** Follows the numeric and ISO/IEC 646 latches into alphanumeric. */
  void setAlphaMode() {
    mode = Mode.ALPHA;
  }

  /** Follows the alphanumeric latch into ISO/IEC 646. */
  void setByteMode() {
    mode = Mode.BYTE;
  }
}
