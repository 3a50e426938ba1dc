package Central;

/**
 * One mass of an inclusion list with its charge range
 *
 */
public class InclusionEntry {

	/**
	 * Mass as passed to the constructor; getMass returns it unchanged.
	 */
	private double mass;

	public InclusionEntry(double mass, int minCharge, int maxCharge) {
		this.mass = mass;
	}

	public double getMass() {
		return mass;
	}
}
