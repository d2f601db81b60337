/*
 * Base for channel plugins: callers forward application and activity lifecycle calls, login,
 * logout, pay, role reporting and exit to the abstract methods. A subclass reports results through
 * the protected notify helpers, which reach the listeners the game registered. After a channel
 * login, a subclass can post the channel token to the configured verifyUrl with tokenVerify, build
 * the game's user from the reply with createUsdkUserInfo, and store it with setCurrentUser.
 * Settings are read from the asset usdk_config.properties.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.OnSdkLogoutListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 * @description 聚合SDK渠道插件基类
 */
public abstract class AbsSDKPlugin {

    private static final String TAG = "USDK";

    /**
     * Static, so the logged-in user is shared by every plugin instance in the process; isLogin
     * reads it, and only setCurrentUser changes it.
     */
    private static UserInfo sCurrentUser;

    private final Context mContext;
    /**
     * Set by the lifecycle callbacks registered in the constructor; null until an activity is
     * created or resumed after this plugin is built.
     */
    private Activity mCurrentActivity;
    private OnLoginListener mOnLoginListener;
    private OnPayListener mOnPayListener;
    private OnSdkLogoutListener mOnSdkLogoutListener;

    /**
     * Each new instance registers its own callbacks, so getCurrentActivity works without the game
     * forwarding anything; the application context must be an Application or the cast throws
     * ClassCastException.
     */
    public AbsSDKPlugin(Context context) {
        mContext = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity activity, Bundle state) { mCurrentActivity = activity; }
                    public void onActivityStarted(Activity activity) {}
                    // Resume as well as create, so returning to an earlier activity makes it
                    // current again; no other callback changes the field.
                    public void onActivityResumed(Activity activity) { mCurrentActivity = activity; }
                    public void onActivityPaused(Activity activity) {}
                    public void onActivityStopped(Activity activity) {}
                    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                    public void onActivityDestroyed(Activity activity) {}
                });
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    /**
     * 渠道没有退出界面，交给游戏退出
     */
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        // Default for channels with no exit dialog: calls the listener at once and ignores
        // activity and roleInfo; a null listener throws NullPointerException.
        onExitListener.onExit();
    }

    protected void debug(String message) {
        Log.d(TAG, message);
    }

    protected Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Raw sdkParams text from the config asset, null when the asset or key is missing; the tests
     * override this to feed other values.
     */
    protected String getSDKParams() {
        return getConfig("sdkParams");
    }

    /**
     * Opens and parses the asset on every call, with no caching; any IOException, a missing file
     * included, gives null, as does an absent key.
     */
    private String getConfig(String key) {
        Properties properties = new Properties();
        try (InputStream in = mContext.getAssets().open("usdk_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }

    protected TokenVerifyResponse tokenVerify(Activity activity, String extension, Hashtable<String, Object> params)
            throws IOException, JSONException {
        // Form-encoded body: extension first, then each params entry in the Hashtable's own
        // iteration order, values turned to text with String.valueOf; a null extension makes
        // URLEncoder throw NullPointerException.
        StringBuilder body = new StringBuilder("extension=").append(URLEncoder.encode(extension, "UTF-8"));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            body.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // If verifyUrl is missing, new URL gets null and throws MalformedURLException, an
        // IOException the caller must handle.
        HttpURLConnection connection = (HttpURLConnection) new URL(getConfig("verifyUrl")).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The \\A delimiter makes next return the whole reply as one token; an error status
            // makes getInputStream throw IOException, an empty reply makes next throw
            // NoSuchElementException, and non-JSON text makes JSONObject throw JSONException.
            try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
                return new TokenVerifyResponse(new JSONObject(answer.useDelimiter("\\A").next()));
            }
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * The game's user takes the verify server's userId and token, not the channel's values; for a
     * reply without them both are empty strings.
     */
    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        return new UserInfo(response.userId, response.token);
    }

    protected static void setCurrentUser(UserInfo userInfo) {
        sCurrentUser = userInfo;
    }

    protected static UserInfo getCurrentUser() {
        return sCurrentUser;
    }

    /**
     * True once setCurrentUser stored a non-null user, until it is set to null again.
     */
    public static boolean isLogin() {
        return sCurrentUser != null;
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        mOnLoginListener = onLoginListener;
    }

    public void setOnPayListener(OnPayListener onPayListener) {
        mOnPayListener = onPayListener;
    }

    public void setOnSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener) {
        mOnSdkLogoutListener = onSdkLogoutListener;
    }

    protected OnSdkLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    /**
     * Each notify helper drops the event silently when the game has set no listener.
     */
    protected void notifyLoginSuccess(UserInfo userInfo) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String message) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginFailed(message);
        }
    }

    protected void notifyPaySuccess() {
        if (mOnPayListener != null) {
            mOnPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String message) {
        if (mOnPayListener != null) {
            mOnPayListener.onPayFailed(message);
        }
    }

    /**
     * Starts the launcher activity in a fresh task, then finishes this activity and kills the
     * process, so the app comes back with new process state; without a launch intent it only
     * finishes and kills.
     */
    protected void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Parsed verify reply: opt getters turn a missing success into false and a missing text field
     * into an empty string. userId and token have no getters and are read by createUsdkUserInfo.
     */
    public static class TokenVerifyResponse {

        private final boolean success;
        private final String msg;
        private final String userId;
        private final String token;

        TokenVerifyResponse(JSONObject json) {
            success = json.optBoolean("success");
            msg = json.optString("msg");
            userId = json.optString("userId");
            token = json.optString("token");
        }

        public boolean isSuccess() {
            return success;
        }

        public String getRespMsg() {
            return msg;
        }
    }

    public interface OnEventChainListener {
        void onExecute(boolean success, String message);
    }
}
