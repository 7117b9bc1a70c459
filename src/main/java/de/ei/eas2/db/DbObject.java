/*
 * Base of the row classes. It holds the version and lists the stored fields by reflection, and
 * both Database's SQL mapping and the text record use that list. saveObject writes each non-null
 * field as NAME=escaped value, and loadObject reverses this: it splits at tabs, finds each field
 * by name ignoring case, unescapes the value and converts it by the field's type. Fields missing
 * from a record keep their current values.
 */
package de.ei.eas2.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Base of the row classes: the row version (0 = not stored yet) and the one-line text record that
 * the config protocol carries. The record holds NAME=value elements separated by tabs, one for each
 * field that is not null (NAME is the field name in upper case, as the column is named); tabs,
 * newlines and backslashes in values are escaped, byte arrays are written as base64.
 */
public abstract class DbObject {

    /**
     * Static, so one setting applies to every row class.
     */
    private static int compatibility = 0;

    /**
     * Stays 0 until Database inserts the row or reads it.
     */
    private int version = 0;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * sets the schema generation that records follow
     */
    public static void setCompatibility(int generation) {
        compatibility = generation;
    }

    /**
     * writes this object as one line
     */
    public String saveObject() {
        StringBuilder sb = new StringBuilder();
        // Order follows fields(): VERSION first, then the subclass fields, e.g.
        // "VERSION=2<tab>ALIAS=x<tab>NAME=y<tab>PRIV=0...".
        for (Field f : fields(getClass())) {
            Object value = get(f, this);
            // Primitive fields are never null, so they are always written, and VERSION keeps a
            // saved record from being empty.
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\t');
            }
            // Base64 output has no tabs or backslashes, so escaping leaves it unchanged; numbers
            // are written with toString.
            String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString();
            sb.append(f.getName().toUpperCase()).append('=').append(escape(text));
        }
        return sb.toString();
    }

    /**
     * reads the fields from a line written by saveObject()
     */
    public void loadObject(String record) throws LoadObjectException {
        if (record == null || record.isEmpty()) {
            throw new LoadObjectException("empty record for " + getClass().getSimpleName());
        }
        List<Field> fields = fields(getClass());
        // Escaped tabs appear as backslash-t, so the only raw tabs are separators.
        for (String element : record.split("\t")) {
            int eq = element.indexOf('=');
            // Rejects an element with no '=' or with an empty name; the value may contain '=',
            // since only the first one splits.
            if (eq <= 0) {
                throw new LoadObjectException("malformed record element: " + element);
            }
            String name = element.substring(0, eq);
            Field field = fields.stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new LoadObjectException("unknown field " + name + " in record of " + getClass().getSimpleName()));
            String text = unescape(element.substring(eq + 1));
            Class<?> type = field.getType();
            try {
                Object value;
                if (type == String.class) {
                    value = text;
                } else if (type == int.class || type == Integer.class) {
                    // A non-numeric value throws NumberFormatException, an
                    // IllegalArgumentException, which is reported below as a bad value.
                    value = Integer.valueOf(text);
                } else if (type == long.class || type == Long.class) {
                    value = Long.valueOf(text);
                } else if (type == byte[].class) {
                    value = Base64.getDecoder().decode(text);
                } else {
                    throw new LoadObjectException("unsupported field type of " + name);
                }
                // For int and long fields, the boxed value is unboxed by Field.set.
                field.set(this, value);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new LoadObjectException("bad value for " + name + ": " + text, e);
            }
        }
    }

    /**
     * the stored fields of a row class: the version, then the class's own non-static fields
     */
    static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        // Walks up from the row class while the class is still a DbObject, ending at DbObject
        // itself.
        for (Class<?> c = type; c != null && DbObject.class.isAssignableFrom(c); c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                // Static fields such as compatibility and compiler-made synthetic fields are not
                // stored.
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    // Needed because the stored fields are private.
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            // Each superclass's fields go in front, so DbObject's version comes first; within a
            // class, getDeclaredFields gives no guaranteed order.
            list.addAll(0, own);
        }
        return list;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) throws LoadObjectException {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash as the last character has nothing to escape and is rejected.
            if (++i == s.length()) {
                throw new LoadObjectException("dangling escape in record value: " + s);
            }
            char n = s.charAt(i);
            // Example: "a\tb" becomes a, tab, b, and "\\" becomes one backslash; any other escaped
            // character is kept as itself.
            sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
        }
        return sb.toString();
    }

    public static class LoadObjectException extends Exception {
        public LoadObjectException(String message) {
            super(message);
        }

        public LoadObjectException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
