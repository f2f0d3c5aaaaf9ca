/*
 * Holds the settings Pbkdf2 reads: the algorithm name for its MacAdapter, the salt and the
 * iteration count. The salt array is kept and returned as the same reference, not copied.
 */
package pbkdf2;

/**
 *
 * This class stores needed details to generate and store the key.
 * 
 */
public class DerivationParams
{
	protected byte[] salt; 
	protected String algorithm;
	protected String hash;
	protected int iterations;
	protected byte[] derivedKey;

	public DerivationParams (String algorithm, String hash, byte[] salt, int iterations)
	{
		this.algorithm = algorithm;
        this.hash = hash;
        this.salt = salt;
        this.iterations = iterations;
        this.derivedKey = null;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public int getIterations()
	{
		return iterations;
	}

	public byte[] getSalt ()
	{
		return salt;
	}
}
