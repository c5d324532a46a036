/*
 * A SlidingDrawer that lets touches on chosen child views through. onInterceptTouchEvent returns
 * false while the touch lies inside the visible handle view or any view in otherIds, so that child
 * gets the event; otherwise SlidingDrawer decides. The ids are set after inflation through
 * setHandleid and setOtherID, and the views are looked up again on every intercepted event.
 */
package com.jalvoria;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * The keypad drawer. Touches on the views named by setHandleid and setOtherID go to those views,
 * so their own click listeners act, instead of starting a drag.
 */
public class SlidingLayout extends SlidingDrawer {
    private int handleId;
    private int[] otherIds = new int[0];

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandleid(int id) {
        handleId = id;
    }

    public void setOtherID(int[] ids) {
        otherIds = ids;
    }

    /** The content area takes its touches as SlidingDrawer gives them; nothing to record. */
    public void setContentID(int id) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture with the child view instead of this drawer.
        if (hits(handleId, event)) {
            return false;
        }
        for (int id : otherIds) {
            if (hits(id, event)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Compares in screen coordinates: raw touch position minus the view's on-screen origin.
     * Example: a view at 100,200 sized 50x40 and a touch at 120,250 give 20,50; 50 is not below
     * 40, so there is no hit.
     */
    private boolean hits(int id, MotionEvent event) {
        View v = findViewById(id);
        // A view that is not found, or not VISIBLE, never counts as hit.
        if (v == null || v.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];
        // Left and top edges are inclusive, right and bottom exclusive.
        return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
    }
}
