/*
 * Turns lists of working steps and a final answer into HTML for display. Each step goes through
 * stepsToHtml, which may drop it, normalizes its spacing and tries convertFraction, falling back
 * to formatExpression when there is no fraction. convertFraction hides exponent, function and
 * bracket groups behind numbered tags, splits the text at operators into a "{:[|...]:}" list with
 * divisors pulled out by extractDivisor, then puts the groups back. buildDocument places an answer
 * block from buildWorkings above a one-cell table of the steps, and viewToHtml embeds a captured
 * view as a base64 PNG instead.
 */
package algebra;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.numeric.BadgeRenderer;
import app.numeric.TextUtil;
import app.numeric.MarkupProcessor;
import app.numeric.Numbers;

public class HtmlWorkings {

    private static String appFolder = "app";

    private static String blackboardImagePath = TextUtil.joinPath(appFolder, "images/blackboard.jpg");
    private static String readyToSolveImagePath = TextUtil.joinPath(appFolder, "images/readytosolve.gif");
    private static String doneImagePath = TextUtil.joinPath(appFolder, "images/done.png");
    private static String readyHandImagePath = TextUtil.joinPath(appFolder, "images/readyhand.png");

    private static String readyHandImageHtml = Numbers.format("<center><br/><img src=\"{0}\" width=\"60px\" /></center>", readyHandImagePath);
    private static String doneImageHtml = Numbers.format("<img src=\"{0}\" width=\"60px\"/>", doneImagePath);

    public static String bodyHtmlStart = Numbers.format("<body background=\"{0}\"><div style=\"font-family:cambria;font-size:17px;\">", blackboardImagePath);

    public static String bodyHtmlEnd = "</div></body>";

    public static String tableHtmlStart = "<table align=\"left\" cellpadding=\"4\" cellspacing=\"0\" style=\"position: relative;border-collapse:collapse;\">";
    public static String tableHtmlEnd = "</table>";

    /**
     * The {0} slot is filled by buildDocument with the text-align value for the single cell.
     */
    public static String rowHtmlStart = "<tr><td style=\"text-align:{0};\">";
    public static String rowHtmlEnd = "</td></tr>";

    /**
     * Appended after the answer in buildWorkings; stepsToHtml adds no line break after a step that
     * is only this marker.
     */
    public static String highlightMarker = "*hl*";
    public static String lineBreak = "<br/>";

    /**
     * Runs the ExpressionFormatter stages after a reset, in a fixed order, each on the previous
     * stage's output, then swaps the TIMES symbol for the display symbol. convertFraction ends
     * with it and stepsToHtml calls it on steps without fractions, so every step reaching the page
     * has passed through it.
     */
    public static String formatExpression(String expString) {
        ExpressionFormatter.reset();
        String wrapped = ExpressionFormatter.wrap(expString);
        String dotRemoved = ExpressionFormatter.removeDots(wrapped);
        String bracesRemoved = ExpressionFormatter.removeBraces(dotRemoved);
        String formatted = ExpressionFormatter.format(bracesRemoved);

        String o = formatted.replace(MathTextCleaner.TIMES, MathTextCleaner.displaySymbol);

        return o;
    }

    /**
     * Builds the answer block: a blue bold "Final Answer: " label, the answer rendered as a single
     * cleaned step, the highlight marker, then a blue bold subscript "Workings:" label and two
     * line breaks. Each fillPlaceholder call wraps the previous result, so the blue format ends up
     * outermost, and the whole block is formatted once more at the end.
     */
    private static String buildWorkings(String answer) {
        List<String> workings = new ArrayList<>();

        workings.add(answer);

        // cleanList is true so the answer is normalized; with a single step there is no next step,
        // so the similarity check never drops it.
        String htmlText = stepsToHtml(workings, false, false, true);

        String html = HtmlFormatter.fillPlaceholder("Final Answer: ", HtmlFormatter.boldMarkup);
        html = HtmlFormatter.fillPlaceholder(html, HtmlFormatter.blueTextFormat);

        html += htmlText + highlightMarker;

        String labelString = HtmlFormatter.fillPlaceholder("Workings:", HtmlFormatter.subscriptMarkup);
        labelString = HtmlFormatter.fillPlaceholder(labelString, HtmlFormatter.boldMarkup);
        labelString = HtmlFormatter.fillPlaceholder(labelString, HtmlFormatter.blueTextFormat);
        html += labelString + lineBreak + lineBreak;

        return formatExpression(html);
    }

