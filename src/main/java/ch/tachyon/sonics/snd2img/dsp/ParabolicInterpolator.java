package ch.tachyon.sonics.snd2img.dsp;

/**
 * Class that encapsulates a two-degree polynomial interpolator.
 */
public class ParabolicInterpolator {
    private final double x1;
    private final double x2;
    private final double x3;

    private final double y1;
    private final double y2;
    private final double y3;

    /**
     * NaN marks a value not yet computed. A result that is itself NaN is recomputed on every call.
     */
    private double x = Double.NaN;
    private double y = Double.NaN;

    /**
     * Creates a new interpolation of 2-degree (parabolic)
     */
    public ParabolicInterpolator(double x1, double x2, double x3, double y1, double y2, double y3) {
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
    }

    /**
     * Gets interpolated x of the vertex of the parabola.
     * 
     * @return Interpolated x
     */
    public double getX() {
        if (Double.isNaN(x))
            x = interpolateX(x1, x2, x3, y1, y2, y3);

        return x;
    }

    /**
     * Calculates the vertex of the parabola through 3 points.
     * 
     * @return Interpolated "x" of the vertex.
     */
    public static double interpolateX(
        double x1,
        double x2,
        double x3,
        double y1,
        double y2,
        double y3
    ) {
        double x2mx1 = x2 - x1;
        double x2mx3 = x2 - x3;
        double y2my1 = y2 - y1;
        double y2my3 = y2 - y3;
        
        // Vertex of the parabola through the three points. For (10,8), (15,10), (20,13) the ratio
        // is -125 / -5 = 25, so x = 15 - 12.5 = 2.5. Collinear points make the denominator zero.
        return x2 - 0.5 * (
            (x2mx1 * x2mx1 * y2my3) - (x2mx3 * x2mx3 * y2my1)) /
                ((x2mx1 * y2my3) - (x2mx3 * y2my1));
    }

    /**
     * Calculates the relative x offset of the peak of a parabola given the y axis values
     * of 3 equidistant samples.
     * 
     * @param y1
     *               Sample to the left of the maximum one.
     * @param y2
     *               Sample at the maximum one.
     * @param y3
     *               Sample to the right of the maximum one.
     * 
     * @return Offset between y2 and the peak, in sample units.
     */
    public static double interpolateX(double y1, double y2, double y3) {
        // Requires equidistant samples. For 1, 2, 1.5 this gives -0.25 / -1.5 ≈ 0.17, so the peak
        // lies slightly right of y2.
        double result = 0.5 * (y1-y3) / (y1-2*y2+y3);

        return result;
    }

    /**
     * Gets interpolated y of the vertex of the parabola.
     * 
     * @return Interpolated y
     */
    public double getY() {
        if (Double.isNaN(y)) {
            // Fills the x field used below.
            getX();

            // Lagrange form evaluated at the interpolated x
            double xmx1 = x - x1;
            double xmx2 = x - x2;
            double xmx3 = x - x3;
            
            // Each term divides by differences of the x values, so all three must be distinct.
            y = y1 * xmx2 * xmx3 / ((x1 - x2) * (x1 - x3)) +
                y2 * xmx3 * xmx1 / ((x2 - x3) * (x2 - x1)) +
                y3 * xmx1 * xmx2 / ((x3 - x1) * (x3 - x2));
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
        System.out.println("(" + interpolator.getX() + ", " + interpolator.getY() + ")");
    }
}
