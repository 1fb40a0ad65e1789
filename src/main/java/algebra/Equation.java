/*
 * Models an equation or inequality as two parsed expression sides and turns solving work into
 * lists of display lines, most of them HTML-formatted. The solving methods change left and right
 * in place and return the lines they produced, which callers append to their own lists. solveFor
 * is the main pipeline: cross multiplication, moving terms across, removing root terms by raising
 * powers, then completing the square or undoing a power. substituteAndSolve and solveOthers use
 * solveFor inside a numbered system of equations, keeping state in eqnNumber, simplified, solved
 * and changed. findTurningPoints and evaluate differentiate the right side, treating the left as
 * the dependent variable.
 */
package algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.numeric.TextUtil;
import app.numeric.Numbers;
import math2.Complex;
import math2.SqrtFunction;

/**
 * Instances are mutable and most methods rewrite left and right as they go, so a caller that still
 * needs the starting form must take a clone or its text first.
 */
public class Equation {

    /**
     * Chooses which side a term search or term move acts on; for BOTH, indexOfTermFrom numbers the
     * left terms and then the right terms as one range, and clearSide does nothing.
     */
    public enum Side {
        LEFT,
        RIGHT,
        BOTH
    }

    /**
     * Used by separateTerms to decide which terms end up on the left: every term, any term with an
     * unknown, or only terms holding the given variable.
     */
    public enum TermFilter {
        ALL_TERMS,
        ALL_UNKNOWNS,
        ONE_UNKNOWN
    }

    /**
     * Set by the constructor: EQUATION only when the separator is exactly "=", INEQUALITY for any
     * other operator found.
     */
    public enum EquationType {
		EQUATION,
		INEQUALITY
    }
    
    /**
     * Operator text found in the input; toString and the working lines also join the sides with
     * it, so it must stay the text findOperator returned.
     */
    public String separator = "";
    public boolean flagged = false;
    /**
     * Sticky: once true, isSolved returns it at once, and no method shown resets it.
     */
    public boolean solved = false;
    /**
     * Set by solveOthers after its first solve; later solveOthers calls then return nothing, and
     * substituteAndSolve switches to solveFor on the left side's text.
     */
    public boolean simplified = false;
    /**
     * True only when the last setEqnNumber call really changed the number; substituteAndSolve
     * clears it at its start.
     */
    public boolean changed = false;
    /**
     * Label shown as Eqn.N in working text; 0 means no label yet, since setEqnNumber accepts only
     * values above zero.
     */
    private int eqnNumber = 0;
    public Expression2 left;
    public Expression2 right;
    public EquationType type;

    /**
     * Text without a recognised operator is read as "text = 0", so a bare expression becomes an
     * equation with zero on the right. Pattern.quote makes the separator match literally even if
     * it holds regex symbols. Only the first two pieces of the split are used, so any text from a
     * second occurrence of the separator onward is dropped.
     */
    public Equation(String equationText) {
        separator = findOperator(equationText);
        if (separator.equals("")) {
            separator = "=";
            equationText = equationText + separator + "0";
        }
        String[] sides = equationText.split(Pattern.quote(separator));
        left = new Expression2(sides[0], true);
        right = new Expression2(sides[1], true);
        type = separator.equals("=") ? EquationType.EQUATION : EquationType.INEQUALITY;
    }

    /**
     * Fills a display template by plain text replacement; there is no {3} placeholder. The
     * comparison sign comes from the second derivative: 6 gives ">", -3 gives "<", 0 gives "=".
     * For x = 2, variable x, dependent y and type "Minimum point", the text ends "we've got a
     * Minimum point at x = 2.0", because the double is concatenated into a string.
     */
    private static String describeTurningPoint(double x, double secondDerivative, String variable, String dependent, String type) {
        String template = "{:[Since | d^(2)({0}) <hr/> d{1}^(2)|{2}|0, we've got a {4} at {1} = {5}]:}";
        return template.replace("{0}", dependent)
                .replace("{1}", variable)
                .replace("{4}", type)
                .replace("{5}", x + "")
                .replace("{2}", (secondDerivative == 0 ? "=" : (secondDerivative > 0 ? ">" : "<")));
    }

    /**
     * Builds the notice for substituteAndSolve from the substituted names in list order. With
     * names a, b, c labelled 1, 2, 3 and this equation labelled 5, it gives "Substituting Eqn.1,
     * Eqn.2 and Eqn.3 in Eqn.5 ..."; a single name gives "Substituting Eqn.1 in Eqn.5 ..."; an
     * empty list gives "". Each name needs an entry in eqnNumbers, because the looked-up value is
     * unboxed with intValue.
     */
    private String describeSubstitution(List<String> substituted, Map<String, Integer> eqnNumbers) {
        int n = substituted.size();
        String text = "Eqn." + getEqnNumber();
        String result = "";
        for (int i = 0; i < n; i++) {
            String replacement = "Eqn." + eqnNumbers.get(substituted.get(i)).intValue();
            if ((i == 0) && n == 1) {
                result = "Substituting " + replacement + " in " + text + " ...";
            } else if (i == 0) {
                result = "Substituting " + replacement;
            } else {
                if (i == n - 1) {
                    result = result + " and " + replacement + " in " + text + " ...";
                } else {
                    result = result + ", " + replacement;
                }
            }
        }
        return result;
    }

    /**
     * Checks the operator constants in a fixed order and returns the first one the text contains.
     * So a text holding both an inequality constant and EQUAL splits on the inequality, and
     * reordering these checks can change how mixed text is split. Returns "" when none occurs,
     * which the constructor takes as a request to append "=0".
     */
    public static String findOperator(String equationText) {
        if (equationText.contains(MathTextCleaner.LESS_OR_EQUAL)) {
            return MathTextCleaner.LESS_OR_EQUAL;
        }
        if (equationText.contains(MathTextCleaner.GREATER_OR_EQUAL)) {
            return MathTextCleaner.GREATER_OR_EQUAL;
        }
        if (equationText.contains(MathTextCleaner.LESS_THAN)) {
            return MathTextCleaner.LESS_THAN;
        }
        if (equationText.contains(MathTextCleaner.GREATER_THAN)) {
            return MathTextCleaner.GREATER_THAN;
        }
        if (equationText.contains(MathTextCleaner.EQUAL)) {
            return MathTextCleaner.EQUAL;
        }
        return "";
    }

