/*
 * Lets a banner widget show its pages through Fresco: it creates each page as a SimpleDraweeView
 * and then sets the page's path on it as an image URI.
 */
package com.lorlelio.app.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads banner pages through Fresco: each page is a SimpleDraweeView and each path a URL string.
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // A null path leaves the view as it was.
        if (path == null) {
            return;
        }
        // Any object is accepted; its string form is parsed as the URI.
        Uri uri = Uri.parse(String.valueOf(path));
        if (imageView instanceof SimpleDraweeView) {
            ((SimpleDraweeView) imageView).setImageURI(uri);
        } else {
            imageView.setImageURI(uri);
        }
    }

    @Override
    public ImageView createImageView(Context context) {
        // Views made here are SimpleDraweeViews, so displayImage takes its first branch for them.
        return new SimpleDraweeView(context);
    }
}
