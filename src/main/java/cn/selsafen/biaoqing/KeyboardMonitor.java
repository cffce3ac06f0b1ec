package cn.selsafen.biaoqing;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a screen when the soft keyboard comes up or goes away, judged by how much of the window
 * stays visible.
 */
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface IKMEvent {
        void onkeyboard_show();

        void onkeyboard_hide();
    }

    final View mRoot;
    final IKMEvent mEvent;
    boolean mShown = false;

    public KeyboardMonitor(Activity activity, IKMEvent event) {
        mRoot = activity.getWindow().getDecorView();
        mEvent = event;
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mRoot.getWindowVisibleDisplayFrame(r);
        int height = mRoot.getRootView().getHeight();
        boolean shown = height - r.bottom > height / 4;
        if (shown != mShown) {
            mShown = shown;
            if (shown) {
                mEvent.onkeyboard_show();
            } else {
                mEvent.onkeyboard_hide();
            }
        }
    }
}
