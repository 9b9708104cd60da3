/*
 * Application that installs MultiDex as soon as the base context is attached, so classes in
 * secondary dex files can load.
 */
package com.selletor;

import android.content.Context;

import android.app.Application;
import androidx.multidex.MultiDex;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
