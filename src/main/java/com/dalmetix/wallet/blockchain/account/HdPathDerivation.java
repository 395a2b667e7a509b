/*
 * Derives one key from a seed by walking HdExtendedKey down a fixed five-step path: purpose 44,
 * coin type 60 (or 1 for the testnet variant), account 0, change 0 and address index 0, with the
 * first three steps hardened. Each step calls deriveChild on the key from the step before. The
 * chain stops and returns null as soon as fromSeed or any step yields null.
 */
package com.dalmetix.wallet.blockchain.account;

public class HdPathDerivation {

    // purpose
    protected static final int PURPOSE = HdExtendedKey.HARDENED_BIT | 44;

    // coin type
    protected static final int COIN_TYPE = HdExtendedKey.HARDENED_BIT | 60;

    // 从0开始
    protected static final int ACCOUNT = HdExtendedKey.HARDENED_BIT;

    // 0 external, 1 internal,use only 0 now
    protected static final int CHANGE = 0;

    // 从0开始
    protected static final int ADDRESS_INDEX = 0;
    //=======================================================
    //---------------testnet-----------------
    // coin type
    protected static final int COIN_TYPE_TESTNET = HdExtendedKey.HARDENED_BIT | 1;

    /**
     * Returns null for a null seed, for a seed that fromSeed rejects (outside 16 to 64 bytes, or
     * an invalid master key), or for any failed step. Otherwise it returns the key at depth 5.
     */
    public static HdExtendedKey deriveDefaultKey(byte[] seed) {
        HdExtendedKey hdExtendKey = null;
        if(seed != null) {
            hdExtendKey = HdExtendedKey.fromSeed(seed);
            if(hdExtendKey != null) {
                // Hardened steps need a private key. The key from fromSeed has one, and children
                // derived from a private key keep one, so every step in this chain derives private
                // keys.
                hdExtendKey = hdExtendKey.deriveChild(PURPOSE);

                if(hdExtendKey != null) {
                    hdExtendKey = hdExtendKey.deriveChild(COIN_TYPE);

                    if(hdExtendKey != null) {
                        hdExtendKey = hdExtendKey.deriveChild(ACCOUNT);

                        if(hdExtendKey != null) {
                            // CHANGE and ADDRESS_INDEX lack HARDENED_BIT, so these two steps hash
                            // the parent public key instead of the private key.
                            hdExtendKey = hdExtendKey.deriveChild(CHANGE);

                            if(hdExtendKey != null) {
                                hdExtendKey = hdExtendKey.deriveChild(ADDRESS_INDEX);
                            }
                        }
                    }
                }
            }
        }
        return hdExtendKey;
    }

    /**
     * This is the same chain as deriveDefaultKey except for the coin-type step, so one seed gives
     * different keys for the two paths.
     */
    public static HdExtendedKey deriveTestnetKey(byte[] seed) {
        HdExtendedKey hdExtendKey = null;
        if(seed != null) {
            hdExtendKey = HdExtendedKey.fromSeed(seed);
            if(hdExtendKey != null) {
                hdExtendKey = hdExtendKey.deriveChild(PURPOSE);

                if(hdExtendKey != null) {
                    hdExtendKey = hdExtendKey.deriveChild(COIN_TYPE_TESTNET);

                    if(hdExtendKey != null) {
                        hdExtendKey = hdExtendKey.deriveChild(ACCOUNT);

                        if(hdExtendKey != null) {
                            hdExtendKey = hdExtendKey.deriveChild(CHANGE);

                            if(hdExtendKey != null) {
                                hdExtendKey = hdExtendKey.deriveChild(ADDRESS_INDEX);
                            }
                        }
                    }
                }
            }
        }
        return hdExtendKey;
    }
}
