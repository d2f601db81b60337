/*
 * Adapts the KyzhLib channel SDK to the AbsSDKPlugin bridge: it reads appId, loginKey and payKey
 * from the SDK params JSON, initializes the channel SDK once and chains login, payment, role
 * reporting and logout onto its callbacks. Login waits for channel init through an
 * OnEventChainListener held in mOnLoginEventChainListener. A channel token is then verified on a
 * worker thread before the user is set. Role reports cache the server and role ids so that a later
 * pay call can fill in whichever of them it lacks. Logout and account switch both clear the user
 * and that cache.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.kyzh.sdk2.init.KyzhLib;
import com.kyzh.sdk2.init.KyzhSdk;
import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 聚合SDK渠道SDK接入
 */
public class KuWanSDKPlugin extends AbsSDKPlugin {

    /**
     * Filled from the SDK params JSON in onApplicationCreate; they stay null if the params are
     * empty, and optString yields "" for a missing key.
     */
    private String mAppId;
    private String mLoginKey;
    private String mPayKey;

    /**
     * UN_INIT and INIT_FAIL both let initChannelSDK start a new init; INIT_ING makes further calls
     * return at once; INIT_SUCCESS answers the caller at once.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;
    /**
     * The caller waiting on channel init; each initChannelSDK call replaces it, and onCreate sets
     * it to null, so only the latest caller is answered when init finishes.
     */
    private OnEventChainListener mOnLoginEventChainListener;
    //渠道账号是否登录
    private boolean isLogin = false;

    /**
     * 标记是否调用过{@link #onCreate(Activity)}
     */
    private boolean mOnCreateInvoke;

    //缓存信息--上传角色（支付使用）
    private String mCacheServerId;
    /**
     * Set by onReportRoleInfo and cleared by resetCache on logout or account switch; pay reads
     * them only when PayInfo leaves the matching id empty.
     */
    private String mCacheRoleId;

    public KuWanSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
        // Params are parsed and the SDK initialized only in the main process; in any other process
        // this method only logs.
        if (MainProcessUtil.isMainProcess(application)) {
            String sdkParams = getSDKParams();
            if (!TextUtils.isEmpty(sdkParams)) {
                try {
                    JSONObject jsonObject = new JSONObject(sdkParams);
                    mAppId = jsonObject.optString("appId");
                    mLoginKey = jsonObject.optString("loginKey");
                    mPayKey = jsonObject.optString("payKey");
                    debug("appId：" + mAppId);
                } catch (JSONException e) {
                    // Malformed params JSON stops startup here instead of leaving the keys unset.
                    throw new RuntimeException(e);
                }
            }
            KyzhSdk.init(application);
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        // Records that onCreate ran, so onStart does not start init a second time.
        mOnCreateInvoke = true;
        initChannelSDK(activity, null);
    }

