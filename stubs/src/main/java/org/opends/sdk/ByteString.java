package org.opends.sdk;

import java.util.Arrays;

/** Stand-in for the OpenDS LDAP SDK: an immutable byte sequence. */
public final class ByteString {

  private final byte[] bytes;

  private ByteString(byte[] bytes) {
    this.bytes = bytes;
  }

  /** Wraps the bytes; null gives an empty string. */
  public static ByteString wrap(byte[] bytes) {
    return new ByteString(bytes == null ? new byte[0] : bytes);
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(bytes, bytes.length);
  }

  public int length() {
    return bytes.length;
  }

  public byte byteAt(int index) {
    return bytes[index];
  }

  public String toString() {
    return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
  }
}