    /**
     * Maps the sign of a second derivative to a label: 0 gives "Point of Inflexion", a positive
     * value "Minimum point" and a negative value "Maximum Point".
     */
    private static String turningPointType(double secondDerivative) {
        if (secondDerivative == 0) {
            return "Point of Inflexion";
        }
        return secondDerivative > 0 ? "Minimum point" : "Maximum Point";
    }

    /**
     * Expects the form dependent = expression in exactly one variable; any other variable count on
     * the right returns an empty ParseResult. The right side's derivative is set to zero and
     * solved for its roots. The second derivative at each root picks the point type, and the
     * original curve gives the y value. result.answer is the last working line, and result.values
     * holds x, y pairs in root order.
     */
    public ParseResult findTurningPoints() {
        ParseResult result = new ParseResult();
        List<String> workings = new ArrayList<>();
        // The copy goes through expandStrings, so this.right keeps the original curve, which the y
        // values need later.
        Expression2 rightCopy = right.clone();
        List<String> variables = right.variables();
        if (variables.size() != 1) {
            return result;
        }
        String variable = variables.get(0);
        String dependent = left.toString();
        workings.add(toString());
        workings.add(HtmlFormatter.derivative(dependent, variable));
        List<String> gradientText = ExpressionText.wrapAll("= ", rightCopy.expandStrings(variable), "");
        // detail and gradientText name the same list, so lines added through detail also end up in
        // gradientText.
        List<String> detail = gradientText;
        detail.add(HtmlFormatter.fillPlaceholder("At turning point (minimum or maximum point), ...", HtmlFormatter.blueTextFormatTwo));
        detail.add(HtmlFormatter.buildEquationTemplate(dependent, variable, "0"));
        workings.addAll(detail);
        // Parsed from rightCopy's text after expandStrings; that text is what gets set to zero
        // below, so it serves as the gradient, and expanding and evaluating this object gives the
        // second derivative.
        Expression2 derivative = new Expression2(rightCopy.toString(), true);
        List<String> dText = ExpressionText.wrapAll("= ", derivative.expandStrings(variable), "");
        String secondDerivativeText = "2";
        // Builds the d²y/dx² label by putting a superscript 2 after the variable and before the
        // dependent name.
        String ddVariable = variable + HtmlFormatter.fillPlaceholder("2", HtmlFormatter.superscriptFormat);
        String superscript2 = HtmlFormatter.fillPlaceholder(secondDerivativeText, HtmlFormatter.superscriptFormat);
        String ddDependent = superscript2 + dependent;
        String derivativeSummary = HtmlFormatter.derivative(ddDependent, ddVariable);
        dText.add(0, derivativeSummary);
        Equation quad = new Equation(rightCopy.toString() + "=0");
        Map<String, Double> variableValues = new LinkedHashMap<>();
        List<Double> points = new ArrayList<>();
        // A gradient whose highest power is 2, as from a cubic curve, has two roots taken from
        // EquationSolver; any other gradient goes to the single-root branch below.
        if (Numbers.max(quad.left.exponentsOf(variable)).intValue() == 2) {
            Map<String, Object> quadSolution = EquationSolver.solveByFactoring(quad.toString());
            // A flag of zero from factoring switches to completing the square on the same text;
            // either result map must supply workings, value1 and value2.
            if (Numbers.toDouble(quadSolution.get("flag")) == 0) {
                quadSolution = EquationSolver.solveBySquare(quad.toString());
            }
            List<String> quadWorkings = (List<String>)quadSolution.get("workings");
            workings.addAll(quadWorkings);
            double root1 = Numbers.toDouble(quadSolution.get("value1"));
            double root2 = Numbers.toDouble(quadSolution.get("value2"));
            // The y values of the turning points come from the original curve
            variableValues.put(variable, root1);
            // Each root is evaluated on its own freshly parsed curve, so each y value builds a
            // separate step list in its own workings.
            Expression2 curve1 = new Expression2(right.toString(), true);
            double cy1 = curve1.evaluateWithSteps(variableValues);
            variableValues.put(variable, root2);
            Expression2 curve2 = new Expression2(right.toString(), true);
            double cy2 = curve2.evaluateWithSteps(variableValues);
            turningPointType(root1);
            turningPointType(root2);
            // Exactly equal roots, a repeated root, are reported as one point, so values gets a
            // single x, y pair.
            if (root1 == root2) {
                workings.add(HtmlFormatter.fillPlaceholder("Checking if the point at " + variable + " = " + root1 + " is minimum or maximum ...", HtmlFormatter.blueTextFormatTwo));
                workings.addAll(dText);
                variableValues.put(variable, root1);
                derivative.workings.prefixes.add("= ");
                double d2y = derivative.evaluateWithSteps(variableValues);
                derivative.workings.steps.add(1, derivativeSummary);
                workings.addAll(derivative.workings.steps);
                String type = turningPointType(d2y);
                workings.add(describeTurningPoint(root1, d2y, variable, dependent, type));
                workings.add(HtmlFormatter.fillPlaceholder("At " + variable + " = " + root1 + ", ...", HtmlFormatter.blueTextFormatTwo));
                // The first recorded evaluation step is dropped before the remaining steps are
                // prefixed and added.
                curve1.workings.steps.remove(0);
                workings.addAll(ExpressionText.wrapAll("= ", curve1.workings.steps, ""));
                workings.add(HtmlFormatter.fillPlaceholder("So the " + type + " is ...", HtmlFormatter.blueTextFormatTwo));
                String pointText = Numbers.format("= ({0}, {1}) {2}", root1, cy1, type);
                workings.add(pointText);
                points.add(root1);
                points.add(cy1);
            } else {
                // A second copy of the derivative gives the second root an evaluation step list
                // separate from the first root's.
                Expression2 derivative1 = new Expression2(derivative.toString(), true);
                workings.add(HtmlFormatter.fillPlaceholder("Checking if the point at " + variable + " = " + root1 + " is minimum or maximum ...", HtmlFormatter.blueTextFormatTwo));
                workings.addAll(dText);
                derivative.workings.prefixes.add("= ");
                variableValues.put(variable, root1);
                double dy1 = derivative.evaluateWithSteps(variableValues);
                // The first recorded step is replaced by an "At variable = root" header, and the
                // second-derivative label is inserted after it.
                derivative.workings.steps.remove(0);
                String summary1 = HtmlFormatter.fillPlaceholder("At " + variable + " = " + root1 + " ...", HtmlFormatter.blueTextFormatTwo);
                derivative.workings.steps.add(0, summary1);
                derivative.workings.steps.add(1, derivativeSummary);
                workings.addAll(derivative.workings.steps);
                String type = turningPointType(dy1);
                workings.add(describeTurningPoint(root1, dy1, variable, dependent, type));
                workings.add(HtmlFormatter.fillPlaceholder("At " + variable + " = " + root1 + ", ...", HtmlFormatter.blueTextFormatTwo));
                curve1.workings.steps.remove(0);
                workings.addAll(ExpressionText.wrapAll(dependent + " = ", curve1.workings.steps, ""));
                workings.add(HtmlFormatter.fillPlaceholder("At " + variable + " = " + root2, HtmlFormatter.blueTextFormatTwo));
                derivative1.workings.prefixes.add("= ");
                variableValues.put(variable, root2);
                double d2y2 = derivative1.evaluateWithSteps(variableValues);
                // The first step of the second evaluation is replaced by the second-derivative
                // label only, because the "At ..." header for root2 was already added above.
                derivative1.workings.steps.remove(0);
                derivative1.workings.steps.add(0, derivativeSummary);
                workings.addAll(derivative1.workings.steps);
                String type3 = turningPointType(d2y2);
                workings.add(describeTurningPoint(root2, d2y2, variable, dependent, type3));
                workings.add(HtmlFormatter.fillPlaceholder("At " + variable + " = " + root2 + ", ...", HtmlFormatter.blueTextFormatTwo));
                curve2.workings.steps.remove(0);
                workings.addAll(ExpressionText.wrapAll("= ", curve2.workings.steps, ""));
                workings.add(HtmlFormatter.fillPlaceholder("So the turning points are ...", HtmlFormatter.blueTextFormatTwo));
                // Both points go into one summary line, and values ends as [x1, y1, x2, y2].
                String pointText2 = Numbers.format("= ({0}, {1}) {2}, ({3}, {4}) {5}", root1, cy1, type, root2, cy2, type3);
                workings.add(pointText2);
                points.add(root1);
                points.add(cy1);
                points.add(root2);
                points.add(cy2);
            }
        } else {
            // solveFor must leave a plain number on the right, because Double.valueOf parses its
            // text; a right side that is not a number throws NumberFormatException.
            workings.addAll(quad.solveFor(variable));
            double x = Double.valueOf(quad.right.toString());
            variableValues.put(variable, x);
            Expression2 expr0 = new Expression2(right.toString(), true);
            double cy = expr0.evaluateWithSteps(variableValues);
            workings.add(HtmlFormatter.fillPlaceholder("Checking if the point at " + variable + " = " + x + " is minimum, maximum or point of inflexion ...", HtmlFormatter.blueTextFormatTwo));
            workings.addAll(dText);
            derivative.workings.prefixes.add("= ");
            double d2y = derivative.evaluateWithSteps(variableValues);
            derivative.workings.steps.add(1, derivativeSummary);
            workings.addAll(derivative.workings.steps);
            String type = turningPointType(d2y);
            workings.add(describeTurningPoint(x, d2y, variable, dependent, type));
            workings.add(HtmlFormatter.fillPlaceholder("At " + variable + " = " + x + ", ...", HtmlFormatter.blueTextFormatTwo));
            expr0.workings.steps.remove(0);
            workings.addAll(ExpressionText.wrapAll(dependent + " = ", expr0.workings.steps, ""));
            workings.add(HtmlFormatter.fillPlaceholder("So the " + type + " is ...", HtmlFormatter.blueTextFormatTwo));
            String pointText = Numbers.format("= ({0}, {1}) {2}", x, cy, type);
            workings.add(pointText);
            points.add(x);
            points.add(cy);
        }
        // The answer is the last line added, the point summary.
        result.workings = workings;
        result.answer = workings.get(workings.size() - 1);
        result.values = points;
        return result;
    }

