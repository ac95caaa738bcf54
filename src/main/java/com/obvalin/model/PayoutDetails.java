/*
 * Holds where payouts go and crosses component boundaries as a Parcel: writeToParcel stores the
 * whole object as one Gson JSON string, and CREATOR reads that string back into a new instance, so
 * every non-transient field travels without per-field parcel code.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Where the agent's payouts go: a UPI address (transferMode 1), a bank account (2) or a wallet
 * reached by phone or e-mail (3).
 */
public class PayoutDetails implements Parcelable {
    /**
     * Chooses which beneficiary fields apply; a value outside 1 to 3 is stored as given, since
     * nothing here checks it.
     */
    private int transferMode;
    private String beneficiaryPhoneNo;
    private String beneficiaryVPA;
    private String beneficiaryAccount;
    private String beneficiaryIFSC;
    private String beneficiaryEmail;
    private String beneficiaryName;

    public int getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    public String getBeneficiaryPhoneNo() {
        return beneficiaryPhoneNo;
    }

    public void setBeneficiaryPhoneNo(String beneficiaryPhoneNo) {
        this.beneficiaryPhoneNo = beneficiaryPhoneNo;
    }

    public String getBeneficiaryVPA() {
        return beneficiaryVPA;
    }

    public void setBeneficiaryVPA(String beneficiaryVPA) {
        this.beneficiaryVPA = beneficiaryVPA;
    }

    public String getBeneficiaryAccount() {
        return beneficiaryAccount;
    }

    public void setBeneficiaryAccount(String beneficiaryAccount) {
        this.beneficiaryAccount = beneficiaryAccount;
    }

    public String getBeneficiaryIFSC() {
        return beneficiaryIFSC;
    }

    public void setBeneficiaryIFSC(String beneficiaryIFSC) {
        this.beneficiaryIFSC = beneficiaryIFSC;
    }

    public String getBeneficiaryEmail() {
        return beneficiaryEmail;
    }

    public void setBeneficiaryEmail(String beneficiaryEmail) {
        this.beneficiaryEmail = beneficiaryEmail;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    @Override
    public int describeContents() {
        // Only a string is written, never a file descriptor, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new Gson is built on each call and flags are ignored; null fields are left out of the
        // JSON by Gson's default and come back as null.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PayoutDetails> CREATOR = new Creator<PayoutDetails>() {
        @Override
        public PayoutDetails createFromParcel(Parcel source) {
            // Must read exactly the single string writeToParcel wrote, at the same parcel
            // position; a null string makes Gson return null rather than an object.
            return new Gson().fromJson(source.readString(), PayoutDetails.class);
        }

        @Override
        public PayoutDetails[] newArray(int size) {
            // Only allocates the array; every entry starts null.
            return new PayoutDetails[size];
        }
    };
}
