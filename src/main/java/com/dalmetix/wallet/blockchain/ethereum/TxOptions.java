package com.dalmetix.wallet.blockchain.ethereum;

/**
 * The chain and the asset: chain id (1 ETH, 61 ETC), gas, and for an ERC-20 token its contract
 * (to) and decimals; an empty "to" means ether.
 */
public class TxOptions {

    long gasPrice;
    long gasLimit;
    /**
     * Token decimals: with 6, an amount of 1 sends 10^6 units.
     */
    int decimals;
    /**
     * The contract with "0x"; null or empty means ether.
     */
    String to;
    /**
     * Goes into the EIP-155 v, so a wrong id signs for another chain.
     */
    int chainId;
    String unit;

    public void setGasPrice(long gasPrice) {
        this.gasPrice = gasPrice;
    }

    public void setGasLimit(long gasLimit) {
        this.gasLimit = gasLimit;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setChainId(int chainId) {
        this.chainId = chainId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