    /**
     * solvedEquations lists names of unknowns that already have solutions, solutions maps those
     * names to expressions, eqnNumbers maps them to labels, and this equation is labelled n + 1
     * when it yields new working. For example, with unknowns x and y and only x solved, x's
     * solution replaces x on both sides and the rest is solved for y.
     */
    public List<String> substituteAndSolve(List<String> solvedEquations, Map<String, Expression2> solutions, Map<String, Integer> eqnNumbers, int n) {
        this.changed = false;
        List<String> workings = new ArrayList<>();
        List<String> unsolved = this.unknowns();
        List<String> substituteEquations = Numbers.intersection(unsolved, solvedEquations);
        String text;
        // When the shared names are as many as the unknowns, nothing is substituted or solved, and
        // only the solved flag is refreshed.
        if (substituteEquations.size() != unsolved.size()) {
            if (substituteEquations.size() > 0) {
                String detail = describeSubstitution(substituteEquations, eqnNumbers);
                workings.add(HtmlFormatter.fillPlaceholder(detail, HtmlFormatter.blueTextFormatTwo));
                // Replacement follows the order of solvedEquations, adding one line showing the
                // equation after each replaced name.
                for (int j = 0; j < solvedEquations.size(); j++) {
                    text = solvedEquations.get(j);
                    if (substituteEquations.contains(text)) {
                        this.left.replaceSymbols(solutions, text);
                        right.replaceSymbols(solutions, text);
                        workings.add(this.toString());
                    }
                }
                List<String> solveSteps;
                if (this.simplified) {
                    String simNotice = "Simplifying ...";
                    workings.add(HtmlFormatter.fillPlaceholder(simNotice, HtmlFormatter.blueTextFormatTwo));
                    solveSteps = this.solveFor(left.toString());
                } else {
                    solveSteps = this.solveOthers(solvedEquations);
                }
                workings.addAll(solveSteps);

                this.setEqnNumber(n + 1);
                // The label is appended to the last line; the list holds at least the notice line
                // here, so that index exists.
                workings.set((workings.size() - 1), workings.get(workings.size() - 1) + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(this.getEqnNumber(), HtmlFormatter.equationLabelFormat), HtmlFormatter.blueTextFormatTwo));
            } else {
                // With nothing to substitute, the equation is solved once only, while it is not
                // yet simplified.
                if (!this.simplified) {
                    workings.addAll(this.solveOthers(solvedEquations));
                    this.setEqnNumber(n + 1);
                    workings.set((workings.size() - 1), workings.get(workings.size() - 1) + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(this.getEqnNumber(), HtmlFormatter.equationLabelFormat), HtmlFormatter.blueTextFormatTwo));
                }
            }
        }
        // Called for its side effect: it may set solved, and the result is not used here.
        this.isSolved();
        return workings;
    }

    /**
     * Variable names from both sides, merged by Numbers.union.
     */
    public List<String> unknowns() {
        List<String> leftVars = left.variables();
        List<String> rightVars = right.variables();
        return Numbers.union(leftVars, rightVars);
    }

    /**
     * Re-parses the text, so the copy starts with default flags and eqnNumber 0, and rewriting its
     * sides never reaches this equation's expressions.
     */
    @Override
    public Equation clone() {
        return new Equation(left.toString() + " " + separator + " " + right.toString());
    }

    /**
     * Rounding is done on a clone, so this equation keeps its full-precision values.
     */
    public String toRoundedString(int decimals) {
        Equation equation = clone();
        if (equation.left != null) {
            equation.left.round(decimals);
        }
        if (equation.right != null) {
            equation.right.round(decimals);
        }
        return equation.toString();
    }

    /**
     * Runs cross multiplication, moves terms holding the variable to the left and the rest to the
     * right, then removes square and cube root terms. Next it either completes the square for a
     * left of the form ax² + bx or undoes a single power. It returns the lines and changes the
     * sides in place. When the left is already the variable, or holds no variable, the common
     * steps' lines are returned as they are.
     */
    public List<String> solveFor(String variable) {
        List<String> workings = new ArrayList<>();
        workings.addAll(this.getWorkingsFor(variable));
        Equation.TermFilter filter = Equation.TermFilter.ONE_UNKNOWN;
        workings.addAll(this.separateTerms(filter, variable));
        // n marks the size before root removal; if raising powers added lines, the terms are
        // separated again, because raising can leave variable terms on both sides.
        int n = workings.size();
        workings.addAll(this.raiseToPower(variable, Expression.TermType.SQR));
        workings.addAll(this.raiseToPower(variable, Expression.TermType.SQR3));
        if (workings.size() > n) {
            workings.addAll(this.separateTerms(filter, variable));
        }
        Expression2 newLeft;
        if (!left.toString().equals(variable)) {
            if (left.containsVariable(variable)) {
                // Collected before regrouping and used only by the power branch further down.
                List<Expression2> terms = left.termsOf(variable);
                newLeft = left.groupByExponent(variable);
                List<Integer> leftExponents = newLeft.exponentsOf(variable);
                // Sorting makes the checks read the exponents lowest first: [1, 2] is a quadratic
                // with no constant term, and [1, 2, 3] a cubic with a linear term.
                Collections.sort(leftExponents);
                int currentLeft;
                // A cubic with a linear term: divide through by the variable first
                if (leftExponents.size() == 3 && leftExponents.get(0) == 1 && leftExponents.get(2) == 3 && this.right.isZero()) {
                    Expression2 newLeftExpr = newLeft.multiplyAllBy(new Expression(variable));
                    this.right = this.right.multiplyAllBy(new Expression(variable));
                    EquationSolver.addPairedLines(workings, newLeftExpr.resultStrings(), this.right.resultStrings(), this.separator);
                    this.left = newLeftExpr;
                    workings.addAll(this.separateTerms(filter, variable));
                    // The exponents are read again after the sides change, so the quadratic test
                    // below sees the new form.
                    newLeft = this.left.groupByExponent(variable);
                    leftExponents = newLeft.exponentsOf(variable);
                    Collections.sort(leftExponents);
                }
                // Completing the square, for example x² + 6x = 7: the linear coefficient 6 is
                // halved and squared to 9 and added to both sides, the left becomes (x + 3)², the
                // right 16 is rooted to 4, and 3 is taken away, leaving x = 1.
                if (leftExponents.size() == 2 && leftExponents.get(0) == 1 && leftExponents.get(1) == 2) {
                    this.left = newLeft;
                    workings.add(HtmlFormatter.fillPlaceholder("Factorising the left side by ", HtmlFormatter.blueTextFormatTwo) + HtmlFormatter.fillPlaceholder("Completing the Square Method ", HtmlFormatter.purpleBoldFormat) + HtmlFormatter.fillPlaceholder("...", HtmlFormatter.blueTextFormatTwo));
                    List<Expression> leftTerms = this.left.derivativeTerms(variable);
                    Expression t0 = leftTerms.get(0);
                    Expression t1 = leftTerms.get(1);
                    // A leading term other than one scales both sides, and t1 is read again
                    // afterwards because scaling changes it; with constant coefficients the paired
                    // lines are shown, otherwise the left is rebuilt as the variable squared plus
                    // (t1 / t0) times the variable.
                    if (!t0.isOne()) {
                        this.left = this.left.multiplyAllBy(t0);
                        this.right = this.right.multiplyAllBy(t0);
                        if (t0.isConstant() && t1.isConstant()) {
                            EquationSolver.addPairedLines(workings, this.left.resultStrings(), this.right.resultStrings(), this.separator);
                        } else {
                            List<String> stepList = new ArrayList<>();
                            stepList.add(this.left.toString());
                            this.left = new Expression2(variable + HtmlFormatter.fillPlaceholder("2", HtmlFormatter.superscriptFormat));
                            Expression t2 = (t1.divide(t0));
                            t2.getSteps();
                            t2 = t2.times(Expression.fromString(variable));
                            this.left.addTerm(t2);
                            stepList.add(this.left.toString());
                            EquationSolver.addPairedLines(workings, stepList, this.right.resultStrings(), this.separator);
                        }
                        leftTerms = this.left.derivativeTerms(variable);
                        t1 = leftTerms.get(1);
                    }

                    t1.getSign();
                    // coeff keeps the signed linear coefficient for the bracket; t1 is set to plus
                    // before halving, which gives the same square either way.
                    Expression coeff = t1.clone();
                    t1.setSign(MathTextCleaner.PLUS);
                    Expression2 sq = Expression2.ofTerm(t1.clone().divide(new Expression("2")));
                    sq.resultStrings();
                    sq = sq.powerOf(2.0);
                    this.left = this.left.add(sq);
                    this.right = this.right.add(sq);
                    EquationSolver.addJoinedLines(workings, this.left.toString(), this.right.resultStrings(), this.separator);
                    Expression coeff2 = coeff.divide(new Expression("2"));
                    coeff2.getSteps();
                    // The left is rewritten as (variable + b/2)², using the signed
                    // half-coefficient, before the root is taken.
                    this.left = new Expression2("(" + variable + coeff2.toString() + ")^(2)");
                    EquationSolver.addStep(workings, this.left.toString(), this.right.toString(), this.separator);
                    this.left = new Expression2(variable + coeff2.toString());
                    // A constant right side is rooted numerically, through a complex value, so
                    // a negative value still yields a root. Any other right side is only wrapped in
                    // a root sign.
                    if (this.right.isConstant()) {
                        Complex result = new SqrtFunction(this.right).toComplex();
                        this.right = new Expression2(result.toString());
                    } else {
                        this.right = new Expression2(HtmlFormatter.fillPlaceholder(this.right.toString(), HtmlFormatter.squareFormat));
                    }

                    EquationSolver.addStep(workings, this.left.toString(), this.right.toString(), this.separator);
                    // Half the coefficient is taken from the rooted right side, and the left is
                    // reduced to the bare variable, which is the solved form.
                    this.right = this.right.addNegatedTerm(coeff2);
                    this.left = Expression2.fromString(variable);
                    EquationSolver.addJoinedLines(workings, this.left.toString(), this.right.resultStrings(), this.separator);
                    return ExpressionText.normalizeSigns(workings);
                } else {
                    // Other exponent patterns are handled only when termsOf's first and last
                    // entries match; otherwise the lines so far are returned and the equation is
                    // left in separated form.
                    currentLeft = terms.size();
                    if (!terms.get(0).equals(terms.get(currentLeft - 1))) {
                        return ExpressionText.normalizeSigns(workings);
                    } else {
                        Expression2 firstTerm = terms.get(0);
                        // The matching entry is used as the power k, and the left is reduced to
                        // the variable raised to k.
                        Expression2 lnVar = (new Expression2(variable, true)).powerOf(firstTerm);
                        Expression2 derivative = this.left.differentiate(variable);
                        derivative.resultStrings();
                        this.left = lnVar.multiply(derivative);
                        workings.add(this.toString());
                        this.left = lnVar;
                        this.right = this.right.multiplyBy(derivative);
                        EquationSolver.addJoinedLines(workings, this.left.toString(), this.right.resultStrings(), this.separator);
                        // For a power other than one, the right is raised to the inverse power, so
                        // x³ = 8 would end as x = 8^(1/3), which is 2.
                        if (!firstTerm.isOne()) {
                            firstTerm = firstTerm.inverse();
                            firstTerm.resultStrings();
                            this.left = new Expression2(variable, true);
                            this.right = this.right.powerOf(firstTerm);
                            EquationSolver.addJoinedLines(workings, this.left.toString(), this.right.resultStrings(), this.separator);
                        }

                        // A right side with no variables left is evaluated, and one more line
                        // shows the numeric result.
                        if (this.right.variables().size() == 0) {
                            this.right.evaluate(null);
                            workings.add(this.toString());
                        }

                        return ExpressionText.normalizeSigns(workings);
                    }
                }
            } else {
                return workings;
            }
        } else {
            return workings;
        }
    }

    /**
     * Only zero-valued terms are removed; nothing is collected or reordered.
     */
    public void simplify() {
        left.removeZeroTerms();
        right.removeZeroTerms();
    }

    /**
     * Clears square roots (power 2) or cube roots (power 3) of terms holding the variable; any
     * other term type returns no lines. Example: √x = 3 becomes 0 = 3 − √x, then √x = 3 with the
     * root term alone on the left, then x = 9 after squaring. The work is done on a clone and
     * copied back only if it succeeds.
     */
    public List<String> raiseToPower(String variable, Expression.TermType termType) {
        List<String> workings = new ArrayList<>();
        double power;
        if (termType == Expression.TermType.SQR) {
            power = 2.0;
        } else {
            if (termType != Expression.TermType.SQR3) {
                return workings;
            }
            power = 3.0;
        }
        // indexOfTerm gives a negative result when no term of this root type exists on either
        // side, so the equation is left as it is.
        if (this.indexOfTerm(termType, Side.BOTH, variable) < 0) {
            return workings;
        } else {
            Equation copy = this.clone();
            boolean moreTerms = true;
            int count = 0;
            // At most three rounds, one root term isolated and removed in each.
            while (moreTerms && count < 3 && copy.indexOfTerm(termType, Side.BOTH, variable) >= 0) {
                // Every left term is moved to the right, negated, so the next step can pick out
                // one root term.
                copy.clearSide(Equation.Side.RIGHT);
                copy.right.resultStrings();
                int index = copy.indexOfTerm(termType, Equation.Side.RIGHT, variable);
                if (index >= 0) {
                    moreTerms = true;
                    ++count;
                    // Moves that single root term back to the left, negated again, so it stands
                    // alone before both sides are raised.
                    copy.removeTerms(index, 1, Side.RIGHT, Side.LEFT);
                    copy.left.resultStrings();
                    copy.simplify();
                    workings.add(copy.toString());
                    workings.add(HtmlFormatter.fillPlaceholder("Raising both sides to power " + power + " ...", HtmlFormatter.blueTextFormatTwo));
                    copy.raiseBothSides(power);
                    workings.add(copy.toString());
                    workings.addAll(copy.getWorkings());
                } else {
                    moreTerms = false;
                }
            }

            // The result is kept only if at least one round ran and no root term of this type is
            // left; otherwise the lines are cleared and this equation stays as it was.
            if (count > 0 && copy.indexOfTerm(termType, Equation.Side.BOTH, variable) < 0) {
                this.left = copy.left;
                this.right = copy.right;
            } else {
                workings.clear();
            }
            return workings;
        }
    }

    /**
     * Rebuilds the equation with selected terms on the left and the rest on the right, changing
     * the sign of any term that crosses sides. Example with ONE_UNKNOWN and x: 2x + 3 = x − 5
     * becomes 2x − x = −3 − 5. ALL_TERMS moves everything left, with the right-side terms negated.
     */
    public List<String> separateTerms(TermFilter termSelection, String variable) {
        List<String> workings = new ArrayList<>();
        // getWorkings cross multiplies with no variable check, so the sides may already be
        // rewritten before the split.
        workings = getWorkings();
        // Both start from "0" with its first term removed, giving empty expressions to fill.
        Expression2 newEquation = new Expression2("0", true);
        Expression2 newEquation2 = new Expression2("0", true);
        newEquation.getTerms().remove(0);
        newEquation2.getTerms().remove(0);
        int n1 = left.size();
        int n2 = right.size();
        int n = Math.max(n1, n2);
        // Walks both sides by one index up to the longer side's length, so a shorter side simply
        // gives null terms from that index on.
        for (int i = 0; i < n; ++i) {
            Expression t0 = null;
            Expression t1 = null;
            if (i < n1) {
                t0 = left.getTerms().get(i);
            }
            if (i < n2) {
                t1 = right.getTerms().get(i);
            }
            if (termSelection != TermFilter.ALL_TERMS) {
                if (termSelection == TermFilter.ALL_UNKNOWNS) {
                    if (t0 != null && t0.hasUnknown()) {
                        newEquation.addTerm(t0);
                    } else if (t0 != null) {
                        newEquation2.addNegatedTerm(t0);
                    }
                    if (t1 != null && t1.hasUnknown()) {
                        newEquation.addNegatedTerm(t1);
                    } else if (t1 != null) {
                        newEquation2.addTerm(t1);
                    }
                } else {
                    if (t0 != null && t0.hasVariable(variable)) {
                        newEquation.addTerm(t0);
                    } else if (t0 != null) {
                        Expression t2 = t0.clone();
                        newEquation2.addNegatedTerm(t2);
                    }

                    if (t1 != null && t1.hasVariable(variable)) {
                        Expression t2 = t1.clone();
                        newEquation.addNegatedTerm(t2);
                    } else if (t1 != null) {
                        newEquation2.addTerm(t1);
                    }
                }
            } else {
                if (t0 != null) {
                    newEquation.addTerm(t0);
                }
                if (t1 != null) {
                    newEquation.addNegatedTerm(t1);
                }
            }
        }
        // If no term went left, the equation keeps the form getWorkings left, and only those lines
        // are returned.
        if (newEquation.size() == 0) {
            return workings;
        }
        // An empty right side is shown as 0.
        if (newEquation2.size() == 0) {
            newEquation2 = new Expression2("0", true);
        }
        this.left = newEquation;
        this.right = newEquation2;
        workings.add(this.toString());
        List<String> workings2 = this.getFinalWorkings(false);
        workings.addAll(workings2);
        return workings;
    }

    /**
     * Clears fractions, where splitFactors gives a numerator at index 0 and a denominator at index
     * 1. For a/b = c/d the result is a·d = c·b; for a/b = R it is a = R·b; for L = c/d it is L·d =
     * c. With no fraction on either side, no lines are returned. For (x + 1)/2 = 3/x with variable
     * x, the result is (x + 1)·x = 3·2.
     */
    public List<String> crossMultiply(String variable) {
        List<String> workings = new ArrayList<>();
        // Element 0 is the numerator expression, element 1 the denominator term
        List terms;
        if (left.needsParens() && right.needsParens()) {
            terms = left.splitFactors();
            List terms2 = right.splitFactors();
            // With a variable given, nothing is done when neither denominator holds it; an empty
            // variable skips this check, so any fraction is cleared.
            if (variable.length() > 0 && !Expression.of(terms.get(1)).hasVariable(variable) && !((Expression) terms2.get(1)).hasVariable(variable)) {
                return workings;
            }

            String l = "/";
            boolean prependSign = true;
            boolean setSign = false;
            String eq = ExpressionText.joinSum(terms.get(0).toString(), "", prependSign, setSign) + l + ExpressionText.joinSum("", terms.get(1).toString(), !prependSign, !setSign);
            String eq2 = ExpressionText.joinSum(terms2.get(0).toString(), "", prependSign, setSign) + l + ExpressionText.joinSum("", terms2.get(1).toString(), !prependSign, !setSign);
            EquationSolver.addStep(workings, eq, eq2, this.separator);
            workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
            this.left = ((Expression2) terms.get(0)).multiplyTerm((Expression) terms2.get(1));
            this.right = ((Expression2) terms2.get(0)).multiplyTerm((Expression) terms.get(1));
        } else if (left.needsParens()) {
            terms = left.splitFactors();
            if (variable.length() > 0 && !((Expression) terms.get(1)).hasVariable(variable)) {
                return workings;
            }

            String l = "/";
            boolean prependSign = true;
            boolean setSign = false;
            String eq = ExpressionText.joinSum(terms.get(0).toString(), "", prependSign, setSign) + l + ExpressionText.joinSum("", terms.get(1).toString(), !prependSign, !setSign);
            EquationSolver.addStep(workings, eq, this.right.toString(), this.separator);
            workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
            this.left = (Expression2) terms.get(0);
            this.right = this.right.multiplyTerm((Expression) terms.get(1));
        } else {
            if (!right.needsParens()) {
                return workings;
            }
            terms = right.splitFactors();
            if (variable.length() > 0 && !((Expression) terms.get(1)).hasVariable(variable)) {
                return workings;
            }

            String l = "/";
            boolean prependSign = true;
            boolean setSign = false;
            String eq = ExpressionText.joinSum(terms.get(0).toString(), "", prependSign, setSign) + l + ExpressionText.joinSum("", terms.get(1).toString(), !prependSign, !setSign);
            EquationSolver.addStep(workings, this.left.toString(), eq, this.separator);
            workings.add(HtmlFormatter.fillPlaceholder("Cross multiplying ...", HtmlFormatter.blueTextFormatTwo));
            this.left = this.left.multiplyTerm((Expression) terms.get(1));
            this.right = (Expression2) terms.get(0);
        }

        EquationSolver.addStep(workings, this.left.toString(), this.right.toString(), this.separator);
        return workings;
    }

    /**
     * The larger highest exponent over the two sides, so x³ = x + 1 gives 3.
     */
    public int maxDegree() {
        return Math.max(left.maxExponent(), right.maxExponent());
    }

    /**
     * Differentiates a copy of the right side with respect to the variable and returns a map with
     * the keys workings, answer, independent_variable and dependent_variable. The left side's text
     * serves as the dependent name. An empty variable means the right side's first variable; a
     * right side with no variables gives the answer "0". Given substitutions, the derivative is
     * evaluated numerically when no variables remain, and otherwise simplified.
     */
    public Map<String, Object> evaluate(String variable, Map<String, Expression2> substitutions) {
        String leftVar = left.toString();
        List<String> steps = new ArrayList<>();
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("workings", steps);
        output.put("answer", "");
        output.put("independent_variable", variable);
        output.put("dependent_variable", leftVar);
        Expression2 expr = this.right.clone();
        if (variable.equals("")) {
            List<String> variables = expr.variables();
            if (variables.size() == 0) {
                steps.add("0");
                output.put("answer", "0");
                return output;
            }

            variable = variables.get(0);
        }

        // Written again because the variable may have just been filled in.
        output.put("independent_variable", variable);
        output.put("dependent_variable", leftVar);
        steps.add(this.toString());
        steps.add(HtmlFormatter.derivative(leftVar, variable));
        List<String> detail = expr.expandStrings(variable);
        detail = ExpressionText.wrapAll("= ", detail, "");
        steps.addAll(detail);
        if (substitutions != null && substitutions.size() > 0) {
            // Re-parsed from its text, so the substitution steps start with a fresh step list.
            expr = new Expression2(expr.toString(), true);
            steps.add(HtmlFormatter.fillPlaceholder("At " + HtmlFormatter.describeValues(substitutions), HtmlFormatter.blueTextFormatTwo));
            expr.replaceSymbols(substitutions, "");
            List<String> values = new ArrayList<>();
            if (expr.variables().size() == 0) {
                expr.evaluate(null);
                values = expr.workings.steps;
            } else {
                values = expr.resultStrings();
            }

            detail = ExpressionText.wrapAll("= ", values, "");
            steps.addAll(detail);
        }

        output.put("answer", expr.toString());
        output.put("workings", steps);
        return output;
    }

    public int getEqnNumber() {
        return this.eqnNumber;
    }

    /**
     * Accepts only positive numbers that differ from the current one, and records the outcome in
     * changed: with the number at 3, setting 3 or 0 leaves it unchanged and sets changed to false,
     * while setting 4 stores 4 and sets changed to true.
     */
    public void setEqnNumber(int n) {
        if (n > 0 && n != this.getEqnNumber()) {
            this.eqnNumber = n;
            this.changed = true;
        } else {
            this.changed = false;
        }
    }

    /**
     * Evaluates the right side at each input value and returns the results in the same order. It
     * returns null for more than one variable. With no variable the values are stored under the
     * key "", so every element gets the same constant. Each element is evaluated on a freshly
     * parsed right side, and each input element must be non-null, since it is unboxed.
     */
    public Double[] evaluateAt(Double[] vector) {
        List<String> variables = right.variables();
        if (variables.size() > 1) {
            return null;
        }
        String var;
        if (variables.size() == 0) {
            var = "";
        } else {
            var = variables.get(0);
        }
        Double[] answer = new Double[vector.length];
        Map<String, Double> variableValues = new LinkedHashMap<>();

        for (int i = 0; i < vector.length; i++) {
            variableValues.put(var, vector[i].doubleValue());
            answer[i] = (new Expression2(right.toString(), true)).evaluate(variableValues);
        }
        return answer;
    }

    public int indexOfTerm(Expression.TermType filter, Side side, String variable) {
        return this.indexOfTermFrom(filter, side, variable, 0);
    }

    /**
     * For BOTH, the left flags come first and the right flags follow, so a result at or above
     * left.size() is a right term shifted by that size: with two left terms, a match at right
     * index 1 is reported as 3. A negative result means no match from startIndex on.
     */
    public int indexOfTermFrom(Expression.TermType filter, Side side, String variable, int startIndex) {
        if (side == Side.RIGHT) {
            List<Boolean> flags = this.right.termsContainTypeWith(filter, variable);
            return TextUtil.indexOf(flags, Boolean.TRUE, startIndex);
        }
        if (side == Side.LEFT) {
            List<Boolean> flags = left.termsContainTypeWith(filter, variable);
            return TextUtil.indexOf(flags, Boolean.TRUE, startIndex);
        }
        List<Boolean> flags = left.termsContainTypeWith(filter, variable);
        List<Boolean> flags2 = this.right.termsContainTypeWith(filter, variable);
        flags.addAll(flags2);
        return TextUtil.indexOf(flags, Boolean.TRUE, startIndex);
    }

    /**
     * An equation counts as solved only when it has at most one unknown and the left is a single
     * unknown term with product value 1, so x = 5 qualifies and 2x = 10 does not. A true result is
     * stored in solved.
     */
    public boolean isSolved() {
        if (this.solved) {
            return this.solved;
        }
        if (this.unknowns().size() > 1) {
            return false;
        }
        if (left.size() == 1 && left.termsContainType(Expression.TermType.UNKNOWN).get(0)) {
            if (this.left.getTerms().get(0).productValue() == 1.0) {
                this.solved = true;
                return this.solved;
            }
        }

        return false;
    }

    /**
     * Solves for the first unknown that was not substituted, and does so only once, because it
     * sets simplified afterwards. At least one unknown must be left after removing the substituted
     * names, because the first is read without a check. The notice reads "Solving for x ..." when
     * the equation had one unknown, and otherwise names this equation's label.
     */
    public List<String> solveOthers(List<String> substituted) {
        List<String> workings = new ArrayList<>();
        String variable;
        if (this.simplified) {
            return workings;
        }
        List<String> symbols = this.unknowns();
        // Counts the unknowns before the substituted ones are removed, which is what selects the
        // notice below.
        int index = symbols.size();
        symbols.removeAll(substituted);
        variable = symbols.get(0);
        String message;
        if (index == 1) {
            message = "Solving for {0} ...";
            message = Numbers.format(message, variable);
        } else {
            message = "Making {0} in {1}{2} the subject ...";
            message = Numbers.format(message, variable, "Eqn.", getEqnNumber() + "");
        }
        message = HtmlFormatter.fillPlaceholder(message, HtmlFormatter.blueTextFormatTwo);
        workings.add(message);
        List<String> result = this.solveFor(variable);
        workings.addAll(result);
        this.simplified = true;
        this.toString();
        return workings;
    }

    /**
     * Every term on the other side is moved here, negated, leaving that side empty. Nothing moves
     * if that side is zero.
     */
    public void clearSide(Side side) {
        if (side == Side.RIGHT) {
            if (this.left.isZero()) {
                return;
            }
            this.right.addNegatedExpr(this.left);
            this.left.removeRange(0, this.left.size());
        } else if (side == Side.LEFT) {
            if (this.right.isZero()) {
                return;
            }
            this.left.addNegatedExpr(this.right);
            this.right.removeRange(0, this.right.size());
        }
    }

    /**
     * Moves a run of terms to the other side, negated: from LEFT they go right, from any other
     * side they go left. Example: x + 3 = 5 with startIndex 1, length 1, from LEFT gives x = 5 −
     * 3.
     */
    public void removeTerms(int startIndex, int length, Side from, Side to) {
        if (from == Side.LEFT) {
            Expression2 newExpr = this.left.subRange(startIndex, length);
            this.right.addNegatedExpr(newExpr);
            this.left.removeRange(startIndex, length);
        } else {
            Expression2 expr = this.right.subRange(startIndex, length);
            this.left.addNegatedExpr(expr);
            this.right.removeRange(startIndex, length);
        }
    }

    @Override
    public String toString() {
        return left.toString() + " " + this.separator + " " + right.toString();
    }

    /**
     * Wraps the number as an expression and raises both sides to it.
     */
    public List<String> raiseBothSides(double power) {
        return this.raiseBothSides(Expression2.ofDouble(power));
    }

    /**
     * Replaces both sides with their powers and returns a single line showing the new equation.
     */
    public List<String> raiseBothSides(Expression2 power) {
        List<String> steps = new ArrayList<>();
        left = this.left.powerOf(power);
        right = this.right.powerOf(power);
        steps.add(this.toString());
        return steps;
    }

    /**
     * Cross multiplies with no variable check, then lists both sides' result lines.
     */
    public List<String> getWorkings() {
        return this.getFinalWorkings(true);
    }

    /**
     * Cross multiplies only where a denominator holds the given variable, then lists both sides'
     * result lines.
     */
    public List<String> getWorkingsFor(String variable) {
        return this.buildWorkings(true, variable);
    }

    /**
     * With crossMul false, only the paired result lines of the current sides are produced.
     */
    public List<String> getFinalWorkings(boolean crossMul) {
        return this.buildWorkings(crossMul, "");
    }

    /**
     * Cross multiplication comes first because it can rewrite both sides, and the paired lines
     * must show the rewritten form.
     */
    public List<String> buildWorkings(boolean crossMul, String variable) {
        List<String> workings = new ArrayList<>();
        if (crossMul) {
            workings = this.crossMultiply(variable);
        }

        EquationSolver.addPairedLines(workings, left.resultStrings(), right.resultStrings(), this.separator);
        return workings;
    }
}
