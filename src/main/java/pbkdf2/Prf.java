package pbkdf2;

/**
 * Psuedo Random Function used by PBDFK2 as defined in
 * <a href="http://www.rfc-editor.org/rfc/rfc2898.txt" 
 * target="_blank">RFC 2898</a>.
 */
interface Prf
{
 
    int getMacLength();

    /**
     * Pbkdf2 passes the encoded password here as the key.
     */
    void init(byte[] salt);

    byte[] doFinal(byte[] data);
}
