/*
 * Text is split into tokens, parsed by recursive descent into a tree of Expr nodes, and evaluated
 * against a Scope that supplies field values. Precedence runs from or, then and, not, comparison,
 * additive and multiplicative down to unary and primary. parse(String) caches each tree by its
 * text in a shared map, so a repeated filter reuses one tree. The overload with parameters never
 * caches, because its ? values become constants in the tree.
 */
package standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in: the one small expression evaluator of the platform stand-in. It serves select items,
 * QFilter.of, QFilter.toString round trips and DataSet expressions, with SQL null rules (except that
 * {@code x = null} means {@code x is null} and {@code x != null} means {@code x is not null}).
 */
public abstract class Expr {
    /** How an expression reads the value of a (dotted) field name. */
    public interface Scope {
        Object get(String field);
    }

    public abstract Object eval(Scope scope);

    /** Adds the field names the expression reads. */
    public void fields(Set<String> out) {
    }

    public boolean test(Scope scope) {
        return Boolean.TRUE.equals(Values.toBool(eval(scope)));
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();

    public static Expr parse(String text) {
        Expr e = CACHE.get(text);
        if (e == null) {
            e = parse(text, new Object[0]);
            CACHE.put(text, e);
        }
        return e;
    }

    /** Parses with {@code ?} placeholders bound to the parameters, in order. */
    public static Expr parse(String text, Object[] params) {
        Parser p = new Parser(tokenize(text), params);
        Expr e = p.expr();
        if (p.pos < p.tokens.size()) throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        return e;
    }

    /** True when the whole text is one expression (used to tell an alias without "as"). */
    public static boolean isExpression(String text) {
        try {
            parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- tokens ----
    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator, ? param
        final String text;
        final Object value;

        Tok(char kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }

        boolean is(String s) {
            return (kind == 'o' || kind == 'i') && text.equalsIgnoreCase(s);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(s.charAt(i++));
                }
                i++;
                out.add(new Tok('s', b.toString(), b.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                String n = s.substring(i, j);
                Object v = n.contains(".") ? new BigDecimal(n) : n.length() < 10 ? (Object) Integer.valueOf(n) : new BigDecimal(n);
                out.add(new Tok('n', n, v));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
                out.add(new Tok('i', s.substring(i, j), null));
                i = j;
            } else if (c == '?') {
                out.add(new Tok('?', "?", null));
                i++;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                    out.add(new Tok('o', two.equals("==") ? "=" : two, null));
                    i += 2;
                } else {
                    out.add(new Tok('o', String.valueOf(c), null));
                    i++;
                }
            }
        }
        return out;
    }

    // ---- parser ----
    private static final class Parser {
        final List<Tok> tokens;
        final Object[] params;
        int pos;
        int param;

        Parser(List<Tok> tokens, Object[] params) {
            this.tokens = tokens;
            this.params = params;
        }

        Tok peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean accept(String s) {
            Tok t = peek();
            if (t != null && t.is(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) throw new IllegalArgumentException("expected '" + s + "' at " + peek());
        }

        Expr expr() {
            Expr l = and();
            while (accept("or")) l = new Logic(false, l, and());
            return l;
        }

        Expr and() {
            Expr l = not();
            while (accept("and")) l = new Logic(true, l, not());
            return l;
        }

        Expr not() {
            if (accept("not")) return new Not(not());
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            Tok t = peek();
            if (t == null) return l;
            for (String op : new String[]{"=", "!=", "<>", "<=", ">=", "<", ">"}) {
                if (t.kind == 'o' && t.text.equals(op)) {
                    pos++;
                    return new Compare(op.equals("<>") ? "!=" : op, l, add());
                }
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new IsNull(l, neg);
            }
            boolean neg = false;
            if (t.is("not")) {
                Tok n = pos + 1 < tokens.size() ? tokens.get(pos + 1) : null;
                if (n != null && (n.is("in") || n.is("like"))) {
                    pos++;
                    neg = true;
                }
            }
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        items.add(add());
                    } while (accept(","));
                    expect(")");
                }
                return new In(l, items, neg);
            }
            if (accept("like")) return new Like(l, add(), neg);
            return l;
        }

        Expr add() {
            Expr l = mul();
            while (true) {
                if (accept("+")) l = new Arith('+', l, mul());
                else if (accept("-")) l = new Arith('-', l, mul());
                else return l;
            }
        }

