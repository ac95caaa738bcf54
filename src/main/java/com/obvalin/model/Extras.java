package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Details of a task that the server adds after the task itself: its invoice and the order data
 * of the store it came from.
 */
public class Extras implements Parcelable {
    private String invoice_html;
    private JobAdditionalInfo jobAdditionalInfo;

    public String getInvoice_html() {
        return invoice_html;
    }

    public JobAdditionalInfo getJobAdditionalInfo() {
        return jobAdditionalInfo;
    }

    /**
     * The order data of the store the task came from.
     */
    public static class JobAdditionalInfo {
        private String yeloCustomerId;

        /**
         * The customer's id in the store, which names them in the order's chat.
         */
        public String getYeloCustomerId() {
            return yeloCustomerId;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Extras.class);
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };
}
