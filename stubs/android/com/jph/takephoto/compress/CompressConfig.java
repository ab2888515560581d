// Stand-in for TakePhoto's CompressConfig: size limits for compressing picked/captured images.
package com.jph.takephoto.compress;

public class CompressConfig {
    private int mMaxSize = 100 * 1024;
    private int mMaxPixel = 1200;

    private CompressConfig() {
    }

    /** Largest encoded size in bytes (0 or less: no limit). */
    public int getMaxSize() { return mMaxSize; }

    /** Largest width or height in pixels (0 or less: no limit). */
    public int getMaxPixel() { return mMaxPixel; }

    public static class Builder {
        private final CompressConfig mConfig = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            mConfig.mMaxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            mConfig.mMaxPixel = maxPixel;
            return this;
        }

        public CompressConfig create() {
            return mConfig;
        }
    }
}
