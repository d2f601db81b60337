/* Stand-in for the channel SDK (com.kyzh.sdk2), which no registry serves: its application set-up. */
package com.kyzh.sdk2.init;

import android.app.Application;

public class KyzhSdk {

    static Application application;

    public static void init(Application app) {
        application = app;
    }
}
