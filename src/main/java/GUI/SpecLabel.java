package GUI;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the &lt;sub&gt; and &lt;sup&gt; marks of Ion.toBoxString() into styled text for the box labels.
 */
class SpecLabel {

	private static final Pattern MARK = Pattern.compile("<(su[bp])>(.+?)</\\1>");

	/**
	 * "y<sub>3</sub><sup>2+</sup>" gives "y32+" with "3" lowered and "2+" raised.
	 */
	static AttributedString styleString(String text) {
		AttributedString styled = new AttributedString(noStyle(text));
		Matcher m = MARK.matcher(text);
		// every mark pair removed before a match shortens the plain text by 11 characters
		int removed = 0;
		while (m.find()) {
			// Match offsets refer to the marked text. Subtracting the removed marks maps them into
			// the plain text: the sup match at 13 in the doc example becomes 2.
			int start = m.start() - removed;
			styled.addAttribute(TextAttribute.SUPERSCRIPT, m.group(1).equals("sub") ? TextAttribute.SUPERSCRIPT_SUB
					: TextAttribute.SUPERSCRIPT_SUPER, start, start + m.group(2).length());
			// "<sub></sub>" and "<sup></sup>" each have 11 characters.
			removed += 11;
		}
		return styled;
	}

	static String noStyle(String text) {
		return text.replaceAll("</?su[bp]>", "");
	}
}
