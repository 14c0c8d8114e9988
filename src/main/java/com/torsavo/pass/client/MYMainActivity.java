/*
 * Launcher screen that, once created, only calls toLogin on the shared MYAccount instance to start
 * the login flow.
 */
package com.torsavo.pass.client;

import android.app.Activity;
import android.os.Bundle;

import com.torsavo.pass.account.MYAccount;

public class MYMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MYAccount.sharaInstance().toLogin();
    }
}
