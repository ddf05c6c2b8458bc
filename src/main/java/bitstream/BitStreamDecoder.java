/*
 * Decodes a bit sequence into text by switching among three modes: numeric, alphanumeric and byte.
 * Each mode reads variable-width codes with the most significant bit first. decodeText calls
 * decodeChunk repeatedly. Each chunk clears the shared output buffer, seeds it with any digit
 * carried from the previous chunk, moves the shared cursor and lets decodeSegment run the reader
 * for the cursor's current mode. Readers append characters to output, and latch bit patterns found
 * after a run of characters switch the cursor's mode. decodeChunk sets only the cursor's position,
 * not its mode.
 */
package bitstream;

import bits.BitSource;
import errors.InvalidFormatException;
import errors.MappingException;

final class BitStreamDecoder {
  private final BitSource bits;
  /**
   * Position and current mode shared by all readers; decodeChunk reseeks the position for each
   * chunk.
   */
  private final BitCursor cursor = new BitCursor();
  /**
   * Text of the chunk being decoded; cleared at the start of every decodeChunk call.
   */
  private final StringBuilder output = new StringBuilder();

  BitStreamDecoder(BitSource bits) {
    this.bits = bits;
  }

  /**
   * Reads a 5-bit code first and falls back to a 6-bit code when it is not a digit or '$'.
   * Example: 01000 gives 8, so '0' + 8 - 5 = '3' and the position advances by 5; 100000 gives 32,
   * and 32 + 33 = 'A'. hasAlphanumericChar accepts exactly the values mapped here, so the
   * exception is reached only without that check.
   */
  private DecodedChar readAlphanumeric(int position) {
    int fiveBitValue = readBits(position, 5);
    if (fiveBitValue == 15) {
      return new DecodedChar(position + 5, '$');
    }
    if (fiveBitValue >= 5 && fiveBitValue < 15) {
      return new DecodedChar(position + 5, (char) ('0' + fiveBitValue - 5));
    }
    int sixBitValue = readBits(position, 6);
    if (sixBitValue >= 32 && sixBitValue < 58) {
      return new DecodedChar(position + 6, (char) (sixBitValue + 33));
    }
    char c;
    switch (sixBitValue) {
      case 58:
        c = '*';
        break;
      case 59:
        c = ',';
        break;
      case 60:
        c = '-';
        break;
      case 61:
        c = '.';
        break;
      case 62:
        c = '/';
        break;
      default:
        throw new IllegalStateException("Decoding invalid alphanumeric value: " + sixBitValue);
    }
    return new DecodedChar(position + 6, c);
  }

  /**
   * Reads the same 5-bit digits and '$', then 7-bit letters in two ranges, then 8-bit punctuation
   * codes 232 to 252. Example: 7-bit 64 gives 65 'A', and 7-bit 90 gives 97 'a'. hasByteChar
   * admits exactly these ranges; any other 8-bit value raises InvalidFormatException.
   */
  private DecodedChar readByteChar(int position) throws InvalidFormatException {
    int fiveBitValue = readBits(position, 5);
    if (fiveBitValue == 15) {
      return new DecodedChar(position + 5, '$');
    }
    if (fiveBitValue >= 5 && fiveBitValue < 15) {
      return new DecodedChar(position + 5, (char) ('0' + fiveBitValue - 5));
    }
    int sevenBitValue = readBits(position, 7);
    if (sevenBitValue >= 64 && sevenBitValue < 90) {
      return new DecodedChar(position + 7, (char) (sevenBitValue + 1));
    }
    if (sevenBitValue >= 90 && sevenBitValue < 116) {
      return new DecodedChar(position + 7, (char) (sevenBitValue + 7));
    }
    int eightBitValue = readBits(position, 8);
    char c;
    switch (eightBitValue) {
      case 232:
        c = '!';
        break;
      case 233:
        c = '"';
        break;
      case 234:
        c = '%';
        break;
      case 235:
        c = '&';
        break;
      case 236:
        c = '\'';
        break;
      case 237:
        c = '(';
        break;
      case 238:
        c = ')';
        break;
      case 239:
        c = '*';
        break;
      case 240:
        c = '+';
        break;
      case 241:
        c = ',';
        break;
      case 242:
        c = '-';
        break;
      case 243:
        c = '.';
        break;
      case 244:
        c = '/';
        break;
      case 245:
        c = ':';
        break;
      case 246:
        c = ';';
        break;
      case 247:
        c = '<';
        break;
      case 248:
        c = '=';
        break;
      case 249:
        c = '>';
        break;
      case 250:
        c = '?';
        break;
      case 251:
        c = '_';
        break;
      case 252:
        c = ' ';
        break;
      default:
        throw InvalidFormatException.getFormatInstance();
    }
    return new DecodedChar(position + 8, c);
  }

