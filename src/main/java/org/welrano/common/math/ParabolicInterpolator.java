/*
 * Locates the vertex of a parabola through three points and evaluates parabolas at given
 * positions. An instance holds the three points and computes the vertex x and y on first request,
 * then caches them, using NaN to mean "not yet computed". The static methods work without an
 * instance. The three-argument interpolateX gives the vertex offset for samples one unit apart.
 * interpolateY evaluates the curve through samples at 0, 1 and 2.
 */
package org.welrano.common.math;

public class ParabolicInterpolator {

    private final double x1;
    private final double x2;
    private final double x3;
    private final double y1;
    private final double y2;
    private final double y3;
    private double x = Double.NaN;
    private double y = Double.NaN;

    public ParabolicInterpolator(double x1, double x2, double x3, double y1, double y2, double y3) {
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
    }

    public double getX() {
        if (Double.isNaN(x)) {
            // If the points are collinear the denominator is zero and the result is NaN or
            // infinite. A NaN result is recomputed on every call, because NaN doubles as the cache
            // marker.
            x = interpolateX(x1, x2, x3, y1, y2, y3);
        }
        return x;
    }

    /**
     * Returns the x of the vertex of the parabola through the three given points.
     */
    public static double interpolateX(double x1, double x2, double x3, double y1, double y2, double y3) {
        double x2mx1 = x2 - x1;
        double x2mx3 = x2 - x3;
        double y2my1 = y2 - y1;
        double y2my3 = y2 - y3;
        return x2 - 0.5 * (x2mx1 * x2mx1 * y2my3 - x2mx3 * x2mx3 * y2my1)
                / ((x2mx1 * y2my3 - x2mx3 * y2my1));
    }

    /**
     * Returns the vertex offset of the parabola through three samples at x = -1, 0 and 1.
     */
    public static double interpolateX(double y1, double y2, double y3) {
        // Example: for samples 2, 6, 4 this gives 0.5 * (2 - 4) / (2 - 12 + 4) = 1/6, so the peak
        // lies slightly right of the middle sample.
        double result = 0.5 * (y1 - y3) / (y1 - 2 * y2 + y3);
        return result;
    }

    /**
     * Evaluates the parabola through (0, y0), (1, y1) and (2, y2) at x.
     */
    public static double interpolateY(double y0, double y1, double y2, double x) {
        double c = y0;
        // Coefficients come from solving c = y0, a + b + c = y1 and 4a + 2b + c = y2. The return
        // uses Horner's form.
        double b = (4 * y1 - y2 - 3 * y0) / 2.0;
        double a = (y0 - 2 * y1 + y2) / 2.0;
        return ((a*x + b)*x + c);
    }

    public double getY() {
        if (Double.isNaN(y)) {
            double x = getX();
            double xmx1 = x - x1;
            double xmx2 = x - x2;
            double xmx3 = x - x3;

            // Lagrange form of the parabola through the three stored points, evaluated at the
            // cached vertex x.
            y =  + y1 * xmx2 * xmx3 / ((x1 - x2) * (x1 - x3))
                    + y2 * xmx3 * xmx1 / ((x2 - x3) * (x2 - x1))
                    + y3 * xmx1 * xmx2 / ((x3 - x1) * (x3 - x2));
        }
        return y;
    }

    public static void main(String[] args) {
        double x1 = 10;
        double x2 = 15;
        double x3 = 20;
        double y1 = 8;
        double y2 = 10;
        double y3 = 13;
        ParabolicInterpolator interpolator = new ParabolicInterpolator(x1, x2, x3, y1, y2, y3);
        // For (10, 8), (15, 10) and (20, 13) the vertex x is 15 - 0.5 * (-125) / (-5) = 2.5.
        System.out.println("(" + interpolator.getX() + ", " + interpolator.getY() + ")");

        for (double x = -1.0; x < 3.0; x += 0.125) {
            System.out.println(x + ":\t" + interpolateY(2, 6, 4, x));
        }
    }
}
