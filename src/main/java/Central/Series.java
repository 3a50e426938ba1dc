package Central;

/**
 * An ion series (ion type with its number) used to find consecutive fragment ions
 *
 */
public class Series {

	private String ion;
	private int count;

	/**
	 * ion and count are returned exactly as given; no check is made.
	 */
	public Series(String ion, int count, double unused) {
		this.ion = ion;
		this.count = count;
	}

	public String getIon() {
		return ion;
	}

	public int getCount() {
		return count;
	}
}
