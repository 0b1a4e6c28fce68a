package app.session;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Writes the named public fields of an object as {"name":value}, for box names in dumps. A
 * collection is written element by element, each as its own public instance fields.
 */
public final class FieldFormatter {
    private FieldFormatter() {
    }

    public static void appendField(Object owner, StringBuilder out, String... names) {
        out.append('{');
        for (int i = 0; i < names.length; i++) {
            try {
                out.append(i == 0 ? "\"" : ",\"").append(names[i]).append("\":");
                appendValue(owner.getClass().getField(names[i]).get(owner), out);
            } catch (ReflectiveOperationException e) {
                out.append("null");
            }
        }
        out.append('}');
    }

    private static void appendValue(Object value, StringBuilder out) throws IllegalAccessException {
        if (value instanceof Collection) {
            out.append('[');
            String separator = "";
            for (Object element : (Collection) value) {
                out.append(separator);
                appendValue(element, out);
                separator = ",";
            }
            out.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean || value instanceof CharSequence) {
            out.append(value instanceof CharSequence ? "\"" + value + "\"" : String.valueOf(value));
        } else {
            out.append('{');
            String separator = "";
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                out.append(separator).append('"').append(field.getName()).append("\":");
                appendValue(field.get(value), out);
                separator = ",";
            }
            out.append('}');
        }
    }
}
