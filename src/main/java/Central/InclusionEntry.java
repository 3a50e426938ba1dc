package Central;

/**
 * One mass of an inclusion list with its charge range
 *
 */
public class InclusionEntry {

	private double mass;
	private int minCharge;
	private int maxCharge;

	public InclusionEntry(double mass, int minCharge, int maxCharge) {
		this.mass = mass;
		this.minCharge = minCharge;
		this.maxCharge = maxCharge;
	}

	public double getMass() {
		return mass;
	}
}
