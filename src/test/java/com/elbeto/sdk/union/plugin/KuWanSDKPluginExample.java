package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import usdk.server.UsdkServer;

/** The start: plays the union SDK that loads the plugin, with Robolectric as the Android host. */
@RunWith(RobolectricTestRunner.class)
public class KuWanSDKPluginExample implements OnLoginListener, OnPayListener {

    /**
     * Starts with no permits, so the wait after login blocks until one of the login callbacks
     * releases it.
     */
    private final Semaphore loginAnswered = new Semaphore(0);

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Login's verify request goes to this local server, so its port has to match the
        // configured verifyUrl.
        UsdkServer server = new UsdkServer(18090).start(); // the port of verifyUrl
        Application app = RuntimeEnvironment.getApplication();
        KuWanSDKPlugin plugin = new KuWanSDKPlugin(app);
        plugin.onApplicationCreate(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.setOnLoginListener(this);
        plugin.setOnPayListener(this);
        plugin.setOnSdkLogoutListener(user -> System.out.println("game: logged out"));
        plugin.onCreate(activity);
        plugin.onStart(activity);
        plugin.login(activity);
        // Login may answer on another thread, so this waits up to ten seconds; the tryAcquire
        // result is ignored, so a timeout just lets the run go on.
        loginAnswered.tryAcquire(10, TimeUnit.SECONDS);
        plugin.onReportRoleInfo(new RoleInfo("enterServer", "s1", "Server 1", "r1", "Hero", "10", "1200"));
        // Empty server and role ids; the test suite expects the plugin to take them from the role
        // reported above.
        plugin.pay(activity, new PayInfo("{\"money\":\"6.00\",\"attach\":\"order-1\"}", "", ""));
        plugin.logout(activity);
        plugin.exit(activity, null, () -> System.out.println("game: exit"));
        server.stop();
    }

    public void onLoginSuccess(UserInfo user) {
        System.out.println("game: logged in as " + user.getUserId() + ", token " + user.getToken());
        loginAnswered.release();
    }

    public void onLoginFailed(String message) {
        System.out.println("game: login failed: " + message);
        loginAnswered.release();
    }

    public void onPaySuccess() {
        System.out.println("game: paid");
    }

    public void onPayFailed(String message) {
        System.out.println("game: pay failed: " + message);
    }
}
