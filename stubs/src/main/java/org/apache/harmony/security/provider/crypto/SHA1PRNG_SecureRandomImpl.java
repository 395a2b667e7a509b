package org.apache.harmony.security.provider.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Stand-in, on the JVM, for the Android platform's SHA1PRNG (util.CryptoUtils.Sha1PrngProvider
 * names this class; the JVM has none). It hands on to the JDK's SHA1PRNG, which is also fixed by
 * a seed set before the first output, so a password gives the same AES key on every run; the
 * bytes differ from a device's, so keys made here don't open data made on a phone.
 */
public class SHA1PRNG_SecureRandomImpl extends SecureRandomSpi {

    private final SecureRandom random;

    public SHA1PRNG_SecureRandomImpl() throws NoSuchAlgorithmException, NoSuchProviderException {
        // Fails without the JDK's SUN provider; Android's own constructor never throws.
        random = SecureRandom.getInstance("SHA1PRNG", "SUN");
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return random.generateSeed(numBytes);
    }
}
