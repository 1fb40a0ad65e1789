package algebra;

import android.util.Pair;

import app.numeric.TextUtil;
import app.numeric.Numbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import math2.Complex;
import math2.SqrtFunction;

/**
 * Holds only static methods and no fields, so every call builds its own workings list and result
 * map and calls do not share state.
 */
public class EquationSolver {
    /**
     * Explains the solution range of an inequality whose boundary values are value1 and value2,
     * testing the inequality at variable = 0, or past the upper boundary when 0 is a boundary.
     */
    private static String explainSolutions(Expression2 expr, double value1, double value2, String op, String variable, List<String> workings) {
        // The two strings in lines go to the Expression2 constructor together with the expression
        // text, and the evaluation steps are read back from str.workings further down.
        List<String> lines = new ArrayList<>();
        lines.add(expr.toString() + " = ");
        lines.add("= ");
        Expression2 str = new Expression2(expr.toString(), true, lines);
        Workings w = str.workings;
        // Working steps must be enabled on str, because str.workings.steps is read after
        // evaluateWithSteps below.
        if (w == null) str.workings = new Workings(str, true, null, null, false, false, false, "*");
        else w.enabled = true;
        // The inequality is always compared against 0, and 0 is also the default test point, so
        // first serves as both the reference value and the first candidate for testing.
        double first = 0;
        String op1 = MathTextCleaner.LESS_THAN;
        String op2 = MathTextCleaner.GREATER_THAN;
        if (op.contains("=")) {
            op1 = MathTextCleaner.LESS_OR_EQUAL;
            op2 = MathTextCleaner.GREATER_OR_EQUAL;
        }

        MathTextCleaner.flipInequality(op2);
        MathTextCleaner.flipInequality(op1);
        // fmt1 describes the range between the two boundaries and fmt2 the pair of ranges outside
        // them; with boundaries -2 and 3, fmt1 reads -2.0 op1 x op1 3.0.
        String fmt1 = " {0} " + op1 + " " + variable + " "+ op1 + " {1}";
        String fmt2 = " {0} " + op2 + " " + variable + " "+ op2 + " {1}";

        // Coinciding boundaries: for LESS_THAN nothing is feasible and for LESS_OR_EQUAL only the
        // repeated root, and the operators are blanked so that no arrows are drawn. For other ops
        // the solution is written as both one-sided ranges around the single value. Complex roots
        // share their real part, and the expression stays above 0 there: every x then satisfies
        // a GREATER_THAN op and none a LESS_THAN op.
        if (value1 == value2) {
            // equal solutions
            boolean complex = Numbers.round(new Expression2(expr.toString(), true).evaluate(Collections.singletonMap(variable, value1)), MathTextCleaner.scale) > 0;
            if (op.contains(MathTextCleaner.LESS_THAN)) {
                // For a less-or-equal op with a real double root, only the root itself satisfies
                // the inequality; strict less-than, or complex roots, leave nothing feasible.
                workings.add(op.contains("=") && !complex ? variable + " = " + value1 : "No feasible solution");
                op1 = "";
                op2 = "";
            } else if (complex) {
                workings.add("Every real " + variable + " is a solution");
                op1 = "";
                op2 = "";
            } else {
                // With a real double root and a greater-type op, every value except possibly the
                // root qualifies, so the answer is written as the two one-sided ranges.
                workings.add(variable + op1 + value1 + " and " + variable + op2 + value1);
                workings.add(Numbers.format(fmt2, value1, value1));
            }
        } else {
            // unequal solutions: value1 becomes the lower and upper the higher value
            double upper;
            // Orders the boundaries so that value1 holds the smaller one and upper the larger,
            // which both format strings assume.
            if (value1 > value2) {
                upper = value1;
                value1 = value2;
            } else {
                upper = value2;
            }
            // answer is the inside range and answer2 the outside ranges; one of them is repeated
            // later as the final line, depending on the test result.
            String answer = Numbers.format(fmt1, value1, upper);
            String answer2 = Numbers.format(fmt2, value1, upper);
            workings.add(HtmlFormatter.fillPlaceholder("There are two possible solutions, namely ...", HtmlFormatter.blueTextFormatTwo));

            workings.add(answer);
            workings.add(HtmlFormatter.fillPlaceholder("Or ...", HtmlFormatter.blueTextFormatTwo));
            workings.add(answer2);
            // set variable to 0 and evaluate the expression. A boundary at 0 gives 0 there whichever
            // range holds, so the test point is then the first whole number past the upper bound.
            Map<String, Double> vartable = new LinkedHashMap<>();
            // Example: boundaries -2 and 3 give point 0. Boundaries 0 and 4 give floor(4)+1 = 5,
            // and boundaries -3 and 0 give 1, so the test point never sits on a boundary.
            int point = (value1 == first || upper == first) ? (int) Math.floor(upper) + 1 : 0;
            vartable.put(variable, (double) point);
            // Evaluated before the branch so that str.workings.steps holds the evaluation at the
            // test point that both branches copy into the workings.
            double result = str.evaluateWithSteps(vartable);
            // temp keeps the original op1 so the two operators can be swapped when the inside
            // range is the answer.
            String temp = op1;

            // 0 lies strictly between the bounds only in this branch, so the test point is inside
            // the first range. In the other branch the point lies below both bounds, above both,
            // or past the upper bound, so it is in the outside ranges.
            if ((value1 < first) && (upper > first)) {
                workings.add(HtmlFormatter.fillPlaceholder("Since 0 exists within the range of the first possible answer lets test it by evaluating the inequality at "
                        + variable + " = 0", HtmlFormatter.blueTextFormatTwo));
                workings.addAll(str.workings.steps);

                // compareInequality checks whether result op 0 holds; a true result means the test
                // point's range is the solution set.
                if (MathTextCleaner.compareInequality(result, first, op)) {
                    workings.add(HtmlFormatter.fillPlaceholder("Since it is true that " + result + " " + op + " 0,", HtmlFormatter.blueTextFormatTwo));
                    workings.add(answer);
                    // Swapping the operators makes formatSolutions draw arrows from each boundary
                    // pointing inwards, marking the inside range; unswapped, they point outwards
                    // for the outside ranges.
                    op1 = op2;
                    op2 = temp;
                } else {
                    workings.add(HtmlFormatter.fillPlaceholder("Since it is false that " + result + " " + op + " 0, the first possible solution is eliminated and the answer becomes ...", HtmlFormatter.blueTextFormatTwo));
                    workings.add(answer2);
                }
            } else {
                workings.add(HtmlFormatter.fillPlaceholder("Since " + point + " exists within the range of the second possible answer let's test it by evaluating the inequality at "
                        + variable + " = " + point, HtmlFormatter.blueTextFormatTwo));
                workings.addAll(str.workings.steps);
                // Here a true result confirms the outside ranges, and a false result means the
                // inside range is the answer, so the operators are swapped as in the other branch.
                if (MathTextCleaner.compareInequality(result, first, op)) {
                    workings.add(HtmlFormatter.fillPlaceholder("Since it is true that " + result + " " + op + " 0,", HtmlFormatter.blueTextFormatTwo));
                    workings.add(answer2);
                } else {
                    workings.add(HtmlFormatter.fillPlaceholder("Since it is false that " + result + " " + op + " 0, the second possible solution is eliminated and the answer becomes ...", HtmlFormatter.blueTextFormatTwo));
                    workings.add(answer);
                    op1 = op2;
                    op2 = temp;
                }

            }
            // value2 takes the larger boundary so the drawing below lists the two values in
            // ascending order.
            value2 = upper;
        } // unequal solutions
        // The last workings line is the chosen range string, or in the equal-boundary case the
        // feasibility message or the fmt2 line, and that text becomes the returned answer.
        String answer = workings.get(workings.size() - 1);
        // When the operators have been blanked, formatSolutions finds no operator to draw and
        // returns an empty string, so no arrows are drawn for the no-solution or all-real cases.
        workings.add(formatSolutions(value1 + "", op1, value2 + "", op2));
        return answer;

    }

    /**
     * Splits the text at the first character of MathTextCleaner.EQUAL and solves the first two
     * pieces as a linear equation. Text without that character leaves one piece, so bits[1] throws
     * ArrayIndexOutOfBoundsException; any further pieces are ignored.
     */
    public static Map<String, Object> splitAndSolve(String eqn) {
        String equal = MathTextCleaner.EQUAL;
        String[] bits = eqn.split(Pattern.quote("" + equal.charAt(0)));
        return solveLinear(bits[0], bits[1], equal);
    }

