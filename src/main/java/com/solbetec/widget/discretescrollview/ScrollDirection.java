/*
 * Maps the sign of a scroll offset to a direction: a positive offset is END, and zero or negative
 * is START. toDirectedDelta flips a delta's sign for START and keeps it for END.
 */
package com.solbetec.widget.discretescrollview;

enum ScrollDirection {
    
    START {
        @Override
        public int toDirectedDelta (final int delta) {
            return -1 * delta;
        }
        
        @Override
        public boolean isDirection (final int offset) {
            return offset < 0;
        }
    }, END {
        @Override
        public int toDirectedDelta (final int delta) {
            return delta;
        }
        
        @Override
        public boolean isDirection (final int offset) {
            return offset > 0;
        }
    };
    
    public static ScrollDirection fromOffset (final int offset) {
        // Zero maps to START, yet START.isDirection(0) is false.
        return offset > 0 ? END : START;
    }
    
    public abstract int toDirectedDelta (final int delta);
    
    public abstract boolean isDirection (final int delta);
}
