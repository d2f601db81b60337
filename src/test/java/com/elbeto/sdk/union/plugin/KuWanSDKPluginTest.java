package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.kyzh.sdk2.init.KyzhLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import usdk.server.UsdkServer;

@RunWith(RobolectricTestRunner.class)
public class KuWanSDKPluginTest implements OnLoginListener, OnPayListener {

    private static final int SERVER_PORT = 18090; // the port of verifyUrl

    /**
     * A blocking queue because login can answer on another thread: login polls with a timeout,
     * while checks of synchronous calls use a plain poll.
     */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Every user passed to the logout listener, null entries included.
     */
    private final List<UserInfo> logouts = new ArrayList<>();
    private Application app;
    private Activity activity;
    private KuWanSDKPlugin plugin;
    private UsdkServer server;

    @Before
    public void setUp() throws Exception {
        // Started before the plugin so any login in a test can reach it; tearDown stops whichever
        // server is current.
        server = new UsdkServer(SERVER_PORT).start();
        app = RuntimeEnvironment.getApplication();
        start(new KuWanSDKPlugin(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tests needing other settings call this again with a new plugin, which replaces the one from
     * setUp.
     */
    private void start(KuWanSDKPlugin newPlugin) {
        plugin = newPlugin;
        plugin.onApplicationCreate(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.setOnLoginListener(this);
        plugin.setOnPayListener(this);
        plugin.setOnSdkLogoutListener(logouts::add);
    }

    /**
     * Anonymous subclass that bypasses the config asset, so a test can choose the sdkParams text,
     * null included.
     */
    private KuWanSDKPlugin withParams(String params) {
        return new KuWanSDKPlugin(app) {
            @Override
            protected String getSDKParams() {
                return params;
            }
        };
    }

    public void onLoginSuccess(UserInfo userInfo) {
        answers.add("user " + userInfo.getUserId() + " " + userInfo.getToken());
    }

    public void onLoginFailed(String message) {
        answers.add(message);
    }

    public void onPaySuccess() {
        answers.add("paid");
    }

    public void onPayFailed(String message) {
        answers.add(message);
    }

    /**
     * Returns the first queued answer, or null if none arrives within ten seconds.
     */
    private String login() throws InterruptedException {
        plugin.login(activity);
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void initOnStartRegistersAccountSwitch() {
        // Only onStart is called, with no onCreate, yet a channel account switch is expected to
        // reach the logout listener exactly once.
        plugin.onStart(activity);
        KyzhLib.switchAccount();
        assertEquals(1, logouts.size());
    }

    @Test
    public void withoutParamsInitFailsAndLoginRetriesIt() throws Exception {
        // With null params, channel init is expected to fail and login to answer with the init
        // failure message.
        start(withParams(null));
        plugin.onCreate(activity);
        assertEquals("渠道SDK初始化失败。", login());
    }

    @Test
    public void malformedParamsAreThrown() {
        KuWanSDKPlugin malformed = withParams("{appId:");
        // Bad JSON is expected to surface as a RuntimeException from onApplicationCreate.
        assertThrows(RuntimeException.class, () -> malformed.onApplicationCreate(app));
    }

    @Test
    public void loginReachesGameWithServersUser() throws Exception {
        plugin.onCreate(activity);
        String answer = login();
        assertTrue(answer, answer.matches("user [0-9a-f]+ [0-9a-f-]{36}"));
        assertTrue(AbsSDKPlugin.isLogin());
    }

    @Test
    public void loginWhileServerDownFailsThenSucceedsOnceUp() throws Exception {
        server.stop();
        // With the server stopped the verify request fails and the game hears the login failure; a
        // new server on the same port then lets the next login succeed.
        assertEquals("登录失败。", login());
        server = new UsdkServer(SERVER_PORT).start();
        assertTrue(login().startsWith("user "));
    }

    @Test
    public void logoutAfterLoginClearsUserAndTellsGame() throws Exception {
        login();
        // The test expects the stored user cleared and the logout listener called once, with null.
        plugin.logout(activity);
        assertFalse(AbsSDKPlugin.isLogin());
        assertEquals(1, logouts.size());
        assertEquals(null, logouts.get(0));
    }

    @Test
    public void accountSwitchWithoutGameListenerRestartsApp() {
        // With no game logout listener, an account switch is expected to restart the app: the
        // activity finishing and this process marked killed by ShadowProcess.
        plugin.setOnSdkLogoutListener(null);
        plugin.onCreate(activity);
        KyzhLib.switchAccount();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void payWithEmptyIdsUsesReportedRole() throws Exception {
        // roleLevel is empty and rolePower null; the role pushed to the channel is expected to
        // carry level 1 and an empty power.
        plugin.onReportRoleInfo(new RoleInfo("levelUp", "s1", "Server 1", "r1", "Hero", "", null));
        assertArrayEquals(new String[]{"Hero", "r1", "1", "", "s1", "Server 1"}, KyzhLib.lastRole);
        KyzhLib.paid = true;
        // Empty serverId and null roleId are expected to be filled from the role reported above;
        // attach becomes cpOrderId, money the amount and extinfo the extInfo.
        plugin.pay(activity, new PayInfo("{\"money\":\"6.00\",\"attach\":\"o1\",\"extinfo\":\"x\"}", "", null));
        assertEquals("paid", answers.poll());
        assertArrayEquals(new String[]{"o1", "s1", "6.00", "r1", "x"}, KyzhLib.lastOrder);
    }

    @Test
    public void unpaidOrEmptyPayFails() {
        KyzhLib.paid = false;
        plugin.pay(activity, new PayInfo("{\"money\":\"6.00\",\"attach\":\"o2\"}", "s1", "r1"));
        // The channel's error text is wrapped into the game's message, and an empty payload gets
        // its own message.
        assertEquals("支付失败（unpaid）。", answers.poll());
        plugin.pay(activity, new PayInfo("", "s1", "r1"));
        assertEquals("server pay data is null。", answers.poll());
    }

    @Test
    public void otherLifecycleCallsLog() {
        plugin.onRestart(activity);
        plugin.onActivityResult(activity, 1, 0, null);
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("USDK").forEach(log -> logged.add(log.msg));
        // Both calls are expected to log their method names under the base class's USDK tag.
        assertTrue(logged.containsAll(List.of("onRestart", "onActivityResult")));
    }

    @Test
    public void exitReachesGame() {
        plugin.exit(activity, null, () -> answers.add("exit"));
        // The answer must already be queued when exit returns, so a plain poll is used.
        assertEquals("exit", answers.poll());
    }
}
