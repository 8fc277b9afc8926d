// Stand-in for the platform's QFilter (no registry serves kd.bos): conditions joined by and, with
// "=" and "in", values compared as text; a dotted property is met by any row of that entry.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    /** Whether the object meets this condition and all joined to it. */
    public boolean test(DynamicObject object) {
        return meets(object, property) && ands.stream().allMatch(filter -> filter.test(object));
    }

    private boolean meets(Object data, String name) {
        if (data instanceof Collection) {
            return ((Collection<?>) data).stream().anyMatch(row -> meets(row, name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return meets(((DynamicObject) data).get(name.substring(0, dot)), name.substring(dot + 1));
        }
        String text = String.valueOf(((DynamicObject) data).get(name));
        Collection<?> values = !"in".equals(cp) ? Collections.singleton(value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return values.stream().anyMatch(one -> String.valueOf(one).equals(text));
    }
}
