/*
 * Holds the fleet's maps settings: a type number and one block of fields per provider. Each
 * provider getter returns a new, empty block when its field is null, so callers can read the
 * fields straight away and get null or 0 instead of a crash. Nothing in this class sets a field.
 */
package com.obvalin.model.jungleworks;

/**
 * The fleet's maps provider (type 1 Here, 2 Google, 3 Mapbox) and its credentials, sent with each
 * maps request.
 */
public class MapConfig {
    private int type;
    private JungleMap jungleMap;
    private HereMap hereMap;
    private GoogleMap googleMap;
    private MapBox mapBox;

    /**
     * Callers go by this number to decide which of the provider blocks below to read.
     */
    public int getType() {
        return type;
    }

    public JungleMap getJungleMap() {
        // The fallback is a fresh object on each call, not saved in the field, so two calls on a
        // config without this block give two different objects.
        return jungleMap == null ? new JungleMap() : jungleMap;
    }

    public HereMap getHereMap() {
        return hereMap == null ? new HereMap() : hereMap;
    }

    public GoogleMap getGoogleMap() {
        return googleMap == null ? new GoogleMap() : googleMap;
    }

    public MapBox getMapBox() {
        return mapBox == null ? new MapBox() : mapBox;
    }

    public static class JungleMap {
        private int skip_cache;
        private String android_fm_key;

        public int getSkip_cache() {
            return skip_cache;
        }

        public String getAndroid_fm_key() {
            return android_fm_key;
        }
    }

    /**
     * Fields of the nested blocks stay null, or 0 for skip_cache, when the data held none.
     */
    public static class HereMap {
        private String appId;
        private String appCode;

        public String getAppId() {
            return appId;
        }

        public String getAppCode() {
            return appCode;
        }
    }

    public static class GoogleMap {
        private String clientId;
        private String signature;
        private String apiKey;

        public String getClientId() {
            return clientId;
        }

        public String getSignature() {
            return signature;
        }

        public String getApiKey() {
            return apiKey;
        }
    }

    public static class MapBox {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
