/*
 * Checks Bluetooth address formats, masks phone numbers and validates 18-character ID numbers by
 * their check character.
 */
package com.obroro.mingyao.util;

import android.bluetooth.BluetoothAdapter;

public class StringUtils {

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** 蓝牙地址格式是否正确，如 "0A:1B:2C:3D:4E:5F"（大写） */
    public static boolean checkMac(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }

    /** 隐藏手机号中间四位：13800000001 → 138****0001 */
    public static String getBarrierPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // Keeps characters 0–2 and everything from index 7 on, so a longer input keeps its extra
        // tail; shorter or null input comes back unchanged.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** 18 位身份证号：前 17 位数字，末位为按 GB 11643 计算的校验码（0-9 或 X） */
    public static boolean checkIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits, taken mod 11, indexes ID_CHECK; for example a
        // remainder of 2 requires the last character to be 'X'.
        return ID_CHECK.charAt(sum % 11) == id.charAt(17);
    }
}
