// Stand-in for the platform's query service (no registry serves kd.bos): rows of the held objects.
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String properties, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Collections.addAll(rows, BusinessDataServiceHelper.load(entity, properties, filters));
        return rows;
    }
}
