/*
 * Escapes chosen characters in a string as the escape character followed by two hex digits, and
 * reverses that encoding. Both directions copy lazily, so input that needs no change comes back as
 * the same String instance. The shared instance uses a backslash.
 */
package com.sun.sgd.directoryservices.common;

public class HexCharacterEscaper implements CharacterEscaper {

  protected char escapeChar;

  public static final CharacterEscaper CHARACTER_ESCAPER = new HexCharacterEscaper('\\');

  private static final char[] HEXDIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  protected HexCharacterEscaper(char escapeChar) {
    this.escapeChar = escapeChar;
  }

  public String escape(String arg, String forbidden) {
    StringBuilder sb = null;
    for (int i = 0; i < arg.length(); i++) {
      char c = arg.charAt(i);
      // The escape character itself is always escaped, so unescape can read every escape character
      // as the start of a code.
      if (c != escapeChar && forbidden.indexOf(c) < 0) {
        if (sb != null) {
          sb.append(c);
        }
      } else {
        if (sb == null) {
          sb = new StringBuilder(arg.substring(0, i));
        }
        sb.append(escapeChar);
        // High nibble first, then low: '=' (0x3D) becomes "\3d".
        sb.append(HEXDIGITS[0x0f & (c >> 4)]);
        sb.append(HEXDIGITS[0x0f & c]);
      }
    }
    return sb == null ? arg : sb.toString();
  }

  public String unescape(String arg) {
    StringBuilder sb = null;
    for (int i = 0; i < arg.length(); i++) {
      char c = arg.charAt(i);
      if (c != escapeChar) {
        if (sb != null) {
          sb.append(c);
        }
      } else {
        if (sb == null) {
          sb = new StringBuilder(arg.substring(0, i));
        }
        // Skips past the two digits. An escape character with fewer than two characters after it
        // makes charAt throw StringIndexOutOfBoundsException.
        i++;
        char c1 = arg.charAt(i);
        // Below 'A' is read as a decimal digit, below 'a' as uppercase hex, otherwise as lowercase
        // hex: 'D' gives 68 - 55 = 13.
        if (c1 < 'A') {
          c1 -= '0';
        } else if (c1 < 'a') {
          c1 -= 'A' - 10;
        } else {
          c1 -= 'a' - 10;
        }
        i++;
        char c2 = arg.charAt(i);
        if (c2 < 'A') {
          c2 -= '0';
        } else if (c2 < 'a') {
          c2 -= 'A' - 10;
        } else {
          c2 -= 'a' - 10;
        }
        sb.append((char) ((c1 << 4) | c2));
      }
    }
    return sb == null ? arg : sb.toString();
  }

  public static void main(String[] args) {
    for (int i = 0; i < args.length; i++) {
      // Round-trips each argument using the characters "(=)*" and reports any mismatch.
      String okay = CHARACTER_ESCAPER.escape(args[i], "(=)*");
      String okay2 = CHARACTER_ESCAPER.unescape(okay);
      if (okay2.equals(args[i])) {
        System.out.println("Okay: " + args[i] + " -> " + okay + " -> " + okay2);
      } else {
        System.out.println("Err : " + args[i] + " -> " + okay + " -> " + okay2);
      }
    }
  }
}
