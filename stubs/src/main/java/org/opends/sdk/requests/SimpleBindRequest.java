package org.opends.sdk.requests;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Stand-in for the OpenDS LDAP SDK: a simple bind with a DN and a password. */
public class SimpleBindRequest extends BindRequest {

  private final String name;
  private final byte[] password;

  SimpleBindRequest(String name, char[] password) {
    this.name = name;
    ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
    this.password = Arrays.copyOf(bytes.array(), bytes.limit());
  }

  public String getName() {
    return name;
  }

  public byte[] getPassword() {
    return password;
  }
}
