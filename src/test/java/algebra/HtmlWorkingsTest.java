/*
 * Checks how HtmlWorkings turns working steps from the engine's plain text into HTML: powers
 * become sup, fractions become two-row tables, groups become tables and markers become styled
 * spans. It also checks EditDistance on known pairs.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import text.EditDistance;

public class HtmlWorkingsTest {

    @Test
    public void workingsListBecomesAnHtmlDocument() {
        String html = HtmlWorkings.buildDocument(Arrays.asList("x^(2) = 36/4", "x^(2) = 9", "x = 3"), "x = 3", "left", true, false, true);
        assertTrue(html, html.contains("Final Answer"));
        assertTrue(html, html.contains("<td style=\"text-align:left;\">"));
        assertTrue(html, html.contains("x<sup>2</sup>"));
        // 36/4 becomes a numerator row above a centred denominator row.
        assertTrue(html, html.contains("36</td></tr><tr><td style=\"text-align:center;\">4</td>"));
    }

    @Test
    public void fractionsKeepPowersFunctionsAndBracketsWhole() {
        // The markup between a numerator cell and its denominator row, used again by each
        // assertion.
        String over = "</td></tr><tr><td style=\"text-align:center;\">";
        assertTrue(HtmlWorkings.convertFraction("1/x^(2)").contains(">1" + over + "x<sup>2</sup></td>"));
        assertTrue(HtmlWorkings.convertFraction("a/sin(x)").contains(">a" + over + "sin(x)</td>"));
        assertTrue(HtmlWorkings.convertFraction("y = 3/(x+1)").contains(" 3" + over + "(x+1)</td>"));
        // A fraction inside a power's brackets is left as plain text.
        assertEquals("a^(1/2)", HtmlWorkings.convertFraction("a^(1/2)"));
        // A bracketed (1/2) stays inline, while the bare 3/4 after it becomes a table.
        assertTrue(HtmlWorkings.convertFraction("y = (1/2)x + 3/4").contains("(1/2)x </td><td>+</td><td><table"));
    }

    @Test
    public void ruleLinesGetNoBreak() {
        // The highlight marker becomes a rule with no break after it, while each ordinary step
        // ends in a break.
        assertEquals("a<br/><hr/>b<br/>", HtmlWorkings.stepsToHtml(Arrays.asList("a", HtmlWorkings.highlightMarker, "b"), true, false, false));
    }

    @Test
    public void rendersPowersRootsColoursAndMarkers() {
        // Nested brackets carry over into sup and sub, >= becomes its entity and 4.0 loses its .0.
        assertEquals("x<sup>2(a<sub>1</sub>)</sup> &ge; 4", HtmlWorkings.formatExpression("x^(2(a_(1))) >= 4.0"));
        assertEquals("&radic;<span style=\"border-top:1px solid;\">9</span> &Sigma; <br/>", HtmlWorkings.formatExpression("sqr(9) *sum* <br/>"));
        assertEquals("<b style=\"color:blue;\"><span style=\"color:red;\">5.25</span></b>", HtmlWorkings.formatExpression("\\!b\\:r5.25\\:r\\!b"));
        assertEquals("<b>x &lt; 3</b>", HtmlWorkings.formatExpression("**x < 3**"));
        // A power with no closing bracket is returned unchanged.
        assertEquals("x^(2", HtmlWorkings.formatExpression("x^(2"));
        assertEquals("|x|", HtmlFormatter.fillPlaceholder("x", HtmlFormatter.absFormat));
    }

    @Test
    public void turnsGroupsIntoTablesWithFractionsInside() {
        String html = HtmlWorkings.formatExpression("{:[Mean|=|40 *hl* 8.0]:}");
        assertTrue(html, html.contains("<td>Mean</td><td>=</td><td><table"));
        assertTrue(html, html.contains("border-bottom:1px solid;text-align:center;\">40</td></tr><tr><td style=\"text-align:center;\">8</td>"));
        // Double braces make a bordered table: each bracket is a row and each bar a cell, and
        // groups can nest.
        html = HtmlWorkings.formatExpression("{{[x|1|{:[a *hl* b]:}][f|^(2)|3]}}");
        assertTrue(html, html.startsWith("<table border=\"1\" style=\"border-collapse:collapse;\"><tr><td>x</td><td>1</td><td><table"));
        assertTrue(html, html.endsWith("<tr><td>f</td><td><sup>2</sup></td><td>3</td></tr></table>"));
    }

    @Test
    public void editDistanceCountsSingleCharacterEdits() {
        // kitten to sitting takes two substitutions and one insertion; from an empty string, every
        // character is an insertion.
        assertEquals(3, EditDistance.distance("kitten", "sitting"));
        assertEquals(4, EditDistance.distance("", "abcd"));
        assertEquals(0, EditDistance.distance("x+1", "x+1"));
    }
}