    /**
     * Rounds numbers first, then spaces out plus and minus signs, drops multiplication stars
     * before a letter or bracket, and writes tana, sina and cosa as the function name with a
     * superscript -1. Example: "2*x-1.50000" is rounded to "2*x-1.5", spaced to "2*x - 1.5" and
     * ends as "2x - 1.5".
     */
    public static String normalizeExpression(String text) {
        String o = roundNumbers(text);

        Map<String, String> images = new LinkedHashMap<>();

        // Image tags are swapped for placeholders so the spacing rules below leave them intact
        Matcher matcher = Expression2.compilePattern("<img\\s+[^>]+>").matcher(o);
        int imgCount = 0;
        // The matcher keeps scanning the text it was created on, so rewriting o here does not
        // shift its positions; a repeated identical tag is replaced everywhere on its first match,
        // and its later entries restore the same text.
        while (matcher.find()) {

            ++imgCount;

            // The trailing space keeps "<img 1 >" from matching inside "<img 11 >" when the tags
            // are put back.
            String tag = "<img " + imgCount + " >";

            o = o.replace(matcher.group(0), tag);

            images.put(tag, matcher.group(0));
        }

        o = o.replace("+", " + ");

        // The lookbehind keeps the hyphen in style names such as font-size and text-align that
        // markup in the text may carry.
        o = o.replaceAll("(?<!(font)|(text)|(border)|(background))-"," - ");

        // Example: "3*x" becomes "3x" and ")*(" becomes ")(", while "2*3" keeps its star because a
        // digit follows it.
        o = o.replaceAll("(?<=[a-zA-Z0-9\\)])\\*(?=[a-zA-Z\\(])","");

        // Built after the minus rule has run, so the "-1" inside the superscript is not spaced
        // out.
        String superScript = HtmlFormatter.fillPlaceholder("-1", HtmlFormatter.superscriptFormat);

        o = o.replace("tana", "tan" + superScript);

        o = o.replace("sina", "sin" + superScript);

        o = o.replace("cosa", "cos" + superScript);

        for (String imgTag : images.keySet()) {
            o = o.replace(imgTag, images.get(imgTag));
        }

        return o;
    }

