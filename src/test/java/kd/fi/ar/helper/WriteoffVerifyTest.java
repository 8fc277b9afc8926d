/*
 * Exercises WriteoffVerify.check through in-memory stub stores. Each test seeds bills, links,
 * parameters and transaction state into static maps, then asserts the pass flag and the exact
 * message together. Tests reuse the store across calls and check only the newly added id, so
 * earlier objects remain but are not checked.
 */
package kd.fi.ar.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;

class WriteoffVerifyTest {

    private static final BigDecimal LOCKED = BigDecimal.valueOf(100);

    private static final BigDecimal SETTLED = BigDecimal.valueOf(60);

    @BeforeEach
    void clear() {
        // The stores are static, so each test empties all three first; otherwise data from earlier
        // tests would leak in.
        BusinessDataServiceHelper.DATA.clear();
        TxCheckUtil.UNFINISHED.clear();
        TxCheckUtil.LOCKED.clear();
    }

    @Test
    void auditedBatchPassesAndBillBreakingRuleFailsIt() {
        bill(1);
        bill(2);
        assertCheck(null, true, 1L, 2L);
        bill(3, "billstatus", "A");
        // Status A instead of C fails the whole batch even though bills 1 and 2 pass; the message
        // starts with the bill number and a colon.
        assertCheck("B3:冲销失败，请审核后重试。", true, 1L, 2L, 3L);
    }

    @Test
    void emptyIdsFail() {
        assertCheck("传入的单据id不能为空。", true);
    }

    @Test
    void sourceTypeComesBeforeTransactionsAndLocks() {
        String tx = "%s存在未完成的核销分布式事务，不能冲销，请通过‘联查-联查事务日志’功能查看对应的信息或在‘配置工具-分布式事务-事务查询’菜单查看相关信息。";
        bill(1, "billsrctype", "EAS");
        TxCheckUtil.LOCKED.add("ar_finarbill#1");
        // Bill 1 is both EAS-sourced and locked, yet the EAS message is expected, so the source
        // type check must come first.
        assertCheck("单据编号为B1:的财务应收单为EAS集成方案同步的单据，为保证数据一致性，不允许冲销。", true, 1L);
        bill(2);
        // The unfinished ar_verify transaction is keyed by the id as text, and the lock below uses
        // the key ar_finarbill#id; both give one message.
        TxCheckUtil.UNFINISHED.put("ar_verify", Collections.singleton("2"));
        assertCheck(String.format(tx, "B2:"), true, 2L);
        bill(3);
        TxCheckUtil.LOCKED.add("ar_finarbill#3");
        assertCheck(String.format(tx, "B3:"), true, 3L);
    }

    @Test
    void billFlagsFail() {
        bill(1, "ispremium", true);
        assertCheck("B1:质保金单据不能冲销。", true, 1L);
        bill(2, "sourcebilltype", "sim_original_bill");
        // The same bill passes with isCheckInv false, so the invoice-application source fails only
        // when invoice checking is on.
        assertCheck(null, false, 2L);
        assertCheck("财务应收单B2:根据开票申请单生成，请在发票云进行红冲或作废冲销财务应收单。", true, 2L);
        bill(3, "iswrittenoff", true);
        assertCheck("B3:冲销单据无法再次冲销。", true, 3L);
        bill(4, "hadwrittenoff", true);
        assertCheck("单据（编号：B4:）已经被冲销,不允许再次冲销。", true, 4L);
    }

    @Test
    void amountsInTransitAreComparedByAr003() {
        bill(1, "entry", rows(row("e_lockedamt", LOCKED, "e_settledamt", SETTLED)), "planentity", rows());
        bill(2, "entry", rows(row("e_lockedamt", LOCKED)),
                "planentity", rows(row("planlockedamt", LOCKED, "plansettledamt", SETTLED)));
        assertCheck(null, true, 1L, 2L);
        parameter(1);
        // Under ar_003 1 the entry amounts count: bill 1's 100 locked against 60 settled fails,
        // while bill 2, whose entry has no settled amount, passes alone.
        assertCheck("单据（编号：B1:）的下游单据处于在途状态，不允许冲销。", true, 1L, 2L);
        assertCheck(null, true, 2L);
        parameter(2);
        // Under 2 the plan amounts count instead, so bill 2's plan row fails and bill 1, with an
        // empty plan, no longer does.
        assertCheck("单据（编号：B2:）的下游单据处于在途状态，不允许冲销。", true, 1L, 2L);
    }

