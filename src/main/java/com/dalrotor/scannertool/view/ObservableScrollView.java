/*
 * Wraps ScrollView touch handling so each scroll callback can say what caused it: the touch event
 * sits in a field only while the superclass handles it, and onScrollChanged reads that field.
 * After the superclass returns, an up or cancel adds one more callback for the release. Its kind
 * depends on whether any move was seen since the last press.
 */
package com.dalrotor.scannertool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling together with the touch event behind it. A scroll made
 * while a touch event is handled is reported with that event and ACTION_SCROLL; a scroll with no
 * touch behind it (a fling) with a null event. The release of a touch is reported too, with
 * ACTION_RELEASE_AFTER_DRAG (4) when the finger had moved, else ACTION_RELEASE.
 */
public class ObservableScrollView extends ScrollView {

    public static final int ACTION_SCROLL = 1;
    public static final int ACTION_RELEASE = 2;
    public static final int ACTION_RELEASE_AFTER_DRAG = 4;

    public interface OnScrollChangedListener {
        void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt, MotionEvent event, int action);
    }

    private OnScrollChangedListener listener;
    /** The touch event being handled, null outside onTouchEvent. */
    private MotionEvent currentEvent;
    /**
     * Whether an ACTION_MOVE arrived since the last ACTION_DOWN; any move counts, however small.
     */
    private boolean dragged;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged = true;
                break;
        }
        currentEvent = ev;
        boolean handled;
        try {
            handled = super.onTouchEvent(ev);
        } finally {
            // Cleared in finally, so a later fling is reported with a null event even if the
            // superclass throws.
            currentEvent = null;
        }
        int masked = ev.getActionMasked();
        if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                int y = getScrollY();
                // The release report gives the current position as both old and new, since nothing
                // scrolled.
                listener.onScrollChanged(this, getScrollX(), y, getScrollX(), y, ev,
                        dragged ? ACTION_RELEASE_AFTER_DRAG : ACTION_RELEASE);
            }
            // Cleared so that the next gesture starts undragged.
            dragged = false;
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt, currentEvent, ACTION_SCROLL);
        }
    }
}
