/* Stand-in for the channel SDK (com.kyzh.sdk2), which no registry serves. Billing answers unpaid unless a test sets it paid. */
package com.kyzh.sdk2.init;

import android.app.Activity;
import android.text.TextUtils;

import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;

import java.util.UUID;

public class KyzhLib {

    // For tests only: whether pay succeeds, and the last order and role, in the order of their calls' arguments.
    public static boolean paid;
    public static String[] lastOrder;
    public static String[] lastRole;

    private static boolean sInited;
    private static String sUid;
    private static LogoutListener sChangeAmountListener;

    public static void init(Activity activity, String appId, String loginKey, String payKey,
                            boolean option1, boolean option2, InitListener listener) {
        sInited = KyzhSdk.application != null && !TextUtils.isEmpty(appId);
        if (sInited) {
            listener.success();
        } else {
            listener.error();
        }
    }

    public static void startLogin(AccountListener listener) {
        if (!sInited) {
            listener.error("not inited");
            return;
        }
        sUid = UUID.randomUUID().toString();
        listener.success(UUID.randomUUID().toString(), sUid);
    }

    public static void logOut(LogoutListener listener) {
        if (sUid == null) {
            listener.error("not logged in");
            return;
        }
        sUid = null;
        listener.success();
    }

    public static void setChangeAmountListener(LogoutListener listener) {
        sChangeAmountListener = listener;
    }

    /** For tests only: the switch-account button of the channel's UI. */
    public static void switchAccount() {
        sUid = null;
        if (sChangeAmountListener != null) {
            sChangeAmountListener.success();
        }
    }

    public static void startPay(Activity activity, String cpOrderId, String serverId, String amount, String roleId,
                                String extInfo, PayListener listener) {
        lastOrder = new String[]{cpOrderId, serverId, amount, roleId, extInfo};
        if (paid) {
            listener.success(UUID.randomUUID().toString());
        } else {
            listener.error("unpaid");
        }
    }

    public static void pushRoleInfo(String roleName, String roleId, String roleLevel, String rolePower,
                                    String serverId, String serverName, GuestLoginListener listener) {
        lastRole = new String[]{roleName, roleId, roleLevel, rolePower, serverId, serverName};
        listener.success();
    }
}
