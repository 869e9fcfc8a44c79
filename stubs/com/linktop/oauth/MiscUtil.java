/* Stand-in for the platform client's account helpers (see stubs/ in README.md). */
package com.linktop.oauth;

public class MiscUtil {

    /** The digits just before '@': "app13800138000@accounts.example" gives "13800138000". */
    public static String getNumber(String account) {
        int at = account.indexOf('@');
        String local = at < 0 ? account : account.substring(0, at);
        int i = local.length();
        while (i > 0 && Character.isDigit(local.charAt(i - 1))) {
            i--;
        }
        return local.substring(i);
    }
}
