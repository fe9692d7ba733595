package com.sysatro.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Implements Base-64 encode/decode algorithm.
 * <p>
 * That encoding scheme, defined by RFC2045, is designed to represent arbitrary sequences of octets
 * in a form that need not be humanly readable. A 65-character subset (66 when padding is
 * considered) of US-ASCII is used, enabling 6 bits to be represented per printable character.
 * </p>
 * <p>
 * The characters used to represent values from 0 to 63, by index with RFC2045:
 * </p>
 * <p>
 * <code>ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/ </code>
 * </p>
 * <p>
 * In the event that the data being encoded does not come out to an even number of 24-bit groups,
 * the '=' sign is used for padding. That is, the number of characters in an encoded sequence is
 * always divisible by four, since characters are encoded in four-character (i.e. 24-bit) groups.
 * </p>
 */
public class Base64 {
    /** Symbol used as padding, concept defined by RFC2045 */
    protected static final char                       END_CHAR       = '=';

    /** Base 64 encoding table */
    protected static final char[]                     ENCODING_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Encode an array of bytes to Base-64 string (without line feeds).
     *
     * @param data
     *            Array of bytes to encode. <code>NullPointerException</code>
     *            if null.
     * @return Base 64 encoded string.
     */
    public static String encode(byte[] data) {
        return encode(new ByteArrayInputStream(data));
    }

    /**
     * Encode an InputStream to Base-64 string (without line feeds).
     *
     * @param inStream
     *            InputStream to read from. An empty string is returned if null.
     * @return Base 64 encoded string.
     */
    public static String encode(InputStream inStream) {
        StringBuffer buffer = new StringBuffer();

        int iValue = 0;

        // Byte slot for the next input byte within the 24-bit group: 2 is the top byte (shift 16)
        // and 0 the lowest.
        int iRemainder = 2;

        // Check input stream
        if (inStream != null) {
            // A read error ends input just like end of stream, and the bytes read before it are
            // still encoded and padded.
            try {
                while (true) {
                    int iRead = inStream.read();

                    if (iRead < 0) {
                        break;
                    }

                    // The mask keeps the byte in 0..255, so a sign bit cannot spill into the other
                    // slots.
                    iValue |= ((iRead & 0xFF) << (iRemainder * 8));

                    // The third byte drives the counter to -1, so the group is complete and yields
                    // four symbols of 6 bits each.
                    if ((--iRemainder) < 0) {
                        buffer.append(ENCODING_TABLE[(iValue >> 18) & 0x3f]);
                        buffer.append(ENCODING_TABLE[(iValue >> 12) & 0x3f]);
                        buffer.append(ENCODING_TABLE[(iValue >> 6) & 0x3f]);
                        buffer.append(ENCODING_TABLE[iValue & 0x3f]);

                        iRemainder = 2;
                        iValue = 0;
                    }
                }
            } catch (Exception ex) {
                // Just ignore
            }

            // One byte left over gives two symbols and "==". For example, 0x4D becomes iValue
            // 0x4D0000, which is output as "TQ==".
            if (iRemainder == 1) {
                buffer.append(ENCODING_TABLE[(iValue >> 18) & 0x3f]);
                buffer.append(ENCODING_TABLE[(iValue >> 12) & 0x3f]);

                buffer.append(END_CHAR);
                buffer.append(END_CHAR);
            } else if (iRemainder == 0) {
                buffer.append(ENCODING_TABLE[(iValue >> 18) & 0x3f]);
                buffer.append(ENCODING_TABLE[(iValue >> 12) & 0x3f]);
                buffer.append(ENCODING_TABLE[(iValue >> 6) & 0x3f]);

                buffer.append(END_CHAR);
            }
        }

        return buffer.toString();
    }

    /**
     * Decode a Base-64 encoded string to a byte array.
     *
     * @param buffer
     *            Base 64 encoded string to decode. An empty array is returned if null.
     * @return byte Array result of decoding
     */
    public static byte[] decode(String buffer) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int iValue = 0;

        int iCounter = 0;

        int iRemainder = 0;

        // Check arguments
        if (buffer != null) {
            for (int i = 0; i < buffer.length(); i++) {
                char ch = buffer.charAt(i);

                if ((ch >= 'A') && (ch <= 'Z')) {
                    iValue = (iValue << 6) | (ch - 'A');
                } else if ((ch >= 'a') && (ch <= 'z')) {
                    iValue = (iValue << 6) | (ch - 'a' + 26);
                } else if ((ch >= '0') && (ch <= '9')) {
                    iValue = (iValue << 6) | (ch - '0' + 26 + 26);
                } else if (ch == '+') {
                    iValue = (iValue << 6) | 0x3e;
                } else if (ch == '/') {
                    iValue = (iValue << 6) | 0x3f;
                } else if (ch == END_CHAR) {
                    // A pad still shifts in six zero bits so the group lines up at 24 bits. The
                    // count of pads decides how many bytes are kept.
                    iValue = (iValue << 6);

                    iRemainder++;
                } else {
                    // Characters outside the alphabet, such as line breaks, are skipped and do not
                    // count toward the group.
                    continue;
                }

                // Four symbols make 24 bits. No pad writes 3 bytes, one pad writes 2 and two pads
                // write 1. A trailing group of fewer than four symbols writes nothing.
                if ((++iCounter) >= 4) {
                    if (iRemainder == 0) {
                        baos.write((iValue >> 16) & 0xFF);
                        baos.write((iValue >> 8) & 0xFF);
                        baos.write(iValue & 0xFF);
                    } else if (iRemainder == 1) {
                        baos.write((iValue >> 16) & 0xFF);
                        baos.write((iValue >> 8) & 0xFF);
                    } else if (iRemainder == 2) {
                        baos.write((iValue >> 16) & 0xFF);
                    }

                    iCounter = 0;
                    iRemainder = 0;
                    iValue = 0;
                }
            }
        }

        return baos.toByteArray();
    }
}
