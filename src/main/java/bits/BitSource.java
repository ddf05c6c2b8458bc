/*
 * Keeps its own copy of a boolean array as bits, read by index and counted by length.
 */
package bits;

/**
 * A fixed-size sequence of bits.
 */
public final class BitSource {
    private final boolean[] bits;

    public BitSource(boolean[] bits) {
        this.bits = bits.clone();
    }

    public boolean getBit(int index) {
        return bits[index];
    }

    public int size() {
        return bits.length;
    }
}
