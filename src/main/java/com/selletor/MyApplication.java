package com.selletor;

import android.content.Context;

import support.app.BaseApplication;
import support.app.ContextInstaller;

public class MyApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, before any other application setup.
        ContextInstaller.install(this);
    }

}
