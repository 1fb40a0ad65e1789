package algebra;

import app.numeric.Numbers;
import app.numeric.TextUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HtmlFormatter {

	public static String wrongImage = "wrong.png";
	public static String correctImage = "correct.png";

	static String imageDirectory = TextUtil.joinPath("app", "images");
	public static String equationLabelFormat =
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;....... Eqn. {0}";

	/**
	 * Each format wraps {0} between a matching opening and closing marker, and the letter picks
	 * the colour.
	 */
	public static String redTextFormat = "\\:r{0}\\:r",
			blueTextFormat = "\\:b{0}\\:b",
			greenTextFormat = "\\:g{0}\\:g";
	public static String purpleTextFormat = "\\:p{0}\\:p";
	public static String purpleTextFormatTwo = "\\:p{0}\\:p";
	public static String purpleTextFormatThree = "\\:p{0}\\:p";
	public static String whiteTextFormat = "\\:w{0}\\:w", blackTextFormat = "\\:k{0}\\:k",
			yellowTextFormat = "\\:y{0}\\:y";
	public static String orangeTextFormat = "\\:o{0}\\:o";
	public static String blueTextFormatTwo = "\\:b{0}\\:b";

	public static String
	redBoldFormat = "\\!r{0}\\!r",
			blueBoldFormat = "\\!b{0}\\!b",
			greenBoldFormat = "\\!g{0}\\!g";
	public static String purpleBoldFormat = "\\!p{0}\\!p",
			magentaBoldFormat = "\\!m{0}\\!m";
	public static String purpleBoldFormatTwo = "\\!p{0}\\!p";
	public static String blueBoldFormatTwo = "\\!b{0}\\!b",blackBoldFormat = "\\!k{0}\\!k",
			yellowBoldFormat = "\\!y{0}\\!y";
	public static String orangeBoldFormat = "\\!o{0}\\!o";

	public static String superscriptFormat = "^({0})", subscriptFormat ="_({0})",
			squareFormat = "sqr({0})", cubeFormat = "sqr3({0})";

	public static String powerMarkup = "*^{0}*^",
			subscriptMarkup = "*_{0}*_",
			vectorMarkup = "*;{0}*;";

	public static String tildeMarkup = "*~{0}*~",
			backtickMarkup = "*`{0}*`";
	public static String groupFormat = "{{ {0} }}",
			matrixFormat = "{| {0} |}",
			expressionFormat = "{: {0} :}";
	public static String bracketFormat = "[{0}]";
	public static String absFormat = "|{0}|",
			slashMarkup = "*/{0}*/",
			boldMarkup = "**{0}**",
			hashMarkup = "*#{0}*#";

	public enum LayoutType {EXPRESSION, MATRIX, DATA}

	public static String nonBreakingSpace = "&nbsp;";
	public static String newlineMarker = "*nl*";
	// put before a step that holds a table
	public static String tableMarker = "";
	public static String highlightMarker = " *hl* ";
	public static String leftArrowMarker = " *larrow* ";
	public static String rightArrowMarker = " *rarrow* ";
	public static String PLUS_MINUS = " *plusmn* ";
	public static String greaterThanEntity = "&gt;";
	public static String lessThanEntity = "&lt;";
	public static String greaterEqualEntity = "&ge;";
	public static String lessEqualEntity = "&le;";

	public static String sumMarker = " *sum* ";

	public static String sinFormat = "sin({0})";
	public static String cosFormat = "cos({0})";
	public static String tanFormat = "tan({0})";
	public static String expFormat = "exp({0})";
	public static String logFormat = "log({0})";
	public static String sinAFormat = "sina({0})";
	public static String cosAFormat = "cosa({0})";
	public static String tanAFormat = "tana({0})";

	/**
	 * Produces e.g. "a = 1, b = 2". An empty map gives "", and a null value throws
	 * NullPointerException.
	 */
	public static <T> String describeValues(Map<String, T> map) {
		String key, joinedString = "";
		for(Iterator<String> itr = map.keySet().iterator(); itr.hasNext();) {
			key = itr.next();
			String current = key + " = " + map.get(key).toString();
			joinedString += joinedString.equals("") ? current : ", " + current;
		}
		return joinedString;
	}

	public static String imageUrl(String imageName) {
		return TextUtil.joinPath(imageDirectory, imageName);
	}

	public static Map<String, String> inequalitySymbols() {
		Map<String, String> symbolMap = new LinkedHashMap<String, String>();
		symbolMap.put("<=", "\u2264");
		symbolMap.put(">=", "\u2265");

		return symbolMap;
	}

	public static Map<String, String>  inequalityAliases() {
		Map<String, String>  aliases = new LinkedHashMap<>();
		aliases.put("**gt**", ">");
		aliases.put("**lt**", "<");
		aliases.put("**ge**", ">=");
		aliases.put("**le**", "<=");
		return aliases;
	}

	/**
	 * Replaces placeholders in the {@code inputString} as indexed in the
	 * {@code replacements}
	 *
	 * For example:
	 *
	 * <pre>applyReplacements["Today is **dd** and you are **yy**", {"**dd**": "Sat", "**yy**": "old"}]</pre>
	 * would translate to {@code "Today is Sat and you are old"}
	 *
	 * @param inputString
	 * @param replacements
	 * @return the string with all placeholders replaced
	 */
	public static String applyReplacements(String inputString, Map<String, String> replacements) {
		// Keys are applied in map iteration order, and later keys see text produced by earlier
		// ones. With LinkedHashMap inputs the insertion order therefore matters.
		for (String key : replacements.keySet()) {
			inputString = inputString.replace(key, replacements.get(key));
		}
		return inputString;
	}

	/**
	 * Items are joined with '|' and no leading separator, e.g. a, b, c give "a|b|c", which then
	 * fills the [{0}] format. No items give an empty join.
	 */
	public static String bracketList(String ... items) {
		int i = 0, N = items.length;
		String result = "";
		for(String item: items) {
			result += i != 0? "|" + item: item;
			i++;
		}
		return Numbers.format("[{0}]", result);
	}

	/**
	 * Data are joined with no separator, e.g. MATRIX with "a", "b" gives "{|ab|}". Any type other
	 * than EXPRESSION or MATRIX gets double braces.
	 */
	public static String wrapMatrix(LayoutType type, String ... data) {	
		int N = data.length;
		String lBrace, rBrace;
		if (type.equals(LayoutType.EXPRESSION)) {
			lBrace = "{:";
			rBrace = ":}";
		} else if (type.equals(LayoutType.MATRIX)) {
			lBrace = "{|";
			rBrace = "|}";
		} else {
			lBrace = "{{";
			rBrace = "}}";
		}

		String content = lBrace + Numbers.join(data, "") + rBrace;
		return content;

	}

	/**
	 * Appends {@code spacesCount} non-breaking spaces to the {@code content}
	 * 
	 * @param content
	 * @param spacesCount
	 * @return the padded content
	 */
	public static String appendSpaces(String content, int spacesCount) {

		for (int idx = 0; idx < spacesCount; idx++) {
			content += nonBreakingSpace;
		}
		return content;
	}

	/**
	 * Constructs an html table with the data supplied. This is centrally aligned
	 * in the containing view, with the content aligned to the center. The table
	 * borders are properly placed, and is rendered to fit the contents.
	 * 
	 * <p><b>An example of the data format</b> is:
	 * 
	 * <pre> <code> Map<String, List<String>> data = new LinkedHashMap<>();
	 * data.put("Class X", new ArrayList<String>(){{add("23");add("12");}});
	 * data.put("Class Y", new ArrayList<String>(){{add("11");add("76");}});
	 * buildTable(data); </code> </pre>
	 * The data above will produce the table:
	 * <table><tr><th>Class X</th><th>Class Y</th></tr><tr><td>23</td><td>11</td></tr>
	 * <tr><td>12</td><td>76</td></tr>
	 * </table>
	 * 
	 * @param data A Map of Lists of data columns
	 * @return the html form of a tabular representation of the data
	 */
	public static String buildTable(Map<String, List<String>> data) {
		return buildAlignedTable(data, "center", "center");
	}

	static String
	borderBottomRightStyle = "style=\"border-bottom:1px solid black;border-right:1px solid black;\"",
			borderBottomLeftStyle =	"style=\"border-bottom:1px solid black;border-left:1px solid black;\"",
			borderBottomStyle = "style=\"border-bottom:1px solid black;\"",
			borderRightStyle = "style=\"border-right:1px solid black;\"",
			borderLeftStyle = "style=\"border-left:1px solid black;\"",
			borderTopStyle = "style=\"border-top:1px solid black;\"",
			borderTopRightStyle = "style=\"border-top:1px solid black;border-right:1px solid black;\"",
			borderTopLeftStyle = "style=\"border-top:1px solid black;border-left:1px solid black;\"";

	public static String buildAlignedTable(Map<String, List<String>> data, String alignItem, String alignText) {
		// alignment of table should only be: left, center
		// alignment of texts in tables should be: left, center, right
		// todo: ensure there no cell colspan/rowspan other than 1 allowed for now;
		String k, html = Numbers.format("<div><table align=\"{0}\" cellpadding=\"4\" cellspacing=\"0\" style=\"border-collapse:collapse;text-align:{1};\" >", alignItem, alignText);

		html += "<tr>";
		Set<String> keys = data.keySet();
		// rowsOfData comes from the last column. Every column needs at least that many entries, or
		// get throws IndexOutOfBoundsException, and extra entries are ignored. An empty map yields
		// a header row with no cells and no data rows.
		int i = 0, N = keys.size(), rowsOfData = 0;
		for (Iterator<String> itr = keys.iterator(); itr.hasNext(); i++) {
			k = itr.next();
			rowsOfData = data.get(k).size();
			String tableCell = "<th {0}>" + k + "</th>";
			// Every header cell has a bottom border, and all but the last also have a right
			// border. Keys are inserted as raw HTML.
			tableCell = tableCell.replace("{0}", i < (N - 1) ? borderBottomRightStyle : borderBottomStyle);
			html += tableCell;
		}
		html += "</tr>";

		i = 0;
		for (int rowIdx = 0; rowIdx < rowsOfData; rowIdx++) {
			html += "<tr>";
			for (Iterator<String> itr = keys.iterator(); itr.hasNext(); i++) {
				k = itr.next();
				List<String> datum = data.get(k);
				String tableCell = "<td {0}>" + datum.get(rowIdx) + "</td>";
				// Inner rows get bottom and right borders. The last row keeps only right borders,
				// and its last cell has none. i is the column index and is reset after each row.
				String rightSide = rowIdx < (rowsOfData - 1) ? (i < (N - 1) ? borderBottomRightStyle : borderBottomStyle) : (i < (N - 1) ? borderRightStyle: "");
				tableCell = tableCell.replace("{0}", rightSide);
				html += tableCell;
			}
			html += "</tr>";
			i=0;
		}
		html += "</table></div>";

		return html;
	}

	/**
	 * Replaces every occurrence of {@code {0}} in the {@code replacement} with
	 * the {@code objValue}
	 * 
	 * @param objValue
	 * @param replacement
	 * @return the filled-in string
	 */
	public static String fillPlaceholder(Object objValue, String replacement) {
		// Replaces every "{0}". A null objValue throws NullPointerException.
		return replacement.replace("{0}", objValue.toString());
	}

	public static String derivative(String op1, String op2) {
		return buildEquationTemplate(op1, op2, "");
	}

	public static String parenthesisFormat = "({0})";

	public static String buildEquationTemplate(String op1, String op2, String op3) {
		// Replacements run in order, so an op1 containing "{1}" or "{2}" would itself be
		// substituted. For example, op1 "1", op2 "2" and op3 "" give "{:[d1<hr/>d2|=|]:}".
		return "{:[d{0}<hr/>d{1}|=|{2}]:}"
				.replace("{0}", op1)
				.replace("{1}", op2)
				.replace("{2}", op3);
	}

	public static String imageTag(String name) {
		return imageTagSized(name, 0, 0);
	}

	public static String imageTagSized(String name, int width, int height) {
		String url = imageUrl(name);
		// A width or height of zero or less omits that attribute but leaves its separating space
		// in the tag.
		return Numbers.format("<img {0} {1} src=\"{2}\" />",
				width > 0 ? "width=\""+width+"px\"" : "",
						height > 0 ? "height=\""+height+"px\"" : "",
								url);
	}
}
