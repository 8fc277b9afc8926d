// Stand-in for the platform's data service (no registry serves kd.bos): objects held in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The held objects, by entity. */
    public static final Map<String, List<DynamicObject>> DATA = new HashMap<>();

    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return DATA.getOrDefault(entity, new ArrayList<>()).stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
                .toArray(DynamicObject[]::new);
    }
}
