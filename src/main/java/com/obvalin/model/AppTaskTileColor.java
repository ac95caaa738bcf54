package com.obvalin.model;

/**
 * The colours of pickup and delivery rows that the fleet chose.
 */
public class AppTaskTileColor {
    private String pickupTileColor;
    private String pickupTextColor;
    private String deliveryTileColor;
    private String deliveryTextColor;

    public String getPickupTileColor() {
        return pickupTileColor;
    }

    public String getPickupTextColor() {
        return pickupTextColor;
    }

    public String getDeliveryTileColor() {
        return deliveryTileColor;
    }

    public String getDeliveryTextColor() {
        return deliveryTextColor;
    }
}
