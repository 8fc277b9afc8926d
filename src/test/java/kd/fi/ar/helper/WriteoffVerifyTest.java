package kd.fi.ar.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;

class WriteoffVerifyTest {

    @BeforeEach
    void clear() {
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
        assertCheck("B3:冲销失败，请审核后重试。", true, 1L, 2L, 3L);
    }

    /** 一张已审核、未结算、未核销的财务应收单，可用values改写字段。 */
    private static DynamicObject bill(long id, Object... values) {
        DynamicObject bill = row("id", id, "billno", "B" + id, "org", row("id", 1L), "billstatus", "C",
                "settlestatus", "unsettle", "verifystatus", "unverify");
        put("ar_finarbill", row(bill, values));
        return bill;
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

    private static void put(String entity, DynamicObject object) {
        BusinessDataServiceHelper.DATA.computeIfAbsent(entity, key -> new ArrayList<>()).add(object);
    }

    /** message为null时应通过。 */
    private static void assertCheck(String message, boolean isCheckInv, Object... pks) {
        CheckResult result = WriteoffVerify.check(pks, isCheckInv);
        assertEquals(Arrays.asList(message == null, message), Arrays.asList(result.isIspass(), result.getMessage()));
    }
}
