/*
 * Adapts javax.crypto.Mac to the Prf interface, using one algorithm name both to get the Mac and
 * to label the key in init. Checked exceptions are rethrown unchecked.
 */
package pbkdf2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * Wrapper for {@link Mac} to be used the {@link Prf} interface.
 */
public class MacAdapter
    implements Prf
{
    protected Mac mac;
    protected int macLength;
    protected String algorithm;
    
    public MacAdapter(String algorithm)
    {
        this.algorithm = algorithm;
        try
        {
            mac = Mac.getInstance(algorithm);
            // Cached once, since the length depends only on the algorithm.
            macLength = mac.getMacLength();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * init must run first; doFinal then resets the Mac to its keyed state, which lets
     * Pbkdf2.computeBlock call it repeatedly with one key.
     */
    @Override
    public byte[] doFinal(byte[] message)
    {
        return mac.doFinal(message);
    }

    @Override
    public int getMacLength()
    {
        return macLength;
    }

    @Override
    public void init(byte[] key)
    {
        try
        {
            mac.init(new SecretKeySpec(key, algorithm));
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }

    public byte[] finish()
    {
        return mac.doFinal();
    }

    public void update(byte[] message, int offset, int length)
    {
        try
        {
            mac.update(message, offset, length);
        }
        catch (IllegalStateException e)
        {
            throw new RuntimeException(e);
        }
    }
}
