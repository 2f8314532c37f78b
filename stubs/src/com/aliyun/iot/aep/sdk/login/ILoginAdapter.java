/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.login;

/** The sign-in service that IoTSmart.init installs into LoginBusiness. */
public interface ILoginAdapter {
    void authCodeLogin(String authCode, ILoginCallback callback);

    void logout(ILogoutCallback callback);

    /** The signed-in account, or null. */
    String getAccount();
}
