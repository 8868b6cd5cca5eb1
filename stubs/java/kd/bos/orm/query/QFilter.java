/*
 * Stand-in for the host platform (kd.bos): a query condition. and/or add nested conditions that are
 * applied left to right, each nested filter as one unit. A comparison with a null value matches
 * nothing, as in SQL; an empty basedata or number field reads as 0, as the host's tables store it.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Adds the property paths this filter and its nested filters read. */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    /** Tests this filter on a row whose values the resolver gives by property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object raw) {
        Object left = normalize(raw);
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            boolean empty = left == null || "".equals(left);
            return QCP.is_null.equals(cp) == empty;
        }
        List<Object> rights = new ArrayList<>();
        if (value instanceof Collection) {
            rights.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                rights.add(Array.get(value, i));
            }
        } else {
            rights.add(value);
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            boolean found = false;
            for (Object right : rights) {
                found |= right != null && compareValues(emptyAsZero(left, right), normalize(right)) == 0;
            }
            return left != null && QCP.not_in.equals(cp) ? !found : found;
        }
        Object right = normalize(rights.isEmpty() ? null : rights.get(0));
        left = emptyAsZero(left, right);
        if (right == null || left == null) {
            return false;
        }
        if (QCP.like.equals(cp) || "not like".equals(cp)) {
            String[] parts = right.toString().split("%", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            boolean matches = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
            return QCP.like.equals(cp) == matches;
        }
        int c = compareValues(left, right);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Object emptyAsZero(Object left, Object right) {
        return left == null && right instanceof Number ? 0L : left;
    }

    /** The comparable form of a value: a record by its pk, a check box as "1" or "0", texts as strings. */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value == null || value instanceof Number || value instanceof Date) {
            return value;
        }
        return value.toString();
    }

    /** Orders two normalized values: dates by time, numbers (or a number and a numeric text) by value, else as text. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