  // Reads two digits from a 7-bit value; near the end only 4 bits give a single digit (FNC1 means none)
  private DecodedPosition readNumericPair(int position) throws InvalidFormatException {
    // With fewer than 7 bits left, the next 4 bits hold a short form, and the position jumps to
    // the end so the segment stops. Value 0 yields FNC1 for both parts; value 3 yields digit 2
    // followed by FNC1.
    if (position + 7 > bits.size()) {
      int numDigits = readBits(position, 4);
      if (numDigits == 0) {
        return new DecodedPosition(bits.size(), DecodedPosition.FNC1, DecodedPosition.FNC1);
      }
      return new DecodedPosition(bits.size(), numDigits - 1, DecodedPosition.FNC1);
    }

    int numericData = readBits(position, 7);
    // Map value to desired range
    numericData -= 8;
    // Splits the shifted value in base 11, so each part ranges from 0 to 10. Example: 7-bit 100
    // becomes 92, giving 8 and 4.
    int firstDigit = numericData / 11;
    int secondDigit = numericData % 11;
    return new DecodedPosition(position + 7, firstDigit, secondDigit);
  }

  /**
   * Example: bits 1,0,1 with numBits 3 set 1<<2 and 1<<0, giving 5. numBits must stay below 32 for
   * the shift to fit an int.
   */
  static int readBitValue(BitSource bits, int position, int numBits) {
    int result = 0;
    for (int i = 0; i < numBits; ++i) {
      if (bits.getBit(position + i)) {
        result |= 1 << (numBits - i - 1);
      }
    }
    return result;
  }

  int readBits(int position, int numBits) {
    return readBitValue(bits, position, numBits);
  }