    /**
     * Solve two linear expressions
     *
     * @param expr1 left portion
     * @param expr2 right portion
     * @return result Map
     */
    public static Map<String, Object> solveLinear(String expr1, String expr2, String op) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<String> workings = new ArrayList<>();
        List<String> leftSteps = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        // Both sides are parsed into fresh Expression2 objects, and these variables are reassigned
        // as the sides are cross-multiplied and rearranged.
        Expression2 leftcopy = new Expression2(expr1, true);
        Expression2 rightcopy = new Expression2(expr2, true);
        // The first workings line shows the equation as parsed, before any fraction handling.
        addStep(workings, leftcopy.toString(),rightcopy.toString(),op);

        // both sides are fractions
        List txt_terms ;
        // needsParens is used here as the test for a side that is a fraction. splitFactors returns
        // the numerator at index 0 and the denominator at index 1, as the numerator/denominator
        // strings built below show.
        if (leftcopy.needsParens() && rightcopy.needsParens()) {
            txt_terms = leftcopy.splitFactors();
            List exprsplit2 = rightcopy.splitFactors();

            String nwstr = ExpressionText.joinSum (txt_terms.get(0).toString(), "", true, false) + "/" + ExpressionText.joinSum ("", txt_terms.get(1).toString(), false, true);
            String nwstr2 = ExpressionText.joinSum (exprsplit2.get(0).toString(), "", true, false) + "/" + ExpressionText.joinSum ("", exprsplit2.get(1).toString(), false, true);

            addStep(workings, nwstr, nwstr2,op);
            workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
            // Cross multiplying: left numerator times right denominator becomes the new left side,
            // and right numerator times left denominator the new right side.
            leftcopy = ((Expression2) txt_terms.get(0)).multiplyTerm((Expression) exprsplit2.get(1));
            rightcopy = (Expression2) exprsplit2.get(0);
            rightcopy = rightcopy.multiplyTerm((Expression) txt_terms.get(1));
            addStep(workings, leftcopy.toString(),rightcopy.toString(),op);
        } else {
            if (rightcopy.needsParens()) {
                // only the right side is a fraction
                txt_terms = rightcopy.splitFactors();
                // The right fraction is shown as numerator/denominator before its denominator is
                // moved onto the left side.
                String rightstr = ExpressionText.joinSum (txt_terms.get(0).toString(), "", true, false) + "/" + ExpressionText.joinSum ("", txt_terms.get(1).toString(), false, true);
                addStep(workings, leftcopy.toString(),rightstr,op);
                workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
                leftcopy = leftcopy.multiplyTerm((Expression) txt_terms.get(1));
                rightcopy = (Expression2) txt_terms.get(0);
                addStep(workings, leftcopy.toString(),rightcopy.toString(),op);
            }
            else if (leftcopy.needsParens()) {
                // only the left side is a fraction
                txt_terms = leftcopy.splitFactors();
                // Mirrors the right-fraction case: the left denominator multiplies the right side
                // and the left numerator becomes the whole left side.
                String leftstr = ExpressionText.joinSum (txt_terms.get(0).toString(), "", true, false) + "/" + ExpressionText.joinSum ("", txt_terms.get(1).toString(), false, true);
                addStep(workings, leftstr,rightcopy.toString(),op);
                workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
                leftcopy = (Expression2) txt_terms.get(0);
                rightcopy = rightcopy.multiplyTerm((Expression) txt_terms.get(1));
                addStep(workings, leftcopy.toString(),rightcopy.toString(),op);
            }
        }
        // Each side's simplification steps are paired line by line; when one side has fewer steps,
        // addPairedLines repeats its last step.
        leftSteps = leftcopy.resultStrings ();
        List<String> rightSteps = rightcopy.resultStrings ();
        addPairedLines(workings, leftSteps, rightSteps, op);
        // splitByVariable returns the variable terms at index 0 and the constant terms at index 1,
        // with null standing for an empty part, as the null checks below rely on.
        List<Expression2> leftParts = leftcopy.splitByVariable();
        List<Expression2> rightParts = rightcopy.splitByVariable();

        Expression2 left, right;
        boolean collected = false;
        // Variable terms on both sides are combined on the left as left minus right, and the
        // "Collecting like terms" message is written at most once because collected records it.
        if (leftParts.get(0) != null && rightParts.get(0) != null) {
            // variable terms on both sides
            workings.add(HtmlFormatter.fillPlaceholder("Collecting like terms ...", HtmlFormatter.blueTextFormatTwo));
            left = leftParts.get(0).addNegatedExpr(rightParts.get(0));
            collected = true;
        } else if (leftParts.get(0) == null) {
            // With no variable terms on the left, the right side's variable terms are negated to
            // become the left side; for 5 = 2x this gives -2x on the left and -5 on the right.
            left = rightParts.get(0).negateTerms();
        } else {
            left = leftParts.get(0);
        }
        if (rightParts.get(1) != null && leftParts.get(1) != null) {
            if (collected == false) {
                workings.add(HtmlFormatter.fillPlaceholder("Collecting like terms ...", HtmlFormatter.blueTextFormatTwo));
            }
            // Constants end on the right as right constants minus left constants, which matches
            // how the variable terms were moved.
            right = rightParts.get(1).addNegatedExpr(leftParts.get(1));
        } else if (rightParts.get(1) == null) {
            // With no constants on the right, the left side's constants are negated and moved
            // across; with none on either side the right is 0.
            right = leftParts.get(1) == null ? new Expression2("0", true) : leftParts.get(1).negateTerms();
        } else {
            right = rightParts.get(1);
        }

        addStep(workings, left.toString(),right.toString(),op);

        leftSteps = left.resultStrings();
        rightSteps = right.resultStrings();
        addPairedLines(workings, leftSteps, rightSteps, op);