    @Override
    public void onStart(Activity activity) {
        // Covers hosts where onCreate was never forwarded: the first onStart runs it, so channel
        // init still starts.
        if (!mOnCreateInvoke) {
            onCreate(activity);
        }
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void login(Activity activity) {
        debug("login");
        // Login runs only after channel init; if init is already done the callback fires
        // synchronously, and if init is in progress this caller is answered when InitListener
        // fires.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean success, String message) {
                if (success) {
                    // A second login after a verified login answers with the current user.
                    if (isLogin) {
                        debug("sdk 已经登录成功，请勿重复登录");
                        notifyLoginSuccess(getCurrentUser());
                        return;
                    }
                    // The result comes back through mLoginListener, which passes the token to
                    // tokenCheck.
                    KyzhLib.startLogin(mLoginListener);
                } else {
                    notifyLoginFailed(message);
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        KyzhLib.logOut(mLogoutListener);
    }

    /**
     * serverPayData must be JSON; its money, attach and extinfo fields become the amount, CP order
     * id and extra info sent to startPay.
     */
    @Override
    public void pay(final Activity activity, final PayInfo payInfo) {
        debug("pay");
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null。");
            return;
        }
        String amount, cpOrderId, extInfo;
        try {
            JSONObject job = new JSONObject(serverPayData);
            amount = job.optString("money");
            cpOrderId = job.optString("attach");
            // A missing extinfo is sent as "", while missing money or attach also become ""
            // through optString's default.
            extInfo = job.optString("extinfo", "");
            String serverId, roleId;
            // Example: PayInfo serverId "" with cached "s1" sends "s1"; if both are empty,
            // PayInfo's own empty value is passed on unchanged.
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else {
                serverId = payInfo.getServerId();
            }
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else {
                roleId = payInfo.getRoleId();
            }
            // The outcome arrives on mPayListener, which turns it into notifyPaySuccess or
            // notifyPayFailed.
            KyzhLib.startPay(activity, cpOrderId, serverId, amount, roleId, extInfo,mPayListener);
        } catch (Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            // Any parse or SDK exception fails the payment with the exception message, or a
            // generic text when that message is empty.
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "支付失败。");
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        // Caches whatever ids the report carries, including empty ones, which pay then treats as
        // absent.
        if (roleInfo != null) {
            debug("JingTanHuYuSDKPlugin.onReportRoleInfo->" + roleInfo.getType());
            //缓存区服角色id
            mCacheServerId = roleInfo.getServerId();
            mCacheRoleId = roleInfo.getRoleId();
            debug("缓存角色信息->cacheServerId=" + mCacheServerId + ",cacheRoleId=" + mCacheRoleId);
        } else {
            debug("JingTanHuYuSDKPlugin.onReportRoleInfo->null");
        }
        // Runs even for a null roleInfo; reportRoleInfo returns early in that case.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("退出");
        super.exit(activity, roleInfo, onExitListener);
    }

    /**
     * Verifies the channel token off the calling thread, so the login success and failure
     * notifications are raised from the worker thread.
     */
    private void tokenCheck(final String token) {
        //验证userToken
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("token", token);

                    // The token is the only parameter sent; a null response or any exception is
                    // reported as a plain login failure.
                    TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), "", params);
                    if (resp != null) {
                        if (resp.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(resp);
                            //设置当前用户
                            setCurrentUser(userInfo);
                            // Set only once the token is verified, so a failed check lets login retry.
                            isLogin = true;
                            //通知登陆成功
                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(resp.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败。");
                }
            }
        }).start();
    }

    /**
     * 上传角色信息
     */
    private void reportRoleInfo(RoleInfo roleInfo) {
        // Empty fields are replaced before the push: "" for text fields and "1" for the role
        // level, so KyzhLib never receives null for them.
        if (roleInfo == null) {
            return;
        }
        final String serverId = !TextUtils.isEmpty(roleInfo.getServerId()) ? roleInfo.getServerId() : "";
        final String serverName = !TextUtils.isEmpty(roleInfo.getServerName()) ? roleInfo.getServerName() : "";
        final String roleId = !TextUtils.isEmpty(roleInfo.getRoleId()) ? roleInfo.getRoleId() : "";
        final String roleName = !TextUtils.isEmpty(roleInfo.getRoleName()) ? roleInfo.getRoleName() : "";
        final String roleLevel = !TextUtils.isEmpty(roleInfo.getRoleLevel()) ? roleInfo.getRoleLevel() : "1";
        final String rolePower = !TextUtils.isEmpty(roleInfo.getRolePower()) ? roleInfo.getRolePower() : "";

        // The result only reaches mReportRoleListener, which logs it; failures are not passed on
        // to the game.
        KyzhLib.pushRoleInfo(roleName, roleId, roleLevel, rolePower, serverId, serverName, mReportRoleListener);
    }

    /**
     * A null listener, as passed from onCreate, starts init without asking to be told when it
     * finishes.
     */
    private void initChannelSDK(Activity activity, OnEventChainListener onEventChainListener) {
        mOnLoginEventChainListener = onEventChainListener;
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (onEventChainListener != null) {
                onEventChainListener.onExecute(true, "渠道SDK已初始化成功");
            }
            return;
        }
        // A second caller while init runs returns silently; it has already replaced the stored
        // listener, so it alone gets the result.
        if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
            return;
        }
        initChannelSDK(activity);
    }

    /**
     * Marks INIT_ING before calling KyzhLib so that re-entrant calls during init do not start a
     * second one.
     */
    private void initChannelSDK(Activity activity) {
        mSDKInitState = SDKInitState.INIT_ING;
        KyzhLib.init(activity, mAppId, mLoginKey, mPayKey, true, true,mInitListener);
    }

    /**
     * Drops the role ids cached for pay, so ids from a previous account are not reused.
     */
    private void resetCache() {
        mCacheServerId = null;
        mCacheRoleId = null;
    }

    public enum SDKInitState {
        UN_INIT, INIT_ING, INIT_SUCCESS, INIT_FAIL
    }

    /**
     * Switches mSDKInitState, then resumes the pending caller, if any, with the result.
     */
    private final InitListener mInitListener = new InitListener() {
        @Override
        public void success() {
            debug("渠道SDK初始化成功");
            // The account-switch handler is registered only after a successful init.
            KyzhLib.setChangeAmountListener(mSwitchAccountListener);
            mSDKInitState = SDKInitState.INIT_SUCCESS;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
            }
        }

        @Override
        public void error() {
            debug("渠道SDK初始化失败");
            // INIT_FAIL lets a later login retry init from scratch.
            mSDKInitState = SDKInitState.INIT_FAIL;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败。");
            }
        }
    };

    /**
     * Channel login only yields a token; the user becomes logged in after tokenCheck verifies it.
     */
    private final AccountListener mLoginListener = new AccountListener() {
        @Override
        public void success(String token, String uid) {
            debug("渠道SDK登录成功->uid:" + uid);
            tokenCheck(token);
        }

        @Override
        public void error(String s) {
            // A channel login error keeps isLogin false, so the next login call starts the channel
            // login again.
            isLogin = false;
            notifyLoginFailed("登录失败（"+s+"）。");
        }
    };

    /**
     * An account switch from the channel side is handled like a logout: user and cache are
     * cleared, then the game is told.
     */
    private final LogoutListener mSwitchAccountListener = new LogoutListener() {
        @Override
        public void success() {
            isLogin = false;
            //清除当前用户
            if (AbsSDKPlugin.isLogin()) {
                setCurrentUser(null);
            }
            //重置缓存信息
            resetCache();
            //切换成功，需要通知到游戏，游戏需要回到登录
            if (getOnSdkLogoutListener() != null) {
                debug("渠道SDK账号切换成功->通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("渠道SDK账号切换成功->getOnSdkLogoutListener() is null");
                // With no logout listener registered, the app is restarted so the game returns to
                // its login state.
                restartApp(getCurrentActivity());
            }
        }

        @Override
        public void error(String s) {
            debug("渠道SDK账号切换失败->s:" + s);
        }
    };

    /**
     * Follows the same clearing steps as mSwitchAccountListener, but for a logout the game asked
     * for.
     */
    private final LogoutListener mLogoutListener = new LogoutListener() {
        @Override
        public void success() {
            isLogin = false;
            //清除当前用户
            if (AbsSDKPlugin.isLogin()) {
                setCurrentUser(null);
            }
            //重置缓存信息
            resetCache();
            //成功，需要通知到游戏，游戏需要回到登录
            if (getOnSdkLogoutListener() != null) {
                debug("渠道SDK账号登出成功->通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("渠道SDK账号登出成功->getOnSdkLogoutListener() is null");
                restartApp(getCurrentActivity());
            }
        }

        @Override
        public void error(String s) {
            debug("渠道SDK账号登出失败->s:" + s);
        }
    };

    /**
     * The channel order id is only logged; notifyPaySuccess is called without it.
     */
    private final PayListener mPayListener = new PayListener() {
        @Override
        public void success(String orderId) {
            debug("渠道SDK支付成功->orderId:" + orderId);
            notifyPaySuccess();
        }

        @Override
        public void error(String s) {
            debug("渠道SDK支付失败->error:" + s);
            notifyPayFailed("支付失败（" + s + "）。");
        }
    };

    /**
     * A GuestLoginListener is used only to log the result of pushRoleInfo.
     */
    private final GuestLoginListener mReportRoleListener = new GuestLoginListener() {
        @Override
        public void success() {
            debug("渠道SDK上传角色成功");
        }

        @Override
        public void error(String s) {
            debug("渠道SDK上传角色失败->s:" + s);
        }
    };

}