        Expr mul() {
            Expr l = unary();
            while (true) {
                if (accept("*")) l = new Arith('*', l, unary());
                else if (accept("/")) l = new Arith('/', l, unary());
                else if (accept("%")) l = new Arith('%', l, unary());
                else return l;
            }
        }

        Expr unary() {
            if (accept("-")) return new Arith('-', new Const(0), unary());
            if (accept("+")) return unary();
            return primary();
        }

        Expr primary() {
            Tok t = peek();
            if (t == null) throw new IllegalArgumentException("unexpected end");
            pos++;
            switch (t.kind) {
                case 'n':
                case 's':
                    return new Const(t.value);
                case '?':
                    return new Const(param < params.length ? params[param++] : null);
                case 'o':
                    if (t.text.equals("(")) {
                        Expr e = expr();
                        expect(")");
                        return e;
                    }
                    throw new IllegalArgumentException("unexpected '" + t + "'");
                default:
                    break;
            }
            if (t.is("null")) return new Const(null);
            if (t.is("true")) return new Const(Boolean.TRUE);
            if (t.is("false")) return new Const(Boolean.FALSE);
            if (t.is("case")) return caseExpr();
            if (accept("(")) {
                List<Expr> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new Call(t.text.toLowerCase(Locale.ROOT), args);
            }
            for (String k : new String[]{"and", "or", "not", "is", "in", "like", "when", "then", "else", "end"}) {
                if (t.is(k)) throw new IllegalArgumentException("unexpected '" + t + "'");
            }
            return new Field(t.text);
        }