        // The coefficient of the first remaining variable term is what both sides are scaled by; a
        // coefficient of 1 skips the step.
        Expression term1 = left.getTerms().get(0);
        term1.nonConstantPart();
        String nwop;
        double    value = term1.productValue();
        String stPos = ""+value;
        if (value != 1) {
            // flipForSign gives the operator after scaling by value; the message is written only
            // when it differs from op, which the text ties to a negative coefficient.
            nwop = MathTextCleaner.flipForSign(op, value);
            left = left.multiplyAllBy(new Expression (stPos));
            right = right.multiplyAllBy(new Expression(stPos));
            leftSteps = left.resultStrings ();
            rightSteps = right.resultStrings ();
            if (!op.equals(nwop)) {
                workings.add(HtmlFormatter.fillPlaceholder(Numbers.format("Since {0} is a negative number and will divide both sides, {1} changes to {2}",
                        stPos, op, nwop), HtmlFormatter.blueTextFormatTwo));
            }
            addPairedLines(workings, leftSteps, rightSteps, nwop);
            op = nwop;
        }
        // Adjacent repeated lines are dropped, which never changes the last line, so "answer" can
        // read the undeduplicated list's final line.
        map.put("workings", removeAdjacentDuplicates(workings));
        map.put("answer", workings.get(workings.size() - 1));
        // leftside, rightside and equality expose the solved form; solveChained and
        // solveByFactoringOp read "rightside" as the numeric root.
        map.put("leftside", left.toString());
        map.put("rightside", right.toString());
        map.put("equality", op);
        return map;
    }

    /**
     * Solve a linear (in)equality, possibly chained like a &lt; b &lt; c
     * @param eqn chained equation
     * @return Map containing workings and answer
     */
    public static Map<String, Object> solveChained(String eqn) {
        // splitSides gives the sides in order and one operator between each neighbouring pair, so
        // a chain a < b < c yields three sides and two operators.
        Map<String, List<String>> splitmap = splitSides(eqn);
        List<String> sides = splitmap.get("sides");
        List<String> equalities = splitmap.get("equality");
        int len = sides.size();
        String side1 = sides.get(0),
                side2 = sides.get(1);

        // A plain two-sided (in)equality is solved directly, and a single-arrow drawing of the
        // result is appended to its workings.
        if (len == 2) {
            Map<String, Object> map = solveLinear(side1, side2, equalities.get(0));
            ((List<String>)map.get("workings")).add (formatSingle((String)map.get("rightside"), (String)map.get("equality")));
            return map;
        }
        List<String> workings = new ArrayList<>();
        // Only the first three sides and two operators are used; any further links in a longer
        // chain are left out of the result.
        workings.add(sides.get(0) + " " + equalities.get(0) + " "
                + sides.get(1) + " "  + equalities.get(1) + " " + sides.get(2));
        workings.add(HtmlFormatter.fillPlaceholder("Solving the left part ...", HtmlFormatter.blueTextFormatTwo));
        // The chain is solved as two separate linear problems sharing the middle side, and both
        // sets of workings are copied in order.
        Map<String,Object> map1 = solveLinear(sides.get(0), sides.get(1),equalities.get(0));
        List<String> steps = (List<String>) map1.get("workings");
        workings.addAll(steps);
        workings.add(HtmlFormatter.fillPlaceholder("Solving the right part ...", HtmlFormatter.blueTextFormatTwo));
        Map<String,Object> map2 = solveLinear(sides.get(1), sides.get(2),equalities.get(1));
        steps = (List<String>) map2.get("workings");
        workings.addAll(steps);

        double value1 = Numbers.toDouble( map1.get("rightside") );
        double value2 = Numbers.toDouble( map2.get("rightside") );
        String equal1 = (String)map1.get("equality");
        String equal2 = (String)map2.get("equality");
        String lower;
        String upper;
        // The two boundaries are put in ascending order, and their operators are swapped with them
        // so each stays attached to its value.
        if (value1 > value2) {
            lower = "" + value2;
            upper = "" + value1;
            String temp = equal2;
            equal2 = equal1;
            equal1 = temp;
        } else {
            lower = "" + value1;
            upper = "" + value2;
        }
        // The first operator is flipped because the answer reads from the lower value towards the
        // variable. If the halves end as x greater than 2 and x less than 5, the line shows 2.0,
        // the flipped operator, x, the second operator and 5.0.
        String answer = lower + " " + MathTextCleaner.flipInequality(equal1) + " " + map1.get("leftside") + " " + equal2 + " " + upper;
        workings.add(answer);
        String formatted = formatSolutions(lower,equal1,upper,equal2);
        workings.add(formatted);
        // map2 is returned with its workings and answer replaced, so its leftside, rightside and
        // equality entries are those of the right half only.
        map2.put("workings", workings);
        map2.put("answer", answer);
        return map2;
    }

    /**
     * Format single inequality
     * @param side      value
     * @param equality  inequality operator
     * @return          formatted string
     */
    public static String formatSingle (String side, String equality) {
        // An empty second value and operator make formatSolutions draw only one arrow, for a
        // one-sided range.
        return formatSolutions(side, equality,"","");
    }

    /**
     * Format two inequalities
     * @param value1    left value
     * @param equality1 left operator
     * @param value2    right value
     * @param equality2 right operator
     * @return  String filled with format
     */
    public static String formatSolutions(String value1, String equality1, String value2, String equality2) {
        // Values on inclusive operators are wrapped in the black, blue-bold and backtick markup,
        // values on strict operators only in backtick markup, and a value whose operator is empty
        // is left plain.
        if (equality1.contains(MathTextCleaner.EQUAL)) {
            value1 = HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(value1, HtmlFormatter.blackTextFormat), HtmlFormatter.blueBoldFormatTwo);
            value1 = HtmlFormatter.fillPlaceholder(value1,HtmlFormatter.backtickMarkup);
        } else {
            if (!equality1.equals("")) {
                value1 = HtmlFormatter.fillPlaceholder(value1,HtmlFormatter.backtickMarkup);
            }
        }
        if (equality2.contains(MathTextCleaner.EQUAL)) {
            value2 = HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(value2, HtmlFormatter.blackTextFormat), HtmlFormatter.blueBoldFormatTwo);
            value2 = HtmlFormatter.fillPlaceholder(value2,HtmlFormatter.backtickMarkup);
        } else {
            if (!equality2.equals("")) {
                value2 = HtmlFormatter.fillPlaceholder(value2,HtmlFormatter.backtickMarkup);
            }
        }
        // pdng is the run of dashes from TextUtil.pad that forms the arrow shafts on either side
        // of each value.
        String pdng = TextUtil.pad("", "-", 10, true);
        String formatted = "";
        // A greater-type operator draws dashes, the value, then a right arrow; a less-type
        // operator draws a left arrow, the value, then dashes. An operator with neither character
        // adds nothing.
        if (equality1.contains(MathTextCleaner.GREATER_THAN)) {
            formatted += pdng + value1 + HtmlFormatter.fillPlaceholder(
                    HtmlFormatter.fillPlaceholder(pdng + HtmlFormatter.rightArrowMarker, HtmlFormatter.boldMarkup),
                    HtmlFormatter.blueTextFormatTwo);
        } else if (equality1.contains(MathTextCleaner.LESS_THAN)) {
            formatted += HtmlFormatter.fillPlaceholder(
                    HtmlFormatter.fillPlaceholder(HtmlFormatter.leftArrowMarker +  pdng, HtmlFormatter.boldMarkup),
                    HtmlFormatter.blueTextFormatTwo) + value1 + pdng;
        }

        // The second value is appended after the first, so two operators pointing at each other
        // read as an inside range and two pointing apart as outside ranges.
        if (equality2.contains(MathTextCleaner.GREATER_THAN)) {
            formatted += value2 + HtmlFormatter.fillPlaceholder(
                    HtmlFormatter.fillPlaceholder(pdng + HtmlFormatter.rightArrowMarker, HtmlFormatter.boldMarkup),
                    HtmlFormatter.blueTextFormatTwo);
        } else if (equality2.contains(MathTextCleaner.LESS_THAN)) {
            formatted += HtmlFormatter.fillPlaceholder(
                    HtmlFormatter.fillPlaceholder(HtmlFormatter.leftArrowMarker +  pdng, HtmlFormatter.boldMarkup),
                    HtmlFormatter.blueTextFormatTwo) + value2 + pdng;
        }
        return formatted;
    }

    /**
     * Solve equation of type ax^2+bx+c=d by completing the square.
     * The roots may be complex.
     */
    public static Map<String, Object> solveBySquare(String eqn) {
        return solveBySquareOp (eqn, "=");
    }

    /**
     * Solves op over ax^2+bx+c by completing the square. It moves every term to the left, makes
     * the leading coefficient positive and 1, and moves the constant to the right. It then adds
     * (b/2)^2, takes square roots and subtracts b/2. Every return path stores flag 1.
     */
    public static Map<String, Object> solveBySquareOp(String eqn, String op) {
        double value1 = 0,value2 = 0;
        List<String> workings = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        int flag = 0;
        // Defaults go into the map first; the map holds the live workings list, so every line
        // appended later is visible without another put.
        map.put("flag", flag);
        map.put("workings", workings);
        map.put("answer", "");
        map.put("value1", 0);
        map.put("value2", 0);
        // The text is split at a literal "=", so an inequality reaches here written with "=" and
        // its real operator passed in op.
        String [] proparts = eqn.split(Pattern.quote ("="));
        int plen = proparts.length;
        Expression2 left;
        // With no "=" the right side is taken as 0.
        if (plen == 1) {
            left = new Expression2(proparts[0], true);
            addStep(workings, left.toString(),"0",op);
        } else {
            left = new Expression2 (proparts[0], true);
            Expression2 right = new Expression2 (proparts[1], true);
            addStep(workings, left.toString(),right.toString(),op);
            // The right side is subtracted from the left unless it is the constant 0, leaving the
            // form expression op 0.
            if (!right.isConstant() || (right.constantValue() != 0)) {
                left = left.addNegatedExpr(right);
            }
        }
        // The heading is inserted at index 0 after the rearrangement, so it shows the combined
        // left side above the earlier working lines.
        workings.add(0, HtmlFormatter.fillPlaceholder("Solving " + left.toString() + " " + op + " 0 by ", HtmlFormatter.blueTextFormatTwo)
                + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder("Completing the Square Method", HtmlFormatter.boldMarkup), HtmlFormatter.purpleTextFormat));
        // 1. Rewriting quadratic as Ax^2 + Bx + C = 0
        String oldvars = left.variables().get(0);
        List<String> answers = left.resultStrings();
        left.sortByExponent (oldvars);

        addSuffixedLines(workings, answers, "0", op);
        List<Double> vals = left.coefficients();
        List<Integer> powers = left.exponents();
        // (2) make the leading coefficient positive
        if (vals.get(0) < 0) {
            left = left.multiplyTerm(new Expression("-1"));
            addStep(workings, HtmlFormatter.fillPlaceholder("Multiplying both sides by -1 ...", HtmlFormatter.blueTextFormatTwo), "", "");
            addStep(workings, left.toString(), "-1*0", op);
            answers = left.resultStrings ();
            addSuffixedLines(workings, answers, "0", op);
            vals = left.coefficients();
            op = MathTextCleaner.flipInequality (op);
        }
        // The inequality is solved as an equation first; the range is chosen afterwards by
        // explainSolutions.
        if (! op.equals ("=")) {
            workings.add(HtmlFormatter.fillPlaceholder("Temporarily replacing the " + op + " by = ...", HtmlFormatter.blueTextFormatTwo));
        }
        // Keeps the normalised left side before the constant is moved. explainSolutions tests its
        // test point (x = 0 unless 0 is a boundary) against this full expression.
        Expression2 rightdummy = left.clone();
        // degree counts terms, not the highest exponent: x^2 - 4 gives 2 and 3x^2 gives 1.
        int degree = vals.size();
        // A single term such as 3x^2 means the only root is 0, counted twice.
        if (degree == 1) {
            // only one term on the left, like x^2 = 0
            String structstr = oldvars + HtmlFormatter.fillPlaceholder("2", HtmlFormatter.superscriptFormat);
            addStep(workings, structstr,"0", "=");
            String structstr1 = oldvars;
            addStep(workings, structstr1,"sqr(0)", "=");
            addStep(workings, structstr1,"0", "=");

            String ret = "0 twice";
            if (! op.equals (MathTextCleaner.EQUAL)) {
                ret = explainSolutions(rightdummy, 0, 0, op, oldvars, workings);
            }

            map.put("flag", flag + 1);
            map.put("answer", ret);
            map.put("value1", 0);
            map.put("value2", 0);
            return map;
        } else {
            // make coeff of highest degree term = 1 by dividing all through by it
            if (vals.get(0) != 1) {
                workings.add(HtmlFormatter.fillPlaceholder("Dividing all through by " + vals.get(0) +
                        " (the coefficient of " + oldvars + "^(2)) ...", HtmlFormatter.blueTextFormatTwo));
                left = left.multiplyAllBy (Expression.of (vals.get(0)));
                String right2 = "0/" + vals.get(0);

                addStep(workings, left.toString(), right2, "=");

                answers = left.resultStrings();
                addEqualityLines (workings, answers, "0");
                vals = left.coefficients();
                // The reference expression is replaced so explainSolutions tests against the form
                // with leading coefficient 1.
                rightdummy = left.clone ();
            }

            // move the constant term to the right side if it exists
            int i = degree - 1;
            Expression2 rightexpr = new Expression2("0", true);
            if (powers.get (i) == 0) {
                workings.add(HtmlFormatter.fillPlaceholder("Moving constant " + vals.get(i) + " to the right ...", HtmlFormatter.blueTextFormatTwo));
                // The constant is negated onto the right side and removed from the left; for x^2 +
                // 6x + 5 the right side becomes -5.
                rightexpr.addNegatedTerm (left.getTerms().get (i));
                left.getTerms().remove(i);
                rightexpr.resultStrings ();
                addAllLines (workings, left.toString(), rightexpr.resultStrings ());
            }

            // With no x term left, only x^2 remains and x = ± square root of the right side. For
            // x^2 - 9 the right side is 9, giving ±3, and an inequality gets boundaries -3 and 3.
            if (left.size() == 1) {
                // toComplex gives the square root as a Complex, which lets a negative right side
                // produce complex roots.
                SqrtFunction sqrt = new SqrtFunction (rightexpr);
                Complex val = sqrt.toComplex();
                String left2 = oldvars;
                String right3 = HtmlFormatter.PLUS_MINUS+"" + sqrt.toString();
                addStep(workings, left2, right3, "=");

                left2 = oldvars;
                right3 = HtmlFormatter.PLUS_MINUS+"" + val;
                addStep(workings, left2, right3, "=");
                String ret = oldvars + " = " + HtmlFormatter.PLUS_MINUS+"" + val;
                if (!op.equals (MathTextCleaner.EQUAL)) {
                    value1 = val.real;
                    value2 = -1.0*value1;
                    ret = explainSolutions(rightdummy, value2, value1, op, oldvars, workings);
                }
                map.put("flag", flag + 1);
                map.put("answer", ret);
                map.put("value1", val.toString());
                map.put("value2", "-" + val.toString());
                return map;
            }
            // complete the square by adding (b/2)^2 to both sides
            List<Double> newvals = left.coefficients();
            workings.add(HtmlFormatter.fillPlaceholder("Make the left side a perfect square by adding the square of " +
                    "half of the coefficient of " + oldvars + " to both sides ...", HtmlFormatter.blueTextFormatTwo));
            String step1 = ("Let kk represents the number to be added to both sides to make the left side a perfect square");
            workings.add(HtmlFormatter.fillPlaceholder(step1 , HtmlFormatter.blueTextFormatTwo));

            // Half the absolute x coefficient is squared. For x^2 + 6x + 5 this is (6.0/2)^(2), so
            // 9 is added and the right side becomes -5 + 9 = 4.
            String part2 = "(" + Math.abs(newvals.get(1)) + "/2)^(2)";
            Expression2 squareTerm = Expression2.fromString(part2);
            squareTerm.flattenTerms();
            step1 = "kk = " + part2;
            workings.add(step1);
            step1 = ("Adding " + part2 + " to both sides ...");
            workings.add(HtmlFormatter.fillPlaceholder(step1, HtmlFormatter.blueTextFormatTwo));

            rightexpr.add(squareTerm);
            // evaluate fills rightexpr.workings.steps, which supplies the right-hand lines written
            // just after.
            rightexpr.evaluate(null);
            left.add(squareTerm);

            addAllLines(workings, left.toString(), rightexpr.workings.steps);

            // sqrExp holds b/2 with its sign, so the left side reads as the square of x plus or
            // minus b/2.
            Expression sqrExp = Expression.fromDouble(newvals.get(1) / 2.0);
            String left3 = "(" + oldvars + sqrExp.toString() + ")^(2)";
            String right3 = rightexpr.toString();
            addStep(workings, left3, right3, "=");
            sqrExp.getSteps();


            // take square root of both sides
            SqrtFunction sqrt = new SqrtFunction (rightexpr);
            Complex val = sqrt.toComplex();
            step1 ="Taking square root of both sides ...";
            workings.add(HtmlFormatter.fillPlaceholder(step1, HtmlFormatter.blueTextFormatTwo));
            left3 = oldvars + sqrExp.toString();
            right3 = HtmlFormatter.PLUS_MINUS+"" + sqrt.toString();
            addStep(workings, left3, right3, "=");
            right3 = HtmlFormatter.PLUS_MINUS+"" + val.toString();
            addStep(workings, left3, right3, "=");
            // The sign of b/2 is flipped so it can be added to ± the root; in the example it
            // becomes -3.
            sqrExp.flipSign();
            left3 = oldvars;
            right3 = sqrExp + HtmlFormatter.PLUS_MINUS+"" + val.toString();
            addStep(workings, left3, right3, "=");

            // Continuing the example, the square root of 4 is 2, so the roots are 2 + (-3) = -1
            // and -2 + (-3) = -5.
            Complex result1 = val.add(sqrExp.signedFirstValue());
            Complex result2 = val.negate().add(sqrExp.signedFirstValue());
            addStep(workings, oldvars, result1 + " and " + result2, "=");
            String ret;
            int wlen = workings.size();
            // For an equation the last line, listing both roots, is the answer.
            step1 = workings.get(wlen-1);
            if (op.equals (MathTextCleaner.EQUAL)) {
                // answer is not solution of inequality
                ret = step1;
            } else {
                // answer is a range of possible values of inequality
                value1 = result1.real;
                value2 = result2.real;
                ret = explainSolutions(rightdummy, value1, value2, op, oldvars, workings);
            }
            map.put("flag", flag + 1);
            map.put("value1", result1.toString());
            map.put("value2", result2.toString());
            map.put("answer", ret);
            return map;
        }
    }

    /**
     * Solve a quadratic equation by factorisation, by formula or by completing the square,
     * whichever succeeds first in that order.
     */
    public static Map<String, Object> solveQuadratic (String eqn) {
        List<String> workings = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        int flag = 0;
        map.put("flag", flag);
        map.put("workings", workings);
        map.put("answer", "");
        map.put("value1", 0);
        map.put("value2", 0);

        List<Integer> counts = new ArrayList<>();
        // All three methods always run; their results are then checked in the order factoring,
        // formula, completing the square, and only the first with flag 1 is copied. If none
        // succeeds, the map keeps flag 0.
        Map<String, Object> map1 = solveByFactoring (eqn);
        Map<String, Object> map2 = solveBySquare (eqn);
        Map<String, Object> map3 = solveByFormula (eqn);

        double flag1 = Numbers.toDouble(map1.get("flag"));
        List<String> lines;
        if (flag1 == 1) {
            lines = (List<String>) map1.get("workings");
            counts.add(lines.size());
            workings.addAll(lines);
            map.put("flag", 1);
            map.put("answer", map1.get("answer"));
            map.put("value1", map1.get("value1"));
            map.put("value2", map1.get("value2"));
        } else if (Numbers.toDouble(map3.get("flag")) == 1) {
            lines = (List<String>) map3.get("workings");
            counts.add(lines.size());
            workings.addAll(lines);
            map.put("flag", 1);
            map.put("answer", map3.get("answer"));
            map.put("value1", map3.get("value1"));
            map.put("value2", map3.get("value2"));
        } else if (Numbers.toDouble(map2.get("flag")) == 1) {
            lines = (List<String>) map2.get("workings");
            counts.add(lines.size());
            workings.addAll(lines);
            map.put("flag", 1);
            map.put("answer", map2.get("answer"));
            map.put("value1", map2.get("value1"));
            map.put("value2", map2.get("value2"));
        }
        return map;
    }

    /**
     * Solve quadratic equation of type ax^2 + bx + c = d by factorisation
     */
    public static Map<String, Object> solveByFactoring(String eqn) {
        return solveByFactoringOp (eqn, "=");
    }

    /**
     * Solves op over ax^2+bx+c by factorisation. It normalises like solveBySquareOp and divides
     * out the highest common factor of the coefficients. It then gets the factors from
     * factorizeSteps and solves each factor = 0 with solveLinear. It returns with flag 0 when
     * factorizeSteps yields only one factor.
     */
    public static Map<String, Object> solveByFactoringOp(String eqn, String op) {
        Map<String, Object> map = new LinkedHashMap<>();
        double value1 = 0,value2 = 0;
        List<String> workings = new ArrayList<>();
        int flag = 0;
        map.put("flag", flag);
        map.put("workings", workings);
        map.put("answer", "");
        map.put("value1", 0);
        map.put("value2", 0);
        String [] proparts = eqn.split(Pattern.quote ("="));
        int plen = proparts.length;
        Expression2 left;
        if (plen == 1) {
            left = new Expression2(proparts[0], true);
            addStep(workings, left.toString(),"0",op);
        } else {
            left = new Expression2 (proparts[0], true);
            Expression2 right = new Expression2 (proparts[1], true);
            addStep(workings, left.toString(),right.toString(),op);
            if (!right.isConstant() || (right.constantValue() != 0)) {
                left = left.addNegatedExpr(right);
            }
        }
        workings.add(0, HtmlFormatter.fillPlaceholder("Solving " + left.toString() + " " + op + " 0 by ", HtmlFormatter.blueTextFormatTwo)
                + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder("Factorization Method", HtmlFormatter.boldMarkup), HtmlFormatter.purpleTextFormat));
        // 1. Rewriting quadratic as Ax^2 + Bx + C = 0
        String oldvars = left.variables().get(0);
        List<String> answers = left.resultStrings();
        left.sortByExponent (oldvars);

        addSuffixedLines(workings, answers, "0", op);
        List<Double> vals = left.coefficients();
        // (2) make the leading coefficient positive
        if (vals.get(0) < 0) {
            // Multiplying by -1 reverses the inequality, so the operator is flipped together with
            // the coefficients.
            op = MathTextCleaner.flipInequality (op);
            left = left.multiplyTerm(new Expression("-1"));
            addStep(workings, HtmlFormatter.fillPlaceholder("Multiplying both sides by -1 ...", HtmlFormatter.blueTextFormatTwo), "", "");
            addStep(workings, left.toString(), "-1*0", op);
            answers = left.resultStrings ();
            addSuffixedLines(workings, answers, "0", op);
            vals = left.coefficients();
        }

        // (3) divide out the highest common factor of the coefficients
        int factor = Numbers.highestCommonFactor(vals);
        if (factor > 1) {
            left = left.multiplyAllBy(new Expression(""+factor));
            workings.add(HtmlFormatter.fillPlaceholder("Dividing all through by the highest common factor " + factor + " ...", HtmlFormatter.blueTextFormatTwo));
            addStep(workings, left.toString(),"0/" + factor, op);
            answers = left.resultStrings ();
            addStep(workings, left.toString(),"0", op);
        }
        Expression leftexpr;
        String line;
        List<Expression2> termlist;
        // A single term such as x^2 has the root 0 only.
        if (left.size() == 1) {
            leftexpr = left.getTerms().get(0);
            leftexpr.productValue();
            String structstr = oldvars  + HtmlFormatter.fillPlaceholder("2", HtmlFormatter.superscriptFormat) + " = 0";
            workings.add(structstr);
            structstr = oldvars + " = 0";
            workings.add(structstr);

            String ret = "0";
            if (! op.equals (MathTextCleaner.EQUAL)) {
                ret = explainSolutions(left, 0, 0, op, oldvars, workings);
            }
            map.put("flag", flag + 1);
            map.put("answer", ret);
            map.put("value1", 0);
            map.put("value2", 0);
            return map;
        } else if (left.size() == 2) {
            Map<String, Object> map2 = left.factorizeSteps();
            termlist = (List<Expression2>) map2.get("factors");
            Expression jointerm = (Expression)map2.get("jointerm");
            // Returning here keeps flag 0 and no answer, which tells solveQuadratic and
            // solveWithFallback to try another method.
            if (termlist.size() == 1) {
                // not factorizable
                return map;
            } else {
                line = Expression2.ofTerm(jointerm).toString();
                addStep(workings, line,"0", op);
            }
        } else {
            // factorise by two numbers whose product = a*c and sum = b
            Map<String, Object> map2 = left.factorizeSteps();
            termlist = (List<Expression2>) map2.get("factors");
            Expression jointerm = (Expression)map2.get("jointerm");
            if (termlist.size() == 1) {
                // not factorizable
                return map;
            } else {
                List<Double> vals2 = left.coefficients();
                // Coefficients are converted to int for the factor-pair search. For x^2 + 5x + 6
                // it looks for numbers with product 6 and sum 5 and finds 2 and 3.
                Map<String, Object> twinmap = findFactorPairs(Numbers.toInt(vals2.get(0)),Numbers.toInt(vals2.get(1)), Numbers.toInt(vals2.get(2)));
                double product = vals2.get(0)*vals2.get(2);
                double sum = vals2.get(1);
                workings.add(HtmlFormatter.fillPlaceholder("Extract 2 numbers from the equation as follows ...", HtmlFormatter.blueTextFormatTwo));
                line = "product = " + HtmlFormatter.fillPlaceholder(" (coefficient of " + oldvars + "^(2))", HtmlFormatter.blueTextFormatTwo) + " * " + HtmlFormatter.fillPlaceholder
                        (" (constant)", HtmlFormatter.blueTextFormatTwo) + " = " + vals2.get(0) + "*" + vals2.get(2) + " = " + product;
                workings.add(line);
                line = "sum = " + HtmlFormatter.fillPlaceholder(" (coefficient of " + oldvars + ")", HtmlFormatter.blueTextFormatTwo) + " = " + sum;
                workings.add(line);
                workings.add(HtmlFormatter.fillPlaceholder("Now we look for two numbers whose product = " + product + " and sum = " + sum + " ...", HtmlFormatter.blueTextFormatTwo));
                line = twinmap.get("steps").toString();
                List<Integer> numbers = (List<Integer>) twinmap.get("numbers");
                workings.add(line);
                // The x term is split into the two found numbers times x, as in rewriting 5x as 2x
                // + 3x.
                line = "Substituting " + vals2.get(1) + oldvars + " by " + Expression.fromString(numbers.get(0)+"*"+oldvars) + " and " +
                        Expression.fromString(numbers.get(1)+"*"+oldvars);
                workings.add(HtmlFormatter.fillPlaceholder(line, HtmlFormatter.blueTextFormatTwo));
                line = vals2.get(0) + "*" + oldvars + "^(2)";
                Expression2 leftA = new Expression2(line );
                leftA.addTerm(new Expression(numbers.get(0)+"*" + oldvars));
                line = numbers.get(1) + "*" + oldvars;
                Expression2 leftB = new Expression2(line );
                leftB.addTerm(new Expression(vals2.get(2)+""));
                // added is the four-term form such as x^2 + 2x + 3x + 6, built from leftA and
                // leftB, and its term at index 1 decides the grouping shown next.
                Expression2 added = leftA.clone().add(leftB.clone());
                added.flattenTerms();
                added.removeZeroTerms();
                line = added.toString();
                addStep(workings, line,"0", op);
                // factorise added above
                workings.add(HtmlFormatter.fillPlaceholder("Factorising ...", HtmlFormatter.blueTextFormatTwo));
                Expression2 eI = termlist.get(0);
                leftexpr = eI.getTerms().get(1);
                eI = termlist.get(1);
                Expression rightexpr = eI.getTerms().get(0);
                leftexpr = leftexpr.clone();
                rightexpr = rightexpr.clone();
                // The second term of the first factor times the first term of the second factor is
                // compared with added's second term. If they match, the first factor is the shared
                // bracket; otherwise the second factor is, so the grouping line follows the term
                // order in added.
                Expression testExpr = leftexpr.times (rightexpr);
                testExpr.getSteps();
                String testStr = Expression2.ofTerm(termlist.get(1).getTerms().get(0)).toString();
                testStr += "(" + termlist.get(0).toString() + ")";
                testStr += termlist.get(1).getTerms().get(1).toString();
                testStr += "(" + termlist.get(0).toString() + ")";
                if (! testExpr.equals (added.getTerms().get(1))) {
                    testStr = Expression2.ofTerm(termlist.get(0).getTerms().get(0)).toString();
                    testStr += "(" + termlist.get(1).toString() + ")";
                    testStr += termlist.get(0).getTerms().get(1).toString();
                    testStr += "(" + termlist.get(1).toString() + ")";
                }
                addStep(workings, testStr,"0", op);
                addStep(workings, Expression2.ofTerm(jointerm).toString(),"0", op);
            }
        }
        if (!op.equals("=")) {
            line =HtmlFormatter.fillPlaceholder("Temporarily replacing the " + op + " by = ...", HtmlFormatter.blueTextFormatTwo);
            workings.add(line);
        }
        Map<String, Object> firstSolution;
        Map<String, Object> secondSolution;
        // Each factor is set to 0 and solved as a linear equation; its rightside is the root.
        firstSolution = solveLinear(termlist.get(0).toString(), "0", "=");
        secondSolution = solveLinear(termlist.get(1).toString(), "0", "=");
        line = HtmlFormatter.fillPlaceholder("Equating " + termlist.get(0).toString() + " to 0 ...", HtmlFormatter.blueTextFormatTwo);
        workings.add(line);
        workings.addAll((List<String>) firstSolution.get("workings"));
        line = HtmlFormatter.fillPlaceholder("Equating " + termlist.get(1).toString() + " to 0 ...", HtmlFormatter.blueTextFormatTwo);
        workings.add(line);
        workings.addAll((List<String>) secondSolution.get("workings"));
        value1 = Numbers.toDouble(firstSolution.get("rightside"));
        value2 = Numbers.toDouble(secondSolution.get("rightside"));
        // Equal roots are reported once with "twice".
        if (value1 == value2) {
            line = oldvars + " = " + value1 + " twice " ;
        } else {
            line = oldvars + " = " + value1 + " and " + value2;
        }
        workings.add(line);
        String ret = "";
        if (op.equals (MathTextCleaner.EQUAL)) {
            // For an equation the answer joins the final lines of the two linear solutions.
            ret = firstSolution.get("answer").toString() + " and " + secondSolution.get("answer").toString();
        } else {
            // For an inequality the normalised left side is the expression tested at the chosen
            // point.
            ret = explainSolutions(left, value1, value2, op, oldvars, workings);
        }
        map.put("flag", flag + 1);
        map.put("answer", ret);
        map.put("value1", value1);
        map.put("value2", value2);
        return map;

    }

    /**
     * Solve quadratic equation of type ax^2 + bx + c = d by formula method
     */
    public static Map<String, Object> solveByFormula(String eqn) {
        return solveByFormulaOp (eqn, "=");
    }

    /**
     * x = (-b +/- sqr(b^2 - 4*a*c))/(2*a)
     * @param eqn string equation
     * @return  Results Map
     */
    public static Map<String, Object> solveByFormulaOp(String eqn, String op) {
        List<String> workings = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        int flag = 0;
        map.put("flag", flag);
        map.put("workings", workings);
        map.put("answer", "");
        map.put("value1", 0);
        map.put("value2", 0);
        String [] proparts = eqn.split(Pattern.quote ("="));
        int plen = proparts.length;
        Expression2 left;
        if (plen == 1) {
            left = new Expression2(proparts[0], true);
            addStep(workings, left.toString(),"0","=");
        } else {
            left = new Expression2 (proparts[0], true);
            Expression2 right = new Expression2 (proparts[1], true);
            addStep(workings, left.toString(),right.toString(),op);
            if (!right.isConstant() || (right.constantValue() != 0)) {
                left = left.addNegatedExpr(right);
            }
        }
        workings.add(0, HtmlFormatter.fillPlaceholder("Solving " + left.toString() + " = 0 by ", HtmlFormatter.blueTextFormatTwo)
                + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder("Formula Method", HtmlFormatter.boldMarkup), HtmlFormatter.purpleTextFormat));
        // 1. Rewriting quadratic as Ax^2 + Bx + C = 0
        String oldvars = left.variables().get(0);
        List<String> answers = left.resultStrings();
        left.sortByExponent (oldvars);

        addSuffixedLines(workings, answers, "0", op);
        List<Double> vals = left.coefficients();
        List<Integer> powers = left.exponents ();
        String line;
        // degree counts terms, so a value below 3 means the x term, the constant or both are
        // missing.
        int degree = vals.size();
        // (1) handle ax^2 + bx + c = 0
        workings.add(HtmlFormatter.fillPlaceholder("Given a quadratic equation:", HtmlFormatter.blueTextFormatTwo));
        workings.add("ax^(2) + bx + c = 0");
        line = "x = (-b"+HtmlFormatter.PLUS_MINUS+"sqr(b^(2)-4*a*c))/(2*a)";
        workings.add(line);
        workings.add(HtmlFormatter.fillPlaceholder("So ...", HtmlFormatter.blueTextFormatTwo));
        // Missing terms are added with zero coefficients so a, b and c can be read by position.
        // x^2 - 4 becomes x^2 + 0x - 4, giving a = 1, b = 0, c = -4.
        if (degree < 3) {
            // add the missing terms with zero coefficients
            if (!powers.contains(1)) {
                left.addTerm(Expression.fromString("0*"+oldvars));
            }
            if (!powers.contains(0)) {
                left.addTerm(Expression.fromString("0"));
            }
            left.sortDescending ();
            workings.add(HtmlFormatter.fillPlaceholder("Fine-tuning the question ...", HtmlFormatter.blueTextFormatTwo));
            addStep(workings, left.toString(),"0", op);
        }

        // (2) a, b and c are the coefficients
        List<Double> terms = left.coefficients();
        double a = terms.get(0);
        double b = terms.get(1);
        double c = terms.get(2);
        // divisor is 2a, the common denominator of both roots.
        double divisor = a*2.0;
        line = Numbers.format(oldvars + " = (-({1})"+HtmlFormatter.PLUS_MINUS+"sqr(({1})^(2)-4*({0})*({2})))/(2*{0})", a, b, c);
        workings.add(line);
        // The discriminant b^2 - 4ac is evaluated through Expression2 so that its steps are
        // recorded in leftpart.workings.steps.
        Expression2 leftpart = new Expression2(Numbers.format("({1})^(2)-4*({0})*({2})", a, b, c), true);
        double num2 = leftpart.evaluate(null);
        String answer = "";
        String leftsol;
        String rightsol;
        String frontSide = "(-"+b+HtmlFormatter.PLUS_MINUS+"sqr(";
        String trailSide = "))/"+divisor;
        // Each discriminant step is wrapped as (-b ± sqr(step))/2a, giving one line per step.
        addAllLines(workings, oldvars, ExpressionText.wrapAll(frontSide,
                leftpart.workings.steps, trailSide));
        // A non-negative discriminant gives two real roots. For x^2 - 4 it is 16 and its root 4,
        // so the roots are (0+4)/2 = 2 and (0-4)/2 = -2.
        if (num2 >= 0) {
            double num3 = Math.sqrt(Math.abs(num2));
            String leftstr = Numbers.format ("(-({0})+{1})/({2})", b, num3, divisor);
            String rightstr = Numbers.format ("(-({0})-{1})/({2})", b, num3, divisor);
            Expression2 leftend = new Expression2(leftstr, true);
            Expression2 rightend = new Expression2(rightstr, true);
            leftsol = "" + leftend.evaluate(null);
            rightsol = "" + rightend.evaluate(null);
            List<String> list1 = new ArrayList<>();
            addPairedLines(list1, leftend.workings.steps, rightend.workings.steps, " and ");
            addAllLines(workings, oldvars, list1);

        } else {
            // complex roots
            double num3 = Math.sqrt(Math.abs(num2));
            String leftstr = Numbers.format ("(-({0})+{1}i)/({2})", b, num3, divisor);
            String rightstr = Numbers.format ("(-({0})-{1}i)/({2})", b, num3, divisor);
            Expression2 leftend = new Expression2(leftstr, true);
            Expression2 rightend = new Expression2(rightstr, true);
            List<String> right1 = leftend.resultStrings ();
            List<String> right2 = rightend.resultStrings ();
            List<String> list1 = new ArrayList<>();
            addPairedLines(list1, right1, right2, " and ");
            addAllLines(workings, oldvars, list1);
            leftsol = leftend.toString();
            rightsol = rightend.toString();
        }
        // The final line names both roots and is also returned as the answer.
        answer = oldvars + " = " + leftsol + " and " + rightsol;
        workings.add(answer);
        map.put("flag", flag + 1);
        map.put("answer", answer);
        map.put("value1", leftsol);
        map.put("value2", rightsol);
        return map;
    }

    /**
     * Solve a quadratic (in)equality by factorisation, falling back to completing the square.
     */
    public static Map<String, Object> solveWithFallback(String eqn) {
        // Only the first two sides and the first operator are used.
        Map<String, List<String>> splitmap = splitSides(eqn);
        List<String> sides = splitmap.get("sides");
        List<String> equalities = splitmap.get("equality");
        sides.size();
        String side1 = sides.get(0),
                side2 = sides.get(1);
        String equal = equalities.get(0);
        // The sides are joined with "=" because the solvers split on "=", and the real operator
        // travels separately in equal.
        Map<String, Object> map = solveByFactoringOp (side1 + "=" + side2, equal);
        int intgr = Numbers.toInt(map.get("flag"));
        // A flag of 0 means factorisation found no factors, so completing the square is used
        // instead.
        if (intgr == 0) {
            map = solveBySquareOp (side1 + "=" + side2, equal);
        }
        return map;
    }

    /**
     * Remove adjacent duplicates in a Collection
     * @param list  Collection
     * @return      processed List
     */
    public static List<String> removeAdjacentDuplicates(List<String> list) {
        // A list of items, excluding equal adjacent items
        List<String> ret = new ArrayList<>();
        // buff starts empty, so leading empty strings are also dropped. ["a","a","b","a"] becomes
        // ["a","b","a"], and a null element makes str.equals throw NullPointerException.
        String buff = "";
        for (String str : list) {
            if (!str.equals(buff)){
                ret.add(str);
            }
            buff = str;
        }
        return ret;
    }


    /**
     * Solve a system of equations by substitution
     */
    public static Map<String, Object> solveSystem(String[] options) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<String> workings = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        map.put("answer", "");
        map.put("workings", workings);
        map.put("values", values);

        List<String> unknowns = new ArrayList<>();
        List<Equation> equations = new ArrayList<>();
        List<Integer> numUnknowns = new ArrayList<>();
        Map<Integer, Integer> eqnUnknowns = new LinkedHashMap<>();
        // Empty strings are removed from the input, so blank entries do not count as equations.
        List<String> list = Numbers.toList(options);
        list.removeAll(Numbers.toList(new String[]{""}));
        options = Numbers.toStringArray(list);
        int vlen = options.length;
        String plural = "";
        if (vlen < 2) {
            plural = "";
        } else {
            plural = "s";
        }
        String ptxt = "";
        ptxt += Numbers.format("Solving a system of {0} equation{1} by",
                vlen, plural);
        workings.add(HtmlFormatter.fillPlaceholder(ptxt, HtmlFormatter.blueTextFormatTwo) +
                HtmlFormatter.fillPlaceholder(" Substitution Method", HtmlFormatter.purpleTextFormat));
        String strEqn;
        String simpEqn = "";
        Equation varEqn;
        int polydeg;
        int numEqns = 0;
        // Each equation is parsed, numbered, and its numeric label appended to the last working
        // line it produced.
        for (int i = 0; i < vlen; i++) {
            simpEqn = options[i];
            numEqns += 1;
            varEqn = new Equation(simpEqn);

            // number the equation
            varEqn.setEqnNumber(numEqns);
            workings.addAll(varEqn.getWorkings());
            strEqn = workings.get(workings.size() - 1);
            strEqn += HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(numEqns, HtmlFormatter.equationLabelFormat), HtmlFormatter.blueTextFormatTwo);
            workings.set(workings.size() - 1, strEqn);
            equations.add(varEqn);
            List<String> variables = varEqn.unknowns();
            polydeg = varEqn.maxDegree();
            // The weight is the number of unknowns plus (highest degree - 1) times the number of
            // equations. With two equations, a linear one in x and y weighs 2 and a quadratic in x
            // alone weighs 1 + 1*2 = 3.
            int varCount = variables.size() + (polydeg - 1) * vlen;
            numUnknowns.add(varCount);
            unknowns.addAll(variables);
            eqnUnknowns.put(i,varCount);
            // An equation with a weight of 0 ends the method with an empty answer.
            if (varCount == 0) {
                return map;
            }
        }

        List<String> unique_unknowns = Numbers.distinct(unknowns);
        // The number of distinct unknowns must equal the number of equations, or the method
        // returns with an empty answer.
        if (unique_unknowns.size() != vlen) {
            return map;
        }
        List<Pair<Integer, Integer>> sortedEqns = Numbers.toPairs(eqnUnknowns);
        // Equations are ordered by ascending weight, so the simplest are substituted first.
        // Collections.sort is stable, so ties keep the order toPairs gives.
        Collections.sort(sortedEqns, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
                return o1.second.compareTo(o2.second);
            }
        });
        Map<String, Expression2> exprs;
        Map<String, Integer> eqnIndices;
        Pair<Integer, Integer> paired;
        int eqnIndex = -1;
        List<String> left_keys;
        int max_unknowns;
        // Passes alternate direction: even passes walk the sorted list from index 0 upwards and
        // odd passes from vlen - 1 downwards, so with three equations the order is 0,1,2 then
        // 2,1,0.
        int[] eqsArray = {0, vlen - 1};
        int[] deltaeqsArray = {1, -1};
        int valIndex;
        int changed = 1;
        int iterations = 0;
        // Passes are capped at 2 * vlen^2, so three equations allow at most 18 passes.
        int maxUnknowns = Numbers.toInt(Math.pow(vlen,2.0)) * 2;
        // alternate the order of substitution on each pass
        while (changed != 0 && iterations < maxUnknowns) {
            int nwdx = iterations % 2;
            valIndex = eqsArray[nwdx];
            int dvalIndex = deltaeqsArray[nwdx];
            iterations++;
            changed = 0;
            // The substitution tables restart empty on each pass, so an equation only sees the
            // rearranged forms of equations already processed in the same pass.
            exprs = new LinkedHashMap<>();
            eqnIndices = new LinkedHashMap<>();
            left_keys = new ArrayList<>();

            for (int i = 0; i < vlen; i++) {
                paired = sortedEqns.get(valIndex + i * dvalIndex);
                eqnIndex = paired.first;
                max_unknowns = paired.second.intValue();
                varEqn = equations.get(eqnIndex);
                varEqn.unknowns().size();
                List<String> eqnworkings = varEqn.substituteAndSolve(left_keys, exprs, eqnIndices, numEqns);
                workings.addAll(eqnworkings);
                left_keys.add(varEqn.left.toString());
                // The equation's left side becomes a key and a clone of its right side the value,
                // so later equations in this pass can substitute it.
                exprs.put(varEqn.left.toString(), varEqn.right.clone());
                eqnIndices.put(varEqn.left.toString(), varEqn.getEqnNumber());

                // numEqns counts the numbered equations written so far
                if (varEqn.changed) {
                    numEqns++;
                }

                // check whether all eqns are solved
                if (! varEqn.solved) {
                    changed = 1;
                }
            } // end for eqns
        } // end while eqns not all solved
        String strAnswers = "";
        // Answers are listed in the original input order, not the sorted order, rounded to
        // MathTextCleaner.scale.
        for (int i = 0; i < vlen; i++) {
            varEqn = equations.get(i);
            if (i == 0) {
                strAnswers = varEqn.toRoundedString(MathTextCleaner.scale);
            } else {
                strAnswers += ", " + varEqn.toRoundedString(MathTextCleaner.scale);
            }
        }
        List<String> list1 = ExpressionText.normalizeSigns (workings);
        list1.add(strAnswers);
        map.put("answer", strAnswers);
        // "values" is replaced by the list of Equation objects, so callers get those, not the
        // empty map stored at the start.
        map.put("values", equations);
        map.put("workings", list1);
        return map;
    }

    /**
     * Split an equation or inequality into its sides and its (in)equality operators
     * @param options   equation text
     * @return          Map with the "sides" and the "equality" operators
     */
    public static Map<String, List<String>> splitSides(String options) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        List<String> sides = new ArrayList<>();
        List<String> equalities = new ArrayList<>();
        int len = options.length();
        String charstr, strside = "", equality = "";
        // Less-than and greater-than characters accumulate as a pending operator. An equals
        // character closes the current side with that operator plus "=". Any other character first
        // closes the side if an operator is pending. For 1<2x+3<=7 the sides are 1, 2x+3 and 7,
        // with the operators in between.
        for (int i = 0; i < len; i++) {
            charstr = options.charAt(i) + "";
            if ((charstr.equals(MathTextCleaner.GREATER_THAN)) || (charstr.equals(MathTextCleaner.LESS_THAN))){
                equality += charstr;
            } else if (charstr.equals(MathTextCleaner.EQUAL)) {
                equalities.add(equality + charstr);
                sides.add(strside);
                strside = "";
                equality = "";
            } else {
                if (!equality.equals("")) {
                    equalities.add(equality);
                    sides.add(strside);
                    strside = "";
                    equality = "";
                }
                strside += charstr;
            }
        }
        // The text after the last operator is always added, so text with no operator gives one
        // side and no operators.
        sides.add(strside);
        map.put("sides", sides);
        map.put("equality", equalities);
        return map;
    }

    public static void addStep(List<String> workings, String left,String right,String op) {
        // With an empty op and right side, as used for message lines, the line is the left text
        // followed by two spaces.
        workings.add(left + " " + op + " " + right);
    }
    public static void addAllLines(List<String> workings, String left, List<String> right) {
        // Writes one line per right-hand entry, each starting with the same left text and "=".
        addJoinedLines(workings, left, right, "=");
    }
    public static void addJoinedLines(List<String> workings, String left, List<String> right, String op) {
        int len = right.size();
        for (int i = 0; i < len; i++) {
            workings.add(left + " " + op + " " + right.get(i));
        }
    }

    public static void addEqualityLines(List<String> workings, List<String> left, String right) {
        // Writes one line per left-hand entry, each ending with "=" and the same right text.
        addSuffixedLines (workings, left, right, "=");
    }
    public static void addSuffixedLines(List<String> workings, List<String> left, String right, String op) {
        int len = left.size();
        for (int i = 0; i < len; i++) {
            workings.add(left.get(i) + " " + op + " " + right);
        }
    }
    /**
     * An empty list is padded with one empty string, which changes the caller's list. The shorter
     * list then repeats its last entry, so three left steps and one right step give three lines.
     */
    public static void addPairedLines(List<String> workings, List<String> left, List<String> right, String op) {
        int len, len2, len1 = left.size();
        if (len1 == 0) {
            left.add("");
        }
        len2 = right.size();
        if (len2 == 0) {
            right.add("");
        }
        len1 = left.size();
        len2 = right.size();
        len = len1 < len2 ? len2 : len1;
        for (int i = 0; i < len; i++) {
            workings.add(left.get(Math.min(i,len1-1)) + " " + op + " " + right.get(Math.min(i,len2-1)));
        }
    }

    /**
     * Solve a system of equations given as an array
     */
    public static Map<String, Object> solveSystemArray(String[] options) {
        // Delegates to solveSystem unchanged.
        return solveSystem(options);
    }

    /**
     * Find two numbers whose product is equal to n1*n3 and whose sum is equal to n2
     * @param n1    coefficient of the squared term
     * @param n2    required sum
     * @param n3    constant term
     * @return  Map with the numbers found and a table of the tried factor pairs
     */
    public static Map<String, Object> findFactorPairs(int n1, int n2, int n3) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Integer> numbers= new ArrayList<>();
        int product = n1*n3;
        List<String> colleft = new ArrayList<>();
        List<String> colmid = new ArrayList<>();
        List<String> colright = new ArrayList<>();
        Map<String, List<String>> tablemap = new LinkedHashMap<>();
        String s1 = "Factors of " + product;
        // Each divisor and its partner abs(product)/divisor form one pair, and done keeps the
        // partner from being processed again. For 6 this yields the pairs 1 and 6 and 2 and 3.
        List<Integer> factors = MathTextCleaner.divisorsOf(product);
        int len = factors.size();
        List<Integer> done = new ArrayList<>();
        int fact1, fact2, other1, other2, tmp, sum1, sum2;
        int abs_value = Math.abs(product);
        for (int i = 0; i < len; i++) {
            fact1 = factors.get(i);
            if (!done.contains(fact1)) {
                done.add(fact1);
                fact2 = abs_value / fact1;
                done.add(fact2);
                other1 = fact1 * -1;
                other2 = fact2 * -1;
                // A negative product needs opposite signs, so the rows become (-fact1, fact2) and
                // (fact1, -fact2). For x^2 - x - 6 the pair 2 and 3 gives -2 + 3 = 1 and 2 + (-3)
                // = -1, which matches the required sum of -1.
                if (product < 0) {
                    // negative product: the pairs are (-fact1, fact2) and (fact1, -fact2)
                    tmp = other1;
                    other1 = fact1;
                    fact1 = tmp;
                }
                sum1 = fact1 + fact2;
                sum2 = other1 + other2;
                String wrongMark = HtmlFormatter.imageTag(HtmlFormatter.wrongImage);
                String firstMark;
                String secondMark;
                // A matching row adds its two numbers to the list, and the caller reads indices 0
                // and 1 as the split of the x term.
                if (sum1 == n2) {
                    numbers.add(fact1);
                    numbers.add(fact2);
                    firstMark = HtmlFormatter.imageTag(HtmlFormatter.correctImage);
                    secondMark = wrongMark;
                } else if (sum2 == n2) {
                    numbers.add(other1);
                    numbers.add(other2);
                    secondMark = HtmlFormatter.imageTag(HtmlFormatter.correctImage);
                    firstMark = wrongMark;
                } else {
                    firstMark = wrongMark;
                    secondMark = firstMark;
                }
                // Both sign variants of each pair are written as table rows with their sum and a
                // correct or wrong mark.
                colleft.add(fact1 + " and " + fact2);
                colmid.add("" + sum1);
                colright.add(firstMark);
                colleft.add(other1 + " and " + other2);
                colmid.add("" + sum2);
                colright.add(secondMark);
            }
        }

        tablemap.put(s1, colleft);
        tablemap.put("Sum of factors", colmid);
        tablemap.put("Is sum equal to " + n2 + "?", colright);
        map.put("numbers", numbers);
        // Keys of the LinkedHashMap are the column headings, so the columns appear in insertion
        // order.
        map.put("steps", HtmlFormatter.buildTable(tablemap));
        return map;
    }

}
