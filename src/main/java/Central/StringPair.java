/*
 * Pairs two strings for use as a map key. equals and hashCode both use s1 then s2, so ("a","b")
 * and ("b","a") are different keys, and null fields are allowed in either place.
 */
package Central;

import java.util.Objects;

/**
 * Two strings, used as key of a map
 *
 */
public class StringPair {

	private String s1;
	private String s2;

	public StringPair(String s1, String s2) {
		this.s1 = s1;
		this.s2 = s2;
	}

	public String getS1() {
		return s1;
	}

	public String getS2() {
		return s2;
	}

	@Override
	public int hashCode() {
		return Objects.hash(s1, s2);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StringPair))
			return false;
		StringPair obj = (StringPair) o;
		return Objects.equals(obj.s1, this.s1) && Objects.equals(obj.s2, this.s2);
	}
}
