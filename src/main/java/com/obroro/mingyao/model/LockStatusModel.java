/*
 * Because `r1_Status` is a primitive int, a reply that omits it reads as 0, meaning not open;
 * `data` itself can still be null and needs checking.
 */
package com.obroro.mingyao.model;

/** Reply of checkLock: R1_Status 1 = the lock is open. */
public class LockStatusModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private int r1_Status;

        public int getR1_Status() { return r1_Status; }
        public void setR1_Status(int r1_Status) { this.r1_Status = r1_Status; }
    }
}
