/*
 * Looks up the direct downstream bills of given source bills from botp_link rows and groups them
 * by source id, then by target entity.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换关系（上下游单据）查询。
 */
public class BOTPHelper {

    /**
     * 查询源单的直接下游单据。
     *
     * @param entity 源单实体
     * @param ids    源单id
     * @return 源单id -> (下游单据实体 -> 下游单据id)，没有下游单据的源单不在其中
     */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] ids) {
        QFilter filter = new QFilter("sentity", "=", entity);
        filter.and("sid", "in", ids);
        // ids must not be null, since ids.length is read.
        Map<Long, Map<String, Set<Long>>> targetBillMap = new HashMap<>(ids.length);
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "sid,tentity,tid", new QFilter[]{filter})) {
            // Example: links (1, ar_liquidation, 10) and (1, ar_liquidation, 11) give {1:
            // {ar_liquidation: [10, 11]}}; a repeated link adds nothing to the set.
            targetBillMap.computeIfAbsent(link.getLong("sid"), sid -> new HashMap<>())
                    .computeIfAbsent(link.getString("tentity"), tentity -> new HashSet<>())
                    .add(link.getLong("tid"));
        }
        return targetBillMap;
    }
}
