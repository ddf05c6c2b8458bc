package bitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bits.BitSource;
import errors.InvalidFormatException;
import errors.MappingException;

import org.junit.Test;

public class BitStreamDecoderTest {

    /** Bits from groups of 0s and 1s; spaces are for reading only. */
    private static BitStreamDecoder decoder(String bits) {
        String plain = bits.replace(" ", "");
        boolean[] values = new boolean[plain.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = plain.charAt(i) == '1';
        }
        return new BitStreamDecoder(new BitSource(values));
    }

    /** A numeric block of two digits, 10 being FNC1. */
    private static String pair(int first, int second) {
        String bits = Integer.toBinaryString(8 + first * 11 + second);
        return "0000000".substring(bits.length()) + bits + " ";
    }

    @Test
    public void decodesNumericAlphanumericAndIso646SegmentsIntoMappedText() throws Exception {
        String bits = pair(0, 1) + pair(1, 2) + pair(3, 4) + pair(5, 6) + pair(7, 8) + pair(9, 0) + pair(1, 2)
                + pair(3, 1) + pair(10, 1)      // (01) GTIN, then FNC1 with the next digit left over
                + pair(0, 1) + pair(2, 3)       // 1 + 0123: (10), batch 123
                + "0000 100000 100001"           // latch to alphanumeric, A B
                + " 00100 1011100 1011101";      // latch to ISO/IEC 646, c d
        assertEquals("(01)12345678901231(10)123ABcd", decoder(bits).decodeText(new StringBuilder(), 0));
    }

    @Test
    public void digitOutsideTheRangeInTheShortEndBlockIsInvalid() {
        assertThrows(InvalidFormatException.class, () -> decoder("1111").decodeText(new StringBuilder(), 0));
    }

    @Test
    public void textMapperRefusesUnknownAndShortElementStrings() throws Exception {
        assertEquals("(3103)001250(21)A12", TextMapper.map("3103001250" + "21A12"));
        assertThrows(MappingException.class, () -> TextMapper.map("0412345"));
        assertThrows(MappingException.class, () -> TextMapper.map("011234"));
    }
}
