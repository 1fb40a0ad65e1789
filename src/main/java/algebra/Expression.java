/*
 * Models one product of factors with an overall sign. A factor can be a number, a one-letter
 * unknown, a bracketed sub-expression held as an Expression2, or a math2 function, and each factor
 * may carry a power, a base and a connector that multiplies or divides it in. The factors live in
 * five parallel lists kept aligned by index. parseInto builds the lists from text by splitting on
 * the TIMES and DIVIDE markers and looking up placeholder keys in the context's formatter, and
 * toString writes them back, so clone copies by printing and parsing again. Most mutators finish
 * with normalize, which keeps the first connector NONE and every later one TIMES or DIVIDE. On top
 * of this sit cancelling and collecting of factors, flattening of bracket powers, root
 * simplification, numeric evaluation that collapses the product to one number, and product-rule
 * differentiation that also returns step strings.
 */
package algebra;

import app.numeric.TextUtil;
import app.numeric.Numbers;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import math2.AbsFunction;
import math2.AcosFunction;
import math2.AsinFunction;
import math2.AtanFunction;
import math2.BaseFunction;
import math2.CosFunction;
import math2.CubeRootFunction;
import math2.ExpFunction;
import math2.LogFunction;
import math2.SinFunction;
import math2.SqrtFunction;
import math2.TanFunction;

/**
 * Instances are mutable, and most methods change this product in place; times, divide,
 * divideByOperand, removeTerm, removeTermWith, removeVariable and addLikeTerm build or return
 * another Expression instead.
 */
public class Expression {
    /**
     * Entry i of items, connectors, types, powers and bases together describe factor i, so every
     * insert or remove must touch all five lists at the same index. A null power or base means the
     * factor has none.
     */
    private List<Object> items = new ArrayList<>();
    private List<Connector> connectors = new ArrayList<>();
    private List<TermType> types = new ArrayList<>();
    private List<Expression2> powers = new ArrayList<>();
    private List<Expression2> bases = new ArrayList<>();
    /**
     * Holds MathTextCleaner.PLUS or MINUS for the whole product; clearTerms leaves it empty until
     * a caller such as addNumber sets it again.
     */
    private String sign = "";
    /**
     * The three types whose item is a plain number; the rest of the class checks membership here
     * to tell numbers from unknowns, brackets and functions.
     */
    public static TermType[] constantTypes = {TermType.ZERO, TermType.INTEGER, TermType.DOUBLE};
    /**
     * Supplies the formatter whose placeholder maps parsing and clone read, and receives a step
     * through notifyContext after each evaluation pass.
     */
    public Workings context;

    public Expression(String operand) {
        // With no context, only text whose pieces are numbers or single letters can be parsed,
        // because placeholder pieces are resolved through the context's formatter.
        parseInto(operand, null);
    }

    public Expression(String operand, Workings context) {
        parseInto(operand, context);
    }

    public Expression(Expression2 operand) {
        items.add(operand.clone());
        types.add(TermType.EXPRESSION);
        powers.add(null);
        bases.add(null);
        connectors.add(Connector.NONE);
        // The wrapping product always starts positive; any sign of the operand stays inside the
        // bracket.
        sign = MathTextCleaner.PLUS;
        context = operand.workings;
        normalize();
    }

    public Expression(List<Object> items, List<TermType> types,  List<Expression2> powers,  List<Expression2> bases,  List<Connector> connectors) {
        // The sign falls back to PLUS and the context stays null.
        initFromLists(items, types, powers, bases, connectors, null, null);
    }

    public Expression(List<Object> items, List<TermType> types,  List<Expression2> powers,  List<Expression2> bases,  List<Connector> connectors, String sign, Workings context) {
        initFromLists(items, types, powers, bases, connectors, sign, context);
    }

    public Expression(Map<String, Object> map, Workings context) {
        initFromMap(map, null, context);
    }

    public static Expression fromDouble(double a) {
        // Large or tiny values print in scientific notation, such as 1.0E10, which
        // Double.parseDouble still reads, so parseInto takes its number path.
        return new Expression(a + "");
    }

    public static Expression of(Object a) {
        // An Expression is returned as the same instance, an Expression2 is wrapped as one bracket
        // factor, and anything else is parsed from its toString text.
        if (Expression.class.isAssignableFrom(a.getClass()))
            return (Expression) a;
        else if (Expression2.class.isAssignableFrom(a.getClass()))
            return new Expression((Expression2) a);
        else
            return new Expression(a.toString());
    }

    public static Expression fromString(String a) {
        return new Expression(a);
    }

    public static Expression fromOperand(Expression2 a) {
        return new Expression(a);
    }

    public static Connector normalizeConnector(Connector c, int idx) {
        // Only the first factor may have NONE; for example NONE at index 2 becomes TIMES, while
        // NONE at index 0 is returned unchanged.
        if ((c == Connector.NONE) && (idx > 0)) {
            c = Connector.TIMES;
        }
        return c;
    }

    public static Connector invertConnector(Connector a) {
        // DIVIDE maps to TIMES, and both NONE and TIMES map to DIVIDE.
        if (! a.equals(Connector.NONE) && ! a.equals(Connector.TIMES))
            return  Connector.TIMES;
        else
            return Connector.DIVIDE;
    }

    public static TermType typeOf(double number) {
        TermType output;
        // A value is INTEGER when its floor equals its ceiling, so 3.0 gives INTEGER, 2.5 gives
        // DOUBLE and 0 or -0.0 gives ZERO.
        if (number == 0)
            output = TermType.ZERO;
        else if (Math.floor(number) == Math.ceil(number))
            output = TermType.INTEGER;
        else
            output = TermType.DOUBLE;
        return output;
    }
    
    public int size() {
        return this.items.size();
    }

    public void ensureTerm() {
        // Turns an empty product into the single factor 1, so methods that read index 0 can run
        // after removals.
        if (this.size() == 0) {
            insertTerm(0, 1, TermType.INTEGER, null, null, Connector.NONE);
        }
    }

    /**
     * Finds pairs where the same factor is multiplied in once and divided out once, replaces both
     * by 1 and then lets collectTerms drop the 1s.
     */
    public void combineLikeTerms() {
        int i, n, j;
        boolean t;
        this.size();
        t = true;
        i = 0;
        // The outer loop goes on while the inner scan still had indices to look at; once i reaches
        // the last factor, j starts at n, t stays false and the loop ends.
        while (t) {
            n = this.size();
            j = (i + 1);
            t = false;
            while (j < n) {
                if (! canCombine(i, j)) {
                    j += 1;
                    t = true;
                    continue;
                }
                // a matching pair cancels out; both are replaced by 1
                setTerm(i, 1, TermType.INTEGER, null, null, this.connectors.get(i));
                setTerm(j, 1, TermType.INTEGER, null, null, this.connectors.get(j));
                // After a cancellation i is stepped back so that the increment below revisits the
                // same position, which now holds 1 and no longer matches anything, before moving
                // on.
                i -= 1;
                t = true;
                break;
            }
            i += 1;
        }
        collectTerms();
    }

    /**
     * Both indices must be in range; the same index never pairs with itself.
     */
    public boolean canCombine(int idx1, int idx2) {
        boolean output, m1, m2;
        Connector op1, op2;
        Expression2 p1, p2;
        Object v1, v2;
        TermType t1, t2;
        output = false;
        if (idx1 == idx2)
            return output;
        v1 = this.items.get(idx1);
        v2 = this.items.get(idx2);
        t1 = this.types.get(idx1);
        t2 = this.types.get(idx2);
        op1 = this.connectors.get(idx1);
        op2 = this.connectors.get(idx2);
        p1 = this.powers.get(idx1);
        p2 = this.powers.get(idx2);

        // A factor is a candidate unless it is a plain number 1 with no power or a constant power,
        // so a 1 left by an earlier cancellation is never paired again.
        m1 = ! TextUtil.contains(Expression.constantTypes, t1)
                || (p1 != null && ! p1.isConstant())
                || (Numbers.toDouble(v1).doubleValue() != 1.0)
        ;
        m2 = ! TextUtil.contains(Expression.constantTypes, t2)
                || (p2 != null && ! p2.isConstant())
                || (Numbers.toDouble(v2).doubleValue() != 1.0)
        ;
        // A pair needs the same type, an equal item and an equal power, and exactly one of the two
        // connectors must be DIVIDE; in 2*x/x the two x factors match, while in x*x they do not,
        // because TIMES and TIMES are compatible.
        if (
                (t1 == t2)
                        &&
                        (
                                ! connectorsCompatible(op1, op2)
                        )
                        && m1
                        && m2
                        && v1.equals(v2)
                        &&
                        (Expression2.equalsNullSafe(p1, p2))
        ) {
            output = true;
        }
        return output;
    }

    /**
     * Returns just this product, unless it is a single bracket with no power or a power of 1; then
     * the bracket's terms are returned flattened, each carrying the product's minus sign if it had
     * one.
     */
    public List<Expression> expandToList() {
        Expression2 out;
        List<Expression> output;
        output = new ArrayList<>();
        output.add(this);

        if (
                this.size() == 1
                        && this.types.get(0).equals(TermType.EXPRESSION)
                        && (
                                this.powers.get(0) == null
                                || (this.powers.get(0).isConstant()
                                && this.powers.get(0).constantValue() == 1)
                        )
        ) {
            out = ((Expression2) this.items.get(0)).clone();
            if ( (this.sign.equals(MathTextCleaner.MINUS))) {
                out.negateTerms();
            }
            output = out.flattenTerms().getTerms();
        }
        return output;
    }
    
