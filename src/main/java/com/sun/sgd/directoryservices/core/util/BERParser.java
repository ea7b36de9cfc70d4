package com.sun.sgd.directoryservices.core.util;

/**
 * This is a utility class for parsing raw Basic Encoding Rules encoded data.
 *
 * It is a stateless class and all it's methods are static. References to
 * content are done as indexes to the data byte[]. This will allow a caller to
 * recursively parse the data if necessary.
 *
 * The following is an example of parsing an ASN.1 structure where each
 * structure has a unique identifier tag:
 *
 * <code>
 * NumericValue ::=  ENUMERATED { unknown   (0),
 *                                one       (1),
 *                                two       (2)  }
 *
 * StartTls ::=  [UNIVERSAL 23] SEQUENCE {
 *       foo [UNIVERSAL 1] INTEGER,
 *       bar [CONTEXT 6] NumericValue OPTIONAL }
 * </code>
 *
 * This could be parsed as follows. More complex tag usage has not been
 * added.
 *
 * <code>
 * // Assume binaryData contains a byte[] of encoded data per the definitions
 * // above. Assume also that there are two public methods in the class that
 * // are responsible for parsing the fields above.
 *
 * private void parseObject(byte[] binaryData, final int index) {
 *   int contentIndex = 0;
 *   final byte tag = binaryData[index + INDEX_TYPE];
 *   final int length = BERParser.getLength(binaryData, index);
 *
 *   contentIndex = BERParser.getContentIndex(binaryData, index);
 *
 *   switch (tag) {
 *   case 23 : // If starTls found...
 *
 *     // fooValue is required, so read it in.
 *     parseFooValue(binaryData, contentIndex);
 *
 *     if (BERParser.isOfType(BERParser.TYPE_ENUMERATED,
 *       binaryData, contentIndex)) {
 *
 *       // If there's more data, it could be the barValue.
 *       parseBarValue(binaryData, contentIndex);
 *     }
 *
 *     break;
 *   }
 * }
 * </code>
 *
 */

public class BERParser {
  /**
   * This is the index to the type tag for a BER record.
   */
  public static final int INDEX_TYPE = 0;

  /**
   * This is the index to the length byte for a BER record.
   */
  public static final int INDEX_LENGTH = INDEX_TYPE + 1;

  /**
   * This is the index to the first byte of the actual content.
   */
  public static final int INDEX_CONTENT = INDEX_LENGTH + 1;

  /**
   * Common ASN.1 universal types such as Integer and Enumerated.  The type
   * tag is laid out as follows:
   *
   * Bits 8-7            Bit 6               Bits 5-1
   * Class               P/C (primitive or constructed)
   * 0 == UNIVERSAL      0 == Primitive      What follows:
   * 1 == APPLICATION    1 == Constructed    02h (2) for integer
   *                                         0Ah (10) for enumerated
   *
   */
  public static final int TYPE_INTEGER = 0x02;
  /**
   * Tag numbers are compared against the low five bits only, so these match a tag byte whatever
   * its class and primitive/constructed bits are.
   */
  public static final int TYPE_ENUMERATED = 0x0A;
  /**
   * An encoded SEQUENCE tag byte is normally 0x30 because its constructed bit is set, and isOfType
   * still matches it since getTypeAsInt masks that bit off.
   */
  public static final int TYPE_SEQUENCE = 0x10;

  /**
   * Mask values to get the type or pc bit from the ASN.1 tag.
   */
  public static final int TYPE_MASK = 0x1F;
  public static final int PC_MASK = 0x20;

  /**
   * This set of constants contains the values of the class part of the type
   * tag.  See comment for TYPE_ENUMERATED for description.
   */
  public static final int CLASS_UNIVERSAL = 0;
  /**
   * These are compared with the result of getClass, which is already shifted down to the range
   * 0..3, not with the raw tag byte.
   */
  public static final int CLASS_APPLICATION = 1;
  public static final int CLASS_CONTEXT = 2;
  public static final int CLASS_PRIVATE = 3;

  /**
   * This is a collection of constants defined by BER for the length
   * component of the BER data.
   *
   * |----------------------------------------|
   * | Bit 8 |       Bits 7 to 1              |
   * |-------|--------------------------------|
   * | Zero  | Indicates this byte contains   |
   * |       | length.                        |
   * | One   | Number of length bytes which   |
   * |       | follow.                        |
   * |----------------------------------------|
   */
  public static final int LENGTH_UNKNOWN = -1;
  /**
   * Returned by getLength for the indefinite form, a length byte of exactly 0x80.
   */
  public static final int LENGTH_NO_CONTENT = 0;
  /**
   * In the long form, the number of length bytes that follow; in the short form, the length
   * itself.
   */
  public static final int LENGTH_LENGTH_MASK = 0x7F;
  public static final int LENGTH_MULTIBYTE_MASK = 0x80;

  /**
   * This method returns the content index for the tag at the index
   * specified.
   *
   * @param binaryData This is the byte array containing the encoded data.
   * @param index This is the index to the tag in the encoded data.
   * @return The index as an int to the first byte in the content of the
   *         record.
   */
  public static int getContentIndex(final byte[] binaryData, final int index) {
    // The content starts after the tag, the length byte and any extra length bytes. For a tag at
    // 10 with length byte 0x82 the content starts at 10 + 2 + 2 = 14; with 0x05 it starts at 12.
    // An indefinite length (0x80) adds no extra bytes, so it also gives 12.
    int rtnValue = index;

    final byte lengthByte = binaryData[index + INDEX_LENGTH];

    // Check to see if the length is contained in a single or multiple bytes.
    if (isMultiByteLength(lengthByte)) {
      // There are multiple bytes. We need to skip the number of bytes
      // indicated which is encoded in the length byte.
      // Increment by length of length plus two for the type tag and the
      // length byte itself.
      rtnValue += (getLengthOfLength(lengthByte) + INDEX_CONTENT);
    } else {
      // If it's the one byte form, simply move passed the two bytes, one for
      // the type tag and the other for the length.
      rtnValue += INDEX_CONTENT;
    }

    return rtnValue;
  }

