package oracle.ldap.util.ber;

/** Stand-in for Oracle's LDAP client utilities: reads BER-encoded values from a buffer. */
public class BERDecoder {

  private final byte[] buffer;
  private int offset;
  private final int end;

  public BERDecoder(byte[] buffer, int offset, int length) {
    this.buffer = buffer;
    this.offset = offset;
    this.end = offset + length;
  }

  /** Reads an INTEGER (tag 0x02) of one to four content bytes, two's complement. */
  public int parseInt() throws DecodeException {
    if (buffer == null || offset + 2 > end || buffer[offset] != 0x02) {
      throw new DecodeException("No BER INTEGER at " + offset);
    }
    int length = buffer[offset + 1] & 0xff;
    offset += 2;
    if (length > 0x80) {
      int lengthBytes = length & 0x7f;
      if (lengthBytes > 4 || offset + lengthBytes > end) {
        throw new DecodeException("Bad BER length");
      }
      length = 0;
      for (int i = 0; i < lengthBytes; i++) {
        length = (length << 8) | (buffer[offset++] & 0xff);
      }
    }
    if (length < 1 || length > 4 || offset + length > end) {
      throw new DecodeException("Bad BER INTEGER length " + length);
    }
    int value = buffer[offset++];
    for (int i = 1; i < length; i++) {
      value = (value << 8) | (buffer[offset++] & 0xff);
    }
    return value;
  }
}
