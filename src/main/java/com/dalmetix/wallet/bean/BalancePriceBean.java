package com.dalmetix.wallet.bean;

/**
 * Reply of getbalanceandprice; no caller reads more than the wrapper.
 */
public class BalancePriceBean extends BaseEntity {
}
