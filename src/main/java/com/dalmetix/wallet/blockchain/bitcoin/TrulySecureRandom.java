package com.dalmetix.wallet.blockchain.bitcoin;

import java.security.SecureRandom;

/**
 * The platform's SecureRandom, under the name the key code uses.
 */
public class TrulySecureRandom extends SecureRandom {
}
