/*
 * Drives two Rebound springs, one per axis, and reports their rounded values to a BounceListener.
 * animateTo starts a spring only on an axis whose start and end differ. Each step of either spring
 * calls onPositionChanged with both current positions, and onSettled fires once both springs are
 * at rest. Both springs share one SpringSystem and one config, and overshoot clamping stops each
 * at its end value.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class BounceSpringAnimator extends SimpleSpringListener {
    /**
     * Used when either tension or friction passed to the constructor is negative, which is what
     * the one-argument constructor passes.
     */
    public static final SpringConfig DEFAULT_SPRING = new SpringConfig(200, 25);

    private final Spring springX;            // x axis spring
    private final Spring springY;            // y axis spring

    private BounceListener listener;

    public BounceSpringAnimator(double tension, double friction, BounceListener listener) {
        SpringSystem springSystem = SpringSystem.create();

        SpringConfig config = tension < 0 || friction < 0 ?  DEFAULT_SPRING
                : new SpringConfig(tension, friction);

        springX = springSystem.createSpring().setSpringConfig(config);
        // With clamping, a spring comes to rest when it reaches its end value rather than
        // oscillating past it.
        springX.setOvershootClampingEnabled(true);
        springY = springSystem.createSpring().setSpringConfig(config);
        springY.setOvershootClampingEnabled(true);
        springX.addListener(this);
        springY.addListener(this);
        this.listener = listener;
    }

    public BounceSpringAnimator(BounceListener listener) {
        this(-1, -1, listener);
    }

    public void cancelSprings() {
        // Only springs still moving are stopped; isAtRest uses the same Spring.isAtRest() check.
        if (!springX.isAtRest()) {
            springX.setAtRest();
        }

        if (!springY.isAtRest()) {
            springY.setAtRest();
        }
    }

    /**
     * An axis whose start equals its end is left untouched, so a bounce along one axis does not
     * restart the other spring.
     */
    public void animateTo(int x1, int y1, int x2, int y2, double vx, double vy) {
        if (x1 != x2) {
            springX.setCurrentValue(x1);
            springX.setEndValue(x2);
            springX.setVelocity(vx);
        }

        if (y1 != y2) {
            springY.setCurrentValue(y1);
            springY.setEndValue(y2);
            springY.setVelocity(vy);
        }
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Fires for either spring and always reports both axes.
        if (listener != null) {
            listener.onPositionChanged(getPositionX(), getPositionY());
        }
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        // Each spring calls this when it rests, so the isAtRest check makes onSettled wait for the
        // second one.
        if (listener != null && isAtRest()) {
            listener.onSettled();
        }
    }

    public boolean isAtRest() {
        return springX.isAtRest() && springY.isAtRest();
    }

    public int getPositionX() {
        // Rounded to the nearest pixel, e.g. 12.5 becomes 13.
        return (int)Math.round(springX.getCurrentValue());
    }

    public int getPositionY() {
        return (int)Math.round(springY.getCurrentValue());
    }

    public interface BounceListener {
        void onPositionChanged(int currentX, int currentY);
        void onSettled();
    }
}
