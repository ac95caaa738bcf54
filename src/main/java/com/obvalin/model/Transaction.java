package com.obvalin.model;

/**
 * A wallet transaction: type 1 is a debit, 2 a credit; its wallet as in Wallet.
 */
public class Transaction {
    private String referenceId;
    private String description;
    private int transactionType;
    private int walletType;
    private double amount;
    private String creationDatetime;

    public String getReferenceId() {
        return referenceId;
    }

    public String getDescription() {
        return description;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getWalletType() {
        return walletType;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }
}
