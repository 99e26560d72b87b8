public final class PairReader {
    byte[] bytes;

    public PairReader(byte[] data, int[] cursor) {
        int pos = cursor[0];
        bytes = new byte[]{data[pos++], data[pos++]};
        cursor[0] = pos;
    }
}
