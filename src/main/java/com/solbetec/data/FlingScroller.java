/*
 * Simulates a two-axis fling with overshoot at the bounds: each axis runs its own ScrollAxis state
 * machine, and FlingScroller only starts both, advances both and reports their positions and
 * velocities. A caller starts motion with startScroll or startScrollWithRange, then on every
 * animation frame calls computeScrollOffset and reads getCurrX and getCurrY until it returns
 * false. Each axis moves through timed phases: a spline-shaped fling, a decelerating overshoot
 * past a bound and a smoothstep return to the bound. When one phase's time runs out, the axis
 * chains into the next phase or snaps to its final position. Positions come from
 * AnimationUtils.currentAnimationTimeMillis, so they depend on when computeScrollOffset is called,
 * not on how often.
 */
package com.solbetec.data;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller
{
    private Interpolator  interpolator;
    /**
     * Selects how computeScrollOffset advances: 1 runs the per-axis physics, 0 interpolates both
     * axes over the x axis's duration; starting a scroll sets 1.
     */
    private int mode;
    /**
     * When true, a new fling in the same direction as one still running adds the running velocity
     * to it.
     */
    private final boolean edgeCorrection;
    private final ScrollAxis xAxis;
    private final ScrollAxis yAxis;

    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean edgeCorrection) {
        // A null interpolator falls back to AccelerateDecelerateInterpolator; the interpolator is
        // read only in mode 0.
        if (interpolator == null) {
            this.interpolator = new AccelerateDecelerateInterpolator();
        } else {
            this.interpolator = interpolator;
        }
        this.edgeCorrection = edgeCorrection;
        this.xAxis = new ScrollAxis(context);
        this.yAxis = new ScrollAxis(context);
    }

    public void startScroll(int startX, int startY, int velX, int velY, int minX, int maxX, int minY, int maxY) {
        this.startScrollWithRange(startX, startY, velX, velY, minX, maxX, minY, maxY, 0, 0);
    }

    /**
     * overScrollX and overScrollY set how far each axis may overshoot past its min..max range
     * before springing back; startScroll passes 0.
     */
    public void startScrollWithRange(int startX, int startY, int velX, int velY, int minX, int maxX, int minY, int maxY, int overScrollX, int overScrollY) {
        if (this.edgeCorrection && !this.isFinished()) {
            float curVelX = this.xAxis.currentVelocity;
            float curVelY = this.yAxis.currentVelocity;
            // Velocities add only if neither axis changes direction, e.g. running (800, 0) and new
            // (500, 0) give velX 1300 and velY 0; a reversal on either axis keeps the new
            // velocities unchanged.
            if (Math.signum((float)velX) == Math.signum(curVelX) && Math.signum((float)velY) == Math.signum(curVelY)) {
                velX = (int) ((float) velX + curVelX);
                velY = (int) ((float) velY + curVelY);
            }
        }

        this.mode = 1;
        this.xAxis.startFling(startX, velX, minX, maxX, overScrollX);
        this.yAxis.startFling(startY, velY, minY, maxY, overScrollY);
    }

    public final boolean isFinished() {
        return this.xAxis.finished && this.yAxis.finished;
    }

    public final int getCurrX() {
        return this.xAxis.current;
    }

    public final float getCurrXVelocity() {
        return this.xAxis.currentVelocity;
    }

    public final int getCurrY() {
        return this.yAxis.current;
    }

    public final float getCurrYVelocity() {
        return this.yAxis.currentVelocity;
    }

    /**
     * Returns false only once both axes have finished; the call that finishes them still returns
     * true, so callers should read positions after every true result.
     */
    public boolean computeScrollOffset() {
        if (this.isFinished()) {
            return false;
        } else {
            switch (this.mode) {
                case 0:
                    long timePassed = AnimationUtils.currentAnimationTimeMillis() - this.xAxis.startTime;
                    int duration = this.xAxis.duration;
                    if (timePassed < (long)duration) {
                        float progress = this.interpolator.getInterpolation((float)timePassed * 1.0F / (float)duration);
                        this.xAxis.interpolatePosition(progress);
                        this.yAxis.interpolatePosition(progress);
                    } else {
                        this.abortAnimation();
                    }
                    break;

                case 1:
                    boolean canXFling = false;
                    if (!this.xAxis.finished) {
                        // updatePosition reports false once the axis's current phase has run past
                        // its duration; advanceSpline then tries to chain into the next phase, and
                        // finish snaps to finalPosition when there is none.
                        if (!(canXFling = this.xAxis.updatePosition())) {
                            canXFling = this.xAxis.advanceSpline();
                        }

                        if (!canXFling) {
                            this.xAxis.finish();
                        }
                    }

                    boolean canYFling = false;
                    if (!this.yAxis.finished) {
                        if (!(canYFling = this.yAxis.updatePosition())) {
                            canYFling = this.yAxis.advanceSpline();
                        }

                        if (!canYFling) {
                            this.yAxis.finish();
                        }
                    }
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Ends both axes at their targets: current jumps to each finalPosition instead of staying
     * where it was.
     */
    public void abortAnimation() {
        this.xAxis.finish();
        this.yAxis.finish();
    }

    /**
     * Per-axis physics. state picks the phase: 0 is a spline fling inside the bounds, 1 a
     * smoothstep move from start to finalPosition, and 2 a decelerating overshoot from start
     * towards its stopping point at finalPosition. start and startTime are the origin of the
     * current phase and duration its length in milliseconds.
     */
    static class ScrollAxis
    {
        /**
         * Static tables shared by every axis and filled once in the static block; index i stands
         * for the fraction i/100, from 0.00 to 1.00.
         */
        private static final float[] splineVelocities;
        private static final float[] splinePositions;
        private static float decelerationFactor ;
        private int state;
        private boolean finished;
        private float friction;
        private int current;
        private int finalPosition;
        private int velocity;
        private float currentVelocity;
        private int start;
        private float acceleration;
        private int duration;
        private int splineDuration;
        private int splineDistance;
        private long startTime;
        /**
         * Holds the overshoot allowance passed to startFling; in states 1 and 2 it is reused as
         * the length of the current phase.
         */
        private int distanceLimit;
        private float physicalCoeff;

        static {
            float y_min = 0.0F;
            // ln 0.78 / ln 0.9 is about 2.358; the distance and duration formulas use it only
            // through D-1 (about 1.358) and D/(D-1) (about 1.736).
            decelerationFactor = (float) (Math.log(0.78) / Math.log(0.9));
            splinePositions = new float[101];
            splineVelocities = new float[101];
            float x_min = 0.0F;

            // bisection search of the spline tables; the lower bounds carry over between steps
            for (int i = 0; i < 100; ++i) {
                // For each alpha = i/100, the first bisection finds the x where one cubic equals
                // alpha and stores a second cubic at that x in splinePositions; the second
                // bisection does the same with the two cubics swapped and fills splineVelocities.
                float alpha = i / 100.0F;

                float x_max = 1.0F;
                float x;
                float tan;
                float tx_coef;
                while (true) {
                    x = (x_max - x_min) / 2.0F + x_min;
                    tan = 3.0F * x * (1.0F - x);
                    tx_coef = ((1.0F - x) * 0.175F + 0.35000002F * x) * tan + x * x * x;
                    // The search stops once the cubic is within 1e-5 of alpha; both cubics rise
                    // from 0 at 0 to 1 at 1.
                    if (Math.abs(tx_coef - alpha) < 1e-05) {
                        break;
                    }
                    if (tx_coef > alpha) {
                        x_max = x;
                    } else {
                        x_min = x;
                    }
                }

                splinePositions[i] = x * x * x + tan * ((1.0F - x) * 0.5F + x);

                float y_max = 1.0F;
                float y;
                float dy;
                while (true) {
                    y = (y_max - y_min) / 2.0F + y_min;
                    tan = 3.0F * y * (1.0F - y);
                    dy = ((1.0F - y) * 0.5F + y) * tan + y * y * y;
                    if (Math.abs(dy - alpha) < 1e-05) {
                        break;
                    }
                    if (dy > alpha) {
                        y_max = y;
                    } else {
                        y_min = y;
                    }
                }

                splineVelocities[i] = y * y * y + ((1.0F - y) * 0.175F + 0.35000002F * y) * tan;
            }

            // Index 100 is pinned to 1, so interpolating at the end of either table lands exactly
            // on the full value.
            splineVelocities[100] = splinePositions[100] = 1.0F;
        }

        ScrollAxis(Context context) {
            this.friction = ViewConfiguration.getScrollFriction();
            this.state = 0;
            this.finished = true;
            // Constant scaled by pixel density that, multiplied by friction, sets the distance and
            // time scale of every spline fling; it grows with screen density.
            this.physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0F * 386.0878F * 0.84F;
        }

        private static float getSignedBoundary(int velocity) {
            // Returns an acceleration of magnitude 2000 with the sign opposite to its argument;
            // zero counts as non-positive and gives +2000.
            return velocity > 0 ? -2000.0F : 2000.0F;
        }

        /**
         * Shortens duration when a fling is clipped to a bound: x is the kept fraction of the
         * planned distance, and linear interpolation in splineVelocities turns it into a time
         * fraction. Example: 1000 px planned and clipped to 250 px gives x 0.25 and index 25, so
         * duration is scaled by splineVelocities[25]; an x of 1 or more leaves duration unchanged.
         */
        private void adjustDuration(int start, int oldFinal, int newFinal) {
            int oldDistance = oldFinal - start;
            int newDistance = newFinal - start;
            float x = Math.abs((float)newDistance / (float)oldDistance);
            int index = (int)(100.0F * x);
            if (index < 100) {
                float x_inf = (float)index / 100.0F;
                float x_sup = (float)(index + 1) / 100.0F;
                float t_inf = splineVelocities[index];
                float t_sup = splineVelocities[index + 1];
                float timeCoef = t_inf + (x - x_inf) / (x_sup - x_inf) * (t_sup - t_inf);
                this.duration = (int)((float)this.duration * timeCoef);
            }

        }

        /**
         * Runs when start lies outside [min, max]. If velocity points further out or is zero, the
         * axis springs back to the nearer edge. If it points back inside and would carry past the
         * edge, it becomes a normal fling over a range widened to include start; otherwise it
         * glides to the edge with startDeceleration.
         */
        private void startAfterEdge(int start, int min, int max, int velocity) {
            boolean positive = true;
            if (start > min && start < max) {
                Log.e("OverScroller", "startAfterEdge called from a valid position");
                this.finished = true;
            } else {
                positive = start > max;
                int edge = positive ? max : min;
                int overDistance = start - edge;
                boolean keepIncreasing = overDistance * velocity >= 0;
                if (keepIncreasing) {
                    this.startSpringbackFrom(start, edge, velocity);
                } else {
                    double totalDistance = this.getSplineFlingDistance(velocity);
                    if (totalDistance > Math.abs((double)overDistance)) {
                        // Example: max 500, start 520 and velocity -3000 whose spline distance
                        // exceeds 20 px give a fling over [min, 520], so start now counts as
                        // inside.
                        this.startFling(start, velocity, positive ? min : start, positive ? start : max, this.distanceLimit);
                    } else {
                        this.startDeceleration(start, edge, velocity);
                    }
                }
            }

        }

        private double logDeceleration(int velocity) {
            // Natural log of 0.35|v| over friction*physicalCoeff; velocity 0 would give negative
            // infinity, and every caller reaches this only with a nonzero velocity.
            return Math.log(0.35F * (float)Math.abs(velocity) / (this.friction * this.physicalCoeff));
        }

        /**
         * Sets up state 1, a smoothstep move from start to end: velocity keeps only the direction
         * (the sign of end - start) and distanceLimit the length. Example: start 100 and end 0
         * give delta 100, acceleration -2000 and a duration of 1000*sqrt(200/2000), about 316 ms.
         */
        private void startDeceleration(int start, int end, int velocity) {
            this.finished = false;
            this.state = 1;
            this.start = start;
            this.current = start;
            this.finalPosition = end;
            int delta = start - this.finalPosition;
            this.acceleration = getSignedBoundary(delta);
            this.velocity = -delta;
            this.distanceLimit = Math.abs(delta);
            this.duration = (int)(1000.0D * Math.sqrt(-2.0D * (double)delta / (double)this.acceleration));
        }

        /**
         * Total fling distance in pixels is friction*physicalCoeff * exp(D/(D-1) * l), so a faster
         * start gives a longer distance.
         */
        private double getSplineFlingDistance(int velocity) {
            double l = this.logDeceleration(velocity);
            double decelMinusOne = decelerationFactor - 1.0;
            return (double)(this.friction * this.physicalCoeff) * Math.exp(decelerationFactor / decelMinusOne * l);
        }

        /**
         * Treats the axis as if it had crossed the edge at finalPosition earlier, under constant
         * acceleration. distanceOffset is the distance from the edge to where the motion stops,
         * totalDuration the time to cover it from the edge, and timeOffset the time still left
         * until the stop. startTime moves back by the time already spent past the edge, start
         * becomes the edge and velocity the speed the axis had when it crossed it.
         */
        private void shiftStartForEdge(int start, int finalPosition, int velocity) {
            float timeOffset = (float)(-velocity) / this.acceleration;
            float v2 = (float)velocity * (float)velocity / 2.0F / Math.abs(this.acceleration);
            float distanceOffset = v2 + (float)Math.abs(finalPosition - start);
            float totalDuration = (float)Math.sqrt(distanceOffset * 2.0 / Math.abs(this.acceleration));
            this.startTime -= (long)(int)(1000.0F * (totalDuration - timeOffset));
            this.start = finalPosition;
            this.current = finalPosition;
            this.velocity = (int)(-this.acceleration * totalDuration);
        }

        /**
         * Fling length in milliseconds is 1000 * exp(l/(D-1)).
         */
        private int getSplineFlingDuration(int velocity) {
            double l = this.logDeceleration(velocity);
            double decelMinusOne = decelerationFactor - 1.0;
            return (int)(1000.0D * Math.exp(l / decelMinusOne));
        }

        /**
         * Sets up state 2, motion from start under constant acceleration until velocity reaches
         * zero. absVelocity holds v squared, so distance is the stopping distance v²/(2|a|). If
         * that passes distanceLimit, acceleration is made stronger so the stop lands exactly at
         * distanceLimit; finalPosition is the stopping point and duration the time to reach it in
         * ms.
         */
        private void startSpringback() {
            float v = velocity;
            float absVelocity =  v * v;
            float distance = absVelocity / (Math.abs(this.acceleration) * 2.0f);
            float direction = Math.signum((float)this.velocity);
            if (distance > (float)this.distanceLimit) {
                this.acceleration = -direction * absVelocity / (2.0F * (float)this.distanceLimit);
                distance = (float)this.distanceLimit;
            }

            this.distanceLimit = (int)distance;
            this.state = 2;
            this.finalPosition = this.start + (int)(this.velocity <= 0 ? -distance : distance);
            this.duration = -(int)(1000.0F * (float)this.velocity / this.acceleration);
        }

        private void startSpringbackFrom(int start, int end, int velocity) {
            // With zero velocity, the direction of the pull comes from the offset instead: start
            // 120 and end 100 give 20, so acceleration is -2000, pulling back toward 100.
            int deltaAccel = velocity == 0 ? start - end: velocity;
            this.acceleration = getSignedBoundary(deltaAccel);
            this.shiftStartForEdge(start, end, velocity);
            this.startSpringback();
        }

        void finish() {
            this.current = this.finalPosition;
            this.finished = true;
        }

        /**
         * Mode-0 positioning: fact is the interpolated progress, where 0 is start and 1 is
         * finalPosition.
         */
        void interpolatePosition(float fact) {
            this.current = this.start + Math.round((float)(this.finalPosition - this.start) * fact);
        }

        /**
         * Begins a fling at the current animation time. Inside [min, max] it plans a state-0
         * spline. A landing point past either bound is clipped to that bound and duration is
         * shortened to the clipped part, while splineDuration keeps the full length; advanceSpline
         * later compares the two to detect the clip. Outside the bounds, startAfterEdge takes
         * over.
         */
        void startFling(int start, int velocity, int min, int max, int over) {
            this.distanceLimit = over;
            this.finished = false;
            this.velocity = velocity;
            this.currentVelocity = (float)velocity;
            this.splineDuration = 0;
            this.duration = 0;
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.start = start;
            this.current = start;
            if (start <= max && start >= min) {
                this.state = 0;
                double totalDistance = 0.0D;
                // Zero velocity leaves duration 0 and finalPosition at start, so the axis finishes
                // on its first update.
                if (velocity != 0) {
                    this.duration = this.splineDuration = this.getSplineFlingDuration(velocity);
                    totalDistance = this.getSplineFlingDistance(velocity);
                }

                this.splineDistance = (int)(totalDistance * (double)Math.signum((float)velocity));
                this.finalPosition = this.start + this.splineDistance;
                if (this.finalPosition < min) {
                    this.adjustDuration(this.start, this.finalPosition, min);
                    this.finalPosition = min;
                }

                if (this.finalPosition > max) {
                    this.adjustDuration(this.start, this.finalPosition, max);
                    this.finalPosition = max;
                }

            } else {
                this.startAfterEdge(start, min, max, velocity);
            }
        }

        /**
         * Called after a phase's time runs out; returns true if a new phase began. A clipped fling
         * (duration shorter than splineDuration) turns into a state-2 overshoot past the bound at
         * the current velocity, and state 2 returns to its edge through state 1. State 1 and an
         * unclipped fling end the motion. Adding the old duration to startTime makes each new
         * phase begin in time where the last one ended.
         */
        boolean advanceSpline() {
            int timeLeft;
            switch(this.state) {
                case 0:
                    timeLeft = this.duration;
                    if (timeLeft < this.splineDuration) {
                        this.current = this.start = this.finalPosition;
                        this.velocity = (int)this.currentVelocity;
                        this.acceleration = getSignedBoundary(this.velocity);
                        this.startTime += (long)timeLeft;
                        this.startSpringback();
                        break;
                    }
                    return false;
                case 1:
                    return false;
                case 2:
                    this.startTime += (long)this.duration;
                    // The overshoot's stopping point (finalPosition) becomes the new start and the
                    // edge (start) the new end.
                    startDeceleration(finalPosition, start, 0);
                    break;
                default:
                    break;
            }

            this.updatePosition();
            return true;
        }

        /**
         * Places the axis for the current time within its phase. It returns false once elapsed
         * time exceeds duration, leaving current at its last value; at zero elapsed time it
         * returns whether the phase has any length.
         */
        boolean updatePosition() {
            long time = AnimationUtils.currentAnimationTimeMillis();
            long currentTime = time - this.startTime;
            if (currentTime == 0L) {
                return this.duration > 0;
            } else if (currentTime > (long)this.duration) {
                return false;
            } else {
                double distance = 0.0D;
                float posCoef;
                float timeCoef;
                switch(this.state) {
                    case 0:
                        // The spline is sampled against splineDuration, not duration, so a clipped
                        // fling follows the same curve and only stops earlier. Example:
                        // splineDuration 1000 ms and 250 ms elapsed give timeCoef 0.25 and index
                        // 25, so distance is splinePositions[25] * splineDistance; velocity is the
                        // table's slope scaled to pixels per second.
                        timeCoef = (float)currentTime / (float)this.splineDuration;
                        int index = (int)(100.0F * timeCoef);

                        float velocityCoef = 0.0F;
                        posCoef = 1.0F;
                        if (index < 100) {
                            float x_inf = (float)index / 100.0F;
                            float x_sup = (float)(index + 1) / 100.0F;
                            float t_inf = splinePositions[index];
                            float t_sup = splinePositions[index + 1];
                            velocityCoef = (t_sup - t_inf) / (x_sup - x_inf);
                            posCoef = t_inf + (timeCoef - x_inf) * velocityCoef;
                        }

                        distance = (double)(posCoef * (float)this.splineDistance);
                        this.currentVelocity = velocityCoef * (float)this.splineDistance / (float)this.splineDuration * 1000.0F;
                        break;
                    case 1:
                        float t = (float)currentTime / (float)this.duration;
                        timeCoef = t * t;
                        float velocitySign = Math.signum((float)this.velocity);
                        // Smoothstep 3t² - 2t³ over distanceLimit in the direction of velocity,
                        // going from 0 to the full distance with zero slope at both ends.
                        distance = (double)(velocitySign * (float)this.distanceLimit * (3.0F * timeCoef - 2.0F * (timeCoef * t)));
                        this.currentVelocity = velocitySign * (float)this.distanceLimit * 6.0F * (-t + timeCoef);
                        break;
                    case 2:
                        // Elapsed time in seconds; the position follows v*t + a*t²/2 from start.
                        timeCoef = (float)currentTime / 1000.0F;
                        posCoef = (float)this.velocity;
                        this.currentVelocity = posCoef + this.acceleration * timeCoef;
                        distance = (double)(posCoef * timeCoef + this.acceleration * timeCoef * timeCoef / 2.0F);
                        break;
                }

                this.current = this.start + (int) Math.round(distance);

                return true;
            }
        }
    }
}
