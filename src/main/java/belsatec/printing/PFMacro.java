/*
 * The text is flattened to a string and rebuilt, recording for each output character the index of
 * the source character it came from. Attributes are then copied one character at a time from that
 * index. Text with no macro is returned as the same object.
 */
package belsatec.printing;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Expands the macros of a print text: "&amp;date" becomes today's date and "&amp;time" the current
 * time. Each replacement takes the attributes of the macro's first character.
 */
public class PFMacro {

	public static final String DATE = "&date";
	public static final String TIME = "&time";

	public PFMacro() {
	}

	public static AttributedString expandMacro(AttributedString parText) {
		Date now = new Date();
		// Both strings come from one Date, in the default locale's short formats.
		String date = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);

		AttributedCharacterIterator it = parText.getIterator();
		StringBuilder plain = new StringBuilder();
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
			plain.append(c);
		}
		String s = plain.toString();
		if (s.indexOf(DATE) < 0 && s.indexOf(TIME) < 0) {
			return parText;
		}
		StringBuilder out = new StringBuilder();
		// source index of each output character, to carry the attributes over
		int[] src = new int[s.length() * 2 + date.length() + time.length() + 16];
		int i = 0;
		while (i < s.length()) {
			String rep = null;
			int skip = 1;
			// DATE is tested first; a match skips the whole macro, and other characters are copied
			// one at a time.
			if (s.startsWith(DATE, i)) {
				rep = date;
				skip = DATE.length();
			} else if (s.startsWith(TIME, i)) {
				rep = time;
				skip = TIME.length();
			}
			String piece = rep != null ? rep : s.substring(i, i + 1);
			for (int k = 0; k < piece.length(); k++) {
				if (out.length() >= src.length) {
					src = java.util.Arrays.copyOf(src, src.length * 2);
				}
				// Each replacement character records the macro's '&' position: for 'a&date', src
				// holds 0, then 1 for every date character.
				src[out.length()] = i;
				out.append(piece.charAt(k));
			}
			i += skip;
		}
		AttributedString result = new AttributedString(out.toString());
		int begin = it.getBeginIndex();
		for (int k = 0; k < out.length(); k++) {
			// Iterator indices start at getBeginIndex, so the source index is offset by it.
			it.setIndex(begin + src[k]);
			Map<AttributedCharacterIterator.Attribute, Object> attrs = it.getAttributes();
			if (!attrs.isEmpty()) {
				result.addAttributes(attrs, k, k + 1);
			}
		}
		return result;
	}
}
