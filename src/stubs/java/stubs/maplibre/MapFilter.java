// Part of the stand-in for MapLibre 9.4.0's native map (mbgl): evaluation of layer filters and query
// filters on features. Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import java.util.Objects;

/**
 * Evaluates a style filter on a feature, as mbgl does before it draws or returns a feature. Covers
 * the expressions style filters are made of (all, any, !, ==, !=, <, <=, >, >=, get, has, literal,
 * match, case, coalesce) and the legacy form (["==", "key", value], in, !in, !has, none). A filter
 * with anything else is not evaluated and lets every feature through.
 */
final class MapFilter {
    /**
     * Only static helpers; never instantiated.
     */
    private MapFilter() {}

    /**
     * Thrown anywhere inside eval for an operator or shape it doesn't cover, and caught only by
     * matches. It is built with suppression and stack trace turned off, so no trace is filled in.
     */
    private static final class Unsupported extends RuntimeException {
        Unsupported(String op) { super(op, null, false, false); }
    }

    /**
     * Only a result equal to Boolean.TRUE passes, so a filter that evaluates to null, a number or
     * a string rejects the feature. A single Unsupported anywhere in the tree lets the whole
     * filter pass. For example, ["all", ["==", "a", 1], ["within", x]] matches every feature,
     * whatever a holds.
     */
    static boolean matches(JsonElement filter, Feature f) {
        if (filter == null || filter.isJsonNull()) return true;
        try {
            return Boolean.TRUE.equals(eval(filter, f));
        } catch (Unsupported e) {
            return true;
        }
    }

