package dev.altevo.skyme.features.helpers.world;

import org.jspecify.annotations.Nullable;

/**
 * Pure numeric helpers: a {@link Line} intersection, a compensated linear combination, and an
 * incremental least-squares {@linkplain Regression regression}.
 */
final class BurrowMath {
    private BurrowMath() {
    }

    /** Online accumulator for a two-dimensional linear least-squares regression. */
    static final class Regression {
        private long n = 0;
        private double xbar = 0.0;
        private double ybar = 0.0;
        private double sumXX = 0.0;
        private double sumXY = 0.0;

        /**
         * Centered running sums with factor n/(n+1). Example: add (0,0) then (2,4); the second
         * call has dx=2, dy=4 and fracN=0.5, giving sumXX=2, sumXY=4 and a slope of 2.
         */
        void addData(double x, double y) {
            double dx = 0.0;
            double dy = 0.0;
            if (n == 0) {
                xbar = x;
                ybar = y;
            } else {
                double oldN = (double) n;
                double fracN = oldN / (1.0 + oldN);
                dx = x - xbar;
                dy = y - ybar;
                sumXX += (dx * dx) * fracN;
                sumXY += dx * dy * fracN;
                xbar += dx / (1.0 + oldN);
                ybar += dy / (1.0 + oldN);
            }
            ++n;
        }

        /**
         * The means are left stale on purpose, because with n at 0 the next addData overwrites
         * them.
         */
        void clear() {
            n = 0;
            sumXX = 0.0;
            sumXY = 0.0;
        }

        double getSlope() {
            if (n < 2L) {
                return Double.NaN;
            } else if (Math.abs(sumXX) < 5.0E-323) {
                return Double.NaN;
            } else {
                return sumXY / sumXX;
            }
        }
    }

    /**
     * A 2-D line {@code p = origin + s * dir}, with {@code dir} always a unit vector. Intersects
     * by solving the 2x2 system via {@link #linearCombination}.
     */
    static final class Line {
        private final double cos;
        private final double sin;
        private final double originOffset;
        private final double tolerance;

        /**
         * If both points are equal, this falls back to the horizontal line y = y1 instead of
         * dividing by zero.
         */
        Line(double x1, double y1, double x2, double y2, double tolerance) {
            double cos = x2 - x1;
            double sin = y2 - y1;
            double originOffset = Math.hypot(cos, sin);
            if (originOffset == 0.0) {
                this.cos = 1.0;
                this.sin = 0.0;
                this.originOffset = y1;
            } else {
                this.cos = cos / originOffset;
                this.sin = sin / originOffset;
                // Every point satisfies sin*x - cos*y + originOffset = 0; plugging in (x1, y1)
                // gives 0.
                this.originOffset = linearCombination(x2, y1, -x1, y2) / originOffset;
            }
            this.tolerance = tolerance;
        }

        double @Nullable [] intersection(Line other) {
            // d is the cross product of the two unit directions; near zero means the lines are
            // parallel, and null is returned.
            double d = linearCombination(this.sin, other.cos, -other.sin, this.cos);
            if (Math.abs(d) < this.tolerance) {
                return null;
            } else {
                // Cramer's rule applied to the two line equations.
                double x = linearCombination(this.cos, other.originOffset, -other.cos, this.originOffset) / d;
                double y = linearCombination(this.sin, other.originOffset, -other.sin, this.originOffset) / d;
                return new double[]{x, y};
            }
        }
    }

    /**
     * Computes {@code (a*b + c*d)} with error compensation from {@link Math#fma}, falling back to
     * the plain sum if the compensated result is NaN.
     */
    static double linearCombination(double a, double b, double c, double d) {
        double prod1 = a * b;
        double prod2 = c * d;
        // FMA yields the exact rounding error of each product.
        double prod1Err = Math.fma(a, b, -prod1);
        double prod2Err = Math.fma(c, d, -prod2);

        double sum = prod1 + prod2;
        double sumMp1 = sum - prod1;
        // Two-sum correction recovers the rounding error of the addition and folds in both product
        // errors.
        double sumErr = prod1 - (sum - sumMp1) + (prod2 - sumMp1) + prod1Err + prod2Err;
        double result = sum + sumErr;

        return Double.isNaN(result) ? prod1 + prod2 : result;
    }
}
