// Stand-in for TakePhoto's TResult: the images one capture or pick produced.
package com.jph.takephoto.model;

import java.util.ArrayList;

public class TResult {
    private final ArrayList<TImage> mImages;

    public TResult(ArrayList<TImage> images) {
        mImages = images != null ? images : new ArrayList<TImage>();
    }

    public ArrayList<TImage> getImages() { return mImages; }
}
