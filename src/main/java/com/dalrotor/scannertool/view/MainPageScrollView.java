/*
 * Keeps three things in step with the card's scroll offset: a shadow view whose alpha follows the
 * offset, a listener told the offset and rest state on each scroll, and a snap on release that
 * settles any position inside the stub range. All three read AppWhitelist.cardStubHeight as the
 * fully-up offset, so that value must be set before the user scrolls. Content goes in through
 * prepareContent. bindStubAction must run after it, because it looks the stub views up in that
 * content.
 */
package com.dalrotor.scannertool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.dalrotor.scannertool.util.AppWhitelist;

import java.util.HashMap;
import java.util.Map;

/**
 * The scrolling card of the main page. Its content starts with a see-through stub
 * (AppWhitelist.cardStubHeight tall) over the page behind, so the card first sits low and is pulled
 * up over the page. Released part way, it settles either back at the top or fully up (scrolled
 * by the stub height). Views in the stub stand for the page views behind them: a click on one
 * clicks the page view it is bound to.
 */
public class MainPageScrollView extends ScrollView {

    /** Scrolling between the two rest positions. */
    public static final int STATE_SCROLLING = 1;
    /** At the top: the card sits low and the page behind shows. */
    public static final int STATE_TOP = 3;
    /** Pulled up by the whole stub height: the card covers the page. */
    public static final int STATE_UP = 4;

    public interface ScrollListener {
        void onScroll(int scrollY, int scrollState, boolean fromUser);
    }

    private ScrollListener listener;
    private View shadowBrotherView;
    /** Scrolls before the first touch (a restored position) are not the user's. */
    private boolean touchedByUser;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Makes content the card's only child.
     */
    public void prepareContent(Context context, View content) {
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A view of the page behind the card (its shadow) that fades in as the card is pulled up.
     */
    public void setShadowBrotherView(View view) {
        shadowBrotherView = view;
        // Applied at once, so the shadow matches a card that is already scrolled.
        updateShadow(getScrollY());
    }

    /**
     * Keys are ids of stub views in the card, values the page views they stand for.
     */
    public void bindStubAction(HashMap<Integer, View> stubActions) {
        for (Map.Entry<Integer, View> entry : stubActions.entrySet()) {
            View stubView = findViewById(entry.getKey());
            final View target = entry.getValue();
            // Ids not found in the card, and null targets, are skipped without error.
            if (stubView != null && target != null) {
                stubView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.performClick();
                    }
                });
            }
        }
    }

    public View getStubView(int id) {
        return findViewById(id);
    }

    public <T extends View> T findViewById(Class<T> viewClass, int id) {
        // A view of another class makes the cast throw ClassCastException; a missing id returns
        // null.
        return viewClass.cast(findViewById(id));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Set on the first press and never cleared, so every later scroll, flings included, is
            // reported as the user's.
            touchedByUser = true;
        }
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Released inside the stub: settle at the nearer rest position.
            int upY = AppWhitelist.cardStubHeight;
            int y = getScrollY();
            // Only positions strictly inside the stub snap: with a 400 px stub, a release at 250
            // goes to 400 and one at 150 goes back to 0. At 0, at 400 or beyond, nothing moves.
            if (y > 0 && y < upY) {
                smoothScrollTo(0, y >= upY / 2 ? upY : 0);
            }
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShadow(t);
        if (listener != null) {
            int state;
            // A scroll past the stub height still reports STATE_UP.
            if (t <= 0) {
                state = STATE_TOP;
            } else if (t >= AppWhitelist.cardStubHeight) {
                state = STATE_UP;
            } else {
                state = STATE_SCROLLING;
            }
            listener.onScroll(t, state, touchedByUser);
        }
    }

    private void updateShadow(int scrollY) {
        if (shadowBrotherView == null) {
            return;
        }
        int upY = AppWhitelist.cardStubHeight;
        // Alpha is the scroll offset divided by the stub height, capped at 1: 100 of 400 gives
        // 0.25. A stub height of 0 keeps the shadow fully opaque.
        shadowBrotherView.setAlpha(upY > 0 ? Math.min(1f, (float) scrollY / upY) : 1f);
    }
}
