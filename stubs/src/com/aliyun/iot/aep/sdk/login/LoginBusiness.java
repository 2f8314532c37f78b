/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.login;

/** Signs in and out through the installed login adapter; without one, every attempt fails. */
public class LoginBusiness {
    private static final int NO_ADAPTER = -1;

    private static ILoginAdapter loginAdapter;

    public static void init(ILoginAdapter adapter) {
        loginAdapter = adapter;
    }

    public static ILoginAdapter getLoginAdapter() {
        return loginAdapter;
    }

    public static boolean isLogin() {
        return loginAdapter != null && loginAdapter.getAccount() != null;
    }

    public static void authCodeLogin(String authCode, ILoginCallback callback) {
        if (loginAdapter == null) {
            callback.onLoginFailed(NO_ADAPTER, "login adapter not initialised");
        } else {
            loginAdapter.authCodeLogin(authCode, callback);
        }
    }

    public static void logout(ILogoutCallback callback) {
        if (loginAdapter == null) {
            callback.onLogoutFailed(NO_ADAPTER, "login adapter not initialised");
        } else {
            loginAdapter.logout(callback);
        }
    }
}
