/* Stand-in for the platform client's app credentials (see stubs/ in README.md). */
package com.linktop.account;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AccountConfig {

    private final Bundle meta;

    private AccountConfig(Bundle meta) {
        this.meta = meta == null ? new Bundle() : meta;
    }

    /** Reads the app's manifest meta-data CSS_APP_KEY and CSS_APP_SECRET. */
    public static AccountConfig getInstance(Context context) {
        try {
            return new AccountConfig(context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return new AccountConfig(null);
        }
    }

    public String getAppkey() {
        return meta.getString("CSS_APP_KEY", "");
    }

    public String getAppSecret() {
        return meta.getString("CSS_APP_SECRET", "");
    }
}
