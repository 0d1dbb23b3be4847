/*
 * Holds the getUserStatus reply. Data carries the status and refund codes as strings, plus the
 * balance and the lifetime recharge, gift and usage totals.
 */
package com.obroro.mingyao.model;

/** Reply of getUserStatus. R1_Status "1" deposit step, "2" verification needed, "3" allowed; R2_RefundType "1" no deposit, "2" refunding, "3" refunded. */
public class UserStatusModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * Compare codes as strings, for example "3".equals(r1_Status), so a null status falls
         * through instead of throwing.
         */
        private String r1_Status;
        private String r2_RefundType;
        /**
         * The balance and the three totals are text; parse them before comparing, for example
         * "12.5" becomes 12.5.
         */
        private String r3_Balance;
        private String r4_AllRecharge;
        private String r5_AllGive;
        private String r6_AllUse;

        public String getR1_Status() { return r1_Status; }
        public void setR1_Status(String r1_Status) { this.r1_Status = r1_Status; }
        public String getR2_RefundType() { return r2_RefundType; }
        public void setR2_RefundType(String r2_RefundType) { this.r2_RefundType = r2_RefundType; }
        public String getR3_Balance() { return r3_Balance; }
        public void setR3_Balance(String r3_Balance) { this.r3_Balance = r3_Balance; }
        public String getR4_AllRecharge() { return r4_AllRecharge; }
        public void setR4_AllRecharge(String r4_AllRecharge) { this.r4_AllRecharge = r4_AllRecharge; }
        public String getR5_AllGive() { return r5_AllGive; }
        public void setR5_AllGive(String r5_AllGive) { this.r5_AllGive = r5_AllGive; }
        public String getR6_AllUse() { return r6_AllUse; }
        public void setR6_AllUse(String r6_AllUse) { this.r6_AllUse = r6_AllUse; }
    }
}
