// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing (written from the app's calls).
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /** Easing curves; each one is a TimeInterpolator mapping time 0..1 to progress 0..1. */
    public enum EasingOption implements TimeInterpolator {
        Linear, EaseInQuad, EaseOutQuad, EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            switch (this) {
                case EaseInQuad:
                    return t * t;
                case EaseOutQuad:
                    return -t * (t - 2f);
                case EaseInOutQuad:
                    return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t;
                default:
                    return t;
            }
        }
    }
}
