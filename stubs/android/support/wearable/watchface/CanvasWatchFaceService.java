/*
 * Stand-in for the canvas watch-face service of the wearable support library, which no registry
 * here serves: its engine draws on the SurfaceHolder given to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {

        private final Handler drawHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder holder;
        private boolean drawPending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Posts one draw on the main looper; calls while one is pending add none. */
        public void invalidate() {
            if (drawPending) {
                return;
            }
            drawPending = true;
            drawHandler.post(new Runnable() {
                @Override
                public void run() {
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

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
