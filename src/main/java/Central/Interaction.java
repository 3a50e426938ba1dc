/*
 * Holds two protein names and a score for one interaction; toString joins them with ';', so
 * Interaction("A", "B", 0.5) prints A;B;0.5.
 */
package Central;

/**
 * An interaction of two proteins with its score
 *
 */
public class Interaction {

	private String p1;
	private String p2;
	private double score;

	public Interaction(String p1, String p2, double score) {
		this.p1 = p1;
		this.p2 = p2;
		this.score = score;
	}

	public String getP1() {
		return p1;
	}

	public String getP2() {
		return p2;
	}

	public double getScore() {
		return score;
	}

	@Override
	public String toString() {
		return p1 + ";" + p2 + ";" + score;
	}
}