  /**
   * True only when at least 3 bits remain and all three are zero.
   */
  private boolean isNumericLatch(int position) {
    if (position + 3 > bits.size()) {
      return false;
    }
    for (int i = position; i < position + 3; ++i) {
      if (bits.getBit(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks for 00100, where only the third bit is set. Checks stop at the last bit, so a truncated
   * tail such as 001 also counts, but at least one bit must remain.
   */
  private boolean isAlphaByteLatch(int position) {
    if (position + 1 > bits.size()) {
      return false;
    }
    for (int i = 0; i < 5; ++i) {
      if (i + position >= bits.size()) {
        break;
      }
      switch (i) {
        default:
          if (bits.getBit(position + i)) {
            return false;
          }
          break;
        case 2:
          if (!bits.getBit(position + i)) {
            return false;
          }
          break;
      }
    }
    return true;
  }

  /**
   * True when up to four bits from position are all zero; a shorter all-zero tail at the end also
   * counts.
   */
  private boolean isAlphaLatch(int position) {
    if (position + 1 > bits.size()) {
      return false;
    }
    for (int i = 0; i < 4; ++i) {
      if (i + position >= bits.size()) {
        break;
      }
      if (bits.getBit(position + i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Peeks without moving the cursor. Once 5-bit values 5 to 15 are ruled out, the only 6-bit
   * values that can fall in 16 to 62 are 32 to 62, matching readAlphanumeric.
   */
  private boolean hasAlphanumericChar(int position) {
    if (position + 5 > bits.size()) {
      return false;
    }
    int fiveBitValue = readBits(position, 5);
    if (fiveBitValue >= 5 && fiveBitValue < 16) {
      return true;
    }
    if (position + 6 > bits.size()) {
      return false;
    }
    int sixBitValue = readBits(position, 6);
    return sixBitValue >= 16 && sixBitValue < 63;
  }

  /**
   * Peeks like hasAlphanumericChar with the byte widths, trying each longer read only when enough
   * bits remain for it.
   */
  private boolean hasByteChar(int position) {
    if (position + 5 > bits.size()) {
      return false;
    }

    int fiveBitValue = readBits(position, 5);
    if (fiveBitValue >= 5 && fiveBitValue < 16) {
      return true;
    }

    if (position + 7 > bits.size()) {
      return false;
    }
    int sevenBitValue = readBits(position, 7);
    if ((sevenBitValue >= 64 && sevenBitValue < 116)) {
      return true;
    }

    if (position + 8 > bits.size()) {
      return false;
    }
    int eightBitValue = readBits(position, 8);
    return (eightBitValue >= 232 && eightBitValue < 253);
  }

  /**
   * With 7 or more bits left, a pair is present unless the first four bits are all zero, which is
   * the alpha latch. With fewer left, any 4 remaining bits count for the short form.
   */
  private boolean hasNumericChunk(int position) {
    if (position + 7 > bits.size()) {
      return position + 4 <= bits.size();
    }
    for (int i = position; i < position + 3; ++i) {
      if (bits.getBit(i)) {
        return true;
      }
    }
    return bits.getBit(position + 3);
  }

  /**
   * Returns done as soon as a decoded character reports itself as a terminator. Otherwise it
   * checks for 000, which switches to numeric, or 00100, which switches to byte. If nothing was
   * read and neither latch matches, the cursor stays put and decodeSegment stops.
   */
  private SegmentResult readAlphaSegment() {
    while (hasAlphanumericChar(cursor.position())) {
      DecodedChar decodedChar = readAlphanumeric(cursor.position());
      cursor.seek(decodedChar.nextPosition());
      if (decodedChar.isTerminator()) {
        DecodedSegment segment =
            new DecodedSegment(cursor.position(), output.toString());
        return new SegmentResult(segment, true);
      }
      output.append(decodedChar.character());
    }
    if (isNumericLatch(cursor.position())) {
      cursor.advance(3);
      cursor.setNumericMode();
    } else if (isAlphaByteLatch(cursor.position())) {
      // Skips the 5 latch bits, or jumps to the end when 5 or fewer bits remain, so a truncated
      // latch cannot leave the cursor beyond the data.
      if (cursor.position() + 5 < bits.size()) {
        cursor.advance(5);
      } else {
        cursor.seek(bits.size());
      }
      cursor.setByteMode();
    }
    return new SegmentResult(false);
  }

  /**
   * Mirrors readAlphaSegment with byte codes; here the 00100 latch switches to alpha mode.
   */
  private SegmentResult readByteSegment() throws InvalidFormatException {
    while (hasByteChar(cursor.position())) {
      DecodedChar decodedChar = readByteChar(cursor.position());
      cursor.seek(decodedChar.nextPosition());
      if (decodedChar.isTerminator()) {
        DecodedSegment segment =
            new DecodedSegment(cursor.position(), output.toString());
        return new SegmentResult(segment, true);
      }
      output.append(decodedChar.character());
    }
    if (isNumericLatch(cursor.position())) {
      cursor.advance(3);
      cursor.setNumericMode();
    } else if (isAlphaByteLatch(cursor.position())) {
      if (cursor.position() + 5 < bits.size()) {
        cursor.advance(5);
      } else {
        cursor.seek(bits.size());
      }
      cursor.setAlphaMode();
    }
    return new SegmentResult(false);
  }

  /**
   * A pair reporting isEnd finishes the segment and passes its second part as extra unless the
   * pair is single. A single pair that is not an end appends its first digit and finishes. After
   * the pairs, four zero bits switch to alpha mode.
   */
  private SegmentResult readNumericSegment() throws InvalidFormatException {
    while (hasNumericChunk(cursor.position())) {
      DecodedPosition decodedPosition = readNumericPair(cursor.position());
      cursor.seek(decodedPosition.nextPosition());
      if (decodedPosition.isEnd()) {
        DecodedSegment segment = decodedPosition.isSingleChar()
            ? new DecodedSegment(cursor.position(), output.toString())
            : new DecodedSegment(cursor.position(), output.toString(), decodedPosition.secondPart());
        return new SegmentResult(segment, true);
      }
      output.append(decodedPosition.firstPart());
      if (decodedPosition.isSingleChar()) {
        DecodedSegment segment =
            new DecodedSegment(cursor.position(), output.toString());
        return new SegmentResult(segment, true);
      }
      output.append(decodedPosition.secondPart());
    }
    if (isAlphaLatch(cursor.position())) {
      cursor.setAlphaMode();
      cursor.advance(4);
    }
    return new SegmentResult(false);
  }

  /**
   * Appends each chunk's mapped text, and a null mapping adds nothing. Any extra digit is carried
   * into the next chunk. The loop stops when a chunk leaves the position unchanged, and that
   * chunk's text is still appended.
   */
  String decodeText(StringBuilder text, int position) throws InvalidFormatException, MappingException {
    String carry = null;
    while (true) {
      DecodedSegment result = decodeChunk(position, carry);
      String mappedText = TextMapper.map(result.text());
      if (mappedText != null) {
        text.append(mappedText);
      }
      carry = result.hasExtra() ? String.valueOf(result.extra()) : null;
      if (position == result.position()) {
        break;
      }
      position = result.position();
    }
    return text.toString();
  }

  /**
   * Returns the cursor's position and whatever output holds, so an unfinished result with a null
   * segment still returns the text appended so far.
   */
  DecodedSegment decodeChunk(int position, String carry) throws InvalidFormatException {
    output.setLength(0);
    if (carry != null) {
      output.append(carry);
    }
    cursor.seek(position);
    DecodedSegment result = decodeSegment();
    if (result == null || !result.hasExtra()) {
      return new DecodedSegment(cursor.position(), output.toString());
    }
    return new DecodedSegment(cursor.position(), output.toString(),
        result.extra());
  }

  // Keeps parsing blocks while the position moves and no segment has ended
  private DecodedSegment decodeSegment() throws InvalidFormatException {
    // Each pass runs the reader for the current mode, and a latch changes the mode for the next
    // pass. Stopping when nothing moved ends the loop once no reader can consume the remaining
    // bits.
    for (; ; ) {
      int startingPosition = cursor.position();
      final SegmentResult result;
      if (cursor.isAlphaMode()) {
        result = readAlphaSegment();
      } else if (cursor.isByteMode()) {
        result = readByteSegment();
      } else {
        result = readNumericSegment();
      }
      boolean end = result.isDone();
      boolean moved = startingPosition != cursor.position();
      if (!moved || end) {
        return result.segment();
      }
    }
  }
}
