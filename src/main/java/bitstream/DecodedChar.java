package bitstream;

/**
 * One character read from the bits, and where the next one starts.
 */
final class DecodedChar {
  private final int nextPosition;
  private final char character;

  DecodedChar(int nextPosition, char character) {
    this.nextPosition = nextPosition;
    this.character = character;
  }

  int nextPosition() {
    return nextPosition;
  }

  char character() {
    return character;
  }

  /** The FNC1 mark, which ends an element string. */
  boolean isTerminator() {
    return character == '$';
  }
}