    /**
     * Drops plain 1 factors and factors raised to a zero power, removes a power of 1, and asks
     * brackets and functions to remove their zero terms. Numbers other than 1 are kept as separate
     * factors, not multiplied together.
     */
    public void collectTerms() {
        int i, n;
        double value;
        TermType t;
        Expression2 base, p;
        Object v;
        Connector op;
        List<Expression2> tempPowers;
        List<Expression2> tempBases;
        List<Object> tempItems;
        List<TermType> tempTypes;
        List<Connector> tempConnectors;
        value = this.productValue();
        // productValue is zero only when some numeric factor is 0, and then the whole product,
        // whatever else it holds, becomes the single factor 0 with its sign kept.
        if (value == 0) {
            this.clearKeepingSign();
            this.items.add(0);
            this.types.add(TermType.INTEGER);
            this.bases.add(null);
            this.powers.add(null);
            this.connectors.add(Connector.NONE);
            return;
        }

        tempTypes = new ArrayList<>();
        tempBases = new ArrayList<>();
        tempPowers = new ArrayList<>();
        tempItems = new ArrayList<>();
        tempConnectors = new ArrayList<>();
        n = this.size();
        i = 0;
        while (i < n) {
            t = this.types.get(i);
            p = this.powers.get(i);
            base = this.bases.get(i);
            v = this.items.get(i);
            op = this.connectors.get(i);

            // A power equal to one is dropped before the checks below, so x^1 is kept as plain x.
            if (p != null && p.isOne()) {
                p = null;
            }

            // Unknowns and numbers have nothing to clean, so only brackets and functions are
            // passed on.
            if (! TextUtil.contains(Expression.constantTypes, t) && ! t.equals(TermType.UNKNOWN)) {
                if (t.equals(TermType.EXPRESSION)) {
                    ((Expression2) v).removeZeroTerms();
                } else {
                    ((BaseFunction)v).removeZeroTerms();
                }
            }
            // A numeric factor is dropped here when its value, rounded to MathTextCleaner.DECIMALS
            // places, is 1; non-numeric factors always reach the power checks.
            if (
                    ! TextUtil.contains(Expression.constantTypes, t)
                || (Numbers.round(Numbers.toDouble(v).doubleValue(), MathTextCleaner.DECIMALS).doubleValue() != 1)
            ){

                if (
                        (p != null && p.isConstant())
                                && (
                                        ((Numbers.round(p.constantValue(),MathTextCleaner.DECIMALS).doubleValue() == 1))
                                        || (Numbers.round(p.constantValue(),MathTextCleaner.DECIMALS).doubleValue() == 0))
                ) {
                    // a zero power drops the term, a power of one is left out
                    if (
                            Numbers.round(p.constantValue(),MathTextCleaner.DECIMALS).doubleValue() == 0
                            || Numbers.round(p.constantValue(),MathTextCleaner.DECIMALS).doubleValue() != 1
                    ) {
                        i += 1;
                        continue;
                    }
                    tempTypes.add(t);
                    tempPowers.add(null);
                } else {
                    tempTypes.add(t);
                    tempPowers.add(p);
                }
                tempBases.add(base);
                tempItems.add(v);
                tempConnectors.add(op);
            }
            i += 1;
        }

        // If every factor was dropped, as in 1*1, the product becomes the single factor 1 rather
        // than staying empty.
        if (tempItems.size() == 0) {
            this.clearKeepingSign();
            this.items.add(1);
            this.types.add(TermType.INTEGER);
            this.bases.add(null);
            this.powers.add(null);
            this.connectors.add(Connector.NONE);
        } else {
            this.items = tempItems;
            this.types = tempTypes;
            this.powers = tempPowers;
            this.bases = tempBases;
            this.connectors = tempConnectors;
        }
        normalize();
    }

    /**
     * Reads the lists under the keys items, powers, types, connectors and bases, which must all be
     * present and of the same length; str gives the sign and defaults to PLUS.
     */
    private void initFromMap(Map<String, Object> map, String str, Workings context) {
        List<Object> tempItems;
        List<TermType> tempTypes;
        List<Expression2> tempPowers;
        List<Expression2> tempBases;
        List<Connector> tempConnectors;
        Expression2[] b, p;
        Object[] i;
        Connector[] o;
        TermType[] t;
        int n;

        tempItems = (List) map.get("items");
        tempPowers = (List) map.get("powers");
        tempTypes = (List) map.get("types");
        tempConnectors = (List) map.get("connectors");
        tempBases = (List) map.get("bases");
        n = tempItems.size();
        i = new Object[n];
        t = new TermType[n];
        p = new Expression2[n];
        b = new Expression2[n];
        o = new Connector[n];

        tempItems.toArray(i);
        tempTypes.toArray(t);
        tempPowers.toArray(p);
        tempBases.toArray(b);
        tempConnectors.toArray(o);

        // The new lists are rebuilt from arrays and do not share their storage with the lists
        // found in the map.
        this.items = Numbers.toList(i);
        this.types = Numbers.toList(t);
        this.powers = Numbers.toList(p);
        this.bases = Numbers.toList(b);
        this.connectors = Numbers.toList(o);

        this.sign = str == null ? MathTextCleaner.PLUS : str;
        this.context = context;
        normalize();
    }

    /**
     * The argument b is compared with each term's power and c with its base, which matches how
     * isEquivalentTo passes a term's power and then its base. Indices in matched are skipped, and
     * the index found is added to it.
     */
    private boolean containsTerm(Object a, Expression2 b, Expression2 c, TermType type, Connector op, List<Integer> matched) {
        int n, i;

        n = size();
        i = 0;
        while (i < n) {
            TermType t = types.get(i);
            Expression2 b1 = bases.get(i);
            Expression2 p = powers.get(i);
            Object a1 = items.get(i);
            Connector op1 = connectors.get(i);
            boolean m;
            if (
                    type.equals(t) && ! matched.contains(i)
                            && connectorsCompatible(op, op1)
                            && (Expression2.equalsNullSafe(b, p))
                            && (Expression2.equalsNullSafe(c, b1))
            ) {
                // Numbers compare as doubles, so an Integer 2 matches a Double 2.0; unknowns
                // compare by their name text, and brackets and functions use their own equals.
                if (TextUtil.contains(Expression.constantTypes, type)) {
                    m = Numbers.toDouble(a).equals(Numbers.toDouble(a1));
                } else if (type.equals(TermType.UNKNOWN)) {
                    m = a.toString().equals(a1.toString());
                } else if (type.equals(TermType.EXPRESSION)){
                    m = ((Expression2)a).equals((Expression2)a1);
                } else {
                    m = ((BaseFunction)a).equals((BaseFunction)a1);
                }
                if (m) {
                    matched.add(i);
                    return m;
                }
            }
            i += 1;
        }
        return false;
    }
    