    /**
     * Returns plain values: Double for numbers, Boolean, String, null, or a JsonElement for a
     * non-primitive literal. A JSON object outside a literal throws Unsupported.
     */
    static Object eval(JsonElement e, Feature f) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) return value(e);
        if (!e.isJsonArray()) throw new Unsupported("object");
        JsonArray a = e.getAsJsonArray();
        // An empty array, or one whose head is not a primitive, gets the empty operator, which
        // falls to default and throws Unsupported.
        String op = a.size() > 0 && a.get(0).isJsonPrimitive() ? a.get(0).getAsString() : "";
        // legacy filters name the property directly: ["==", "lvl", 1], ["in", "bid", 1, 2], ["!has", "x"]
        boolean legacy = a.size() > 1 && a.get(1).isJsonPrimitive() && a.get(1).getAsJsonPrimitive().isString();
        switch (op) {
            // A primitive literal is unwrapped through value. An array or object literal comes
            // back as the JsonElement itself, which same then compares with Objects.equals.
            case "literal": return a.get(1).isJsonPrimitive() ? value(a.get(1)) : a.get(1);
            case "get": return property(f, a.get(1).getAsString());
            case "has": return f.hasProperty(a.get(1).getAsString());
            case "!has": return !f.hasProperty(a.get(1).getAsString());
            // Anything other than exactly TRUE, including null, negates to true.
            case "!": return !Boolean.TRUE.equals(eval(a.get(1), f));
            case "all":
                // Stops at the first operand that isn't TRUE. With no operands, all and none give
                // true and any gives false.
                for (int i = 1; i < a.size(); i++) if (!Boolean.TRUE.equals(eval(a.get(i), f))) return false;
                return true;
            case "any":
                for (int i = 1; i < a.size(); i++) if (Boolean.TRUE.equals(eval(a.get(i), f))) return true;
                return false;
            case "none":
                for (int i = 1; i < a.size(); i++) if (Boolean.TRUE.equals(eval(a.get(i), f))) return false;
                return true;
            case "in":
            case "!in": {
                // Only the legacy form, whose second element is a string property name, is
                // evaluated; any other in throws Unsupported, so the whole filter passes.
                if (!legacy) throw new Unsupported(op);
                Object v = property(f, a.get(1).getAsString());
                boolean in = false;
                // Example: ["in", "bid", 1, 2] on a feature whose bid is 2 compares 2.0 with 1.0
                // and then 2.0, so in becomes true. The in operator then returns true and !in
                // returns false. A missing property gives null, which equals no non-null value.
                for (int i = 2; i < a.size(); i++) in |= same(v, value(a.get(i)));
                return op.equals("in") == in;
            }
            case "==": case "!=": case "<": case "<=": case ">": case ">=": {
                // Only a three-element comparison whose second element is a string and whose third
                // is not an array reads a property by name. ["==", "lvl", 1] compares lvl with
                // 1.0, while ["==", ["get", "lvl"], 1] takes the expression path. ["==", "a",
                // ["get", "b"]] compares the string "a" itself with b's value.
                Object l = legacy && a.size() == 3 && !a.get(2).isJsonArray() ? property(f, a.get(1).getAsString()) : eval(a.get(1), f);
                Object r = eval(a.get(2), f);
                return compare(op, l, r);
            }
            case "match": {
                Object input = eval(a.get(1), f);
                // Labels and outputs alternate from index 2, and the loop stops before the last
                // element, which is always the fallback. Example: ["match", ["get", "k"], ["a",
                // "b"], 1, "c", 2, 0] gives 1.0 for k = "b", 2.0 for "c" and 0.0 for anything
                // else. An array of labels matches if any member does.
                for (int i = 2; i + 1 < a.size(); i += 2) {
                    JsonElement labels = a.get(i);
                    if (labels.isJsonArray()) {
                        for (JsonElement l : labels.getAsJsonArray()) if (same(input, value(l))) return eval(a.get(i + 1), f);
                    } else if (same(input, value(labels))) {
                        return eval(a.get(i + 1), f);
                    }
                }
                // No label matched, so the last element is evaluated as the fallback.
                return eval(a.get(a.size() - 1), f);
            }
            case "case":
                // Conditions and outputs alternate from index 1; the first condition that is
                // exactly TRUE picks its output, otherwise the last element is the fallback.
                for (int i = 1; i + 1 < a.size(); i += 2) if (Boolean.TRUE.equals(eval(a.get(i), f))) return eval(a.get(i + 1), f);
                return eval(a.get(a.size() - 1), f);
            case "coalesce":
                // Returns the first operand that evaluates to non-null, or null when every operand
                // does.
                for (int i = 1; i < a.size(); i++) {
                    Object v = eval(a.get(i), f);
                    if (v != null) return v;
                }
                return null;
            default:
                throw new Unsupported(op);
        }
    }

    /** A feature property as a plain value; "$type" and "$id" as in legacy filters. */
    static Object property(Feature f, String name) {
        // The "Multi" prefix is dropped, so a MultiPolygon reports "Polygon" and a MultiPoint
        // "Point". A feature without geometry gives null.
        if (name.equals("$type")) return f.geometry() == null ? null : f.geometry().type().replace("Multi", "");
        // Returned as f.id() gives it, with no conversion through value, and compared through
        // same.
        if (name.equals("$id")) return f.id();
        return value(f.getProperty(name));
    }

    static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e;
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Every JSON number becomes a Double, so 1 and 1.0 in a filter and in a property compare
        // equal.
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return p.getAsBoolean();
        return p.getAsString();
    }

    static boolean same(Object l, Object r) {
        // Two numbers compare by double value. Everything else goes through Objects.equals, so "1"
        // differs from 1.0, and null equals null (a missing property == a null literal is true).
        if (l instanceof Number && r instanceof Number) return ((Number) l).doubleValue() == ((Number) r).doubleValue();
        return Objects.equals(l, r);
    }

    static boolean compare(String op, Object l, Object r) {
        switch (op) {
            case "==": return same(l, r);
            case "!=": return !same(l, r);
            default:
        }
        int c;
        // Ordering holds only between two numbers or two strings, and strings order by
        // String.compareTo. Mixed types or a null operand make every ordering operator false.
        if (l instanceof Number && r instanceof Number) c = Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
        else if (l instanceof String && r instanceof String) c = ((String) l).compareTo((String) r);
        else return false;
        switch (op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            // Only ">=" reaches here, since eval calls compare just with the six comparison
            // operators and the two equality ones return above.
            default: return c >= 0;
        }
    }
}
