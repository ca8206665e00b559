/*
 * Integer arithmetic on 16.16 fixed-point values, where 65536 stands for 1.0. mul and div widen to
 * long and shift by 16, and the other functions are built from them. cos delegates to sin, atan2
 * reduces to acos of |x| / hypot, and hypot and the steep parts of acos call sqrt. sin, acos and
 * sqrt mix small lookup tables with series or bisection steps. No method writes any static state.
 */
package app.anim;

/**
 * Fixed-point math helpers working on 16.16 values (65536 == 1.0, 205887 == pi).
 */
public abstract class FixedMath {
    private static int[] workBuffer = new int[2];
    /**
     * acos results for the five inputs nearest -1.0, indexed by x + 65535, so x = -65535 reads
     * index 0.
     */
    private static final int[] ARC_TABLE_HI = { 205525, 205375, 205260, 205163, 205077 };
    /**
     * acos results for the five inputs nearest 1.0, indexed by 65535 - x.
     */
    private static final int[] ARC_TABLE_LO = { 270, 512, 627, 724, 809 };
    /**
     * Direct sqrt results for raw inputs 0 to 47; larger inputs go through scaling and bisection.
     */
    private static final int[] SQRT_TABLE = { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
    private static final int SQRT_TABLE_LENGTH = SQRT_TABLE.length;
    /**
     * 1755 is both the lower bisection bound and the threshold below which sqrt scales its input
     * up by four.
     */
    private static final int SQRT_TABLE_MAX = SQRT_TABLE[SQRT_TABLE_LENGTH - 1];

    private FixedMath() {
    }

    public static final int sign(final int x) {
        int res;
        if (x > 0) {
            res = 1;
        }
        else if (x < 0) {
            res = -1;
        }
        else {
            res = 0;
        }
        return res;
    }

    public static final int mul(final int a, final int b) {
        // The product is formed in a long, so it cannot overflow before the shift, and the shift
        // floors toward negative infinity. Example: mul(131072, 98304) = 12884901888 >> 16 =
        // 196608, so 2.0 * 1.5 = 3.0.
        return (int)(a * (long)b >> 16);
    }

    public static final int clamp(final int x, final int min, final int max) {
        // If min exceeds max, the outer Math.max makes min win.
        return Math.max(min, Math.min(max, x));
    }

    public static final int sin(final int x) {
        // The series below gives the cosine, so it runs on x - pi/2: sin(x) = cos(x - pi/2).
        final int n = (((x >= 102944) ? 1 : -1) * (x - 102944) << 1);
        // The ternary multiplies by ±1, so n is twice |x - pi/2|, which works because cosine is
        // even. The mask wraps y into four 65536-wide units: bits 16-17 hold the quadrant and the
        // low 16 bits hold the position inside it.
        final int y = mul(n, 20861) & 0x3FFFF;
        int z = 1;
        // quadrant of the reduced angle
        final int quadrant = y >> 16 & 0x3;
        int dx;
        // Odd quadrants mirror the position (dx = 1.0 - fraction) and flip the sign, and quadrants
        // 2 and 3 flip it once more, giving +, -, -, +. Example: sin(0) gives n = 205888 and y =
        // 65536, which is quadrant 1 with dx = 65536.
        if ((quadrant & 0x1) != 0x0) {
            z = -z;
            dx = 65536 - (y & 0xFFFF);
        }
        else {
            dx = (y & 0xFFFF);
        }
        if ((quadrant & 0x2) != 0x0) {
            z = -z;
        }
        // Taylor series evaluated in fixed point
        final int dx2 = mul(dx, 205887) >> 1;
        // dx2 is dx times pi/2, an angle from 0 to pi/2.
        final int xx = mul(dx2, dx2);
        final int t2 = xx << 1;
        final int t3 = mul(mul(xx, t2), 5461);
        final int t4 = mul(mul(xx, t3), 2185);
        final int t5 = mul(mul(xx, t4), 1170);
        // The sum is kept at four times scale, so 262144 is 4.0 and t2 = 2·xx is the square term
        // at that scale. z applies the quadrant sign, and >> 2 scales the result back.
        return z * (262144 - t2 + t3 - t4 + t5) >> 2;
    }

    public static final int div(final int a, final int b) {
        // The dividend is shifted to 32.32 in a long before dividing, and b == 0 throws
        // ArithmeticException. Example: div(65536, 131072) = 4294967296 / 131072 = 32768, which is
        // 0.5.
        return (int)(((long)a << 16) / b);
    }

    public static final int smoothstep(final int edge0, final int edge1, final int x) {
        int t;
        if (x < edge0) {
            t = 0;
        }
        else if (x >= edge1) {
            t = 65536;
        }
        else {
            t = div(x - edge0, edge1 - edge0);
            // Computes 3t² - 2t³ on t in [0, 1]. Example: edges 0 and 65536 with x = 32768 give t
            // = 32768, then 3·16384 - 2·8192 = 32768.
            t = mul(t, t) * 3 + mul(mul(t, t), t) * -2;
        }
        return t;
    }

    public static final int acos(final int x) {
        int r;
        if (x <= -65536) {
            r = 205887;
        }
        else if (65535 + x < ARC_TABLE_HI.length) {
            r = ARC_TABLE_HI[65535 + x];
        }
        else if (x >= 65536) {
            r = 0;
        }
        else if (65535 - x < ARC_TABLE_LO.length) {
            r = ARC_TABLE_LO[65535 - x];
        }
        else {
            final long square = x * (long)x;
            // Past ±46661 the series gives way to acos(x) = pi/2 ∓ acos(sqrt(1 - x²)). Here
            // 4294967296 is 1.0 squared at 32.32 scale, and adding 32768 rounds before the shift
            // back to 16.16.
            if (x > 46661) {
                r = 102944 - acos(sqrt((int)(4294967296L - square + 32768L >> 16)));
            }
            else if (x < -46661) {
                r = acos(sqrt((int)(4294967296L - square + 32768L >> 16))) + 102944;
            }
            else {
                // x2 is x² rounded to 16.16, and x3, x4 and x5 hold the third, fifth and seventh
                // powers, each subtracted with its weight from pi/2 - x.
                final int x2 = (int)(square + 32768L >> 16);
                final int x3 = mul(x, x2);
                final int x4 = mul(x3, x2);
                final int x5 = mul(x4, x2);
                r = 102944 - x - mul(10923, x3) - mul(4915, x4) - mul(2926, x5);
            }
        }
        return r;
    }

    public static final int hypot(final int x, final int y) {
        final long a = x * (long)x;
        final long b = y * (long)y;
        // The squares are summed as 32.32 longs and shifted to 16.16, so sqrt returns the length
        // in 16.16.
        return sqrt((int)(a + b >> 16));
    }

    public static final int cos(final int x) {
        // This uses cos(x) = sin(x + pi/2).
        return sin(x + 102944);
    }

    public static final int atan2(final int y, final int x) {
        int a;
        if (y == 0) {
            if (x < 0) {
                a = 205887;
            }
            else {
                a = 0;
            }
        }
        else if (x == 0) {
            if (y < 0) {
                a = -102944;
            }
            else {
                a = 102944;
            }
        }
        else {
            final int hyp = hypot(y, x);
            // acos(|x| / hyp) is the angle from the x axis in [0, pi/2], and the branches below
            // move it into the quadrant of (x, y). Example: y = 65536 and x = -65536 give about
            // pi/4 from acos, and pi - a gives about 3pi/4.
            a = acos((hyp > 0) ? div((x < 0) ? (-x) : x, hyp) : ((x < 0) ? (-x) : x));
            if (y < 0 && x < 0) {
                a -= 205887;
            }
            else if (y < 0 && x > 0) {
                a = -a;
            }
            else if (y > 0 && x < 0) {
                a = 205887 - a;
            }
        }
        return a;
    }

    public static final int sqrt(int a) {
        int res;
        if (a < 0) {
            res = 0;
        }
        else if (a < SQRT_TABLE_LENGTH) {
            res = SQRT_TABLE[a];
        }
        else {
            int a2;
            // Inputs below 1755 are scaled up by four and inputs above 64.0 are scaled down by
            // four. The root therefore doubles or halves, and the shift at the end undoes that.
            if (a < SQRT_TABLE_MAX) {
                a2 = a << 2;
            }
            else if (a > 4194304) {
                a2 = a >> 2;
            }
            else {
                a2 = a;
            }
            // Near 1.0 the root is taken from the tangent line (a2 + 1.0) / 2.
            if (a2 > 65200 && a2 < 65800) {
                res = a2 + 65536 >> 1;
            }
            else {
                // The upper bound is a2 / 8 + 2.0, capped at 128.0 (8388608).
                int x = (a2 >> 3) + 131072;
                if (x > 8388608) {
                    x = 8388608;
                }
                int min = SQRT_TABLE_MAX;
                int max = x;
                // bisection search for the root
                for (int i = 0; i < 13; ++i) {
                    res = max + min >> 1;
                    // Each of the 13 rounds halves [min, max], leaving the midpoint within about
                    // (max - min) / 8192 of the root. Example: a = 262144 (4.0) starts at [1755,
                    // 163840] and closes on 131072 (2.0).
                    if (mul(res, res) > a2) {
                        max = res;
                    }
                    else {
                        min = res;
                    }
                }
                res = max + min >> 1;
            }
            if (a < SQRT_TABLE_MAX) {
                res >>= 1;
            }
            else if (a > 4194304) {
                res <<= 1;
            }
        }
        return res;
    }
}
