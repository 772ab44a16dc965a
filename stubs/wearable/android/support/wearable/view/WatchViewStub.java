/*
 * Stand-in for the Wear support library's WatchViewStub (not served; the Wear OS host's side):
 * a FrameLayout that hands itself to the listener once its children are there.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        if (getChildCount() > 0) {
            listener.onLayoutInflated(this);
        }
    }
}