    /**
     * Returns the text unchanged when it has no slash, holds a closing or self-closing tag, has
     * slashes only inside hidden groups, or still has a slash after the split. Example: "1/2+x"
     * becomes "{:[|1" + HtmlFormatter.highlightMarker + "2|+|x]:}" before the groups are restored
     * and the result is formatted.
     */
    public static String convertFraction(String text) {

        if (!text.contains("/") || text.contains("</") || text.contains("/>")) {
            return text;
        }

        String o = text;

        // Function, bracket and index groups are replaced by numbered tags before the text is split
        Pattern p = Pattern.compile("[\\^_]" + Expression2.balancedParentheses);

        // A caret or underscore followed by a balanced group, such as ^(2), becomes $$0$$, $$1$$
        // and so on.
        Matcher m = p.matcher(o);

        Map<String, String> funcMatchMap = new LinkedHashMap<>();

        int iter = 0;

        while (m.find()) {
            String mf = m.group(0);

            String tag = "$$" + iter + "$$";

            o = o.replace(mf, tag);

            funcMatchMap.put(tag, mf);

            ++iter;
        }

        String balancedPattern = "";

        // Joins the first balancedPatterns.length entries of functions, each with its "(" dropped,
        // into one alternation.
        for (int i = 0; i < Expression2.balancedPatterns.length; ++i) {
            if (i == 0) {
                balancedPattern += Expression2.functions[i].replace("(", "");
            }
            else {
                balancedPattern += "|" + Expression2.functions[i].replace("(", "");
            }
        }

        // The names share one balanced group, so its back references keep their group numbers
        p = Pattern.compile("(?:" + balancedPattern + ")" + Expression2.balancedParentheses);
        m = p.matcher(o);

        Map<String, String> bracketMatchMap = new LinkedHashMap<>();

        iter = 0;

        // A function call matched here may already hold $$n$$ tags from the first pass, which is
        // why the maps are restored in reverse order later.
        while (m.find()) {
            String mf = m.group(0);
            String tag = "@@" + iter + "@@";

            o = o.replace(mf, tag);

            bracketMatchMap.put(tag, mf);

            ++iter;
        }

        Map<String, String> indexMatchMap = new LinkedHashMap<>();

        // Remaining bare groups, such as (x+1), become ``n`` tags.
        m = Pattern.compile(Expression2.balancedParentheses).matcher(o);

        iter = 0;

        while (m.find()) {
            String mf = m.group(0);
            String tag = "``" + iter + "``";

            o = o.replace(mf, tag);

            indexMatchMap.put(tag, mf);

            ++iter;
        }

        // Every slash sat inside a hidden group, so there is no top-level fraction to convert.
        if (!o.replace("</","").replace("/>","").contains("/")) {
            return text;
        }

        // The two relations are swapped for single characters listed in fractionBreakers, so the
        // per-character loop treats them as breakers; they return as HTML entities after the
        // split.
        o = o.replace(MathTextCleaner.GREATER_OR_EQUAL, "\u2018");

        o = o.replace(MathTextCleaner.LESS_OR_EQUAL, "\u03a9");

        // Each of these characters ends the current term and is copied into the list as an item of
        // its own.
        String[] fractionBreakers = { "+","-",HtmlFormatter.PLUS_MINUS,MathTextCleaner.EQUAL,"\u2018","\u03a9",MathTextCleaner.LESS_THAN,MathTextCleaner.GREATER_THAN };

        String curString = "";
        String fractionString = "{:[";
        int oStringLength = o.length();
        boolean isBreak = false;
        char[] chars = o.toCharArray();

        // Characters collect in curString until a breaker arrives; the term is then run through
        // extractDivisor and appended after "|", followed by the breaker. A term ending in a
        // space-padded word of two or more letters is flushed as it stands, with no divisor
        // search.
        for (int i = 0; i < oStringLength; ++i) {
            isBreak = false;
            String currentChar = chars[i] + "";

            if (TextUtil.contains(fractionBreakers, currentChar)) {
                isBreak = true;
            }

            if (!isBreak) {
                currentChar = curString + currentChar;

                m = Expression2.compilePattern("\\s[a-zA-Z]{2,}\\s").matcher(currentChar);

                if (m.find()) {
                    fractionString = fractionString + "|" + currentChar;
                    curString = "";
                }
                else {
                    curString = currentChar;
                }
            }
            else {
                if (!curString.equals("")) {
                    curString = extractDivisor(curString);

                    fractionString += "|" + curString;
                    curString = "";
                }
                fractionString = fractionString + "|" + chars[i];
                curString = "";
            }
        }

        // The last term has no breaker after it, so it is flushed here.
        if (!curString.equals("")) {
            curString = extractDivisor(curString);

            fractionString += "|" + curString;
        }

        fractionString += "]:}";

        o = fractionString;

        o = o.replace("\u2018", HtmlFormatter.greaterEqualEntity);

        o = o.replace("\u03a9", HtmlFormatter.lessEqualEntity);

        // Tags are restored in the reverse of the order they were made, since later tags can hold
        // earlier ones, as when a function call wraps $$0$$.
        o = restoreTokens(o, indexMatchMap);

        o = restoreTokens(o, bracketMatchMap);

        o = restoreTokens(o, funcMatchMap);

        // The lookbehind may match zero characters, so every "=" left in the text becomes the
        // &#61; entity.
        o = o.replaceAll("(?<=[a-zA-Z0-9\\-\\+\\s]{0,3})\\=", "&#61;");

        // A slash outside the hidden groups that extractDivisor did not consume means the
        // conversion failed, and stepsToHtml relies on getting the original string back then. A
        // restored group keeps its own slashes, as in (1/2).
        if (fractionString.contains("/")) {
            return text;
        }

        o = formatExpression(o);

        return o;
    }

