package com.obvalin.utility;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Loads pictures from an address or a file on the device into views.
 */
public class PicassoUtils {

    /**
     * The picture cropped to fill the view.
     */
    public static void loadRoundedImage(String image, ImageView imageView) {
        if (imageView == null || Utils.isEmpty(image))
            return;
        (image.startsWith("http") ? Picasso.get().load(image) : Picasso.get().load(new File(image))).fit().centerCrop().into(imageView);
    }

    /**
     * The picture, on the device or at its address, cropped to fill the view, with the placeholder
     * until it shows.
     */
    public static void loadCircularImage(String image, ImageView imageView, int placeholder) {
        if (imageView == null || Utils.isEmpty(image))
            return;
        (image.startsWith("http") ? Picasso.get().load(image) : Picasso.get().load(new File(image))).placeholder(placeholder).fit().centerCrop().into(imageView);
    }

    public static void loadImage(String image, ImageView imageView, Callback callback) {
        if (imageView == null || Utils.isEmpty(image))
            return;
        if (image.startsWith("http"))
            Picasso.get().load(image).into(imageView, callback);
        else
            Picasso.get().load(new File(image)).into(imageView, callback);
    }
}
