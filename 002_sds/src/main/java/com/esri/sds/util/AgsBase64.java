/*
 * Encodes bytes into standard Base64 with '=' padding and decodes them back, using lookup tables
 * built once in the static initializer. Both encode and decode take and return byte arrays. Every
 * 3 input bytes become 4 output characters, and a trailing 1 or 2 bytes produce a padded final
 * group. The per-byte validity check used by isArrayByteBase64 comes from the sibling Base64
 * class, not from this class's own isBase64(byte).
 */
package com.esri.sds.util;

import java.util.Arrays;

public class AgsBase64 {

    /**
     * decodeTable is indexed by byte value; its 255 entries cover every non-negative byte, 0 to
     * 127.
     */
    static private final int TABLE_SIZE = 255;

    static private final int  ENCODED_ALPHABET_SIZE = 64;



    static private final int BITS_PER_BLOCK = 24;

    static private final int BITS_PER_BYTE = 8;

    static private final int TWO_BYTE_BITS = 16;

    static private final int ENCODED_BLOCK_LENGTH = 4;

    /**
     * As an int, -128 is 0x80, so (b & NEGATIVE_BYTE_MASK) == 0 tests whether the byte's sign bit
     * is clear.
     */
    static private final int NEGATIVE_BYTE_MASK = -128;

    static private final byte PAD_BYTE = (byte) '=';


    static private byte[] decodeTable = new byte[TABLE_SIZE];
    static private byte[] encodeTable = new byte[ENCODED_ALPHABET_SIZE];


    static {
        // -1 marks bytes outside the alphabet; both isBase64 and the validity checks depend on
        // this marker.
        Arrays.fill(decodeTable, (byte) -1);
        for (int i = (int) 'Z'; i >= (int) 'A'; --i) {
            decodeTable[i] = (byte) (i - (int) 'A');
        }
        for (int i = (int) 'z'; i >= (int) 'a'; --i) {
            decodeTable[i] = (byte) (i - (int) 'a' + 26);
        }
        for (int i = (int) '9'; i >= (int) '0'; --i) {
            decodeTable[i] = (byte) (i - (int) '0' + 52);
        }
        decodeTable[(int) '+'] = (byte) 62;
        decodeTable[(int) '/'] = (byte) 63;


        // Maps each 6-bit value 0..63 to A-Z, a-z, 0-9, '+' and '/', the inverse of decodeTable.
        for (int i = 0; i <= 25; ++i) {
            encodeTable[i] = (byte) ('A' + i);
        }
        for (int i = 26,j = 0; i <= 51; ++i, ++j) {
            encodeTable[i] = (byte) ('a' + j);
        }
        for (int i = 52,j = 0; i <= 61; ++i, ++j) {
            encodeTable[i] = (byte) ('0' + j);
        }
        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
    }

    static public boolean isBase64(String isValidString) {
        // getBytes() uses the platform default charset.
        return isArrayByteBase64(isValidString.getBytes());
    }

    static public boolean isBase64(byte octect) {
        // The octect >= 0 test keeps a negative (non-ASCII) byte from indexing decodeTable. '=' is
        // accepted at any position, not only at the end.
        return octect == PAD_BYTE || (octect >= 0 && (decodeTable[octect] != -1));
    }

    static public boolean isArrayByteBase64(byte[] arrayOctect) {

        int maxIndex = arrayOctect.length;

        // An empty array counts as valid Base64.
        if (maxIndex == 0) {
            return true;
        }

        for (int index = 0; index < maxIndex; index++) {
            if (!Base64.isBase64(arrayOctect[index])) {
                return false;
            }
        }

        return true;
    }

