package org.welrano.common.utils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.welrano.common.gui.AwtTools;

/**
 * Simple utility class to plot data.
 * 
 */
public class Plotter {
	
	/**
	 * Gap between window margin and plot.
	 */
	private static final int GAP = 10;
	
	/**
	 * X-axis norm.
	 */
	private final float norm;
	
	/**
	 * Axis scales.
	 */
	private final float min, max, tickX, tickY;
	
	/**
	 * Is X scale logarithmic?
	 */
	private final boolean log;
	
	/**
	 * The only frame.
	 */
	private JFrame frame;
	
	/**
	 * The curves (y-axis).
	 */
	private List<float[]> curves = new ArrayList<>();
	
	/**
	 * Curve colors.
	 */
	private List<Color> curveColors = new ArrayList<>();
	
	/**
	 * The points.
	 */
	private List<Point2D.Float> points = new ArrayList<>();
	
	/**
	 * Points colors.
	 */
	private List<Color> pointColors = new ArrayList<>();
	
	/**
	 * The lines.
	 */
	private List<Line2D.Float> lines = new ArrayList<>();
	
	/**
	 * Lines colors.
	 */
	private List<Color> lineColors = new ArrayList<>();
	
	/**
	 * Create a plotting frame.
	 * @param norm the X-axis norm, i.e. the total abscissa value for the first plot.
	 * All plots are normalized against this value.
	 * @param min the minimum Y value.
	 * @param max the maximum Y value.
	 * @param tickX the X axis tick.
	 * @param tickY the Y axis tick.
	 * @param log use a logarithmic X scale (e.g.for frequency response).
	 * @param name the frame name
	 */
	public Plotter( float norm, float min, float max,
					float tickX, float tickY, 
					boolean log, String name ) {
		
		this.norm = norm;
		this.min = min;
		this.max = max;
		this.tickX = tickX;
		this.tickY = tickY;
		this.log = log;
		
		frame = new JFrame(name);
		PlotPanel panel = new PlotPanel();
		panel.setPreferredSize(new Dimension(400, 400));
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.pack();
		// Closing the plot window exits the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Add a curve.
	 * @param values the ordinate values.
	 * @param color the curve color.
	 */
	public void addCurve( float[] values, Color color ) {
		curves.add(values);
		curveColors.add(color);
	}
	
	/**
	 * Add a point
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param color the point color
	 */
	public void addPoint( float x, float y, Color color ) {
		points.add(new Point2D.Float(x, y));
		pointColors.add(color);
	}
	
	/**
	 * Add a line
	 * @param xa x coordinate of the first segment point
	 * @param ya y coordinate of the first segment point
	 * @param xb x coordinate of the last segment point
	 * @param yb y coordinate of the last segment point
	 * @param color the line color
	 */
	public void addLine( float xa, float ya, float xb, float yb, Color color ) {
		lines.add(new Line2D.Float(xa, ya, xb, yb));
		lineColors.add(color);
	}
	
	/**
	 * Show the window
	 */
	public void show() {
		frame.setVisible(true);
	}
	
	/**
	 * Custom JPanel for painting
	 */
	class PlotPanel extends JPanel {
		
		@Override
		protected void paintComponent( Graphics g0 ) {

			Graphics2D g = (Graphics2D)g0;
			AwtTools.setupHighQuality(g);
			
			
			int width = getWidth()-2*GAP;
			int height = getHeight()-2*GAP;

			// Flip the y axis so the origin is bottom left, then inset by GAP on both axes.
			g.translate(0, getHeight());
			g.scale(1d, -1d);
			g.translate(GAP, GAP);
			g.setColor(Color.lightGray);
			
			// paint grid
			float maxX = curves.get(0).length;
			// Runs one tick past maxX so the last line reaches the right edge; tickX and tickY
			// must be positive or these loops never end.
			for( float x=0 ; x < maxX + tickX ; x+=tickX ) {	
				// Grid positions are divided by norm, curves, points and lines are not; with norm
				// 1 both use the full width.
				float px = (float)scaleHorz(x/maxX)*width/norm;
				g.draw(new Line2D.Float(px, 0f, px, height));
			}
			for( float y=min ; y < max + tickY ; y+=tickY ) {
				float py = height*(y-min)/(max-min);
				g.draw(new Line2D.Float(0f, py, width, py));
			}
			
			g.setStroke(new BasicStroke(2f));

			// paint the curves
			for( int c=0 ; c < curves.size() ; c++ ) {
				float[] values = curves.get(c);
				g.setColor(curveColors.get(c));
				double px = 0, py = 0;
				for( int i=0 ; i < values.length ; i++ ) {
					// Each curve is stretched over the full width whatever its length: sample i
					// maps to i/length.
					double x = width*scaleHorz((double)i/values.length);
					double y = (double)(values[i]-min)*height/(max-min);
					if( i > 0 ) {
						g.draw(new Line2D.Double(px, py, x, y));
					}
					px = x;
					py = y;
				}
			}
			
			g.setStroke(new BasicStroke(5f));

			// paint the points
			for( int p=0 ; p < points.size() ; p++ ) {
				Point2D.Float point = points.get(p);
				g.setColor(pointColors.get(p));
				// Point and line abscissas use the first curve's index units.
				double px = width*scaleHorz((double)point.x/maxX);
				double py = (double)(point.y-min)*height/(max-min);
				// A circle of radius 6 centered on the point.
				g.draw(new Ellipse2D.Double(px-6, py-6, 12, 12));
			}

			g.setStroke(new BasicStroke(1f));

			// paint the lines
			for( int l=0 ; l < lines.size() ; l++ ) {
				Line2D.Float line = lines.get(l);
				g.setColor(lineColors.get(l));
				double xa = width*scaleHorz((double)line.x1/maxX);
				double ya = (double)(line.y1-min)*height/(max-min);
				double xb = width*scaleHorz((double)line.x2/maxX);
				double yb = (double)(line.y2-min)*height/(max-min);
				g.draw(new Line2D.Double(xa, ya, xb, yb));
			}

		}
		
		/**
		 * Scale the normalized abscissa.
		 * @param x the normal abscissa.
		 * @return the scaled abscissa.
		 */
		private double scaleHorz( double x ) {
			if( !log ) return x;
			final double base = 4d;
			final double shift = 2.6d;
			// Computes (log4(x)+2.6)/2.6: x=1 maps to 1, x of about 0.027 maps to 0, x=0 gives
			// negative infinity.
			x = (Math.log(x)/Math.log(base)+shift)/shift;
			return x;
		}
		
	} // end PlotPanel

}
