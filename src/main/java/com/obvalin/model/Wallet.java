package com.obvalin.model;

/**
 * One of the agent's balances: type 1 is the wallet, 2 the credit.
 */
public class Wallet {
    private int walletType;
    private String walletName;
    private double walletBalance;

    public int getWalletType() {
        return walletType;
    }

    public String getWalletName() {
        return walletName;
    }

    public double getWalletBalance() {
        return walletBalance;
    }
}
