/*
 * Stand-in for the Wear support library's WatchFaceStyle (not served; the Wear OS host's side):
 * the builder keeps the settings that the faces give.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.os.Bundle;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private final Bundle mSettings;

    private WatchFaceStyle(Bundle settings) {
        mSettings = settings;
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public static class Builder {
        private final Bundle mSettings = new Bundle();

        /**
         * Keeps only the service's class name as text, while the library's builder records the
         * service as a ComponentName that its WatchFaceStyle returns from getComponent().
         */
        public Builder(Service service) {
            mSettings.putString("component", service.getClass().getName());
        }

        private Builder put(String key, int value) {
            mSettings.putInt(key, value);
            return this;
        }

        public Builder setCardPeekMode(int mode) {
            return put("cardPeekMode", mode);
        }

        public Builder setPeekOpacityMode(int mode) {
            return put("peekOpacityMode", mode);
        }

        public Builder setAmbientPeekMode(int mode) {
            return put("ambientPeekMode", mode);
        }

        public Builder setBackgroundVisibility(int visibility) {
            return put("backgroundVisibility", visibility);
        }

        public Builder setViewProtection(int protection) {
            return put("viewProtection", protection);
        }

        public Builder setStatusBarGravity(int gravity) {
            return put("statusBarGravity", gravity);
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return put("hotwordIndicatorGravity", gravity);
        }

        public Builder setShowSystemUiTime(boolean show) {
            mSettings.putBoolean("showSystemUiTime", show);
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(mSettings);
        }
    }
}
