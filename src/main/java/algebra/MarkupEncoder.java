/*
 * Rewrites an expression so that bracketed parts become short generated keys, and keeps each
 * part's text and its parsed Expression2 under that key. encodeFunctions first runs encodeSymbols,
 * which handles ^(...), _(...) and the function-call patterns, and then replaces the remaining
 * parenthesised groups. The maps fill up across calls until clear() is called, and new key numbers
 * continue from the current size of the reverse maps.
 */
package algebra;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupEncoder {
	/**
	 * Forward maps go from matched text to key and reverse maps from key to text; the "One" maps
	 * hold symbol and function groups, and the "Two" maps hold plain bracket groups.
	 */
	public  Map<String, String> forwardMapOne = new LinkedHashMap<>();
	public  Map<String, String> forwardMapTwo = new LinkedHashMap<>();
	public  Map<String, String> reverseMapOne = new LinkedHashMap<>();
	public  Map<String, String> reverseMapTwo = new LinkedHashMap<>();
	public  Map<String, Expression2> expressionsOne = new LinkedHashMap<>();
	public  Map<String, Expression2> expressionsTwo = new LinkedHashMap<>();

	/**
	 * Empties all six maps, so the next encoding numbers its keys from 1 again.
	 */
	public  void clear() {
		forwardMapTwo.clear();
		forwardMapOne.clear();
		expressionsOne.clear();
		reverseMapOne.clear();
		expressionsTwo.clear();
		reverseMapTwo.clear();
	}

	/**
	 * Replaces bracketed groups in the expression with generated keys, keeping
	 * the original text and its parsed {@code Expression2} under each key.
	 *
	 * @return the expression with every group replaced by its key
	 */
	public  String encodeFunctions(String exp, Workings w) {

		boolean found = true;

		// first encode any symbols . . .
		exp = encodeSymbols(exp, w);

		// Scans again and again until a scan finds nothing, so matches that appear only after
		// earlier replacements are also encoded.
		while(found) {
			found = false;
			Pattern p = Expression2.compilePattern(Expression2.parenGroupRegex);
			Matcher m = p.matcher(exp);
			// Starting from the map size keeps keys unique: with two groups already stored, the
			// next key uses index 3.
			int i = reverseMapTwo.size();
			while (m.find()) {
				found = true;
				String funk = m.group(0);
				i++;
				String key = Expression2.markerBar + Expression2.variableX + i + Expression2.markerBar;
				forwardMapTwo.put(funk, key);
				reverseMapTwo.put(key, funk);
				// Strips the bracket characters so that only the group's inner text is parsed.
				String content = funk.replace("(", "");
				content = content.substring(0, content.length() - 1);
				expressionsTwo.put(key, new Expression2(content, w));
				// The token is quoted because it holds regex characters such as "(". The matcher
				// keeps scanning the string it was built on, not the updated exp.
				exp = exp.replaceFirst(Pattern.quote(funk), key);
			}
		}
		return exp;
	}

	public String encodeSymbols(String exp, Workings w) {
		boolean found = true;
		while(found) {
			found = false;
			// collect expressions inside ^(...) as Expression
			Pattern p1 = Pattern.compile(Expression2.caretBalancedPattern);
			Matcher m1 = p1.matcher(exp);
			int i = reverseMapOne.size();

			while(m1.find()) {
				found = true;
				String expToken = m1.group(0);
				i++;
				String key = Expression2.markerTilde + Expression2.tokenP + i + Expression2.markerTilde;
				forwardMapOne.put(expToken, key);
				reverseMapOne.put(key, expToken);
				String content = expToken.replaceFirst(Pattern.quote(Expression2.caretOpen), "");
				content = content.substring(0,content.length()-1);
				expressionsOne.put(key, new Expression2(content, w));
				exp = exp.replaceFirst(Pattern.quote(expToken), key);
			}

			// collect expressions inside _(...) as Expression
			Pattern p2 = Expression2.compilePattern(Expression2.underscoreBalancedPattern);
			Matcher m2 = p2.matcher(exp);
			// Restarts from the map size, which already counts the caret keys added in this pass.
			i = reverseMapOne.size();

			while(m2.find()) {
				found = true;
				String expToken = m2.group(0);
				i++;
				String key = Expression2.markerAt + Expression2.tokenB + i + Expression2.markerAt;
				forwardMapOne.put(expToken, key);
				reverseMapOne.put(key, expToken);
				String content = expToken.replaceFirst(Pattern.quote(Expression2.underscoreOpen), "");
				content = content.substring(0,content.length()-1);
				expressionsOne.put(key, new Expression2(content, w));
				exp = exp.replaceFirst(Pattern.quote(expToken), key);
			}


			// collect expressions inside Trig/Fx(...) as Expression
			for (int idx=0; idx < Expression2.functionCount; idx++) {

				String funkName = Expression2.functions[idx];
				String funkPattern = Expression2.balancedPatterns[idx];
				String funkLetter = Expression2.subs[idx];

				Matcher m3 = Expression2.compilePattern(funkPattern).matcher(exp);

				while (m3.find()) {
					found = true;
					String expToken = m3.group(0);
					// Function keys go on from the underscore numbering without a reset.
					i++;
					String key = Expression2.markerHash + funkLetter + i + Expression2.markerHash;
					forwardMapOne.put(expToken, key);
					reverseMapOne.put(key, expToken);

					// Removes the function name and the final closing character, leaving the
					// argument text.
					String content = expToken.replaceFirst(Pattern.quote(funkName), "");
					content = content.substring(0, content.length()-1);
					expressionsOne.put(key, new Expression2(content, w));
					exp = exp.replaceFirst(Pattern.quote(expToken), key);
				}
			}
		}
		return exp;
	}

}
