/*
 * Empty base class; WalletPresenter extends it but gains no members from it.
 */
package com.dalmetix.wallet.presenter;

public class BasePresenter {
}
