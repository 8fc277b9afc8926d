/*
 * Checks one receivable bill's own settlement and verification states and returns the first
 * failure message, or an empty string when both allow write-off; settlement is checked first.
 */
package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务应收单的单据私有检查。
 */
public class FinArBillHelper {

    /**
     * 检查财务应收单自身是否允许冲销。
     *
     * @param finArBill 财务应收单，需带有settlestatus与verifystatus
     * @return 不通过时的提示信息，通过时为空
     */
    public static String getWriteOffCheckMessage(DynamicObject finArBill) {
        String billno = finArBill.getString("billno");
        // 已结算的单据不能冲销
        if (!"unsettle".equals(finArBill.getString("settlestatus"))) {
            // A null or missing settlestatus also fails here, since only the exact text unsettle
            // passes.
            return ResManager.loadKDString("单据（编号：%s）已结算，不允许冲销。", "FinArBillHelper_0",
                    "fi-ar-common", billno);
        }
        // 已核销的单据不能冲销
        if (!"unverify".equals(finArBill.getString("verifystatus"))) {
            return ResManager.loadKDString("单据（编号：%s）已核销，不允许冲销。", "FinArBillHelper_1",
                    "fi-ar-common", billno);
        }
        return "";
    }
}
