/*
 * Parsing of text with a fallback value for text that does not parse.
 */
package unnamed;

import java.util.function.Function;

public class ParseUtil {

	/**
	 * The parser's result for the text, or defVal when the parser throws.
	 */
	public static <T> T parseOrDefault(Function<String, T> parser, String text, T defVal) {
		try {
			return parser.apply(text);
		} catch (Exception ex) {
			return defVal;
		}
	}
}
