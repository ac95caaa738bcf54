package com.obvalin.model;

import java.util.List;

/**
 * The fleet's capacity: how much is still available and the total, in the first entry of data.
 */
public class CapacityResponse {
    private List<Capacity> data;

    public List<Capacity> getData() {
        return data;
    }

    public static class Capacity {
        private int availableCapacity;
        private int totalCapacity;

        public int getAvailableCapacity() {
            return availableCapacity;
        }

        public int getTotalCapacity() {
            return totalCapacity;
        }
    }
}
