/*
 * Stand-in for the watch-face style of the wearable support library, which no registry here
 * serves: the values that a face hands the system through setWatchFaceStyle.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private final int cardPeekMode;
    private final int backgroundVisibility;
    private final boolean showSystemUiTime;
    private final boolean acceptsTapEvents;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        showSystemUiTime = builder.showSystemUiTime;
        acceptsTapEvents = builder.acceptsTapEvents;
    }

    public static class Builder {

        private int cardPeekMode = PEEK_MODE_VARIABLE;
        private int backgroundVisibility = BACKGROUND_VISIBILITY_INTERRUPTIVE;
        private boolean showSystemUiTime = true;
        private boolean acceptsTapEvents;

        /**
         * The service argument is ignored in this stub, whereas the library's builder takes the
         * service's component name into the style it builds.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            this.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
