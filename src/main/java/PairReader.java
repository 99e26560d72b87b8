/**
 * Copies two bytes from data at cursor[0] into position, advancing cursor[0] by two.
 */
public final class PairReader {
    byte[] position;

    public PairReader(byte[] data, int[] cursor) {
        int pos = cursor[0];
        position = new byte[]{data[pos++], data[pos++]};
        cursor[0] = pos;
    }
}
