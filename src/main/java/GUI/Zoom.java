package GUI;

/**
 * One stored view of a plot: the visible x range and the top of the y range.
 */
class Zoom {

	private double xmax, xmin, ymax;

	/**
	 * The constructor takes xmax before xmin.
	 */
	public Zoom(double xmax, double xmin, double ymax, double ymin) {
		this.xmax = xmax;
		this.xmin = xmin;
		this.ymax = ymax;
	}

	public double getXMax() {
		return xmax;
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMax() {
		return ymax;
	}
}
