// Stand-in for TakePhoto's TImage: one picked image as a local file path (the compressed file when
// compression is on).
package com.jph.takephoto.model;

public class TImage {
    private String mOriginalPath;

    public TImage(String originalPath) {
        mOriginalPath = originalPath;
    }

    public String getOriginalPath() { return mOriginalPath; }

    public void setOriginalPath(String path) { mOriginalPath = path; }
}
