package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * I only parse the payload that gets returned as the netlogon attribute
 * in the RootDSE of the directory.
 *
 */
public class NetlogonParser {
  /**
   * This is the raw data we're parsing.
   */
  private byte[] netlogonData = null;

  /**
   * This is the current position in the byte array.
   */
  private int position = 0;

  /**
   * This method parses netlogon data.
   */
  public NetlogonData parse(byte[] netlogonData, DirectoryControls controls) throws DirectoryServiceException {
    NetlogonData netLogon = new NetlogonData();
    this.netlogonData = netlogonData;
    this.position = 0;

    String[] strings;
    try {
      // The fixed header is 2 + 2 + 4 + 16 = 24 bytes, so the strings start at offset 24.
      netLogon.setOpCode(readNextBytes(2));
      netLogon.setSbz(readNextBytes(2));
      netLogon.setFlags(readNextBytes(4));
      netLogon.setDomainGuid(readNextBytes(16));
      // The eight strings are read in the order of the setters below. Any failure, including
      // running off the end, becomes a DirectoryServiceException with response code 408.
      strings = readCompressedStrings(8);
    } catch (Exception e) {
      Logger.throwing(this, "Failed to parse netlogon data : {0}", new Object[]{e});
      DirectoryResponse response = new DirectoryResponse(408, controls);
      throw new DirectoryServiceException(e.getMessage(), e, response);
    }
    // An entry is null when the data ended before that string's terminator.
    netLogon.setDnsForestName(strings[0]);
    netLogon.setDnsDomainName(strings[1]);
    netLogon.setDnsHostName(strings[2]);
    netLogon.setNetbiosDomainName(strings[3]);
    netLogon.setNetbiosComputerName(strings[4]);
    netLogon.setUserName(strings[5]);
    netLogon.setDcSiteName(strings[6]);
    netLogon.setClientSiteName(strings[7]);

    Logger.FINEST.log(this, "Parsed netlogon attr");

    return netLogon;
  }

  /**
   * Read a specified number of DNS-style compressed strings.
   */
  private String[] readCompressedStrings(int stringCount) throws Exception {
    // Make an array to hold the results.
    String[] results = new String[stringCount];
    int currentResultIndex = 0;
    int currentIndex = position;
    for (int stringBeingParsed = 1; stringBeingParsed <= stringCount; stringBeingParsed++) {
      // Labels are joined with dots and the first gets none. For example, 03 'f' 'o' 'o' 03 'c'
      // 'o' 'm' 00 gives "foo.com".
      boolean omitDot = true;
      int originalPointer = 0;
      int pointerCount = 0;
      StringBuilder token = new StringBuilder();
      boolean loop = true;
      while (currentIndex < this.netlogonData.length && loop) {
        byte getByte = readByte(currentIndex);
        if (getByte == 0) {

          // Encountered a string terminator.
          results[currentResultIndex++] = token.toString();
          // originalPointer is the index of a pointer's offset byte, which is always at least 1,
          // so 0 safely means that no pointer has been followed.
          if (originalPointer != 0) {
            // Restore the original pointer.
            currentIndex = originalPointer;
          }

          // Skip the terminator.
          currentIndex++;
          loop = false;
        } else if ((getByte & 0xC0) != 0) {

          // Found a pointer. The next byte holds the offset of the
          // continuation. Take this and use it as the next source.
          currentIndex++;
          if (currentIndex >= this.netlogonData.length) {
            throw new Exception(
                "Reached end of input whilst parsing Strings");
          }
          // Only the second byte gives the offset, 0..255; the low bits of the first byte are not
          // used. For example, C0 18 jumps to offset 24.
          int pointerOffset = readByte(currentIndex) & 0xFF;
          if (pointerOffset >= this.netlogonData.length) {
            throw new Exception(
                "Encountered invalid pointer in response from LDAP Ping");
          }
          // More jumps than there are bytes can only come from a cycle of pointers.
          if (++pointerCount > this.netlogonData.length) {
            throw new Exception(
                "Encountered pointer loop in response from LDAP Ping");
          }

          // Set the original pointer position (if not set) and
          // adjust the position.
          if (originalPointer == 0) {
            // Only the first jump is remembered. After the terminator, parsing resumes just past
            // that two-byte pointer, however many jumps followed.
            originalPointer = currentIndex;
          }

          currentIndex = pointerOffset;
        } else {

          // Found a string segment. Add this to the list.
          if ((currentIndex + getByte) >= this.netlogonData.length) {
            throw new Exception(
                "Reached end of input whilst parsing Strings");
          }

          if (omitDot) {
            omitDot = false;
          } else {
            // Add a dot.
            token.append('.');
          }

          // Get the segment that's length is described by
          // the ubyte retrieved before. Move along by the read
          // count plus one for the count byte itself.
          byte[] segmentBytes = readBytes(currentIndex + 1, currentIndex +
              getByte + 1);
          // Label bytes are decoded as UTF-8.
          token.append(new String(segmentBytes, "UTF-8"));
          currentIndex += (1 + getByte);
        }
      }
    }

    // Store the position after the last parsed string.
    this.position = currentIndex;
    return results;
  }

  /**
   * Returns a single byte the specified index.
   */
  private byte readByte(int index) {
    return this.netlogonData[index];
  }

  /**
   * Read the bytes from the array starting from start up until end - 1.
   */
  private byte[] readBytes(int start, int end) {
    // The end index is exclusive, so readBytes(5, 8) copies 3 bytes.
    byte[] returnedBytes = new byte[end - start];
    System.arraycopy(this.netlogonData, start, returnedBytes, 0,
        returnedBytes.length);

    return returnedBytes;
  }

  /**
   * Read the given number of bytes from the current position and advance it.
   */
  private byte[] readNextBytes(int byteCount) {
    int endPosition = this.position + byteCount;
    // Reading exactly to the end is allowed; only going past it throws.
    if (endPosition > this.netlogonData.length) {
      throw new IndexOutOfBoundsException(
          "Reached end of input whilst parsing netlogon data");
    }
    byte[] returnedBytes = this.readBytes(this.position, endPosition);
    this.position = endPosition;
    return returnedBytes;
  }
}