        Expr caseExpr() {
            Expr subject = peek() != null && !peek().is("when") ? expr() : null;
            List<Expr[]> whens = new ArrayList<>();
            Expr otherwise = new Const(null);
            while (accept("when")) {
                Expr w = expr();
                expect("then");
                // With a subject, each when becomes an = comparison. By the null-literal rule of
                // Compare, CASE x WHEN null then matches a null x, whereas a SQL simple CASE never
                // matches null.
                whens.add(new Expr[]{subject == null ? w : new Compare("=", subject, w), expr()});
            }
            if (accept("else")) otherwise = expr();
            expect("end");
            return new Case(whens, otherwise);
        }
    }

    // ---- nodes ----
    static final class Const extends Expr {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Scope scope) {
            return value;
        }
    }

    static final class Field extends Expr {
        final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Scope scope) {
            return scope.get(name);
        }

        @Override
        public void fields(Set<String> out) {
            out.add(name);
        }
    }

    abstract static class Binary extends Expr {
        final Expr l;
        final Expr r;

        Binary(Expr l, Expr r) {
            this.l = l;
            this.r = r;
        }

        @Override
        public void fields(Set<String> out) {
            l.fields(out);
            r.fields(out);
        }
    }

    static final class Logic extends Binary {
        final boolean and;

        Logic(boolean and, Expr l, Expr r) {
            super(l, r);
            this.and = and;
        }

        @Override
        public Object eval(Scope scope) {
            Boolean a = Values.toBool(l.eval(scope));
            if (a != null && a != and) return a;
            Boolean b = Values.toBool(r.eval(scope));
            if (b != null && b != and) return b;
            return a == null || b == null ? null : and;
        }
    }

    static final class Not extends Expr {
        final Expr e;

        Not(Expr e) {
            this.e = e;
        }

        @Override
        public Object eval(Scope scope) {
            Boolean b = Values.toBool(e.eval(scope));
            return b == null ? null : !b;
        }

        @Override
        public void fields(Set<String> out) {
            e.fields(out);
        }
    }

    static final class Compare extends Binary {
        final String op;

        Compare(String op, Expr l, Expr r) {
            super(l, r);
            this.op = op;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = l.eval(scope);
            Object b = r.eval(scope);
            boolean nullLiteral = (r instanceof Const && ((Const) r).value == null) || (l instanceof Const && ((Const) l).value == null);
            if (nullLiteral && (op.equals("=") || op.equals("!="))) {
                boolean isNull = (r instanceof Const && ((Const) r).value == null) ? a == null : b == null;
                return op.equals("=") == isNull;
            }
            if (a == null || b == null) return null;
            int c = Values.compare(a, b);
            switch (op) {
                case "=":
                    return c == 0;
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }
    }

    static final class IsNull extends Expr {
        final Expr e;
        final boolean neg;

        IsNull(Expr e, boolean neg) {
            this.e = e;
            this.neg = neg;
        }

        @Override
        public Object eval(Scope scope) {
            return (e.eval(scope) == null) != neg;
        }

        @Override
        public void fields(Set<String> out) {
            e.fields(out);
        }
    }

    static final class In extends Expr {
        final Expr e;
        final List<Expr> items;
        final boolean neg;

        In(Expr e, List<Expr> items, boolean neg) {
            this.e = e;
            this.items = items;
            this.neg = neg;
        }

        @Override
        public Object eval(Scope scope) {
            Object v = e.eval(scope);
            if (v == null) return null;
            for (Expr i : items) {
                if (Values.same(v, i.eval(scope))) return !neg;
            }
            // Unlike SQL, a list that holds null and has no match gives false here (true for not
            // in) rather than unknown, since a null item simply fails the sameness check.
            return neg;
        }

        @Override
        public void fields(Set<String> out) {
            e.fields(out);
            for (Expr i : items) i.fields(out);
        }
    }

    static final class Like extends Binary {
        final boolean neg;

        Like(Expr l, Expr r, boolean neg) {
            super(l, r);
            this.neg = neg;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = l.eval(scope);
            Object p = r.eval(scope);
            if (a == null || p == null) return null;
            return like(Values.text(a), Values.text(p)) != neg;
        }
    }

    /** SQL LIKE: % any run, _ one character. */
    public static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    static final class Arith extends Binary {
        final char op;

        Arith(char op, Expr l, Expr r) {
            super(l, r);
            this.op = op;
        }

        @Override
        public Object eval(Scope scope) {
            Object av = l.eval(scope);
            Object bv = r.eval(scope);
            if (av == null || bv == null) return null;
            if (op == '+' && (av instanceof String && Values.decimal(av) == null || bv instanceof String && Values.decimal(bv) == null)) {
                return Values.text(av) + Values.text(bv);
            }
            BigDecimal a = Values.decimal(av);
            BigDecimal b = Values.decimal(bv);
            if (a == null || b == null) return null;
            switch (op) {
                case '+':
                    return a.add(b);
                case '-':
                    return a.subtract(b);
                case '*':
                    return a.multiply(b);
                case '%':
                    // Remainder here, and division below, by zero give null, where standard SQL
                    // raises an error.
                    return b.signum() == 0 ? null : a.remainder(b);
                default:
                    return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
            }
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens;
        final Expr otherwise;

        Case(List<Expr[]> whens, Expr otherwise) {
            this.whens = whens;
            this.otherwise = otherwise;
        }

        @Override
        public Object eval(Scope scope) {
            for (Expr[] w : whens) {
                if (w[0].test(scope)) return w[1].eval(scope);
            }
            return otherwise.eval(scope);
        }

        @Override
        public void fields(Set<String> out) {
            for (Expr[] w : whens) {
                w[0].fields(out);
                w[1].fields(out);
            }
            otherwise.fields(out);
        }
    }

    static final class Call extends Expr {
        final String name;
        final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public void fields(Set<String> out) {
            for (Expr a : args) a.fields(out);
        }

        private Object arg(int i, Scope scope) {
            return i < args.size() ? args.get(i).eval(scope) : null;
        }

        @Override
        public Object eval(Scope scope) {
            switch (name) {
                case "to_char": {
                    if (args.size() < 2) return Values.text(arg(0, scope));
                    Date d = Values.toDate(arg(0, scope));
                    if (d == null) return null;
                    String f = Values.text(arg(1, scope));
                    // Only these Oracle-style format parts are rewritten. Any other part is read
                    // as a SimpleDateFormat pattern, unlike Oracle's TO_CHAR.
                    f = f.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss");
                    return new SimpleDateFormat(f).format(d);
                }
                case "concat": {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(i, scope);
                        if (v != null) b.append(Values.text(v));
                    }
                    return b.toString();
                }
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(i, scope);
                        if (v != null) return v;
                    }
                    return null;
                case "abs": {
                    BigDecimal v = Values.decimal(arg(0, scope));
                    return v == null ? null : v.abs();
                }
                case "round": {
                    BigDecimal v = Values.decimal(arg(0, scope));
                    Long n = Values.toLong(arg(1, scope));
                    return v == null ? null : v.setScale(n == null ? 0 : n.intValue(), java.math.RoundingMode.HALF_UP);
                }
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }
    }
}
