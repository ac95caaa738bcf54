/*
 * Holds a place's address text and its LatLng, and passes it between Android components as one
 * Gson JSON string inside a Parcel.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

/**
 * A place: its address and position.
 */
public class Location implements Parcelable {
    private String add;
    private LatLng latLng;

    public String getAdd() {
        return add;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes the LatLng as its latitude and longitude fields within the same JSON.
        // createFromParcel parses that one string back, so a null LatLng comes back as null too.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Location.class);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
