/*
 * Holds one numeric block's two values and the bit position after it; each value is a digit 0 to 9
 * or FNC1, and the constructor throws for anything else.
 */
package bitstream;

import errors.InvalidFormatException;

/**
 * Two digits read from one numeric block, where 10 stands for FNC1.
 */
final class DecodedPosition {
  static final int FNC1 = 10;

  private final int nextPosition;
  private final int first;
  private final int second;

  DecodedPosition(int nextPosition, int first, int second) throws InvalidFormatException {
    if (first < 0 || first > FNC1 || second < 0 || second > FNC1) {
      throw InvalidFormatException.getFormatInstance();
    }
    this.nextPosition = nextPosition;
    this.first = first;
    this.second = second;
  }

  int nextPosition() {
    return nextPosition;
  }

  int firstPart() {
    return first;
  }

  int secondPart() {
    return second;
  }

  boolean isEnd() {
    return first == FNC1;
  }

  /**
   * For a block read as 3 then FNC1, only the digit 3 is data, so this is true.
   */
  boolean isSingleChar() {
    return second == FNC1;
  }
}
