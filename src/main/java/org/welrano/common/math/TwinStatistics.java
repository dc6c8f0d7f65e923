/*
 * Tracks paired samples. Two Statistics instances hold the x and y totals, and one extra sum holds
 * the products x * y. From these it derives the population covariance, the correlation coefficient
 * and least-squares regression lines. add and remove must receive the same pairs, or the count and
 * totals go out of step. For example, with pairs (0, 0) and (2, 4): the means are 1 and 2, the
 * covariance is 2, the x variance is 1, the y variance is 4, and the correlation is 1.
 */
package org.welrano.common.math;

public class TwinStatistics {

    private final Statistics xStats = new Statistics();
    private final Statistics yStats = new Statistics();
    private double sumProd;

    public void add(double x, double y) {
        xStats.add(x);
        yStats.add(y);
        sumProd += x * y;
    }

    public void remove(double x, double y) {
        xStats.remove(x);
        yStats.remove(y);
        sumProd -= x * y;
    }

    public int getCount() {
        assert xStats.getCount() == yStats.getCount();
        return xStats.getCount();
    }

    public double getSumX() {
        return xStats.getSum();
    }

    public double getSumY() {
        return yStats.getSum();
    }

    public double getSumSquareX() {
        return xStats.getSumSquare();
    }

    public double getSumSquareY() {
        return yStats.getSumSquare();
    }

    public double getMeanX() {
        return xStats.getMean();
    }

    public double getMeanY() {
        return yStats.getMean();
    }

    public double getVarianceX() {
        return xStats.getVariance();
    }

    public double getVarianceY() {
        return yStats.getVariance();
    }

    public double getStdDeviationX() {
        return xStats.getStdDeviation();
    }

    public double getStdDeviationY() {
        return yStats.getStdDeviation();
    }

    public double getCrossVariance() {
        // Population covariance: the mean of x * y minus the product of the means. For the example
        // pairs: (8 - 2 * 1 * 2) / 2 = 2.
        return (sumProd - getCount() * getMeanX() * getMeanY()) / getCount();
    }

    public double getCrossCorrelation() {
        return getCrossVariance() / Math.sqrt(getVarianceX() * getVarianceY());
    }

    public double getRegressionY(double x) {
        // Regression of y on x, with slope covariance / x variance. For the example pairs: 2 *
        // (1.5 - 1) + 2 = 3 at x = 1.5.
        return getCrossVariance() / getVarianceX() * (x - getMeanX()) + getMeanY();
    }

    public double getRegressionX(double y) {
        // Regression of x on y, with slope covariance / y variance. This is not the inverse of
        // getRegressionY unless the correlation is ±1.
        return getCrossVariance() / getVarianceY() * (y - getMeanY()) + getMeanX();
    }

    public void reset() {
        xStats.reset();
        yStats.reset();
        sumProd = 0;
    }
}