    static public byte[] encode(byte[] binaryData) { 

        // Output length is 4 * ceil(n / 3). For example, 4 input bytes give 32 bits, so modBits is
        // 8 and blockCount is 1, and the result has 8 bytes.
        int bitCount    = (binaryData.length*BITS_PER_BYTE);
        int modBits     = bitCount % BITS_PER_BLOCK;
        int blockCount  = bitCount/BITS_PER_BLOCK;

        byte encodedData[] =  null;

        if (modBits != 0) {
            encodedData =  new byte[(blockCount + 1) * ENCODED_BLOCK_LENGTH];
        } else {
            encodedData =  new byte[blockCount * ENCODED_BLOCK_LENGTH];
        }

        byte b1             = 0;
        byte b2             = 0;
        byte b3             = 0;
        byte byte1          = 0;
        byte byte2          = 0;
        byte byte3          = 0;
        byte byte4          = 0;
        byte byte5          = 0;
        int encodedIdx      = 0;
        int dataIdx         = 0;

        for (int i = 0; i < blockCount; ++i) {

            b1 = binaryData[dataIdx++];
            b2 = binaryData[dataIdx++];
            b3 = binaryData[dataIdx++];

            byte2   = (byte) (b2 & 0x0f);
            byte1   = (byte) (b1 & 0x03);
            // >> sign-extends negative bytes, and the XOR clears the copied sign bits. For b1 =
            // 0xFF (-1), -1 >> 2 is still -1, XOR 0xc0 leaves 0x3F after the cast, which is index
            // 63; without it the index would be -1.
            byte3   = (byte) ((b1 & NEGATIVE_BYTE_MASK)==0 ? (b1 >> 2) : (b1 >> 2) ^ 0xc0);
            byte4   = (byte) ((b2 & NEGATIVE_BYTE_MASK)==0 ? (b2 >> 4) : (b2 >> 4) ^ 0xf0);
            byte5   = (byte) ((b3 & NEGATIVE_BYTE_MASK)==0 ? (b3 >> 6) : (b3 >> 6) ^ 0xfc);

            // Example: "Man" is 0x4D 0x61 0x6E. byte3 = 19 gives 'T'; 6 | (1 << 4) = 22 gives 'W';
            // (1 << 2) | 1 = 5 gives 'F'; 0x6E & 0x3f = 46 gives 'u', producing "TWFu".
            encodedData[encodedIdx++]   = encodeTable[byte3];
            encodedData[encodedIdx++]   = encodeTable[byte4 | (byte1 << 4)];
            encodedData[encodedIdx++]   = encodeTable[(byte2 << 2) | byte5];
            encodedData[encodedIdx++]   = encodeTable[b3 & 0x3f];
        }

        // Two leftover bytes (16 bits) yield three characters and one '='.
        if (modBits == TWO_BYTE_BITS) {
            b1          = binaryData[dataIdx];
            b2          = binaryData[dataIdx+1];
            byte2       = (byte) (b2 & 0x0f);
            byte1       = (byte) (b1 & 0x03);
            byte3       = (byte) ((b1 & NEGATIVE_BYTE_MASK)==0 ? (b1 >> 2) : (b1 >> 2) ^ 0xc0);
            byte4       = (byte) ((b2 & NEGATIVE_BYTE_MASK)==0 ? (b2 >> 4) : (b2 >> 4) ^ 0xf0);
            encodedData[encodedIdx++]   = encodeTable[byte3];
            encodedData[encodedIdx++]   = encodeTable[byte4 | (byte1 << 4)];
            encodedData[encodedIdx++]   = encodeTable[byte2 << 2];
            encodedData[encodedIdx++]   = PAD_BYTE;
        } else if (modBits == BITS_PER_BYTE) {
            // One leftover byte yields two characters and two '='; the second character carries
            // only the byte's low 2 bits, shifted left by 4.
            b1          = binaryData[dataIdx];
            byte1       = (byte) (b1 & 0x03);
            byte3       = (byte) ((b1 & NEGATIVE_BYTE_MASK)==0 ? (b1 >> 2) : (b1 >> 2) ^ 0xc0);
            encodedData[encodedIdx++]   = encodeTable[byte3];
            encodedData[encodedIdx++]   = encodeTable[byte1 << 4];
            encodedData[encodedIdx++]   = PAD_BYTE;
            encodedData[encodedIdx]     = PAD_BYTE;
        }

        return encodedData;
    }

    static public byte[] decode(byte[] base64Data) {

        // Empty input decodes to an empty array before the last byte is read below.
        if (base64Data.length == 0) {
            return new byte[0];
        } 

        // Characters beyond the last complete group of four are never decoded.
        int numberQuadruple = (base64Data.length/ENCODED_BLOCK_LENGTH);
        int numEncodedBytes = base64Data.length;

        byte decodedData[]  = null;
        byte b1             = 0;
        byte b2             = 0;
        byte b3             = 0;
        byte b4             = 0;
        byte marker0        = 0;
        byte marker1        = 0;
        int encodedIndex    = 0;
        int dataIndex       = 0;
        {

            // Trailing '=' are dropped only to size the output; input made entirely of '=' decodes
            // to an empty array.
            while(base64Data[numEncodedBytes-1]==PAD_BYTE) {
                numEncodedBytes--;
                if (numEncodedBytes ==0) {
                    return new byte[0];
                }
            }
            // Each full group of four characters yields 3 bytes, and each '=' removes one byte.
            // "TWFu" gives 4 - 1 = 3 bytes, "TWE=" gives 3 - 1 = 2, and "TQ==" gives 2 - 1 = 1.
            decodedData = new byte[numEncodedBytes-numberQuadruple];
        }

        for (int i=0; i<numberQuadruple; ++i) {

            dataIndex   = i*4;
            marker0     = base64Data[dataIndex+2];
            marker1     = base64Data[dataIndex+3];

            // Nothing is validated here: a byte outside the alphabet decodes as -1, and a negative
            // byte throws ArrayIndexOutOfBoundsException.
            b1 = decodeTable[base64Data[dataIndex]];
            b2 = decodeTable[base64Data[dataIndex+1]];

            if (marker0 != PAD_BYTE && marker1 != PAD_BYTE) {
                b3 = decodeTable[marker0];
                b4 = decodeTable[marker1];

                // Rejoins the four 6-bit values into three bytes. For "TWFu" (19, 22, 5, 46): (19
                // << 2) | (22 >> 4) = 77 'M'; ((22 & 0xf) << 4) | (5 >> 2) = 97 'a'; the low 8
                // bits of (5 << 6) | 46 are 110 'n'.
                decodedData[encodedIndex]   = (byte)(b1 <<2 | b2>>4) ;
                decodedData[encodedIndex+1] = (byte)(((b2 & 0xf)<<4 ) | ((b3 >> 2) & 0xf)) ;
                decodedData[encodedIndex+2] = (byte)(b3<<6 | b4) ;
            } else if (marker0 == PAD_BYTE) {
                // A group of the form "xx==" carries one byte. For "TQ==": (19 << 2) | (16 >> 4) =
                // 77, 'M'.
                decodedData[encodedIndex]   = (byte)(b1 <<2 | b2>>4) ;
            } else if (marker1 == PAD_BYTE) {
                b3 = decodeTable[marker0];

                decodedData[encodedIndex]   = (byte)(b1 <<2 | b2>>4) ;
                decodedData[encodedIndex+1] = (byte)(((b2 & 0xf)<<4 ) | ((b3 >> 2) & 0xf)) ;
            }                                
            encodedIndex += 3;
        }
        return decodedData;
    } 
}
