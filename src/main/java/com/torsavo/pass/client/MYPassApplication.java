/*
 * Sets up the shared utilities and then the account singleton when the process starts, passing the
 * app id from MYComUtil.
 */
package com.torsavo.pass.client;

import android.app.Application;

import com.torsavo.pass.account.MYAccount;
import com.torsavo.pass.common.MYComUtil;

public class MYPassApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MYComUtil.initUitl(this);
        MYAccount.sharaInstance().initAccount(this, MYComUtil.MYPASS_APP_ID);
    }
}
