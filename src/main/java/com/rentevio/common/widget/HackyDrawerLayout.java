package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;

/**
 * A DrawerLayout whose edge area for opening a drawer can be set, and which can leave the touches
 * to its children while a drawer is open.
 */
public class HackyDrawerLayout extends DrawerLayout {
    private boolean disallowInterceptForDrawerOpened;

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the width (px) of the edge strips where a swipe opens a drawer. DrawerLayout keeps its
     * drag helpers private, so they are reached by reflection.
     */
    public void setDrawerEdgeSize(int edgeSize) {
        for (String name : new String[]{"mLeftDragger", "mRightDragger"}) {
            try {
                Field field = DrawerLayout.class.getDeclaredField(name);
                field.setAccessible(true);
                ((ViewDragHelper) field.get(this)).setEdgeSize(edgeSize);
            } catch (ReflectiveOperationException e) {
                Log.e("HackyDrawerLayout", "设置边缘宽度失败", e);
            }
        }
    }

    /**
     * While a drawer is open, the layout no longer takes over touches: they go to the drawer's
     * and the content's views.
     */
    public void disallowInterceptTouchEventForDrawerOpened() {
        disallowInterceptForDrawerOpened = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (disallowInterceptForDrawerOpened
                && (isDrawerOpen(GravityCompat.START) || isDrawerOpen(GravityCompat.END))) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
