package com.obvalin.utility.placeapi.model;

import java.util.ArrayList;

/**
 * The places that match a search text.
 */
public class AutoComplete {
    private ArrayList<Predictions> predictions;

    public ArrayList<Predictions> getPredictions() {
        return predictions;
    }
}
