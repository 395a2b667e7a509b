/*
 * Two buffer sizes, with the large one derived as 4096 × 2 = 8192.
 */
package com.dalmetix.wallet.event;

public class Constants {
    public static final int BUFFER_SIZE_SMALL = 4096;
    public static final int BUFFER_SIZE_LARGE = BUFFER_SIZE_SMALL * 2;
}
