/*
 * Seeds the in-memory data store with one organization parameter and three audited, unsettled,
 * unverified receivable bills, then runs the write-off check twice and prints "pass" or the
 * failure message. Bills 1 and 2 carry zero locked and settled amounts. Bill 3 carries 100 locked
 * against 60 settled, the pair that WriteoffVerifyTest expects to fail as in transit when ar_003
 * is 1.
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.helper.WriteoffVerify;
import kd.fi.ar.vo.CheckResult;

/**
 * 示例：平台放入组织参数与财务应收单后调用冲销检查。
 * 运行：java -cp target/classes example/WriteoffVerifyExample.java
 */
public class WriteoffVerifyExample {

    public static void main(String[] args) {
        DynamicObject org = new DynamicObject();
        org.set("id", 100L);
        DynamicObject parameter = new DynamicObject();
        // Set to 100 to match the id of the org object on each bill, as the test pairs parameter
        // org 1 with its bills' org id 1.
        parameter.set("org", 100L);
        parameter.set("ar_003", 1);
        BusinessDataServiceHelper.DATA.put("ar_sysparameter", List.of(parameter));

        List<DynamicObject> bills = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            DynamicObject bill = new DynamicObject();
            bill.set("id", id);
            bill.set("billno", "AR-00" + id);
            bill.set("org", org);
            bill.set("billstatus", "C");
            bill.set("settlestatus", "unsettle");
            bill.set("verifystatus", "unverify");
            DynamicObject row = new DynamicObject();
            row.set("e_lockedamt", new BigDecimal(id == 3 ? "100" : "0"));
            row.set("e_settledamt", new BigDecimal(id == 3 ? "60" : "0"));
            DynamicObjectCollection entry = new DynamicObjectCollection();
            entry.add(row);
            bill.set("entry", entry);
            bills.add(bill);
        }
        BusinessDataServiceHelper.DATA.put("ar_finarbill", bills);

        // Bills 1 and 2 only, with no in-transit amounts; the second call adds bill 3.
        print(WriteoffVerify.check(new Object[]{1L, 2L}, true));
        print(WriteoffVerify.check(new Object[]{1L, 2L, 3L}, true));
    }

    private static void print(CheckResult result) {
        System.out.println(result.isIspass() ? "pass" : result.getMessage());
    }
}
