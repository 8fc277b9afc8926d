/*
 * Reads one integer parameter for an organization from ar_sysparameter rows, with 0 as the
 * fallback.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收系统参数。
 */
public class SystemParameterHelper {

    /**
     * 读取组织的应收参数。
     *
     * @param orgId 组织id
     * @param key   参数编码
     * @return 参数值，未设置时为0
     */
    public static Integer getParameterInteger(long orgId, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query("ar_sysparameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        // Only the first matching row counts; no row or a null value gives 0.
        Object value = rows.isEmpty() ? null : rows.get(0).get(key);
        // Parsed from text, so non-numeric values throw NumberFormatException.
        return value == null ? 0 : Integer.valueOf(value.toString());
    }
}