    @Test
    void downstreamBillsFail() {
        bill(1);
        link(1, "ar_liquidation", 10);
        assertCheck("单据（编号：B1:）已进行过清理，不允许冲销。", true, 1L);
        bill(2);
        link(2, "ar_baddebtlossbill", 20);
        assertCheck("单据（编号：B2:）已进行过坏账损失，不允许冲销。", true, 2L);
        bill(3);
        bill(30, "istransfer", true, "sourcebilltype", "ar_finarbill", "sourcebillid", 3L);
        link(3, "ar_finarbill", 30);
        assertCheck("单据（编号：B3:）已进行过债权转移，不允许冲销。", true, 3L);
        bill(4);
        bill(40, "ispremium", true, "sourcebilltype", "ar_finarbill", "sourcebillid", 4L,
                "entry", rows(row("e_lockedamt", LOCKED, "e_settledamt", SETTLED)));
        link(4, "ar_finarbill", 40);
        // No ar_003 row is seeded here, yet the downstream premium bill's 100 against 60 still
        // fails bill 4.
        assertCheck("B4:下游质保金单据存在下游单据处于在途状态，不允许冲销。", true, 4L);
    }

    @Test
    void settledOrVerifiedBillFails() {
        bill(1, "settlestatus", "settled");
        assertCheck("单据（编号：B1）已结算，不允许冲销。", true, 1L);
        bill(2, "verifystatus", "verified");
        assertCheck("单据（编号：B2）已核销，不允许冲销。", true, 2L);
        bill(3, "settlestatus", "settled");
        link(3, "ar_finarbill", 30);
        // Bill 3 also has a downstream link, but the settled message is the one expected; these
        // messages carry the bare bill number with no colon.
        assertCheck("单据（编号：B3）已结算，不允许冲销。", true, 3L);
    }

    @Test
    void unauditedRevenueConfirmationFailsTheBatch() {
        bill(1);
        put("ar_revcrm_verifyrecord", row("entry", rows(row("billid", 1L, "revbillid", 50L))));
        DynamicObject revenue = row("id", 50L, "billstatus", "B");
        put("ar_revcfmbill", revenue);
        assertCheck("通过应收收入核销生成的调整类型的收入确认单不是已审核状态，不允许冲销。", true, 1L);
        // The store holds this same object, so the next check sees the changed status.
        revenue.set("billstatus", "C");
        assertCheck(null, true, 1L);
    }

    /** 一张已审核、未结算、未核销的财务应收单，可用values改写字段。 */
    private static void bill(long id, Object... values) {
        DynamicObject bill = row("id", id, "billno", "B" + id, "org", row("id", 1L), "billstatus", "C",
                "settlestatus", "unsettle", "verifystatus", "unverify");
        // Values are applied after the defaults and overwrite them, for example billstatus A
        // replacing C; each call appends another object.
        put("ar_finarbill", row(bill, values));
    }

    private static DynamicObject row(Object... values) {
        return row(new DynamicObject(), values);
    }

    private static DynamicObject row(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Collections.addAll(collection, rows);
        return collection;
    }

    private static void parameter(int ar003) {
        // Replaces the whole ar_sysparameter list instead of appending, so a later call swaps
        // ar_003; org 1 matches every test bill's org id.
        BusinessDataServiceHelper.DATA.put("ar_sysparameter", Arrays.asList(row("org", 1L, "ar_003", ar003)));
    }

    private static void link(long source, String target, long targetId) {
        put("botp_link", row("sentity", "ar_finarbill", "sid", source, "tentity", target, "tid", targetId));
    }

    private static void put(String entity, DynamicObject object) {
        BusinessDataServiceHelper.DATA.computeIfAbsent(entity, key -> new ArrayList<>()).add(object);
    }

    /** message为null时应通过。 */
    private static void assertCheck(String message, boolean isCheckInv, Object... pks) {
        CheckResult result = WriteoffVerify.check(pks, isCheckInv);
        // Both values are compared as one list, so a failure reports the flag and the message
        // together; a null message expects a pass with no message.
        assertEquals(Arrays.asList(message == null, message), Arrays.asList(result.isIspass(), result.getMessage()));
    }
}
