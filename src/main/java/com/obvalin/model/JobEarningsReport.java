package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * What a completed task earns: the agent's earnings and the customer's charges, each itemised by
 * the fleet's formula, and the agent's total.
 */
public class JobEarningsReport implements Parcelable {
    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;
    private String total_fields;

    /**
     * True when the agent's earnings are itemised.
     */
    public boolean hasFormulaFields() {
        return Utils.hasData(formula_fields);
    }

    /**
     * True when the customer's charges are itemised.
     */
    public boolean hasCustomerFormulaFields() {
        return Utils.hasData(customer_formula_fields);
    }

    /**
     * The agent's total for the task.
     */
    public String getTotal_fields() {
        return total_fields;
    }

    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields == null ? new ArrayList<>() : formula_fields;
    }

    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields == null ? new ArrayList<>() : customer_formula_fields;
    }

    /**
     * One item of a formula: its name and its amount, as the earnings screen lists them.
     */
    public static class FormulaField {
        private String display_name;
        private String value;

        public String getDisplay_name() {
            return display_name;
        }

        public String getValue() {
            return value;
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

    public static final Creator<JobEarningsReport> CREATOR = new Creator<JobEarningsReport>() {
        @Override
        public JobEarningsReport createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), JobEarningsReport.class);
        }

        @Override
        public JobEarningsReport[] newArray(int size) {
            return new JobEarningsReport[size];
        }
    };
}
