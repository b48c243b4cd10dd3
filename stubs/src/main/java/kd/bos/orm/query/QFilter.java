// Stand-in for the host platform: a query filter, evaluated here against data objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class QFilter {
    private static final Pattern TERM = Pattern.compile("\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|not in|in|like|match)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, each with "and" or "or", applied from left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** Parses "a = ? and b in (?)" style text; "1=1" matches everything. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter head = null;
        int p = 0;
        for (String part : parts) {
            String joint = "and";
            String text = part.trim();
            if (head != null) {
                joint = text.substring(0, text.indexOf(' ')).toLowerCase();
                text = text.substring(joint.length()).trim();
            }
            QFilter term;
            if (text.replace(" ", "").equals("1=1")) {
                term = new QFilter("1", "=", 1);
            } else {
                Matcher m = TERM.matcher(text);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Cannot parse filter " + expression);
                }
                String raw = m.group(3).replace("(", "").replace(")", "").trim();
                Object v = "?".equals(raw) ? params[p++] : raw.replace("'", "");
                term = new QFilter(m.group(1), m.group(2), v);
            }
            if (head == null) {
                head = term;
            } else if ("or".equals(joint)) {
                head.or(term);
            } else {
                head.and(term);
            }
        }
        return head;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * As a query joins an entry: when the filters go through an entry, one row of it must pass
     * them all.
     */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        java.util.Set<String> entries = new java.util.HashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectEntries(obj, entries);
                }
            }
        }
        if (entries.size() != 1) {
            return testAll(filters, obj, null, null);
        }
        String entry = entries.iterator().next();
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            if (testAll(filters, obj, entry, row)) {
                return true;
            }
        }
        return false;
    }

    private void collectEntries(DynamicObject obj, java.util.Set<String> entries) {
        String first = property.split("\\.")[0];
        if (property.contains(".") && obj.containsProperty(first) && obj.get(first) instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) obj.get(first)).getDynamicObjectType() instanceof kd.bos.entity.EntryType) {
            entries.add(first);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectEntries(obj, entries);
        }
    }

    /** With an entry name and row, paths into that entry are read from that row only. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj, String entry, DynamicObject row) {
        boolean result = testSelf(obj, entry, row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, entry, row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj, String entry, DynamicObject row) {
        if ("1".equals(property)) {
            return true;
        }
        List<Object> found = new ArrayList<>();
        String[] path = property.split("\\.");
        if (entry != null && path[0].equals(entry)) {
            collect(row, path, 1, found);
        } else {
            collect(obj, path, 0, found);
        }
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "<>":
            case "!=":
                // A null field passes <> here, while in SQL a null column fails both = and <>.
                return found.stream().noneMatch(v -> same(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(x -> same(v, x)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(x -> same(v, x)));
            case "match":
                // a multi-value field (",1,2,") matches when it holds the given value
                return found.stream().anyMatch(v -> v != null && Arrays.asList(norm(v).split(",")).contains(norm(value)));
            case "like":
                // Only % is a wildcard here, and any regex characters in the value act as regex;
                // in SQL like, _ also matches one character.
                String regex = norm(value).replace("%", ".*");
                return found.stream().anyMatch(v -> v != null && norm(v).matches(regex));
            default:
                return found.stream().anyMatch(v -> v != null && value != null && compare(v, value, cp));
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Arrays.asList(value);
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) current) {
                collect(r, path, index, found);
            }
            return;
        }
        if (index == path.length) {
            found.add(current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (!obj.containsProperty(path[index])) {
            if ("id".equals(path[index]) && index == path.length - 1) {
                found.add(obj.getPkValue());
            }
            return;
        }
        collect(obj.get(path[index]), path, index + 1, found);
    }

    /** The comparable text of a value: references by id, numbers without scale, booleans as 1/0. */
    static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        return v.toString();
    }

    /**
     * Values match by normalized text, so 1, 1.0 and "1" are equal and null equals empty text; a
     * database query compares by column type and never makes null equal anything.
     */
    private static boolean same(Object a, Object b) {
        String x = norm(a);
        String y = norm(b);
        if (x == null || y == null) {
            return x == null && (y == null || y.isEmpty()) || y == null && x.isEmpty();
        }
        return x.equals(y);
    }

    private static boolean compare(Object a, Object b, String cp) {
        int c;
        if (a instanceof Date && b instanceof Date) {
            c = ((Date) a).compareTo((Date) b);
        } else {
            try {
                c = new BigDecimal(norm(a)).compareTo(new BigDecimal(norm(b)));
            } catch (NumberFormatException e) {
                c = norm(a).compareTo(norm(b));
            }
        }
        switch (cp) {
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
