/*
 * Raises a hex number to a power modulo a fixed number and returns the result as lowercase hex.
 * Static helpers turn hex text into characters, ints or longs. The base constructor leaves modulus
 * and exponent null, so a subclass must set both before powHex is called.
 */
package uk.co.aldazo.midi;

import java.math.BigInteger;

/**
 * Modular exponentiation of hex strings, plus hex parsing helpers.
 */
public class DiffieHellman {
    protected BigInteger modulus;
    protected BigInteger exponent;

    static {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    protected DiffieHellman() {
    }

    private BigInteger modPow( BigInteger b ) {
        return b.modPow(exponent, modulus);
    }

    /**
     * Example: with modulus 7 and exponent 5, "3" becomes 3^5 = 243, and 243 mod 7 = 5, so "5" is
     * returned; input that is not hex throws NumberFormatException.
     */
    final String powHex( String b ) {
        BigInteger x = (new BigInteger(b, 16));
        return ((modPow(x)).toString(16));
    }

    // ------------------------
    // utility functions
    // ------------------------

    private static int hexDigitValue( char ch ) {
        // Characters outside 0-9, a-f and A-F count as 0 instead of failing.
        int val = 0;
        if ((ch >= '0') && (ch <= '9')) {
            val = ch - '0';
        } else if ((ch >= 'a') && (ch <= 'f')) {
            val = ch - 'a' + 0xa;
        } else if ((ch >= 'A') && (ch <= 'F')) {
            val = ch - 'A' + 0xa;
        }
        return val;
    }

    // Decode hex pairs into characters, keeping only values below 128
    static String hexToBytes( String hex ) {
        // Needs an even length, and pairs worth 128 or more are skipped, so "41FF42" gives "AB".
        int len = hex.length() / 2;
        char[] bytes = new char[len];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = '_';
        }
        int bytesFilled = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            int val = 16 * hexDigitValue( hex.charAt(i) ) + hexDigitValue( hex.charAt(i + 1) );
            if( val < 128 ) {
                bytes[bytesFilled] = (char) val;
                bytesFilled++;
            }
        }
        return new String(bytes, 0, bytesFilled);
    }

    static int parseHexInt( char[] buff, int offset, int len ) {
        String s = new String(buff, offset, len);
        // Throws NumberFormatException for text that is not hex or is beyond int range, such as
        // "80000000".
        return Integer.valueOf(s, 16);
    }

    static long parseHexLong( char[] buff, int offset, int len ) {
        String s = new String(buff, offset, len);
        return Long.valueOf(s, 16);
    }

}
