/*
 * Fixes the values powHex uses: every input is raised to the fifth power modulo the first constant
 * below.
 */
package uk.co.aldazo.midi;

import java.math.BigInteger;

/**
 * Fixed modulus and exponent for {@link DiffieHellman}.
 */
public final class DiffieHellmanGroup extends DiffieHellman {
    DiffieHellmanGroup()
    {
        modulus =
        new BigInteger("5be10835ed8be2e630b41bd3e8bb5aea50f328979f23595ccf1c8134475e308ae606a479f52f673059f5385ec046cfc837cd", 16);
        BigInteger q =
        new BigInteger("7e76e79fdea389da738d9b1278cbba4573629927dedffbaac43678d56c908064836aaabccb22bdfe23187097389cdc30b0a2", 16);
        
       	// The exponent string is read as base 16, so "5" is five.
       	exponent = new BigInteger("5", 16);
    }
}
