package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter of an hour of the agent's day, with its Constants.AvailableStatus code.
 */
public class Slot implements Serializable {
    private int availableStatus;

    public Slot(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
