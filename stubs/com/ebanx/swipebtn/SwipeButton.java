// Stands in for the swipe button library's SwipeButton (com.ebanx.swipebtn, not served): a plain
// labelled view that reports onStateChange(true) when swiped right across a third of its width or tapped.
package com.ebanx.swipebtn;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class SwipeButton extends TextView {

    private OnStateChangeListener listener;
    private float downX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Swipe to unlock  >>");
        }
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (dx > getWidth() / 3f) {
                    activate();
                } else if (Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A tap reports the active state here too; the library's SwipeButton activates when its
     * sliding button is dragged far enough, not on a tap.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        activate();
        return true;
    }

    private void activate() {
        if (listener != null) {
            listener.onStateChange(true);
        }
    }
}
