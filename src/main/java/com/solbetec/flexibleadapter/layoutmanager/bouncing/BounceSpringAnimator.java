package com.solbetec.flexibleadapter.layoutmanager.bouncing;

import com.b.a.d;
import com.b.a.e;
import com.b.a.f;
import com.b.a.i;

public class BounceSpringAnimator extends d {
    /**
     * Used when either constructor argument is negative; the one-argument constructor always takes
     * it.
     */
    public static final f DEFAULT_SPRING = new f(200, 25);

    private final e springX;            // x axis spring
    private final e springY;            // y axis spring

    private BounceListener listener;

    public BounceSpringAnimator(double tension, double friction, BounceListener listener) {
        i springSystem = i.c();

        // A negative tension or friction selects DEFAULT_SPRING for both axes.
        f config = tension < 0 || friction < 0 ?  DEFAULT_SPRING
                : new f(tension, friction);

        springX = springSystem.b().a(config);
        springX.a(true);
        springY = springSystem.b().a(config);
        springY.a(true);
        springX.a(this);
        springY.a(this);
        this.listener = listener;
    }

    public BounceSpringAnimator(BounceListener listener) {
        this(-1, -1, listener);
    }

    public void cancelSprings() {
        // Only springs still moving are stopped; isAtRest uses the same f() check.
        if (!springX.f()) {
            springX.g();
        }

        if (!springY.f()) {
            springY.g();
        }
    }

    public void animateTo(int x1, int y1, int x2, int y2, double vx, double vy) {
        // An axis whose start equals its end is left untouched, keeping any earlier state.
        if (x1 != x2) {
            springX.a(x1);
            springX.b(x2);
            springX.c(vx);
        }

        if (y1 != y2) {
            springY.a(y1);
            springY.b(y2);
            springY.c(vy);
        }
    }

    @Override
    public void a(e spring) {
        if (listener != null) {
            listener.onPositionChanged(getPositionX(), getPositionY());
        }
    }

    @Override
    public void b(e spring) {
        // Reports settling only when both axes rest, so one axis stopping early does not end the
        // bounce.
        if (listener != null && isAtRest()) {
            listener.onSettled();
        }
    }

    public boolean isAtRest() {
        return springX.f() && springY.f();
    }

    public int getPositionX() {
        // Rounded to the nearest pixel, so the host scrolls in whole steps.
        return (int)Math.round(springX.b());
    }

    public int getPositionY() {
        return (int)Math.round(springY.b());
    }

    public interface BounceListener {
        void onPositionChanged(int currentX, int currentY);
        void onSettled();
    }
}
