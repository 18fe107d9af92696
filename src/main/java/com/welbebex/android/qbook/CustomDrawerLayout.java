/*
 * A DrawerLayout that forces exact measurement and watches touches to drive a Drawer's menu
 * without consuming any touch itself. Until setDrawer and setDrawerViewWithoutIntercepting supply
 * the drawer and its view, touches pass through untouched. Once they are set, a touch inside the
 * logo view while the drawer is open calls the drawer's website action. A touch right of the menu
 * edge closes an open drawer. onInterceptTouchEvent returns false on every path, so children still
 * receive each event.
 */
package com.welbebex.android.qbook;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.activities.Drawer;

public class CustomDrawerLayout extends DrawerLayout {
    private Context context;
    private View currentDrawerView;
    private View currentLogoView;
    private Drawer drawer;
    private boolean isClosing = false;
    private boolean isLogoClicked = false;

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public CustomDrawerLayout(Context context) {
        super(context);

        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are rebuilt as EXACTLY with their given sizes because DrawerLayout throws
        // unless measured exactly; an AT_MOST parent spec would otherwise fail.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The superclass still sees every event so its own drag handling works, but its result is
        // ignored.
        super.onInterceptTouchEvent(ev);

        if (this.currentDrawerView != null && this.drawer != null) {
            // The bounds test compares event coordinates, relative to this layout, with the logo's
            // position in its own parent; strict comparisons exclude the edge pixels.
            if (this.currentLogoView != null && drawer.isDrawerOpen()) {
                // only open website when the user touches on logo image. Do nothing otherwise.
                if ((ev.getX() > currentLogoView.getX()) && (ev.getX() < currentLogoView.getX() + currentLogoView.getWidth())
                        && (ev.getY() > currentLogoView.getY()) && (ev.getY() < currentLogoView.getY() + currentLogoView.getHeight())
                        && !isLogoClicked)
                {
                    drawer.openKiwaWebsite();
                    // Returning here skips the close check below, and the touch still reaches the
                    // children.
                    return false;
                }
            }

            float x = ev.getX();
            float menuEdgeX = this.currentDrawerView.getX();
            // While a submenu is shown, the edge moves 260dp right, converted for the screen
            // density; at density 2.0 that adds 520 pixels.
            if (!drawer.getActiveSubMenu().equals("")) {
                menuEdgeX += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        260, this.context.getResources().getDisplayMetrics());
            }

            if (x > menuEdgeX) {
                // if slide menu is open and the user is not click on any menu item, close the slide menu.
                // isClosing blocks repeated closing for a short while.
                if (drawer.isDrawerOpen() && !isClosing) {
                    isClosing = true;
                    drawer.showHideMenu();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClosing = false;
                        }
                    }, 2000);
                }
            }
        }

        return false;
    }

    /**
     * The view whose x position marks the menu edge; with setDrawer it must be set before any
     * touch handling happens.
     */
    public void setDrawerViewWithoutIntercepting(View currentDrawerView) {
        this.currentDrawerView = currentDrawerView;
    }

    public void setLogoImageView(View imageView) {
        this.currentLogoView = imageView;
    }

    public void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }
}
