/*
 * Decides whether a batch of receivable finance bills (ar_finarbill), given by id, may be
 * reversed, and returns a CheckResult carrying only the first failure found. It first gathers
 * batch data: unfinished-transaction and lock ids, downstream target bills, transfer bills and
 * premium bills created from these ids. Each loaded bill then goes through a fixed sequence of
 * checks that returns at the first failure, sharing an org-keyed cache of the ar_003 parameter.
 * Only when every bill passes are the revenue confirmation bills linked through verify records
 * checked for status "C".
 */
package kd.fi.ar.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class WriteoffVerify {

    /**
     * Every field read from the loaded bills in check must be listed here, including the entry and
     * planentity amounts, or the load will not fetch it.
     */
    private static final String WRITE_OFF_PROS = "org,id,billno,sourcebilltype,billstatus, " +
            "settlestatus, iswrittenoff, verifystatus, entry, e_lockedamt, e_settledamt, " +
            "hadwrittenoff, planentity, planlockedamt, plansettledamt,ispremium,billsrctype";

    /**
     * 检查财务应收单是否允许冲销。
     *
     * @param pks        财务应收单id
     * @param isCheckInv 是否进行发票相关检查
     * @return 检查结果，不通过时带有提示信息
     */
    public static CheckResult check(Object[] pks, boolean isCheckInv) {
        // One result object serves the whole batch; every failure path sets a message and ispass
        // false on it and returns at once, so later bills go unchecked.
        CheckResult result = new CheckResult();

        // 校验传入数据的合法性
        if (ObjectUtils.isEmpty(pks)) {
            result.setMessage(ResManager.loadKDString("传入的单据id不能为空。",
                    "WriteoffVerify_11", "fi-ar-common"));
            result.setIspass(false);
            return result;
        }

        // 检查是否存在分布式事务锁
        List<String> billIds4Msmod = new ArrayList<>(pks.length);
        // Both lists hold the same ids in the same order, the second prefixed for the lock lookup.
        List<String> billIds = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            billIds.add(pk.toString());
            billIds4Msmod.add("ar_finarbill#" + pk.toString());
        }
        // Two lock sources are consulted: unfinished ar_verify transactions keyed by the bare id,
        // and locks keyed as "ar_finarbill#" plus the id. The test in the loop below must build both
        // keys the same way.
        List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx("ar_verify", billIds);
        List<String> unFinishedIds4Msmod = TxCheckUtil.getLocked(billIds4Msmod);

        // 缓存检查环境
        Map<Long, Integer> settleModelParam = new HashMap<>(2);// <OrgId, Param>

        // The ids must be Long values here; any other type makes this cast throw
        // ClassCastException, although the string lists above accept any object.
        Set<Long> pkSet = Stream.of(pks).map(pk -> (Long) pk).collect(Collectors.toSet());
        // Maps each bill id to downstream target entity names and their ids; only the names
        // ar_liquidation and ar_baddebtlossbill are tested below.
        Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap("ar_finarbill", pkSet.toArray(new Long[0]));

        // 获取来源于转移单的应收单(系统数据)
        QFilter qf = new QFilter("istransfer", "=", Boolean.TRUE);
        qf.and("sourcebilltype", "=", "ar_finarbill");
        List<String> pkList = Stream.of(pks).map(String::valueOf).collect(Collectors.toList());
        qf.and("sourcebillid", "in", pkList);
        DynamicObjectCollection transferBills = QueryServiceHelper.query("ar_finarbill", "sourcebillid", new QFilter[]{qf});
        // Holds the source ids of transfer bills built from these bills, so a bill in this set has
        // had its receivable transferred.
        Set<Long> isTransferPks = transferBills.stream().map(transferBill -> transferBill.getLong("sourcebillid")).collect(Collectors.toSet());
        // 围绕生单源单加载整单质保金单据
        String[] pksStr = Arrays.stream(pks).map(Object::toString).toArray(String[]::new);
        QFilter sourceBillFilter = new QFilter("sourcebilltype", "=", "ar_finarbill");
        sourceBillFilter.and("sourcebillid", "in", pksStr);
        QFilter premiumFilter = new QFilter("ispremium", "=", true);
        // Loads only the source id and entry amounts of premium bills generated from these bills,
        // the only fields the premium check reads.
        DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ar_finarbill", "sourcebillid,entry.e_settledamt,entry.e_lockedamt", new QFilter[]{sourceBillFilter, premiumFilter});
        // Groups premium bills by their source bill, so one source bill may have several premium
        // bills.
        Map<Long, List<DynamicObject>> premiumBillsMap = Stream.of(premiumBills).collect(Collectors.groupingBy(premiumBill -> premiumBill.getLong("sourcebillid")));

        // 对应收单进行逐单校验
        QFilter qFilter = new QFilter("id", "in", pks);
        // Per-bill checks run over the bills actually loaded; an id matching no bill gets no
        // per-bill check.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", WRITE_OFF_PROS, new QFilter[]{qFilter});
        for (DynamicObject finArBill : finArBills) {
            // 判断直接是否存在未完成的事务
            Long id = finArBill.getLong("id");
            String billno = finArBill.getString("billno");
            // The colon is appended once so every message shows the number as, for example,
            // "AR001:".
            billno += ":";

            // Bills synchronised through the integration scheme are rejected before any lock or
            // status check.
            if (BillSrcTypeEnum.FROMEAS.getValue().equals(finArBill.getString("billsrctype"))) {
                result.setMessage(String.format(ResManager.loadKDString("单据编号为%s的财务应收单为EAS集成方案同步的单据，为保证数据一致性，不允许冲销。",
                        "WriteoffVerify_14", "fi-ar-common"), billno));
                result.setIspass(false);
                return result;
            }

            // A bill counts as busy if either source reports it, using the bare id for the
            // transaction list and the prefixed key for the lock list.
            if (unFinishedIds.contains(String.valueOf(id)) || unFinishedIds4Msmod.contains("ar_finarbill#" + id)) {
                result.setMessage(ResManager.loadKDString("%s存在未完成的核销分布式事务，不能冲销，请通过‘联查-联查事务日志’功能查看对应的信息或在‘配置工具-分布式事务-事务查询’菜单查看相关信息。", "WriteoffVerify_10", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            // 是否已审核
            if (!BillStatusEnum.AUDIT.getValue().equals(finArBill.getString("billstatus"))) {
                result.setMessage(ResManager.loadKDString("%s冲销失败，请审核后重试。",
                        "WriteoffVerify_0", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            // 单据是否是质保金单据，是则不能进行冲销
            if (finArBill.getBoolean("ispremium")) {
                // 是质保金单据，不能进行冲销
                result.setMessage(ResManager.loadKDString("%s质保金单据不能冲销。",
                        "WriteoffVerify_12", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }
            // 根据开票申请单创建的财务应收单需在发票云处理
            if (isCheckInv && "sim_original_bill".equals(finArBill.get("sourcebilltype"))) {
                result.setMessage(ResManager.loadKDString("财务应收单%s根据开票申请单生成，请在发票云进行红冲或作废冲销财务应收单。",
                        "WriteoffVerify_1", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            // 检查单据是否为已冲销
            long orgId = finArBill.getDynamicObject("org").getLong("id");
            // iswrittenoff rejects a bill that is itself a reversal; hadwrittenoff rejects an
            // original that has already been reversed.
            if (finArBill.getBoolean("iswrittenoff")) {
                result.setMessage(ResManager.loadKDString("%s冲销单据无法再次冲销。",
                        "WriteoffVerify_2", "fi-ar-common", billno));
                result.setIspass(false);
                return result;

            } else if (finArBill.getBoolean("hadwrittenoff")) {
                // 是否为被冲销后的单据
                result.setMessage(ResManager.loadKDString("单据（编号：%s）已经被冲销,不允许再次冲销。", "WriteoffVerify_3",
                        "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            // 是否存在在途状态
            Integer ar003 = settleModelParam.get(orgId);
            // An empty cache entry triggers the parameter read; later bills of the same org reuse
            // the stored value.
            if (EmptyUtils.isEmpty(ar003)) {
                ar003 = SystemParameterHelper.getParameterInteger(orgId, "ar_003");
                settleModelParam.put(orgId, ar003);
            }
            // ar_003 selects which amounts are compared: 1 uses entry rows, 2 uses planentity
            // rows, and any other value skips the in-transit check.
            if (ar003 == 1) {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("e_lockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                    // A row is in transit when locked and settled amounts differ, e.g. locked 100
                    // and settled 60 fails, while 100 and 100 passes; compareTo treats 100.00 and
                    // 100 as equal, and a null on either side skips the row.
                    if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                        result.setMessage(ResManager.loadKDString("单据（编号：%s）的下游单据处于在途状态，不允许冲销。", "WriteoffVerify_4",
                                "fi-ar-common", billno));
                        result.setIspass(false);
                        return result;
                    }
                }
            } else if (ar003 == 2) {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("planlockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("plansettledamt");
                    // Same rule as for entry rows, applied to each plan row's locked and settled
                    // amounts.
                    if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                        result.setMessage(ResManager.loadKDString("单据（编号：%s）的下游单据处于在途状态，不允许冲销。", "WriteoffVerify_4",
                                "fi-ar-common", billno));
                        result.setIspass(false);
                        return result;
                    }
                }
            }

            // 校验下游单据
            Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(id);
            // The transfer and premium checks below run only for bills that have downstream target
            // bills. Bills without targets go straight to the private check.
            if (targetBills != null) {
                Set<String> keySet = targetBills.keySet();
                // A clearing bill downstream blocks reversal.
                if (keySet.contains("ar_liquidation")) {
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过清理，不允许冲销。",
                            "WriteoffVerify_5", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }

                // A bad-debt loss bill downstream blocks reversal.
                if (keySet.contains("ar_baddebtlossbill")) {
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过坏账损失，不允许冲销。",
                            "WriteoffVerify_6", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }

                // Uses the transfer set built before the loop.
                if (isTransferPks.contains(id)) {
                    // 进行过债权转移不进行冲销
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过债权转移，不允许冲销。",
                            "WriteoffVerify_7", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }

                // 基于生单下游单据查询质保金单据，然后检查下游是否有流程
                List<DynamicObject> finprems = premiumBillsMap.get(id);
                // Every entry of every premium bill generated from this bill must have equal
                // locked and settled amounts, e.g. locked 50 and settled 20 on any premium row
                // fails.
                if (EmptyUtils.isNotEmpty(finprems)) {
                    for (DynamicObject finprem : finprems) {
                        DynamicObjectCollection prmentries = finprem.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : prmentries) {
                            BigDecimal lockedAmt = entry.getBigDecimal("e_lockedamt");
                            BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                            if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
                                result.setMessage(ResManager.loadKDString("%s下游质保金单据存在下游单据处于在途状态，不允许冲销。", "WriteoffVerify_13", "fi-ar-common", billno));
                                result.setIspass(false);
                                return result;
                            }
                        }
                    }
                }
            }


            // 执行单据私有检查逻辑
            String message = FinArBillHelper.getWriteOffCheckMessage(finArBill);
            if (EmptyUtils.isNotEmpty(message)) {
                result.setMessage(message);
                result.setIspass(false);
                return result;
            }
        }

        // 校验应收收入核销生成的收入确认单是否已审核
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "entry.revbillid", new QFilter[]{new QFilter("entry.billid", "in", pks)});
        Set<Long> revAdjustBillIds = Arrays.stream(records)
                .map(record -> record.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .map(entry -> entry.getLong("revbillid"))
                .collect(Collectors.toSet());
        // Only billno and status are needed; a linked revenue confirmation bill whose status is
        // anything but "C" fails the whole batch.
        DynamicObject[] revAdjustBills = BusinessDataServiceHelper.load("ar_revcfmbill", "fbillno,billstatus", new QFilter[]{new QFilter("id", "in", revAdjustBillIds)});
        for (DynamicObject revAdjustBill : revAdjustBills) {
            if (!"C".equals(revAdjustBill.getString("billstatus"))) {
                result.setMessage(ResManager.loadKDString("通过应收收入核销生成的调整类型的收入确认单不是已审核状态，不允许冲销。",
                        "WriteoffVerify_9", "fi-ar-common"));
                result.setIspass(false);
                return result;
            }
        }
        // Reached only when no check set a failure, so the result carries no message from this
        // method.
        return result;
    }
}