    /**
     * Replaces every factor by its numeric value under map, with any power applied, and leaves
     * each factor with no power and a number type; connectors and the sign are untouched, so
     * evaluateProduct can combine the numbers afterwards.
     */
    private void evaluateTerms(Map<String, Double> map) {
        int n, i;
        double value;
        Expression2 p;
        Object a;
        TermType t;

        resolveVariables(map);
        
        n = size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            a = this.items.get(i);
            t = this.types.get(i);

            if (TextUtil.contains(Expression.constantTypes, t)) {
                value = Double.valueOf(a.toString());
            } else if (t.equals(TermType.EXPRESSION)){
                value = ((Expression2)a).evaluate(map);
            } else if (t.equals(TermType.UNKNOWN)) {
                // An unknown must have an entry in map, because the looked-up value is unboxed
                // into a double.
                value = map.get(a.toString());
            } else {
                if (t.equals(TermType.SIN)) {
                    value = ((SinFunction)a).evaluate(map);
                } else if (t.equals(TermType.SINA)) {
                    value = ((AsinFunction)a).evaluate(map);
                } else  if (t.equals(TermType.COS)) {
                    value = ((CosFunction)a).evaluate(map);
                } else if (t.equals(TermType.COSA)) {
                    value = ((AcosFunction)a).evaluate(map);
                } else if (t.equals(TermType.TAN)) {
                    value = ((TanFunction)a).evaluate(map);
                } else if (t.equals(TermType.TANA)) {
                    value = ((AtanFunction)a).evaluate(map);
                } else if (t.equals(TermType.SQR)) {
                    value = ((SqrtFunction)a).evaluate(map);
                } else if (t.equals(TermType.SQR3)) {
                    value = ((CubeRootFunction)a).evaluate(map);
                } else if (t.equals(TermType.EXP)) {
                    value = ((ExpFunction)a).evaluate(map);
                } else if (t.equals(TermType.LOG)) {
                    value = ((LogFunction)a).evaluate(map);
                } else if (t.equals(TermType.ABS)) {
                    value = ((AbsFunction)a).evaluate(map);
                } else {
                    // A function type with no branch here counts as 1 and so has no effect on the
                    // product.
                    value = 1;
                }
            }

            if (p != null) {
                value = Math.pow(value, p.evaluateNumeric());
            }
            // Magnitudes below MathTextCleaner.EPSILON snap to 0.0 so rounding noise is typed
            // ZERO; for example x^2 with x=3 stores 9.0 with type INTEGER.
            if (Math.abs(value) < MathTextCleaner.EPSILON) {
                value = 0.0;
            }
            this.items.set(i, value);
            this.powers.set(i, null);
            t = TermType.DOUBLE;
            if (value == 0) {
                t = TermType.ZERO;
            } else if (Math.floor(value) == Math.ceil(value)) {
                t = TermType.INTEGER;
            }
            this.types.set(i, t);
            i += 1;
        }
        notifyContext();
    }

    /**
     * Replaces the whole product with one number: the sign comes from a and the item from its
     * magnitude, so -2.5 gives MINUS and a DOUBLE 2.5, while 0 gives an Integer 0 of type ZERO.
     */
    private void addNumber(double a) {
        TermType t;
        double frac, intn;
        clearTerms();
        this.powers.add(null);
        this.bases.add(null);
        this.connectors.add(Connector.NONE);
        this.sign = MathTextCleaner.PLUS;
        if (a < 0) {
            this.sign = MathTextCleaner.MINUS;
        }
        a = Math.abs(a);
        t = TermType.INTEGER;
        if (a == 0) {
            this.items.add(0);
            t = TermType.ZERO;
        } else {
            frac = Math.floor(a);
            intn = Math.ceil(a);
            this.items.add(a);
            if (frac != intn) {
                t = TermType.DOUBLE;
            }
        }
        this.types.add(t);
    }

    /**
     * idx must already exist; the connector is normalized for that position, so NONE past index 0
     * is stored as TIMES.
     */
    public void setTerm(int idx, Object o, TermType t, Expression2 p, Expression2 b, Connector op) {
        op = normalizeConnector(op, idx);
        this.items.set(idx, o);
        this.powers.set(idx, p);
        this.bases.set(idx, b);
        this.types.set(idx, t);
        this.connectors.set(idx, op);
        normalize();
    }

    /**
     * Unlike clearTerms, the sign is left as it was, so a caller can rebuild the factors under the
     * same sign.
     */
    public void clearKeepingSign() {
        items = new ArrayList<>();
        connectors = new ArrayList<>();
        powers = new ArrayList<>();
        types = new ArrayList<>();
        bases = new ArrayList<>();
    }

    /**
     * Each bracket factor that holds a single product is spliced into this product through
     * expandPower.
     */
    public void expandPowers() {
        int n, i, offset;
        TermType t;

        n = size();
        i = 0;
        offset = 0;
        while (i < n) {
            t = this.types.get(i + offset);
            if (t == TermType.EXPRESSION) {
                // expandPower reports how many factors the product grew by, so i plus offset keeps
                // pointing at the factor that was at position i before the loop began.
                offset = offset + expandPower((i + offset));
            }
            i += 1;
        }
    }

    /**
     * Multiplies only the plain numbers that have no power, dividing for DIVIDE connectors, then
     * applies the sign; for example -(2*x/4) gives -0.5, and a product with no numbers gives 1 or
     * -1.
     */
    public double productValue() {
        int i, n;
        double output;
        TermType t;
        Expression2 p;
        Object a;
        Connector op;
        n = size();
        output = 1;
        i = 0;
        while (i < n) {
            t = this.types.get(i);
            p = this.powers.get(i);
            a = this.items.get(i);
            op = this.connectors.get(i);
            if (TextUtil.contains(Expression.constantTypes, t) && (p == null)) {
                if( op.equals(Connector.TIMES) || op.equals(Connector.NONE)) {
                    output = output * Numbers.toDouble(a);
                } else {
                    output = output / Numbers.toDouble(a);
                }
            }
            i += 1;
        }

        if (this.sign.equals(MathTextCleaner.MINUS)) {
            output *= -1;
        }

        return output;
    }

    public List<Expression2> getBases() {
        return this.bases;
    }

    public List<Expression2> getPowers() {
        return this.powers;
    }

    public List<Object> getItems() {
        return this.items;
    }

    public List<Connector> getConnectors() {
        return this.connectors;
    }

    public List<TermType> getTypes() {
        return this.types;
    }

    /**
     * var equal to "" substitutes every mapped name; otherwise only the unknown with that name is
     * replaced. Powers, bases, brackets and functions are searched as well.
     */
    public void substituteExpressions(Map<String, Expression2> arr, String var) {
        int i, n;
        Expression2 p, b;
        Object o;
        TermType t;
        if (arr == null)
            return;
        n = size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            b = this.bases.get(i);
            o = this.items.get(i);
            if (p != null) {
                p.replaceSymbols(arr, var);
            }
            if (b != null) {
                b.replaceSymbols(arr, var);
            }
            t = this.types.get(i);
            if (t.equals(TermType.UNKNOWN)) {
                // A matching unknown becomes a clone of its mapped bracket and is retyped
                // EXPRESSION, so later steps treat it as a bracket factor.
                if (arr.containsKey(this.items.get(i).toString()) && (var.equals("") || o.toString().equals(var))) {
                    this.items.set(i, arr.get(this.items.get(i).toString()).clone());
                    this.types.set(i, TermType.EXPRESSION);
                }
            } else if (t.equals(TermType.EXPRESSION)) {
                ((Expression2)this.items.get(i)).replaceSymbols(arr, var);
            } else if (! TextUtil.contains(Expression.constantTypes, t)) {
                ((BaseFunction)this.items.get(i)).substitute(arr, var);
            }
            i += 1;
        }
    }

    /**
     * Each unknown with an entry in arr becomes that number, typed through typeOf; unknowns
     * without an entry stay as they are.
     */
    public void substituteValues(Map<String, Double> arr) {
        int i, n;
        Expression2 p, b;
        Object o;
        TermType t;
        n = this.size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            b = this.bases.get(i);
            if (p != null) {
                p.substituteValues(arr);
            }
            if (b != null) {
                b.substituteValues(arr);
            }
            t = this.types.get(i);
            o = this.items.get(i);
            if (t.equals(TermType.UNKNOWN)) {
                if (arr.containsKey(o.toString())) {
                    this.items.set(i, arr.get(o.toString()));
                    this.types.set(i, typeOf(arr.get(o.toString())));
                }
            } else if (t.equals(TermType.EXPRESSION)) {
                ((Expression2)this.items.get(i)).substituteValues(arr);
            } else if (! TextUtil.contains(Expression.constantTypes, t)) {
                ((BaseFunction)this.items.get(i)).assignVariables(arr);
            }
            i += 1;
        }
    }

    /**
     * Also sets the sign to the empty string, so callers must set PLUS or MINUS before the product
     * is printed or compared.
     */
    public void clearTerms() {
        this.items = new ArrayList<>();
        this.connectors = new ArrayList<>();
        this.powers = new ArrayList<>();
        this.types = new ArrayList<>();
        this.bases = new ArrayList<>();
        this.sign = "";
    }

    /**
     * Flattens a bracket that holds exactly one product into this product, pushing any outer power
     * onto each inner factor: (x*y)^2 becomes x^2 * y^2. When a power is present and the inner
     * product is negative, the factor stays a bracket, because (-x)^2 is not -(x^2). The return
     * value is innerSize - 1, the growth of this product: the one bracket became its innerSize factors.
     */
    private int expandPower(int index) {
        int innerSize;
        Expression a;
        Expression2 p;
        Expression2 expr;
        Connector op;

        expr = (Expression2) this.items.get(index);
        p = this.powers.get(index);
        op = this.connectors.get(index);

        // A bracket that holds more than one term is a sum and cannot be spread over the factors,
        // so nothing changes and the growth is 0.
        if (expr.size() != 1) {
            return 0;
        }

        a = expr.getTerms().get(0).clone();

        // Inner brackets are flattened first, so nested single products such as ((x*y)) end up as
        // plain factors.
        a.expandPowers();

        innerSize = a.size();
        if ((p != null) && (a.sign.equals(MathTextCleaner.MINUS))) {
            this.items.set(index, Expression2.ofTerm(a));
            return 0;
        }
        if (p != null) {
            a.multiplyExponents(p);
        }
        // The bracket is removed and its factors inserted at the same index; insertAt inverts them
        // when the bracket was a divisor and merges the inner sign into this sign.
        removeAt(index);
        insertAt(index, a, op);
        return (innerSize - 1);
    }

    /**
     * Returns true when neither connector is DIVIDE, or when both are equal; for example TIMES
     * with NONE gives true, DIVIDE with DIVIDE gives true, and TIMES with DIVIDE gives false.
     */
    public static boolean connectorsCompatible(Connector op1, Connector op2) {
        boolean output;
        output = ! op1.equals(Connector.DIVIDE)
                && ! op2.equals(Connector.DIVIDE)
        ;
        if (op1.equals(op2)) {
            output = true;
        }
        return output;
    }
    
    /**
     * The lists passed in must have the same length; they are rebuilt through arrays, a null sign
     * becomes PLUS, and normalize then fixes the connectors.
     */
    private void initFromLists(List<Object> items, List<TermType> types, List<Expression2> powers, List<Expression2> bases, List<Connector> connectors, String sign, Workings context) {
        int n;
        Expression2[] b, p;
        Object[] i;
        Connector[] o;
        TermType[] t;
        n = items.size();
        i = new Object[n];
        t = new TermType[n];
        p = new Expression2[n];
        b = new Expression2[n];
        o = new Connector[n];
        items.toArray(i);
        types.toArray(t);
        powers.toArray(p);
        bases.toArray(b);
        connectors.toArray(o);

        this.items = Numbers.toList(i);
        this.types = Numbers.toList(t);
        this.powers = Numbers.toList(p);
        this.bases = Numbers.toList(b);
        this.connectors = Numbers.toList(o);

        this.sign = sign == null ? MathTextCleaner.PLUS : sign;
        this.context = context;
        normalize();
    }

    /**
     * Returns three strings: the piece with its placeholders removed, the tilde-delimited power
     * key, and the at-delimited base key, each key being empty when absent. Only the first key of
     * each kind is taken out.
     */
    private static List<String> splitTerm(String obj) {
        List<String> output;
        String a, b, c;
        a = obj;
        b = "";
        c = "";
        output = new ArrayList<>();
        if (a.contains(Expression2.markerTilde)) {
            Pattern p;
            Matcher m;
            String f;
            f=  Expression2.markerTilde + "\\w+" + Expression2.markerTilde;
            p = Expression2.compilePattern(f);
            m = p.matcher(a);
            // The containment check just above guarantees find succeeds when the marker pair
            // encloses word characters, and the whole match, markers included, becomes the key
            // looked up in the formatter.
            m.find();
            a = a.replace(m.group(0), "");
            b = m.group(0);
        }
        if (a.contains(Expression2.markerAt)) {
            Pattern p;
            Matcher m;
            String f;
            f=  Expression2.markerAt + "\\w+" + Expression2.markerAt;
            p = Expression2.compilePattern(f);
            m = p.matcher(a);
            m.find();
            a = a.replace(m.group(0), "");
            c = m.group(0);
        }
        output.add(a);
        output.add(b);
        output.add(c);
        return output;
    }

    /**
     * Builds the text item^(p), bracketing a bracket item first so that the power applies to all
     * of it.
     */
    private String powerText(Object o, Expression2 p, TermType t) {
        String str = o.toString();
        return (t == TermType.EXPRESSION ? ((Expression2) o).toBracketedString() : str) + "^(" + p.toString() + ")";
    }

    /**
     * steps is cleared first, so after the call it holds only the steps of this derivative.
     */
    private Expression2 derivativeOf(TermType t, Object o, String varName, List<String> steps) {
        Expression2 a;
        steps.clear();
        // This is only called for a factor that depends on the variable, so an unknown here is the
        // variable itself and its derivative is 1.
        if (t == TermType.UNKNOWN) {
            return new Expression2("1");
        }
        if (t == TermType.EXPRESSION) {
            // A bracket's derivative is the clone after expandStrings(varName) has run on it; the
            // steps that call returns are not used here.
            a = ((Expression2) o).clone();
            a.expandStrings(varName);
            return a;
        }
        if (TextUtil.contains(Expression.constantTypes, t)) {
            steps.add("0");
            return new Expression2("0");
        }
        return ((BaseFunction) o).differentiate(varName, steps);
    }

    /**
     * With no renderer, ExpressionText.describe produces the steps; the renderer receives this
     * product and extra.
     */
    public List<String> getStepsWith(ExpressionText.Renderer r, Object extra) {
        if (r == null) {
            r = new ExpressionText.Renderer() {
                @Override
                public List<String> render(Object value, Object ctx) {
                    return ExpressionText.describe(value, ctx);
                }
            };
        }
        return r.render(this, extra);
    }

    public List<String> getSteps() {
        return getStepsWith(null, null);
    }
    
    /**
     * Returns the steps only when root simplification changed the printed text, and an empty list
     * otherwise.
     */
    public List<String> simplifyAll() {
        List<String> out;
        out = new ArrayList<String>();
        String initial = toString();
        simplifySquareRoots();
        simplifyCubeRoots();
        if (! initial.equals(toString())) {
            out.addAll(this.getSteps());
        }
        return out;
    }

    /**
     * Two products are compatible, meaning they can be added as like terms, when both are plain
     * numbers or when their non-constant parts are equal, so 3*x and 5*x qualify while 3*x and 3*y
     * do not.
     */
    public boolean isCompatibleWith(Expression a) {
        Expression a1;
        boolean output;
        if (this.isConstant() && a.isConstant()) {
            return true;
        }
        a1 = this.nonConstantPart();
        output = Expression2.equalsNullSafe(
                a1
                ,
                a.nonConstantPart()
        )
        ;
        return output;
    }

    /**
     * A constant pair matches on signed value. Otherwise the signs must be equal and every factor
     * of a must match a factor of this of its own. equals runs this check in both directions.
     */
    public boolean isEquivalentTo(Expression a) {
        Expression2 p, b;
        Object o;
        TermType t;
        Connector op;
        int n, i;
        // For two plain numbers the signed values decide, so -3 equals -3 but not 3.
        if ((this.isConstant()) && (a.isConstant()) && this.firstValue() == a.firstValue()) {
            return true;
        }

        if (! this.sign.equals(a.getSign())) {
            return false;
        }

        n = a.size();
        i = 0;
        // Each factor of this matches one factor of a at most, so x*x does not equal x.
        List<Integer> matched = new ArrayList<>();
        while (i < n) {
            o = a.getItems().get(i);
            p = a.getPowers().get(i);
            b = a.getBases().get(i);
            t = a.getTypes().get(i);
            op = a.getConnectors().get(i);
            if(! this.containsTerm(o,p,b,t,op, matched)) {
                return false;
            }
            i += 1;
        }
        return true;
    }

    /**
     * Keeps the connector rule: the first factor has NONE and every later factor TIMES or DIVIDE.
     */
    public void normalize() {
        int n, i;
        n = this.connectors.size();
        if (
                (n > 0)
                        && this.connectors.get(0).equals(Connector.TIMES)
        ) {
            this.connectors.set(0, Connector.NONE);
        } else if (this.connectors.size() > 0 && this.connectors.get(0).equals(Connector.DIVIDE)) {
            // A product that starts by dividing, such as /x, gets a leading 1, giving 1/x;
            // insertTerm calls normalize again, which then finds NONE first.
            insertTerm(0, 1, TermType.INTEGER, null, null, Connector.NONE);
        }

        n = size();
        i = 0;
        while (i < n) {
            if (i > 0 && this.connectors.get(i).equals(Connector.NONE)) {
                this.connectors.set(i, Connector.TIMES);
            }
            i += 1;
        }
    }

    /**
     * Anything other than PLUS or MINUS is ignored and the current sign stays.
     */
    public void setSign(String str) {
        if (str.equals(MathTextCleaner.PLUS) || str.equals(MathTextCleaner.MINUS)) {
            this.sign = str;
        }
    }

    public boolean containsType(TermType t) {
        return containsTypeWith(t, "");
    }

    /**
     * With an empty name, or for unknown and number types, only the presence of the type is
     * checked; otherwise some bracket or function of that type must contain the named variable.
     */
    public boolean containsTypeWith(TermType type, String obj) {
        Object a;
        int i, n, k, idx;
        Expression2 a1;
        
        if (obj.equals("") || type.equals(TermType.UNKNOWN) || TextUtil.contains(Expression.constantTypes, type)) {
            return this.types.contains(type);
        }
        if (! this.types.contains(type)) {
            return false;
        }
        n = size();
        i = 0;
        k = 0;
        while (k < n) {
            // Searches the rest of the type list from i onward, so each pass lands on the next
            // factor of the wanted type.
            idx = this.types.subList(i, this.types.size()).indexOf(type);
            if (idx < 0) {
                break;
            }
            i += idx;
            a = this.items.get(i);
            if (type.equals(TermType.EXPRESSION)) {
                a1 = (Expression2) a;
                if (a1.containsVariable(obj)) {
                    return true;
                }
            } else if (((BaseFunction)a).containsVariable(obj)) {
                return true;
            }
            i += 1;
            k += 1;
        }
        return false;
    }

    public void removeAt(int idx) {
        removeRange(idx, 1);
    }

    /**
     * The same range is cut from all five lists so they stay aligned, and normalize then repairs
     * the new first factor; removing the 2 from 2/x leaves 1/x.
     */
    public void removeRange(int idx, int count) {
        this.items.subList(idx, (idx + count)).clear();
        this.powers.subList(idx, (idx + count)).clear();
        this.types.subList(idx, (idx + count)).clear();
        this.connectors.subList(idx, (idx + count)).clear();
        this.bases.subList(idx, (idx + count)).clear();
        this.normalize();
    }

    /**
     * Applies the product rule: for each factor that depends on varName, a clone of the product
     * has that factor replaced by its derivative, and those clones are summed. The first entry of
     * the returned list is an empty string, followed by the step texts and the final result.
     */
    public List<String> differentiate(String varName) {
        Expression a, factor;
        Expression2 sum, power, reducedPower, inner, derived, logTerm, base, ratio, powerCopy, total;
        Object item;
        TermType type, newType;
        BaseFunction function;
        boolean powerHasVar, baseHasVar;
        int i, n, idx;
        String str;
        Integer zero = 0;
        List<String> output, steps, innerSteps, powerSteps, baseSteps, combined;
        output = new ArrayList<>();
        output.add("");
        // A product that does not contain the variable differentiates to 0.
        if (! this.hasVariable(varName)) {
            this.removeRange(0, this.size());
            this.addTermObject(zero, TermType.ZERO,null,null, Connector.NONE);
            output.add(this.toString());
            return output;
        }
        // Divisors that hold the variable are first rewritten as negative powers, so every factor
        // is handled by the same multiply-only rules below.
        this.removeDivisorsOf(varName);
        n = this.size();
        sum = null;
        i = 0;
        while (i < n) {
            // Each pass starts from a fresh clone, so what is inserted for factor i does not leak
            // into the passes for the other factors.
            a = this.clone();
            item = a.items.get(i);
            type = a.types.get(i);
            power = a.powers.get(i);

            // The power and the factor itself are checked separately, because they decide which of
            // the three rules below applies.
            powerHasVar = (power != null) && (power.containsVariable(varName));
            baseHasVar = (type == TermType.EXPRESSION && ((Expression2) item).containsVariable(varName))
                    || (type == TermType.UNKNOWN && item.toString().equals(varName));
            if (BaseFunction.class.isAssignableFrom(item.getClass())) {
                baseHasVar = baseHasVar || ((BaseFunction) item).containsVariable(varName);
            }
            if (powerHasVar || baseHasVar) {
                a.removeAt(i);
                if (power == null) {
                    power = new Expression2("1");
                }
                innerSteps = new ArrayList<>();
                // factor is the text item^(power), used only in the step strings.
                factor = fromOperand(new Expression2(powerText(item, power, type)));
                if (baseHasVar && ! powerHasVar) {
                    // power rule with the chain rule
                    reducedPower = power.clone().addNegatedTerm(fromString("1"));
                    str = powerText(item, reducedPower, type);
                    inner = derivativeOf(type, item, varName, innerSteps);
                    steps = ExpressionText.combineSingle(ExpressionText.joinSum(a.toString(), power.wrappedString(), false, false),
                            innerSteps, Expression.class, false, false);
                    if (! power.isOne()) {
                        steps = ExpressionText.combineWithString(steps, str, Expression.class, false, false);
                    }
                    // When the inner derivative is 1 it is not inserted as its own
                    // factor.
                    if (inner.isOne()) {
                        a.insertTerm(i, power, TermType.EXPRESSION, null, null, Connector.TIMES);
                        if (! power.isOne()) {
                            a.insertTerm(i + 1, item, type, reducedPower, null, Connector.TIMES);
                        }
                    } else {
                        a.insertTerm(i, power, TermType.EXPRESSION, null, null, Connector.TIMES);
                        a.insertTerm(i + 1, inner, TermType.EXPRESSION, null, null, Connector.TIMES);
                        if (! power.isOne()) {
                            a.insertTerm(i + 2, item, type, reducedPower, null, Connector.TIMES);
                        }
                    }
                } else if (! baseHasVar && powerHasVar) {
                    // constant base raised to a variable power
                    derived = power.clone();
                    innerSteps = derived.expandStrings(varName);
                    newType = TermType.EXPRESSION;
                    if (type == TermType.EXP && ((ExpFunction) item).operand.isOne()) {
                        function = new ExpFunction(power.clone());
                        logTerm = Expression2.fromString(function.toString());
                        steps = ExpressionText.combineWithString(innerSteps, function.toString(), Expression.class, true, false);
                        power = null;
                        a.insertTerm(i, derived, TermType.EXPRESSION, null, null, Connector.TIMES);
                        idx = i + 1;
                        item = logTerm;
                    } else {
                        function = new LogFunction(new Expression2(item.toString()));
                        logTerm = new Expression2(function.toString());
                        steps = ExpressionText.combineWithString(
                                ExpressionText.combineWithString(innerSteps, logTerm.toString(), Expression.class, true, false),
                                factor.toString(), Expression.class, false, false);
                        a.insertTerm(i, derived, TermType.EXPRESSION, null, null, Connector.TIMES);
                        a.insertTerm(i + 1, logTerm, TermType.EXPRESSION, null, null, Connector.TIMES);
                        idx = i + 2;
                        newType = type;
                    }
                    a.insertTerm(idx, item, newType, power, null, Connector.TIMES);
                    steps.add(a.toString());
                } else {
                    // both base and power depend on the variable
                    function = new LogFunction(Expression2.fromString(item.toString()));
                    base = Expression2.fromString(item.toString());
                    ratio = power.clone().multiplyBy(base.clone());
                    powerCopy = power.clone();
                    powerSteps = powerCopy.expandStrings(varName);
                    baseSteps = base.expandStrings(varName);
                    combined = ExpressionText.combineLists(
                            ExpressionText.combineWithString(powerSteps, function.toString(), Expression.class, true, false),
                            ExpressionText.combineSingle(ratio.toString(), baseSteps, Expression.class, false, true),
                            Expression2.class, false, false);
                    steps = ExpressionText.combineSingle(factor.toString(), combined, Expression.class, false, true);
                    total = powerCopy.multiply(new Expression2(function.toString())).add(ratio.multiply(base));
                    a.insertTerm(i, item, type, power, null, Connector.TIMES);
                    a.insertTerm(i + 1, total, TermType.EXPRESSION, null, null, Connector.TIMES);
                }
                // Expanding powers flattens single-product brackets inserted above, such as the
                // power coefficient, into plain factors.
                a.expandPowers();
                output = ExpressionText.combineLists(output, steps, Expression2.class, false, false);
                // The first changed product starts a bracketed sum, and each later one is added to
                // it as a new term.
                sum = sum == null ? Expression2.ofTerm(a) : sum.addTerm(a);
            }
            i += 1;
        }
        this.clearKeepingSign();
        this.sign = MathTextCleaner.PLUS;
        // sum is null only when no factor depended on the variable after the divisor rewrite, and
        // the result is then 0.
        if (sum == null) {
            this.addTermObject(zero, TermType.ZERO, null, null, Connector.NONE);
        } else {
            // A single-term sum is multiplied in directly, and a longer sum becomes one bracket
            // factor.
            this.multiply(sum.size() == 1 ? sum.getTerms().get(0) : new Expression(sum));
        }
        this.getItems();
        output.add(this.toString());
        output.addAll(this.getSteps());
        // Negative powers that hold the variable are turned back into divisors, so x^(-2) is
        // written as a division by x^2.
        this.invertNegativePowers(varName);
        return ExpressionText.normalizeSigns(output);
    }

    /**
     * Each call counts one step in the context; with no context nothing happens.
     */
    public void notifyContext() {
        if (this.context != null) {
            this.context.addStep();
        }
    }

    /**
     * Appends one term, each part to its own list. Callers pass the power before the
     * base.
     */
    public void addTermObject(Object obj, TermType t, Expression2 power, Expression2 base, Connector op) {
        // The connector is normalized against the current length, so only a term appended to an
        // empty product keeps NONE.
        op = normalizeConnector(op, items.size());
        this.items.add(obj);
        this.powers.add(power);
        this.types.add(t);
        this.connectors.add(op);
        this.bases.add(base);
        normalize();
    }

    /**
     * A DIVIDE connector inverts every connector of a in place before insertion, so the caller's a
     * is changed; the two signs are combined through MathTextCleaner.combineSigns.
     */
    public void insertAt(int i, Expression a, Connector op) {
        if (op.equals(Connector.DIVIDE)) {
            a.invertAll();
        }
        insertTerms(i, a.getItems(), a.getTypes(), a.getPowers(), a.getBases(), a.getConnectors());
        this.sign = MathTextCleaner.combineSigns(this.sign, a.getSign());
    }
    
    /**
     * Same ordering: the powers come before the bases. The first entry of op is
     * rewritten in place, so the caller's list changes.
     */
    public void insertTerms(int i, List<Object> obj, List<TermType> t, List<Expression2> powers, List<Expression2> bases, List<Connector> op) {
        // An empty list of connectors means nothing to insert, and the other lists are not
        // touched.
        if (op.size() == 0) {return;}

        op.set(0, normalizeConnector(op.get(0), i));
        items.addAll(i, obj);
        this.powers.addAll(i, powers);
        this.bases.addAll(i, bases);
        types.addAll(i, t);
        connectors.addAll(i, op);
        normalize();
    }

    /**
     * As in addTermObject, the power comes before the base.
     */
    public void insertTerm(int i, Object obj, TermType t, Expression2 power, Expression2 base, Connector op) {
        op = normalizeConnector(op, i);
        items.add(i, obj);
        powers.add(i, power);
        bases.add(i, base);
        types.add(i, t);
        connectors.add(i, op);
        normalize();
    }

    /**
     * varName equal to "" matches any variable. Every DIVIDE factor whose power, bracket, name or
     * function involves the variable is moved to the numerator with a negated power, so 3/x
     * becomes 3*x^(-1).
     */
    public void removeDivisorsOf(String varName) {
        int i, n;
        TermType t;
        Object a;
        Expression2 p, a1;
        Connector op;
        BaseFunction b1;
        n = size();
        i = 0;

        while (i < n) {
            p = this.powers.get(i);
            a = this.items.get(i);
            t = this.types.get(i);
            op = this.connectors.get(i);
            if (op != Connector.DIVIDE) {
                i += 1;
                continue;
            }
            // A power that holds the variable is enough to invert the factor, even when the base
            // does not hold it.
            if ((p != null) && (varName.equals("") && (p.variables().size() > 0))) {
                invertTermAt(i);
            } else if ((p != null) && p.containsVariable(varName)) {
                invertTermAt(i);
            }else if (t == TermType.EXPRESSION) {
                a1 = ((Expression2)a);
                if (varName.equals("") && (a1.variables().size() > 0)) {
                    invertTermAt(i);
                } else if (a1.containsVariable(varName)) {
                    invertTermAt(i);
                }
            } else if ((t == TermType.UNKNOWN) && (varName.equals("") || (a.toString().equals(varName)))) {
                invertTermAt(i);
            }else if (BaseFunction.class.isAssignableFrom(a.getClass())) {
                b1 = ((BaseFunction)a);
                if (varName.equals("") && (b1.getVariables().size() > 0)) {
                    invertTermAt(i);
                } else if (b1.containsVariable(varName)) {
                    invertTermAt(i);
                }
            }
            i += 1;
        }
    }

    /**
     * The reverse of removeDivisorsOf: a factor whose power has only negative terms and whose
     * power or factor involves the variable becomes a divisor, so 3*x^(-2) becomes 3/x^2.
     */
    public void invertNegativePowers(String varName) {
        int i, n;
        Expression2 p;
        Object a;
        TermType t;
        n = size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            a = this.items.get(i);
            t = this.types.get(i);
            // An empty varName inverts every factor with an all-negative power, whatever it
            // contains.
            if (p != null && p.allTermsNegative() && (varName.equals("") || p.containsVariable(varName)
                    || (t == TermType.EXPRESSION ? ((Expression2) a).containsVariable(varName)
                    : (t == TermType.UNKNOWN && a.toString().equals(varName))
                    || (BaseFunction.class.isAssignableFrom(a.getClass()) && ((BaseFunction) a).containsVariable(varName))))) {
                invertTermAt(i);
                // Inverting the first factor puts a 1 in front, so the product grew by one.
                n = size();
            }
            i += 1;
        }
    }
    
    /**
     * Negates the power, or sets it to -1 when there is none, and toggles the connector between
     * DIVIDE and TIMES; x becomes /x^(-1), and a divisor x^(-1) becomes *x^1.
     */
    private void invertTermAt(int i) {
        Connector c;
        if (this.powers.get(i) != null) {
            this.powers.set(i, this.powers.get(i).negate());
        } else {
            this.powers.set(i, Expression2.ofDouble(Numbers.toDouble(-1)));
        }
        c = Connector.DIVIDE;
        // A factor at index 0 that was dividing becomes NONE, since the first factor cannot carry
        // TIMES.
        if (this.connectors.get(i) == Connector.DIVIDE) {
            c = Connector.NONE;
            if (i > 0) {
                c = Connector.TIMES;
            }
        }
        this.connectors.set(i, c);
        normalize();
    }

    /**
     * True only for a single numeric factor with no power whose value is 0.
     */
    public boolean isZero() {
        return (this.isConstant() && ((Math.abs(this.firstValue())) == 0));
    }

    /**
     * Returns the signed first item for a plain number and 0 for anything else, so 0 alone does
     * not mean isZero.
     */
    public double firstValue() {
        double output;
        output = 0;
        if (this.isConstant()) {
            output = ExpressionText.toDouble(
                    (this.items.get(0))
            )
            ;
            if (this.sign.equals(MathTextCleaner.MINUS)) {
                output *= -1;
            }
        }
        return output;
    }

    /**
     * Requires at least one factor, because the first type is read before the size is checked.
     */
    public boolean isConstant() {
        boolean output;
        TermType t;
        t = this.types.get(0);
        output = (
                (this.size() == 1)
                        && (TextUtil.contains(Expression.constantTypes, t))
                        && (this.powers.get(0) == null)
        )
        ;
        return output;
    }

    /**
     * Each power is evaluated against arr before the factors are turned into numbers.
     */
    private void resolveVariables(Map<String, Double> arr) {
        int n, i;
        Expression2 p;
        n = this.size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            if (p != null) {
                p.evaluate(arr);
            }
            if (p != null) {
                p.evaluate(arr);
            }
            i += 1;
        }
        notifyContext();
    }

    /**
     * Unlike firstValue, the type of the first item is not checked, so the item must be numeric;
     * sign MINUS with item 4 gives -4.
     */
    public double signedFirstValue() {
        int i;
        double output;
        i = 1;
        if (this.sign.equals(MathTextCleaner.MINUS)) {
            i = -1;
        }
        output = i * ExpressionText.toDouble(this.items.get(0));
        return output;
    }
    
    /**
     * Returns 0 for a plain number and -1 as soon as a bracket or function factor appears.
     * Otherwise it is the largest exponent of any unknown: no power counts 1 and a constant power
     * is converted with Numbers.toInt.
     */
    public int highestExponent() {
        int j, i, n, k;
        Expression2 p;
        TermType t1;
        k = 0;
        if (this.isConstant()) {
            return 0;
        }
        n = this.size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            t1 = this.types.get(i);
            if (! TextUtil.contains(Expression.constantTypes, t1) && ! t1.equals(TermType.UNKNOWN)) {
                k = -1;
                break;
            }
            if (TextUtil.contains(Expression.constantTypes, t1)) {
                i += 1;
                continue;
            }
            if (p == null) {
                j = 1;
            } else if (p.isConstant()) {
                j = Numbers.toInt(p.constantValue());
            } else {
                j = -1;
            }
            
            // A non-constant power gives -1, which the maximum only keeps when nothing higher was
            // seen; in x^y*z the y power gives max(0, -1) = 0 and z then gives 1.
            k = Math.max(k, j);
            i += 1;
        }
        return k;
    }

    /**
     * Returns the smallest exponent among the unknowns, 0 for a product with none of them, and -1
     * as soon as a bracket, a function or a non-constant power appears; x^3*y gives 1.
     */
    public int minExponent() {
        int k, i, n;
        Expression2 p;
        TermType t1;
        k = Integer.MAX_VALUE;
        if (this.isConstant()) {
            return 0;
        }
        n = this.size();
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            t1 = this.types.get(i);
            if (! TextUtil.contains(Expression.constantTypes, t1) && ! t1.equals(TermType.UNKNOWN)) {
                k = -1;
                break;
            }
            if (TextUtil.contains(Expression.constantTypes, t1)) {
                i += 1;
                continue;
            }
            if (p == null) {
                k = Math.min(k, 1);
            } else if (p.isConstant()) {
                k = Math.min(k, Numbers.toInt(p.constantValue()));
            } else {
                return -1;
            }
            i += 1;
        }
        return k == Integer.MAX_VALUE ? 0 : k;
    }

    /**
     * Gathers names from unknowns, brackets, functions and powers; bases are not searched, and
     * Numbers.distinct removes repeats.
     */
    public List<String> getVariables() {
        List<String> output;
        Expression2 p;
        Object o;
        TermType t;
        int n, i;
        output = new  ArrayList<>();
        n = size();
        i = 0;
        while (i < n) {
            o = items.get(i);
            p = powers.get(i);
            t = types.get(i);
            if (t == TermType.UNKNOWN) {
                output.add(o.toString());
            } else if(t == TermType.EXPRESSION) {
                output.addAll(((Expression2)o).variables());
            } else if(! TextUtil.contains(Expression.constantTypes, t)) {
                output.addAll(((BaseFunction)o).getVariables());
            }
            if (p != null) {
                output.addAll(p.variables());
            }
            
            i += 1;
        }
        return Numbers.distinct(output);
    }
    
    /**
     * A null argument asks for the highest exponent of the product. Otherwise the first factor
     * equal to o decides: 0 when it is absent or divides, 1 when it has no power, and the integer
     * value of a constant whole-number power.
     */
    public int exponentOf(Object o) {
        Expression2 p;
        int i, k;
        if (o == null) {
            return this.highestExponent();
        }
        i = items.indexOf(o);
        if ((i < 0) || (connectors.get(i) == Connector.DIVIDE)) {
            return 0;
        }
        p = powers.get(i);
        if (p == null) {
            return 1;
        }
        if (p.isConstant()) {
            k = -1;
            // Only an INTEGER-typed power yields a number, so x^2.5 gives -1, and so does x^0,
            // because typeOf(0) is ZERO.
            if (Expression.typeOf(p.constantValue()) == TermType.INTEGER) {
                k = Numbers.toInt(p.constantValue());
            }
        } else {
            k = -1;
        }
        return k;
    }
    
    /**
     * Finds the first unknown stored under the name var: 0 when absent, 1 with no power, the
     * power's integer value when it is constant and not fractional, and -1 otherwise. The
     * connector is not looked at.
     */
    public int exponentOfVariable(String var) {
        Expression2 p;
        int k, i;
        k = -1;
        i = items.indexOf(var);
        if (i < 0) {
            return 0;
        }
        p = powers.get(i);
        if (p == null) {
            return 1;
        }
        if (p.isConstant() && Expression.typeOf(p.constantValue()) != TermType.DOUBLE) {
            k = Numbers.toInt(p.constantValue());
        }
        return k;
    }

    /**
     * The name is searched through getVariables, so a variable inside a bracket, function or power
     * also counts.
     */
    public boolean hasVariable(String var) {
        return (getVariables().contains(var));
    }

    public boolean hasUnknown() {
        List<TermType> arr;
        boolean t;
        arr = this.types;
        t = arr.contains(TermType.UNKNOWN);
        if (t) {
            return true;
        }
        return false;
    }

    public boolean containsExpression() {
        if (this.types.contains(TermType.EXPRESSION)) {
            return true;
        }
        return false;
    }

    public boolean isOne() {
        return (this.isConstant() && (this.firstValue() == 1));
    }

    public void insertProduct(int position, Expression o) {
        insertAt(position, o, Connector.TIMES);
    }

    /**
     * An empty map or an empty connector list adds nothing. The first connector in the map's list
     * is normalized in place against the current length, so appending to a non-empty product turns
     * NONE into TIMES.
     */
    public void appendFromMap(Map<String, Object> map) {
        List<Object> items;
        List<TermType> types;
        List<Expression2> powers;
        List<Expression2> bases;
        List<Connector> connectors;
        if (map.size() == 0) {return;}
        connectors = (List)map.get("connectors");
        if (connectors.size() == 0) {return;}
        connectors.set(0, normalizeConnector(connectors.get(0), this.items.size()));
        items = (List)map.get("items");
        powers = (List)map.get("powers");
        types = (List)map.get("types");
        bases = (List)map.get("bases");
        this.items.addAll(items);
        this.powers.addAll(powers);
        this.types.addAll(types);
        this.connectors.addAll(connectors);
        this.bases.addAll(bases);
        normalize();
    }

    public void insertFromMap(int pos, Map<String, Object> map) {
        List<Object> items;
        List<TermType> types;
        List<Expression2> powers;
        List<Expression2> bases;
        List<Connector> connectors;
        if (map.size() == 0) {return;}
        connectors = (List)map.get("connectors");
        if (connectors.size() == 0) {return;}
        // The first connector is normalized against the current length, as in appendFromMap, and
        // not against pos.
        connectors.set(0, normalizeConnector(connectors.get(0), this.items.size()));
        items = (List)map.get("items");
        powers = (List)map.get("powers");
        types = (List)map.get("types");
        bases = (List)map.get("bases");
        this.items.addAll(pos, items);
        this.powers.addAll(pos, powers);
        this.types.addAll(pos, types);
        this.connectors.addAll(pos, connectors);
        this.bases.addAll(pos, bases);
        normalize();
    }

    /**
     * The caller's op list has its first entry rewritten, as in insertTerms.
     */
    public void appendTerms(List<Object> obj, List<TermType> t, List<Expression2> powers, List<Expression2> bases, List<Connector> op) {
        if (op.size() == 0) {return;}
        op.set(0, normalizeConnector(op.get(0), this.items.size()));
        this.items.addAll(obj);
        this.powers.addAll(powers);
        this.types.addAll(t);
        this.connectors.addAll(op);
        this.bases.addAll(bases);
        normalize();
    }

    /**
     * The result's sign is MINUS when the two signs differ and PLUS otherwise, so -x times -y is
     * +x*y.
     */
    public Expression times(Expression a) {
        Expression product, factor;
        product = this.clone();
        factor = a.clone();
        product.setSign(! this.getSign().equals(a.getSign()) ? MathTextCleaner.MINUS : MathTextCleaner.PLUS);
        // The factor's first connector is set to TIMES so it joins the product; the lists are
        // appended directly and normalize is not run.
        factor.getConnectors().set(0, Connector.TIMES);

        product.items.addAll(factor.getItems());
        product.powers.addAll(factor.getPowers());
        product.bases.addAll(factor.getBases());
        product.types.addAll(factor.getTypes());
        product.connectors.addAll(factor.getConnectors());
        return product;
    }

    /**
     * Every connector of the clone of a is inverted and the first one is then set to DIVIDE, so x
     * divided by y*z becomes x/y/z; neither input is changed.
     */
    public Expression divide(Expression a) {
        Expression quotient, inverse;
        quotient = this.clone();
        inverse = a.clone();
        inverse.invertAll();
        inverse.getConnectors().set(0, Connector.DIVIDE);
        quotient.multiply(inverse);
        return quotient;
    }

    /**
     * Appends obj as one divided bracket factor to a clone, so x divided by (a+b) gives x/(a+b).
     */
    public Expression divideByOperand(Expression2 obj) {
        Expression2 a;
        a = obj.clone();
        Expression output = clone();
        output.addTermObject(a, TermType.EXPRESSION, null, null, Connector.DIVIDE);
        return output;
    }

    /**
     * A bracket with no power, or a power of one, whose terms are all negative is negated and the
     * product's sign flipped, so 2*(-x-1) becomes -2*(x+1).
     */
    public void reduceNegatives() {
        int i, n;
        Expression2 p;
        TermType t;
        Object o;
        n = size();
        i = 0;
        while (i < n) {
            o = this.items.get(i);
            t = this.types.get(i);
            p = this.powers.get(i);
            if (t == TermType.EXPRESSION && (p == null || p.isOne())) {
                if (((Expression2)o).allTermsNegative()) {
                    ((Expression2)o).negateTerms();
                    this.flipSign();
                }
            }
            i += 1;
        }
    }

    /**
     * Any sign other than PLUS, including the empty one, becomes PLUS.
     */
    public void flipSign() {
        this.sign = this.sign.equals(MathTextCleaner.PLUS) ? MathTextCleaner.MINUS : MathTextCleaner.PLUS;
    }

    public String getSign() {
        return this.sign;
    }

    /**
     * Keeps every factor that is not a plain number or that has a power, with its connector, and
     * returns null when none remains; the result is always positive.
     */
    public Expression nonConstantPart() {
        Expression2 term0, b1;
        Object o;
        int i, k, n;
        TermType t1;
        Connector op1;
        Expression a;
        
        // Parsing "1" sets a PLUS sign, which clearKeepingSign then keeps while removing the 1.
        a = new Expression("1", this.context);
        a.clearKeepingSign();
        k = 0;
        n = size();
        i = 0;
        while (i < n) {
            t1 = this.types.get(i);
            term0 = this.powers.get(i);
            b1 = this.bases.get(i);
            o = this.items.get(i);
            op1 = this.connectors.get(i);
            if (! TextUtil.contains(Expression.constantTypes, t1) || (term0 != null)) {
                a.items.add(o);
                a.types.add(t1);
                a.powers.add(term0);
                a.bases.add(b1);
                a.connectors.add(op1);
                k  += 1;
            }
            i += 1;
        }
        if (k == 0) {
            return null;
        }
        a.normalize();
        return a;
    }

    /**
     * Each factor's power becomes its product with a, and a factor with no power receives a clone
     * of a; x*y^2 with a=3 gives x^3*y^(2*3). The result is true when some factor already had a
     * power.
     */
    public boolean multiplyExponents(Expression2 a) {
        int i, n;
        boolean output;
        n = this.size();
        output = false;
        i = 0;
        while (i < n) {
            if (this.powers.get(i) == null) {
                this.powers.set(i, a.clone());
            } else {
                this.powers.set(i, this.powers.get(i).multiply(a.clone()));
                output = true;
            }
            i += 1;
        }
        return output;
    }

    /**
     * decimals is a number of decimal places: DOUBLE items are rounded to it, and powers,
     * brackets and functions are passed it.
     */
    public void round(int decimals) {
        int i, n;
        TermType t1;
        Expression2 p;
        Object obj;
        n = this.size();
        i = 0;
        while (i < n) {
            obj = this.items.get(i);
            t1 = this.types.get(i);
            p = this.powers.get(i);
            if (p != null) {
                p.round(decimals);
            }
            if (t1.equals(TermType.DOUBLE)) {
                this.items.set(i, Numbers.round(Numbers.toDouble(obj), decimals));
            } else if (t1.equals(TermType.EXPRESSION)) {
                p = ((Expression2)obj);
                if (p != null) {
                    p.round(decimals);
                }
            } else if (! TextUtil.contains(Expression.constantTypes, t1)
                    && (t1 != TermType.EXPRESSION)
                    && (t1 != TermType.UNKNOWN)
            ) {
                ((BaseFunction)obj).round(decimals);
            }

            i += 1;
        }
    }
    
    /**
     * Pushes the power of each bracket into the bracket's own terms and lets functions simplify
     * their powers; the result is true when anything changed.
     */
    public boolean simplifyPowers() {
        int i, n;
        TermType t;
        boolean output, matched;
        Expression2 p, a;
        Object o;
        n = this.size();
        output = false;
        i = 0;
        while (i < n) {
            p = this.powers.get(i);
            t = this.types.get(i);
            o = this.items.get(i);
            if (p != null) {
                p.simplifyPowers();
            }
            if((p != null) && (t == TermType.EXPRESSION)) {
                a = (Expression2) o;
                // The outer power is dropped only when the bracket reports that it applied it, so
                // the power is never lost or applied twice.
                matched = a.multiplyExponents(p);
                if (matched) {
                    this.powers.set(i, null);
                }
                output = output || matched;
            }else if(
                    (TextUtil.contains(Expression.constantTypes, t) == false)
                    && (t != TermType.UNKNOWN)
                    && (t != TermType.EXPRESSION)
            ) {
                output = output || ((BaseFunction)o).simplifyPowers();
            }
            i +=1 ;
        }
        return output;
    }

    /**
     * Adds two products that share a non-constant part and returns coefficient * part. For
     * example, 3*x addLikeTerm 5*x gives 8*x, and 3*x addLikeTerm -5*x gives -2*x as a flipped sign with
     * coefficient 2. Compatibility is not checked here, and the sign of this is not carried onto
     * the part.
     */
    public Expression addLikeTerm(Expression b) {
        double coefficient, sum;
        Expression part;
        if (this.isConstant() && b.isConstant()) {
            return new Expression("" + (this.firstValue() + b.firstValue()), this.context);
        }
        // The numeric parts of both products are added, so 3*x and 5*x give 8.
        sum = this.productValue() + b.productValue();
        part = this.nonConstantPart();
        if (Expression2.equalsNullSafe(part, null)) {
            return new Expression("" + sum, this.context);
        }
        // The part's first factor will follow the new coefficient, so it must multiply rather than
        // open the product.
        if (part.getConnectors().get(0).equals(Connector.NONE)) {
            part.getConnectors().set(0, Connector.TIMES);
        }
        // A negative sum moves into the sign of the part, leaving a positive coefficient.
        if (sum < 0) {
            part.flipSign();
        }
        coefficient = Math.abs(sum);
        sum = Numbers.round(coefficient, MathTextCleaner.DECIMALS);
        // The rounded value is used when it changes the integer part, for example 2.9999999
        // rounding up to 3, or when the magnitude is below MathTextCleaner.MIN_MAGNITUDE.
        if (Numbers.toInt(coefficient) != Numbers.toInt(sum)) {
            coefficient = sum;
        } else if (coefficient < MathTextCleaner.MIN_MAGNITUDE) {
            coefficient = sum;
        }
        // The coefficient is put in front as a DOUBLE factor with NONE, even when its value is
        // whole.
        part.getItems().add(0, coefficient);
        part.getTypes().add(0, TermType.DOUBLE);
        part.getPowers().add(0, null);
        part.getBases().add(0, null);
        part.getConnectors().add(0, Connector.NONE);
        return part;
    }

    /**
     * A DIVIDE inverts every connector of a in place, so the caller's a is changed; the signs
     * combine through MathTextCleaner.combineSigns.
     */
    public void multiplyBy(Expression a, Connector op) {
        if (op.equals(Connector.DIVIDE)) {
            a.invertAll();
        }
        appendTerms(a.getItems(), a.getTypes(), a.getPowers(), a.getBases(), a.getConnectors());
        this.sign = MathTextCleaner.combineSigns(this.sign, a.getSign());
    }

    public void multiply(Expression a) {
        multiplyBy(a, Connector.TIMES);
    }

    /**
     * Rewrites square roots raised to whole powers: each pair of roots becomes the plain operand
     * and an odd one stays a root, and a negative power moves the result to the other side of the
     * division.
     */
    public void simplifySquareRoots() {
        Expression2 p, base;
        Expression simplified;
        Object obj;
        int idx, i, d, r;
        Connector op;
        if (! this.containsType(TermType.SQR)) {
            return;
        }
        while ((idx = this.types.indexOf(TermType.SQR)) >= 0) {
            op = this.connectors.get(idx);
            p = this.powers.get(idx);
            base = this.bases.get(idx);
            obj = this.items.get(idx);
            // With no power, a non-constant power, a non-integer power, or a power of plus or
            // minus one, the function's own simplify is used on the first root only, and the
            // method returns.
            if (
                p == null
                || ! p.isConstant()
                || (typeOf(p.constantValue())) != TermType.INTEGER
            ) {
                simplified = ((BaseFunction)obj).simplify();
                if (simplified == null) {
                    return;
                }
                this.removeAt(idx);
                this.insertProduct(idx, simplified);
                return;
            }
            d = (Numbers.toInt(p.constantValue()));
            if (Math.abs(d) == 1) {
                simplified = ((BaseFunction)obj).simplify();
                if (simplified == null) {
                    return;
                }
                this.removeAt(idx);
                this.insertProduct(idx, simplified);
                return;
            }
            // A negative power flips the connector, so multiplying by sqrt(u)^(-4) becomes
            // dividing by u twice.
            if (d < 0) {
                op = op == Connector.DIVIDE ? Connector.TIMES : Connector.DIVIDE;
            }
            d = Math.abs(d);
            // For sqrt(u)^5, d is 5, so r is 1 and d becomes 2, giving (u)*(u)*sqrt(u); the single
            // root left has no power and is handled by the simplify path on the next pass.
            r = d % 2;
            d = d / 2;
            List<Object> listObj = new ArrayList<>();
            List<Expression2> listB = new ArrayList<>();
            List<Expression2> listP = new ArrayList<>();
            List<TermType> listT = new ArrayList<>();
            List<Connector> listOp = new ArrayList<>();

            // each pair of square roots becomes the plain operand
            i = 0;
            while (i < d) {
                listObj.add(((BaseFunction)obj).operand.clone());
                listP.add(null);
                listB.add(base);
                listOp.add(op);
                listT.add(TermType.EXPRESSION);
                i += 1;
            }
            if (r == 1) {
                listObj.add(obj);
                listP.add(null);
                listB.add(base);
                listOp.add(op);
                listT.add(TermType.SQR);
            }
            this.removeAt(idx);
            this.insertTerms(idx, listObj, listT, listP, listB, listOp);
        }
    }

    /**
     * Like simplifySquareRoots, but in groups of three, and it stops at the first cube root that
     * cannot be reduced instead of calling a simplify method.
     */
    public void simplifyCubeRoots() {
        Expression2 p, base;
        Object obj;
        int idx, i, d, r;
        Connector op;
        if (! this.containsType(TermType.SQR3)) {
            return;
        }
        while ((idx = this.types.indexOf(TermType.SQR3)) >= 0) {
            op = this.connectors.get(idx);
            p = this.powers.get(idx);
            base = this.bases.get(idx);
            obj = this.items.get(idx);
            if (
                p == null
                || ! p.isConstant()
                || (typeOf(p.constantValue())) != TermType.INTEGER
            ) {
                break;
            }
            d = (Numbers.toInt(p.constantValue()));
            // Powers between -2 and 2 have no full group of three, and stopping here also ends the
            // loop after a power-2 remainder has been inserted.
            if (Math.abs(d) < 3) {
                break;
            }
            if (d < 0) {
                op = op == Connector.DIVIDE ? Connector.TIMES : Connector.DIVIDE;
            }
            d = Math.abs(d);
            r = d % 3;
            d = d / 3;
            List<Object> listObj = new ArrayList<>();
            List<Expression2> listB = new ArrayList<>();
            List<Expression2> listP = new ArrayList<>();
            List<TermType> listT = new ArrayList<>();
            List<Connector> listOp = new ArrayList<>();

            // each group of three cube roots becomes the plain operand
            i = 0;
            while (i < d) {
                listObj.add(((BaseFunction)obj).operand.clone());
                listP.add(null);
                listB.add(base);
                listOp.add(op);
                listT.add(TermType.EXPRESSION);
                i += 1;
            }
            if (r == 1) {
                listObj.add(obj);
                listP.add(null);
                listB.add(base);
                listOp.add(op);
                listT.add(TermType.SQR3);
            } else if (r == 2) {
                listObj.add(obj);
                listP.add(new Expression2("" + r, true));
                listB.add(base);
                listOp.add(op);
                listT.add(TermType.SQR3);
            }
            this.removeAt(idx);
            this.insertTerms(idx, listObj, listT, listP, listB, listOp);
        }
    }

    /**
     * After evaluateTerms every item is a number, so the product reduces to one value that
     * replaces all factors; 2*x/y with x=3 and y=4 becomes the single DOUBLE 1.5 with sign PLUS.
     */
    private void evaluateProduct(Map<String, Double> arr) {
        int n, i;
        double obj1;
        Connector op;
        evaluateTerms(arr);
        n = this.size();
        obj1 = 1;
        i = 0;
        while (i < n) {
            op = this.connectors.get(i);
            if ((op.equals(Connector.NONE)) || (op.equals(Connector.TIMES))) {
                obj1 = obj1 * Numbers.toDouble(this.items.get(i));
            } else {
                obj1 = obj1 / Numbers.toDouble(this.items.get(i));
            }
            i += 1;
        }

        if (sign.equals(MathTextCleaner.MINUS)) {
            obj1 *= -1;
        }
        addNumber(obj1);
        notifyContext();
    }

    /**
     * The product is rewritten as its numeric value, so this is no longer symbolic after the call.
     */
    public double evaluate(Map<String, Double> arr) {
        evaluateProduct(arr);
        return signedFirstValue();
    }

    /**
     * Copies by printing to text, re-encoding function placeholders through the context's
     * formatter and parsing again. A term built from a string has no context, so it is given
     * inert links first. The formatter's state is cleared on every clone.
     */
    @Override
    public Expression clone() {
        String str;
        MarkupEncoder encoder;
        str = this.toString();
        if (this.context == null) this.context = new Workings(null, false, null, null, false, false, false, "*");
        encoder = this.context.formatter;
        encoder.clear();
        // The parse below resolves bracket and function placeholders through this same formatter's
        // maps, so the encoding must use the context passed to the new Expression.
        str = encoder.encodeFunctions(str, this.context);
        return new Expression(str, this.context);
    }

    public Expression removeTerm(Object obj, Connector op, Expression2 p) {
        return removeTermWith(obj, op, p, null);
    }

    /**
     * Only the first item equal to obj is tried, and it is removed only if its connector is
     * compatible and its power and base equal p and b. The result is a clone, with ensureTerm
     * turning an emptied product into 1, or null when nothing matched.
     */
    public Expression removeTermWith(Object obj, Connector op, Expression2 p, Expression2 b) {
        Connector c;
        Expression2 b1, p1;
        Expression a;

        int i = items.indexOf(obj);
        if (i < 0) {
            return null;
        }
        c = connectors.get(i);
        b1 = bases.get(i);
        p1 = powers.get(i);

        if (connectorsCompatible(c, op) && Expression2.equalsNullSafe(p1, p) &&
                Expression2.equalsNullSafe(b1, b)) {
            a = clone();
            a.removeAt(i);
            a.ensureTerm();
            return a;
        }
        return null;
    }

    /**
     * Removes the first factor stored under the name from a clone; if everything is removed, the
     * product becomes 1.
     */
    public Expression removeVariable(String name) {
        Expression a;
        a = clone();
        if (hasVariable(name)) {
            a.removeAt(items.indexOf(name));
        }
        a.ensureTerm();
        return a;
    }

    /**
     * Returns the exponent of the named unknown as a bracket: 0 when absent, 1 when it has no
     * power, otherwise the stored power itself.
     */
    public Expression2 termFor(String variableName) {
        int idx;
        idx = items.indexOf(variableName);
        if (idx < 0) {
            return new Expression2("0");
        }
        if (Expression2.equalsNullSafe(powers.get(idx), null)) {
            return new Expression2("1");
        }
        return powers.get(idx);
    }

    /**
     * Works only for a non-constant product that divides. The numerator and the denominator are
     * expanded, divided again and cancelled; if cancelling removed factors, the steps are recorded
     * and this product is replaced by the result under the combined sign.
     */
    public List<String> reduceFraction() {
        List<Expression> arr;
        Expression d1, n1, output;
        int i;
        String str;
        List<String> steps;

        steps = new ArrayList<>();
        if (! this.isConstant() && this.connectors.contains(Connector.DIVIDE)) {
            arr = splitDivision();
            n1 = arr.get(0).expand();
            d1 =  arr.get(1).expand();
            if (! n1.isConstant() && ! d1.isConstant()) {
                output = n1.divide(d1);
                i = output.size();
                str = output.toString();
                output.combineLikeTerms();
                // Fewer factors after combineLikeTerms means at least one pair cancelled;
                // otherwise nothing changes and the list stays empty.
                if (i > output.size()) {
                    steps.add(str);
                    steps.add(output.toString());
                    steps.addAll(output.getSteps());
                    clearKeepingSign();
                    multiply(output);
                }
            }
        }
        return steps;
    }

    /**
     * Returns a list of numerator and denominator. The numerator takes this sign and every
     * dividing factor moves to the denominator as a multiplying one, so -2*x/y gives -2*x and y;
     * collectTerms removes the starting 1 from each.
     */
    public List<Expression> splitDivision() {
        Expression num, den;
        Expression2 p1, b1;
        TermType t1;
        Object obj;
        Expression a;
        List<Expression> output;
        int n, i;
        num = new Expression("1", this.context);
        den = new Expression("1", this.context);
        a = clone();
        num.setSign(a.sign);
        n = size();
        i = 0;
        while (i < n) {
            t1 = (a.types.get(i));
            p1 = ((a.powers.get(i)));
            b1 = ((a.bases.get(i)));
            obj = a.items.get(i);
            if (this.connectors.get(i) == Connector.DIVIDE) {
                den.addTermObject(obj, t1, p1, b1, Connector.TIMES);
            } else {
                num.addTermObject(obj, t1, p1, b1, Connector.TIMES);
            }
            i += 1;
        }
        num.collectTerms();
        den.collectTerms();
        output = new ArrayList<>();
        output.add(num);
        output.add(den);
        return output;
    }

    /**
     * Bracket factors with no power or a power of 1 are replaced by the jointerm result of
     * factorizeSteps on their sorted form, and the other factors are copied unchanged before
     * collectTerms tidies the result.
     */
    private Expression expand() {
        TermType t;
        Object o;
        Connector op;
        Expression a;
        Expression2 p, b;
        a = new Expression("1", this.context);

        int length = this.size();
        for (int i = 0; i < length; ++i) {
            t = this.types.get(i);
            p = this.powers.get(i);
            b = this.bases.get(i);
            o = this.items.get(i);
            op = this.connectors.get(i);

            if (t == TermType.EXPRESSION && (p == null || (p.isConstant() && p.constantValue() == 1.0))) {
                a.multiply((Expression) ((Expression2) o).sortDescending().factorizeSteps().get("jointerm"));
            } else {
                a.addTermObject(o, t, p, b, op);
            }
        }

        a.collectTerms();
        return a;
    }

    /**
     * Appends only the item and the type for one parsed piece; parseInto must already have
     * appended its connector, power and base. Integers come before doubles, and a value of 0 gets
     * ZERO.
     */
    private TermType addTerm(String a, Connector op, Expression2 p, Expression2 b, int idx) {
        TermType t;
        t = TermType.UNKNOWN;
        if (TextUtil.isInteger(a)) {
            items.add(Integer.valueOf(a));
            t = TermType.INTEGER;
            if (Integer.valueOf(a) == 0 ) {
                t = TermType.ZERO;
            }
        } else if (TextUtil.isDouble(a)) {
            items.add(Double.valueOf(a));
            t = TermType.DOUBLE;
            if (Double.valueOf(a) == 0 ) {
                t = TermType.ZERO;
            }
        } else if (a.contains(Expression2.markerBar + Expression2.variableX)) {
            items.add(this.context.formatter.expressionsTwo.get(a));
            t = TermType.EXPRESSION;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenS)) {
            items.add(new SinFunction(this.context.formatter.expressionsOne.get(a)
            ));
            t = TermType.SIN;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenF)) {
            items.add(new AsinFunction(this.context.formatter.expressionsOne.get(a)));
            t = TermType.SINA;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenC)) {
            items.add(new CosFunction(this.context.formatter.expressionsOne.get(a)
            ));
            t = TermType.COS;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenG)) {
            items.add(new AcosFunction(this.context.formatter.expressionsOne.get(a)));
            t = TermType.COSA;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenT)) {
            items.add(new TanFunction(this.context.formatter.expressionsOne.get(a)
            ));
            t = TermType.TAN;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenH)) {
            items.add(new AtanFunction(this.context.formatter.expressionsOne.get(a)));
            t = TermType.TANA;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenE)) {
            items.add(new ExpFunction(this.context.formatter.expressionsOne.get(a)
            ));
            t = TermType.EXP;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenQ)) {
            items.add(new SqrtFunction(this.context.formatter.expressionsOne.get(a)
        ));
            t = TermType.SQR;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenR)) {
            items.add(new CubeRootFunction(this.context.formatter.expressionsOne.get(a)
        ));
            t = TermType.SQR3;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenL)) {
            items.add(new LogFunction(this.context.formatter.expressionsOne.get(a), b));
            t = TermType.LOG;
        } else if (a.contains(Expression2.markerHash + Expression2.tokenA)) {
            items.add(new AbsFunction(this.context.formatter.expressionsOne.get(a)
            ));
            t = TermType.ABS;
        } else if (Pattern.compile("^[a-z]$", Pattern.CASE_INSENSITIVE).matcher(a).find()) {
            items.add(a);
            t = TermType.UNKNOWN;
        } else {
            throw new IllegalArgumentException("Invalid Term");
        }
        types.add(t);
        return t;
    }

    /**
     * TIMES and NONE become DIVIDE and DIVIDE becomes TIMES, so x*y turns into /x/y. normalize is
     * not run, and callers such as divide set the first connector afterwards.
     */
    public void invertAll() {
        int i, n;
        Connector op;
        n = connectors.size();
        i = 0;
        while (i < n) {
            op = connectors.get(i);
            if (op.equals(Connector.TIMES) || op.equals(Connector.NONE)) {
                connectors.set(i, Connector.DIVIDE);
            }else if (op.equals(Connector.DIVIDE)) {
                connectors.set(i, Connector.TIMES);
            }
            i += 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        Expression a;
        boolean b1, b2;
        if (o == null) {
            return false;
        }
        if (! Expression.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        a = (Expression) o;
        // Checking both directions means each side's factors must all be found in the other, so
        // x*y does not equal x.
        b1 = isEquivalentTo(a);
        b2 = a.isEquivalentTo(this);
        return b1 && b2;
    }

    @Override
    public String toString() {
        int i, n;
        String output, str;
        TermType t;
        Expression2 p;
        Object o;
        Connector op;
        n = this.items.size();
        if (n == 0) {
            return ! this.sign.equals(MathTextCleaner.PLUS) ? MathTextCleaner.MINUS : "";
        }
        output = "";
        i = 0;
        while (i < n) {
            t = this.types.get(i);
            p = this.powers.get(i);
            o = this.items.get(i);
            op = this.connectors.get(i);
            if (t.equals(TermType.EXPRESSION)) {
                str = "(" + o.toString() + ")";
            } else if (TextUtil.contains(Expression.constantTypes, t) && o.toString().contains("E")) {
                str = Numbers.format(ExpressionText.toDouble(o));
            } else {
                str = o.toString();
            }
            // A negative number after another factor or under a power is bracketed, so that the
            // text reads, and parses back, as one factor: 9/(-1), not 9/-1 (read as 9 - 1).
            if ((i > 0 || p != null) && str.startsWith(MathTextCleaner.MINUS)) {
                str = "(" + str + ")";
            }
            if (p != null) {
                // A factor raised to the power 0 prints as 1.
                if (p.isConstant() && p.constantValue() == 0.0) {
                    str = "1";
                } else {
                    str = str + HtmlFormatter.fillPlaceholder(p.toString(), HtmlFormatter.superscriptFormat);
                }
            }
            if (op.equals(Connector.NONE)) {
                output = output + str;
            } else if (op.equals(Connector.TIMES)) {
                output = output + MathTextCleaner.TIMES + str;
            } else {
                output = output + MathTextCleaner.DIVIDE + str;
            }
            i += 1;
        }
        // Two leading minuses make a plus: with sign MINUS and a first factor -3, the output
        // starts with PLUS then 3; with sign PLUS, text that already starts with minus gets no
        // prefix.
        str = output.substring(0, 1);
        if (str.equals(MathTextCleaner.MINUS) && this.sign.equals(MathTextCleaner.MINUS)) {
            output = MathTextCleaner.PLUS + output.substring(1);
        } else if (! str.equals(MathTextCleaner.MINUS)) {
            output = this.sign + output;
        }
        return output;
    }

    /**
     * Input must be non-empty. Plain number text becomes one numeric factor through addNumber;
     * otherwise the text is read as a signed product.
     */
    public void parseInto(String input, Workings ctx) {
        String c, baseKey, strLeading, powerKey, text;
        List<String> parts;
        boolean b;
        Connector connector;
        int length, counter;
        String pieces[];
        counter = 0;
        this.context = ctx;
        try {
            addNumber(Double.parseDouble(input));
        } catch (Exception e) {
            strLeading = MathTextCleaner.TIMES;
            // A leading plus or minus becomes the product's sign and is removed from the text;
            // without one, the sign is PLUS.
            c =  input.charAt(0) + "";
            if (c.equals(MathTextCleaner.PLUS) || c.equals(MathTextCleaner.MINUS)) {
                sign = c;
                input = input.substring(1);
            } else {
                sign = MathTextCleaner.PLUS;
            }
            // A space is put before every TIMES and DIVIDE marker so the split yields one piece
            // per factor; for input -2, TIMES, x, DIVIDE, y the sign is MINUS and the pieces give
            // 2 (NONE), x (TIMES), y (DIVIDE).
            input = input.replace(strLeading, " " + strLeading).replace(MathTextCleaner.DIVIDE, " " + MathTextCleaner.DIVIDE);
            pieces = input.split("\\s+");

            length = pieces.length;
            for (String piece: pieces) {
                if (piece.length() == 0) {
                    continue;
                }

                if (counter == 0) {
                    connector = Connector.NONE;
                } else {
                    // Later pieces start with their marker, which is removed; a piece starting
                    // with TIMES multiplies and any other divides.
                    b = String.valueOf(piece.charAt(0)).equals(strLeading);
                    piece = piece.substring(1);
                    if (b) {
                        connector = Connector.TIMES;
                    } else{
                        connector = Connector.DIVIDE;
                    }
                }
                parts = splitTerm(piece);
                text = parts.get(0);
                powerKey = parts.get(1);
                baseKey = parts.get(2);
                // A piece with no text after its placeholder keys are taken out is skipped before
                // any list grows, so the five lists stay aligned.
                if (text.length() == 0) {
                    continue;
                }
                connectors.add(connector);
                if (powerKey.equals("")) this.powers.add(null); else
                this.powers.add(this.context.formatter.expressionsOne.get(powerKey));
                if (baseKey.equals("")) this.bases.add(null); else
                this.bases.add(this.context.formatter.expressionsOne.get(baseKey));
                // The power and base just appended are passed on so that a LOG function can
                // receive its base.
                addTerm(text, connector, this.powers.get(this.powers.size() - 1), this.bases.get(this.bases.size() - 1), length);

                counter += 1;
            }
            normalize();
        }
    }

    /**
     * NONE belongs only to the first factor; later factors multiply or divide the running product.
     */
    public enum Connector {NONE, TIMES, DIVIDE;}

    /**
     * ZERO, INTEGER and DOUBLE are the numeric types and UNKNOWN a one-letter variable; the
     * function types pair with the math2 classes addTerm builds for them, for example SINA with
     * AsinFunction and SQR3 with CubeRootFunction.
     */
    public enum TermType {
        ZERO, INTEGER, DOUBLE, UNKNOWN, EXPRESSION, SIN, COS, TAN, EXP, SQR, SQR3, LOG, SINA, COSA, TANA, ABS;
    }



}
