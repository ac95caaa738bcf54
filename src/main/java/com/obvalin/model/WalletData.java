package com.obvalin.model;

import java.util.ArrayList;

/**
 * The agent's balances and the transactions asked for.
 */
public class WalletData {
    private ArrayList<Transaction> transactionHistory;
    private ArrayList<Wallet> walletBalance;

    public ArrayList<Transaction> getTransactionHistory() {
        return transactionHistory;
    }

    public ArrayList<Wallet> getWalletBalance() {
        return walletBalance;
    }
}