    private static String extractDivisor(String curString) {
        Matcher m = Expression2.compilePattern("(/(([`]{2}[0-9\\.]+[`]{2}([$]{2}[0-9\\.]+[$]{2})*)|([@]{2}[0-9\\.]+[@]{2}([$]{2}[0-9\\.]+[$]{2})*)|([a-zA-Z]{1}([$]{2}[0-9\\.]+[$]{2})*)|([0-9\\.]+))){1}([$]{2}[0-9\\.]+[$]{2})*").matcher(curString);

        String divisor = "";

        int count = 0;

        while (m.find()) {
            String mf = m.group(0);

            // replace drops every copy of the match at once while the matcher still walks the
            // original term, so "x/2/2" still yields the divisor "2*2".
            curString = curString.replace(mf,"");

            if (count == 0) {
                divisor = mf.replace("/","");
            }
            else {
                divisor += mf.replace("/","*");
            }

            ++count;
        }

        if (count == 0) {
            return curString;
        }

        curString = curString + HtmlFormatter.highlightMarker + divisor;

        return curString;
    }

    /**
     * Puts hidden groups back without the stripping pass.
     */
    private static String restoreTokens(String text, Map<String, String> bracketMatchMap) {
        return restoreTokensAndStrip(text ,bracketMatchMap ,false);
    }

    private static String restoreTokensAndStrip(String text, Map<String, String> bracketMatchMap, boolean strip) {

        String o = text;

        // Tags go back in map insertion order, which is the order they were made within one pass.
        for (String tag : bracketMatchMap.keySet()) {
            o = o.replace(tag, bracketMatchMap.get(tag));
        }

        if (strip) {

            Matcher m = Expression2.compilePattern("\\|" + Expression2.balancedParentheses + "\\*hl\\*").matcher(o);

            while (m.find()) {
                String match = m.group(0);

                StringBuilder sb = new StringBuilder(match);

                int index = match.indexOf("(");

                StringBuilder s = sb.delete(index, index + 1);

                index = match.lastIndexOf(")");
                s = s.delete(index, index + 1);

                o = o.replace(match, s.toString());
            }
        }

        return o;
    }

    /**
     * Three passes. Numbers with four or more decimals are rounded to three places, or to four if
     * three gives zero, and kept as they are if both give zero, so 2.71828 becomes 2.718. Next,
     * zeros after a point are dropped when no digit follows, so "5.0+x" becomes "5+x" while "2.50"
     * stays. Last, a coefficient 1, with or without a star, is dropped before letters at the start
     * or after a sign or space, so "1*x" and "-1x" become "x" and "-x"; "21x", "0.1x" and "(1x"
     * keep it.
     */
    public static String roundNumbers(String text) {

        int acc = 3;

        MarkupProcessor m = new MarkupProcessor("\\d+\\.\\d{4,}") {
            @Override
            public String replacement() {
                double d = Double.valueOf(group(0));

                Numbers.round(d, acc).doubleValue();

                for (int i = acc; i < (acc+2); ++i) {
                    double round = Numbers.round(d, i);
                    // The matched numbers carry no sign, so a positive result means the rounding
                    // kept a significant digit.
                    if (round > 0) {
                        return round + "";
                    }
                }

                return d + "";
            }
        };

        String o = m.apply(text);

        MarkupProcessor m1 = new MarkupProcessor("(\\d+)\\.0+(\\D+|$)") {
            @Override
            public String replacement() {
                return group(1) + group(2);
            }
        };

        o = m1.apply(o);

        MarkupProcessor m2 = new MarkupProcessor("(^|[^\\w\\.\\(:]+)1\\*?([a-zA-Z]+)") {
            @Override
            public String replacement() {
                return group(1) + group(2);
            }
        };

        o = m2.apply(o);

        return o;
    }