  /**
   * This determines if the byte at the index is the type byte specified by
   * the param.
   *
   * @param type This is the byte type that is to be differentiated.
   * @param binaryData This is the byte array containing the encoded data.
   * @param index This is the index to the tag in the encoded data.
   * @return True if the byte is the same type as said in the first param.
   */
  public static boolean isOfType(final int type, final byte[] binaryData, final int index) {
    // Only the tag number is compared, so a context tag [10] and a universal ENUMERATED both match
    // TYPE_ENUMERATED.
    return (type == getTypeAsInt(binaryData[index]));
  }

  /**
   * Takes a byte array containing BER encoded data and the index of the
   * element in question and returns the numeric value of its content.
   *
   * @param binaryData This is the byte array containing the encoded data.
   * @param index This is the index to the tag in the encoded data.
   * @return The value as a Long.
   */
  public static Number getNumericContent(final byte[] binaryData, final int index) {
    // The content is read big-endian and each byte is taken unsigned. For example, content bytes
    // 0x01 0x2C give 256 + 44 = 300, and a single byte 0xFF gives 255.
    final int length = getLength(binaryData, index);
    final int start = getContentIndex(binaryData, index);
    long value = 0;
    for (int i = 0; i < length; i++) {
      value += (long) getUnsignedInt(binaryData[start + i]) << ((length - (i + 1)) * 8);
    }

    return value;
  }

  /**
   * This takes a byte array and an index to the position of the tag and
   * returns the length of the next record following it. It handles the
   * multi-byte forms that represent length.
   *
   * @param binaryData This is the byte array containing the encoded data.
   * @param index This is the index to the tag in the encoded data.
   * @return This is the length of the next encoded record.
   */
  public static int getLength(final byte[] binaryData, final int index) {
    final byte lengthByte = binaryData[index + INDEX_LENGTH];
    // In the short form the byte is the length, 0..127. In the long form this value is replaced
    // below.
    int rtnValue = getUnsignedInt(lengthByte);

    if (isMultiByteLength(lengthByte)) {
      final int lengthOfLength = getLengthOfLength(lengthByte);
      if (lengthOfLength > 0) {
        // There are multiple bytes. Walk the bytes and calc the length.
        rtnValue = 0;
        // Length bytes are big-endian. For 0x82 0x01 0x00 the length is 1 * 256 + 0 = 256.
        for (int i = 1; i <= lengthOfLength; i++) {
          rtnValue += (getUnsignedInt(binaryData[index + INDEX_LENGTH + i])
            << ((lengthOfLength - i) * 8));
        }
      } else {
        // If there is an indefinite length specified, return LENGTH_UNKNOWN.
        rtnValue = LENGTH_UNKNOWN;
      }
    }

    return rtnValue;
  }

  /**
   * This simply returns whether the value byte passed in uses more than
   * one byte to indicate length.
   *
   * @param byteValue This is the byte which represents the length.
   * @return True if the length is contained in more than one byte.
   */
  public static boolean isMultiByteLength(final byte byteValue) {
    // Bit 8 set means the long or indefinite form. The mask keeps only that bit, so sign extension
    // of the byte does not matter.
    return ((byteValue & LENGTH_MULTIBYTE_MASK)
      == LENGTH_MULTIBYTE_MASK);
  }

  /**
   * Returns the low seven bits of the length byte. In the multi-byte form
   * this is the number of length bytes that follow.
   *
   * @param byteValue This is the byte which represents the length.
   * @return The length that is encoded in the byte passed in.
   */
  public static int getLengthOfLength(final byte byteValue) {
    return (byteValue & LENGTH_LENGTH_MASK);
  }

  /**
   * A single byte type should be a number that's less than 31 since only
   * five bits are currently used to encode the type.  The remaining three
   * bits are assumed to be the primitive/constructed and class bits.
   *
   * @param byteValue This is the byte containing the type and possibly
   *         more.
   * @return The type that is encoded in the byte passed in.  If there's
   *         more data in the byte, it gets thrown out.
   */
  public static int getTypeAsInt(final byte byteValue) {
    // The result is 0..31. For 0xA6 the result is 6.
    return (byteValue & TYPE_MASK);
  }

  /**
   * If the value of a byte is 0x80 or greater, when it's promoted to an int
   * the promotion will do a sign extension (the byte value 0x80 becomes the
   * integer -128). This method takes a byte and converts it into a positive
   * int by ANDing it with 0x000000FF.
   *
   * @param byteValue This is the byte to convert.
   * @return The value as an int.
   */
  public static int getUnsignedInt(final byte byteValue) {
    // Without the mask, (byte) 0xC8 would widen to -56; with it the value is 200.
    return byteValue & 0x000000FF;
  }

  /**
   * Returns true if the type tag has the constructed bit set.
   */
  public static boolean isConstructedType(final byte byteValue) {
    // 0x20 is bit 6. It is set in 0x30 (SEQUENCE) and 0xA6, and clear in 0x02 (INTEGER).
    return ((byteValue & PC_MASK) != 0);
  }

  /**
   * Return the class part of the type tag.
   */
  public static int getClass(final byte byteValue) {
    // The 0xC0 mask discards sign-extended bits before the shift, so the result is always 0..3.
    // For example, 0xA6 gives 2, which is CLASS_CONTEXT.
    return (byteValue & 0xC0) >> 6;
  }
}
