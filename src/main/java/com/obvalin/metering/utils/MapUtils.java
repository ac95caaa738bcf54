/*
 * Map helpers: straight-line distances between coordinates, decoding of encoded route polylines,
 * an HMAC-SHA1 URL signer and a reverse-geocoding lookup. The distance methods build on one
 * another, miles from kilometres from metres, and each returns 0.0 instead of throwing.
 * getGAPIAddress sends the parameters built by getSearchRequest from the fleet's map configuration
 * and reports the address or a localized error through the callback and a snackbar.
 */
package com.obvalin.metering.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.model.BaseModel;
import com.obvalin.utility.placeapi.model.Predictions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapUtils {


    private static final String TAG = MapUtils.class.getName();

    /**
     * Builds two Location objects from the pairs and uses Location.distanceTo, so the result is
     * the platform's geodesic distance in metres. A null argument throws inside the try and yields
     * 0.0.
     */
    public static double distanceInMeters(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            Location startPoint = new Location("locationA");
            startPoint.setLatitude(sLatLng.latitude);
            startPoint.setLongitude(sLatLng.longitude);

            Location endPoint = new Location("locationA");
            endPoint.setLatitude(dLatLng.latitude);
            endPoint.setLongitude(dLatLng.longitude);

            distance = startPoint.distanceTo(endPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    public static double distanceInKM(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            double meters = distanceInMeters(sLatLng, dLatLng);
            // Example: 2500 m gives 2.5 km.
            distance = (meters) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    public static double distanceInMiles(LatLng sLatLng, LatLng dLatLng) {
        double distance = 0.0;
        try {
            double kilometers = distanceInKM(sLatLng, dLatLng);
            double c = 0.621371;
            // Example: 1.609 km gives about 1.0 mile.
            distance = kilometers * c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Unlike the LatLng version, null inputs are checked explicitly and return 0.0; the float from
     * distanceTo is widened to double.
     */
    public static double distanceInMeters(Location sLocation, Location dLocation) {
        double distance = 0.0;
        try {
            if (sLocation != null && dLocation != null) {
                float distanceInMeters = sLocation.distanceTo(dLocation);
                distance = distanceInMeters;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }


    /**
     * Signs urlString with HMAC-SHA1 under a web-safe base64 key and returns the digest as
     * web-safe base64, converting the alphabet both on the way in and on the way out.
     */
    private static String generateGoogleSignature(String urlString, String
            base64Signature) throws NoSuchAlgorithmException, InvalidKeyException {
        // Convert the key from 'web safe' base 64 to binary
        String newKey = base64Signature.replace('-', '+');
        newKey = newKey.replace('_', '/');
        // Base64.DEFAULT also appends a line break when encoding.
        byte[] binaryKey = Base64.decode(newKey, Base64.DEFAULT);

        // Create an HMAC-SHA1 key from the raw key bytes
        SecretKeySpec signingKey = new SecretKeySpec(binaryKey, "HmacSHA1");

        // Get an HMAC-SHA1 Mac instance and initialize it with the HMAC-SHA1 key
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        // compute the binary signature for the request
        byte[] signatureBytes = mac.doFinal(urlString.getBytes());

        // base 64 encode the binary signature
        String signature = Base64.encodeToString(signatureBytes, Base64.DEFAULT);

        // convert the signature to 'web safe' base 64
        signature = signature.replace('+', '-');
        signature = signature.replace('/', '_');

        return signature;
    }

    /**
     * Decodes the standard encoded polyline format, where each point is a latitude delta followed
     * by a longitude delta, each a variable-length run of characters. An empty string gives an
     * empty list, and a string cut off mid-value throws StringIndexOutOfBoundsException from
     * charAt.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {

        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character carries 5 value bits after subtracting 63, least significant
                // chunk first, and a value of 0x20 or more means another chunk follows. For
                // example "?" is 63, gives 0 and ends the value.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: result 4 decodes to 2, and result 3 decodes to ~1,
            // that is -2.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // The values are deltas from the previous point, so lat and lng are running sums in
            // units of 1e-5 degrees.
            lat += dLat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Dividing by 1E5 restores degrees; a running sum of 3850000 becomes 38.5.
            LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(position);
        }
        return poly;
    }

    /**
     * Needs the AppManager fleet info to be loaded, since getFleetInfo() is dereferenced directly.
     * The base parameters always go out, and with no map config the provider fields are left off.
     */
    private static Map<String, String> getSearchRequest(Context context, LatLng latLng) {
        MapConfig mapConfig = AppManager.getInstance().getFleetInfo().getMapConfig();
        CommonParams.Builder params = new CommonParams.Builder()
                .add("lat", String.valueOf(latLng.latitude))
                .add("lng", String.valueOf(latLng.longitude))
                .add("zoom", 18)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(context));


        if (mapConfig != null) {
            // For any non-null config, fm_token is read through getJungleMap, so that object must
            // be present too; options carries the type number tested below.
            params.add("fm_token", mapConfig.getJungleMap().getAndroid_fm_key());
            params.add("options", mapConfig.getType());
            if (mapConfig.getType() == 1) {
                params.add("app_id", mapConfig.getHereMap().getAppId());
                params.add("app_code", mapConfig.getHereMap().getAppCode());
            } else if (mapConfig.getType() == 2) {
                // Client id and signature are used only when both hold data; otherwise the api_key
                // is sent. Type values other than 1, 2 and 3 add no provider credentials.
                if (Utils.hasData(mapConfig.getGoogleMap().getClientId()) && Utils.hasData(mapConfig.getGoogleMap().getSignature())) {
                    params.add("client_id", mapConfig.getGoogleMap().getClientId());
                    params.add("signature", mapConfig.getGoogleMap().getSignature());
                } else {
                    params.add("api_key", mapConfig.getGoogleMap().getApiKey());
                }
            } else if (mapConfig.getType() == 3) {
                params.add("access_token", mapConfig.getMapBox().getAccessToken());
            }
        }


        return params.build().getMap();
    }
    /**
     * context must be an Activity, because every error path casts it for the snackbar. When
     * offline, no request is made and the callback gets the not-connected message.
     */
    public static void getGAPIAddress(final Context context, final LatLng latLng, final ApiCallBack<String> callBack) {
        if (NetworkUtils.isDeviceOnline(context)) {
            try {

                RestClient.getJungleMapsApi().getJungleMapsSearchReverse(getSearchRequest(context, latLng)).enqueue(new Callback<BaseModel>() {
                    @Override
                    public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                        if (response.body() != null) {
                            try {
                                Predictions predictions = response.body().toResponseModel(Predictions.class);
                                // An empty address counts as no data; when callBack is null,
                                // results are simply dropped.
                                if (callBack != null && !Utils.isEmpty(predictions.getAddress())) {
                                    callBack.onDataObtained(predictions.getAddress());
                                } else if (callBack != null) {
                                    callBack.onFailure(context.getString(R.string.no_data_found));
                                }
                            } catch (Exception e) {
                                // A parsing error passes the server's message to both the callback
                                // and a snackbar.
                                e.printStackTrace();
                                if (callBack != null) {
                                    callBack.onFailure(response.body().getMessage());
                                }
                                Utils.snackBar((Activity) context, response.body().getMessage());
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFailure(context.getString(R.string.no_data_found));
                            }
                            Utils.snackBar((Activity) context, context.getString(R.string.no_data_found));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        // Transport failures show the generic error text on screen and pass the
                        // same text to the callback.
                        Utils.snackBar((Activity) context, context.getString(R.string.some_error_occurred));
                        if (callBack != null) {
                            callBack.onFailure(context.getString(R.string.some_error_occurred));
                        }
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown while building or enqueuing the request, such as a
                // missing map configuration, with the same generic error.
                e.printStackTrace();
                if (callBack != null) {
                    callBack.onFailure(context.getString(R.string.some_error_occurred));
                }
                Utils.snackBar((Activity) context, context.getString(R.string.some_error_occurred));
            }
        } else {
            Utils.snackBar((Activity) context, context.getString(R.string.not_connected_to_internet_text));
            if (callBack != null) {
                callBack.onFailure(context.getString(R.string.not_connected_to_internet_text));
            }
        }
    }

}