    public static String wrapInContentDiv(String content) {
        String t = "<div id=\"primaryWrapper\" style=\"position:absolute;width:100%;\"> <div id=\"contentId\" style=\"position:relative;width:98%;top:0;left:1%;\"> {1} </div> </div>";

        return t.replace("{1}", content);
    }

    /**
     * Captures the view as a bitmap through BadgeRenderer, encodes it as base64 and inlines it as
     * a PNG data URI at 98% width, so the HTML needs no separate image file.
     */
    public static String viewToHtml(View v) {

        String image = "<img src=\"data:image/png;charset=utf-8;base64,{0}\" style=\"width:98%;\" />";

        String base64Image = BadgeRenderer.toBase64(BadgeRenderer.captureView(v));

        image = Numbers.format(image, base64Image);

        String html = image;

        html = wrapInContentDiv(html);

        return html;
    }

    /**
     * Builds the answer block first, then the steps in one table row whose cell alignment comes
     * from the alignment value, and wraps the answer and the table together in the content divs.
     * The answer and the steps both go through stepsToHtml.
     */
    public static String buildDocument(List<String> workings, String answer, String alignment, boolean firstBreak, boolean lastBreak, boolean cleanList) {

        String html = "";

        String workingsWithAnswer = buildWorkings(answer);

        html += stepsToHtml(workings, firstBreak, lastBreak, cleanList);

        String open = Numbers.format(rowHtmlStart, alignment);

        String markup = open + html + rowHtmlEnd;

        html = workingsWithAnswer + tableHtmlStart + markup + tableHtmlEnd;

        html = wrapInContentDiv(html);

        return html;
    }

    /**
     * Converts each step to HTML and concatenates the results with no separator. br holds zero,
     * one or two line breaks, one for each flag set, and follows a step only when that step had no
     * fraction and is not just the highlight marker.
     */
    public static String stepsToHtml(List<String> workings, boolean firstBreak, boolean lastBreak, boolean cleanList) {
        String br = "";
        if (firstBreak) {
            br = lineBreak;
        }

        if (lastBreak) {
            br += lineBreak;
        }

        List<String> resultWorkings = new ArrayList<>();
        String result = null;
        int oldStepsLength = workings.size();
        int stepIndex = -1;
        for (String step : workings) {
            // stepIndex also counts skipped steps, so it always gives the current step's position
            // in workings for the look-ahead below.
            stepIndex++;

            // A step opening with a coefficient-1 assignment such as "1x=..." or "1*x=..." is
            // dropped.
            if (Expression2.compilePattern("^\\W*1\\**[a-zA-Z]+\\=").matcher(step).find()) {
                continue;
            }

            // Skip a step that reads the same as the next one once numbers are rounded
            if (cleanList && stepIndex >= 0) {
                // The last step has no successor, so this check always keeps it.
                if (stepIndex < oldStepsLength - 1) {
                    if (Workings.similar(roundNumbers(step), roundNumbers(workings.get(stepIndex + 1)))) {
                        continue;
                    }
                }
            }

            if (cleanList) {
                step = normalizeExpression(step);
            }

            String newStep = convertFraction(step);

            // Unchanged text means there was no fraction, so it is formatted here; converted text
            // is already formatted and only has its numbers rounded again.
            if (newStep.equals(step)) {
                newStep = formatExpression(step);

                if (!step.trim().equals(highlightMarker)) {
                    newStep += br;
                }
            } else {
                newStep = roundNumbers(newStep);
            }

            step = newStep;

            resultWorkings.add(step);
        }

        result = Numbers.join(resultWorkings, "");

        return result;
    }
}
