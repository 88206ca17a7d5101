/*
 * Stand-in for the canvas watch-face service of the wearable support library, which no registry
 * here serves: its engine draws on the SurfaceHolder given to onCreate, a frame at a time.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Choreographer;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {

        private SurfaceHolder holder;
        private boolean drawPending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Posts one draw for the next frame; calls while one is pending add none. */
        public void invalidate() {
            if (drawPending) {
                return;
            }
            drawPending = true;
            Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    drawPending = false;
                    Canvas canvas = holder.lockCanvas();
                    if (canvas == null) {
                        return;
                    }
                    try {
                        onDraw(canvas, holder.getSurfaceFrame());
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            });
        }

        /** The face is drawn anew in the new mode. */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            invalidate();
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
