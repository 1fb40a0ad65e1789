package algebra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the workings markup of HtmlFormatter as HTML. The stages run in order, each on the
 * previous stage's output: wrap hides the HTML tags already in the text, removeDots drops zero
 * fractions such as the ".0" of "5.0", removeBraces turns the {: :}, {| |} and {{ }} groups into
 * tables (a cell holding the highlight marker becomes a fraction), and format renders the inline
 * markup (colours, bold, powers, roots, bars and the named markers) and puts the hidden tags back.
 */
public class ExpressionFormatter {

    private static final List<String> hidden = new ArrayList<>();

    private static final Pattern tagPattern = Pattern.compile(
            "</?(?:table|tr|td|th|div|span|br|hr|img|b|i|u|s|sup|sub|center|body|font|p|big|small)\\b[^<>]*>");

    private static final String inlineTable = "<table style=\"display:inline-table;border-collapse:collapse;vertical-align:middle;\">";

    private static final Map<String, String> colours = new LinkedHashMap<>();
    private static final Map<String, String> markers = new LinkedHashMap<>();
    private static final Map<String, String> pairs = new LinkedHashMap<>();
    private static final Map<String, String> functions = new LinkedHashMap<>();

    static {
        String[] names = {"r", "red", "b", "blue", "g", "green", "p", "purple", "w", "white", "k", "black",
                "y", "darkgoldenrod", "o", "darkorange", "m", "magenta"};
        for (int i = 0; i < names.length; i += 2)
            colours.put(names[i], names[i + 1]);
        markers.put("**gt**", "&gt;");
        markers.put("**lt**", "&lt;");
        markers.put("**ge**", "&ge;");
        markers.put("**le**", "&le;");
        markers.put("*nl*", "<br/>");
        markers.put("*hl*", "<hr/>");
        markers.put("*larrow*", "&larr;");
        markers.put("*rarrow*", "&rarr;");
        markers.put("*plusmn*", "&plusmn;");
        markers.put("*sum*", "&Sigma;");
        markers.put("*deg*", "&deg;");
        // Overline (mean, dividend), left and right bars (together |x|), underline, circled value
        pairs.put("*^", "<span style=\"text-decoration:overline;\">");
        pairs.put("*;", "<span style=\"border-left:1px solid;padding-left:2px;\">");
        pairs.put("*~", "<span style=\"border-right:1px solid;padding-right:2px;\">");
        pairs.put("*_", "<span style=\"text-decoration:underline;\">");
        pairs.put("*`", "<span style=\"border:1px solid;border-radius:50%;padding:0 3px;\">");
        pairs.put("**", "<b>");
        functions.put("sqr3(", "&#8731;<span style=\"border-top:1px solid;\">");
        functions.put("sqr(", "&radic;<span style=\"border-top:1px solid;\">");
        functions.put("^(", "<sup>");
        functions.put("_(", "<sub>");
    }

    public static void reset() {
        hidden.clear();
    }

    private static String hide(String html) {
        hidden.add(html);
        return "\u0001" + (hidden.size() - 1) + "\u0002";
    }

    public static String wrap(String text) {
        Matcher m = tagPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(hide(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    public static String removeDots(String text) {
        return text.replaceAll("(?<![\\d.])(\\d+)\\.0+(?![\\d.])", "$1");
    }

    public static String removeBraces(String text) {
        // An expression or a data table stands on its own line; a matrix stays in its line.
        String[][] groups = {{"{:", ":}", "<table style=\"border-collapse:collapse;\">"},
                {"{|", "|}", "<table style=\"display:inline-table;vertical-align:middle;border-left:1px solid;border-right:1px solid;\">"},
                {"{{", "}}", "<table border=\"1\" style=\"border-collapse:collapse;\">"}};
        while (true) {
            int start = -1;
            String[] group = null;
            for (String[] g : groups) {
                int at = text.lastIndexOf(g[0]);
                if (at > start) {
                    start = at;
                    group = g;
                }
            }
            int end = start < 0 ? -1 : text.indexOf(group[1], start + 2);
            if (end < 0)
                return text;
            String table = table(text.substring(start + 2, end), group[2], group == groups[0]);
            text = text.substring(0, start) + wrap(table) + text.substring(end + 2);
        }
    }

    /**
     * Each [ ] run is a row and each "|" inside it starts a new cell; content with no brackets is
     * one row.
     */
    private static String table(String content, String open, boolean fractions) {
        List<String> rows = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '[' && depth++ == 0)
                from = i + 1;
            else if (c == ']' && depth > 0 && --depth == 0)
                rows.add(content.substring(from, i));
        }
        if (rows.isEmpty())
            rows.add(content);
        StringBuilder html = new StringBuilder(open);
        for (String row : rows) {
            html.append("<tr>");
            for (String cell : splitCells(row)) {
                String[] parts = cell.split("\\s*\\*hl\\*\\s*", 2);
                if (fractions && parts.length == 2)
                    cell = inlineTable + "<tr><td style=\"border-bottom:1px solid;text-align:center;\">"
                            + parts[0] + "</td></tr><tr><td style=\"text-align:center;\">" + parts[1] + "</td></tr></table>";
                html.append("<td>").append(cell).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table>").toString();
    }

    private static List<String> splitCells(String row) {
        List<String> cells = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') depth--;
            else if (c == '|' && depth == 0) {
                cells.add(row.substring(from, i));
                from = i + 1;
            }
        }
        cells.add(row.substring(from));
        return cells;
    }

    public static String format(String text) {
        text = text.replace(">=", "&ge;").replace("<=", "&le;").replace(">", "&gt;").replace("<", "&lt;");
        for (Map.Entry<String, String> marker : markers.entrySet())
            text = text.replace(marker.getKey(), marker.getValue());
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            String open = Pattern.quote(pair.getKey());
            String close = pair.getKey().equals("**") ? "</b>" : "</span>";
            text = text.replaceAll(open + "(.*?)" + open, Matcher.quoteReplacement(pair.getValue()) + "$1" + close);
        }
        for (Map.Entry<String, String> colour : colours.entrySet()) {
            String bold = Pattern.quote("\\!" + colour.getKey()), plain = Pattern.quote("\\:" + colour.getKey());
            text = text.replaceAll(bold + "(.*?)" + bold, "<b style=\"color:" + colour.getValue() + ";\">$1</b>");
            text = text.replaceAll(plain + "(.*?)" + plain, "<span style=\"color:" + colour.getValue() + ";\">$1</span>");
        }
        for (Map.Entry<String, String> function : functions.entrySet())
            text = function(text, function.getKey(), function.getValue());
        for (int i = hidden.size() - 1; i >= 0; i--)
            text = text.replace("\u0001" + i + "\u0002", hidden.get(i));
        return text;
    }

    /**
     * Replaces each name( ... ) group, matched to its balanced closing parenthesis, with the
     * opening HTML, the group's content and the closing tag. An unclosed group is left as it is.
     */
    private static String function(String text, String name, String open) {
        String close = open.endsWith("<sup>") ? "</sup>" : open.endsWith("<sub>") ? "</sub>" : "</span>";
        int at;
        int from = 0;
        while ((at = text.indexOf(name, from)) >= 0) {
            int depth = 1, i = at + name.length();
            for (; i < text.length() && depth > 0; i++) {
                if (text.charAt(i) == '(') depth++;
                else if (text.charAt(i) == ')') depth--;
            }
            if (depth > 0) {
                from = at + 1;
                continue;
            }
            text = text.substring(0, at) + open + text.substring(at + name.length(), i - 1) + close + text.substring(i);
        }
        return text;
    }
}
