package pbkdf2;

import java.util.Objects;

import encoding.CharArrays;

/**
 * Java implementation of PBKDF2 as defined in
 * <a href="http://www.rfc-editor.org/rfc/rfc2898.txt" target="_blank">RFC
 * 2898</a>, section 5.2.
 */
public class Pbkdf2
{

    protected DerivationParams params;
    protected Prf prf;

    /**
     * Initializes PBKDF2 using a standard Java provider.
     * 
     * @param params
     *        The configured KDF.
     */
    public Pbkdf2(DerivationParams params)
    {
        this.params = params;
        // The Prf is created on the first initKey call and reused after that; only its key
        // changes.
        prf = null;
    }

    /**
     * Writes i big-endian, e.g. 1 gives 00 00 00 01. Division matches shifting only for
     * non-negative i, and block indexes start at 1.
     */
    protected void writeInt(byte[] buffer, int offset, int i)
    {
        buffer[offset + 0] = (byte) (i / (1 << 24));
        buffer[offset + 1] = (byte) (i / (1 << 16));
        buffer[offset + 2] = (byte) (i / (1 << 8));
        buffer[offset + 3] = (byte) i;
    }

    protected byte[] deriveBlocks(Prf mac, byte[] salt, int iterations,
            int nbrOfBytes)
    {

    	// A null salt is treated as an empty one.
    	byte sn [] = (salt == null) ? new byte[0] : salt;

    	final int hlen = mac.getMacLength();
        // e.g. 40 bytes with a 32-byte MAC gives 2 blocks, with 8 bytes used from the last.
        final int nbrOfBlocks = ceilDiv(nbrOfBytes, hlen);
        final int bytesSize = nbrOfBytes - (nbrOfBlocks - 1) * hlen;
        
        // The buffer holds whole blocks; a partial last block is trimmed below.
        final byte[] derivedBytes = new byte[nbrOfBlocks * hlen];

        int offset = 0;
        for (int i = 1; i <= nbrOfBlocks; i++)
        {
            computeBlock(derivedBytes, offset, mac, sn, iterations, i);
            offset += hlen;
        }
        // check last block when size is not exactly nbrOfBlocks * hlen
        if (bytesSize < hlen)
        {
        	// Reached only when nbrOfBytes is not a multiple of hlen.
        	final byte[] derivedBytes2 = new byte[nbrOfBytes];
        	System.arraycopy(derivedBytes, 0, derivedBytes2, 0, nbrOfBytes);
        	return derivedBytes2;
        }
        else
        {
        	return derivedBytes;
        } 
    }

    /**
     * Fills dst with U1 xor ... xor Uc, where U1 is the MAC of s followed by blockIndex and each
     * later U is the MAC of the one before. If c is 0 or less, the block stays all zeros.
     */
    protected void computeBlock(byte[] dst, int dstOffset, Prf mac, byte[] s,
            int c, int blockIndex)
    {
        final int hlen = mac.getMacLength();
        byte[] U;
        final byte[] T = new byte[hlen];
        byte[] ib = new byte[s.length + 4];
        System.arraycopy(s, 0, ib, 0, s.length);
        writeInt(ib, s.length, blockIndex);

        for (int i = 0; i < c; i++)
        {
            U = mac.doFinal(ib);
            xorInto(T, U);
            // The next input is the previous output array itself, not a copy.
            ib = U;
        }
        System.arraycopy(T, 0, dst, dstOffset, hlen);
    }

    protected void initKey(byte[] key)
    {
        if (prf == null)
        {
            prf = new MacAdapter(params.getAlgorithm());
        }
        prf.init(key);
    }

    protected int ceilDiv(int x, int y)
    {
        // Rounds up for positive y, e.g. ceilDiv(40, 32) is 2.
        return x / y + (x % y > 0 ? 1 : 0);
    }

    /**
     * Derives a key as defined in RFC 2898.
     * 
     * @param passPhrase
     *        Password, e.g. as entered by the user.
     * @param nbrOfBytes
     *        Length of the derived key in bytes.
     * @return Derived key;
     */
    public byte[] deriveKey(char[] passPhrase, int nbrOfBytes)
    {
        Objects.requireNonNull(passPhrase);

        // The MAC is keyed with the encoded password; the salt only enters each block input.
        initKey(CharArrays.toBytes(passPhrase));
        // A length of zero yields exactly one MAC-length block.
        int length = nbrOfBytes == 0 ? prf.getMacLength() : nbrOfBytes;
        return deriveBlocks(prf, params.getSalt(), params.getIterations(),
                length);
    }

    /**
     * b2 must be at least as long as b1.
     */
    protected void xorInto(byte[] b1, byte[] b2)
    {
        for (int i = 0; i < b1.length; i++)
        {
            b1[i] ^= b2[i];
        }
    }

}
