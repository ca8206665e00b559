/*
 * Checks the 16.16 fixed-point helpers against known values, each within a small tolerance in raw
 * units.
 */
package app.anim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    /**
     * The value 1.0 in this format, which is 2 to the 16th.
     */
    private static final int ONE = 65536;

    @Test
    public void measuresDistancesAsWalkingDoes() {
        // In the 3-4-5 triangle the hypot of 3 and 4 is 5, and the sqrt of a negative input gives
        // 0.
        assertEquals(5 * ONE, FixedMath.hypot(3 * ONE, 4 * ONE), 64);
        assertEquals(ONE / 2, FixedMath.sqrt(ONE / 4), 64);
        assertEquals(12 * ONE, FixedMath.sqrt(144 * ONE), 256);
        assertEquals(0, FixedMath.sqrt(-ONE));
    }

    @Test
    public void givesTheAngleOfEachQuadrant() {
        // This is a quarter turn: sin(quarter) equals ONE, so angles are radians scaled by ONE.
        final int quarter = 102944;
        assertEquals(quarter / 2, FixedMath.atan2(ONE, ONE), 200);
        assertEquals(3 * quarter / 2, FixedMath.atan2(ONE, -ONE), 200);
        assertEquals(-3 * quarter / 2, FixedMath.atan2(-ONE, -ONE), 200);
        assertEquals(-quarter / 2, FixedMath.atan2(-ONE, ONE), 200);
        // The negative x axis gives half a turn, 2 * quarter + 1, within 2.
        assertEquals(2 * quarter + 1, FixedMath.atan2(0, -ONE), 2);
    }

    @Test
    public void givesTheSineAndCosineOfAnAngle() {
        final int quarter = 102944;
        assertEquals(0, FixedMath.sin(0), 16);
        assertEquals(ONE, FixedMath.sin(quarter), 16);
        assertEquals(-ONE, FixedMath.sin(-quarter), 16);
        assertEquals(ONE, FixedMath.cos(0), 16);
        assertEquals(0, FixedMath.cos(quarter), 16);
    }

    @Test
    public void easesBetweenTheEdges() {
        assertEquals(0, FixedMath.smoothstep(10, 20, 5));
        assertEquals(ONE, FixedMath.smoothstep(10, 20, 20));
        // Halfway between the edges, 15 of 10 to 20, eases to exactly ONE / 2, and a value below
        // the lower edge gives 0.
        assertEquals(ONE / 2, FixedMath.smoothstep(10, 20, 15));
        assertEquals(3 * ONE, FixedMath.mul(2 * ONE, 3 * ONE / 2));
        assertEquals(ONE / 2, FixedMath.div(ONE, 2 * ONE));
    }
}
