package GUI;

/**
 * One feature (FT line) of a UniProt entry.
 */
class Feature {

	private String type;
	private int start;
	private int stop;
	private String description;

	/**
	 * Type, positions and description are stored exactly as given.
	 */
	public Feature(String type, int start, int stop, String description) {
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.description = description;
	}
}
