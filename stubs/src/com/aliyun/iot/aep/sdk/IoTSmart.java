/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the
 * members the app calls. Sign-in is kept in memory: an auth code signs in the account it names. */
package com.aliyun.iot.aep.sdk;

import android.app.Application;
import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.login.ILoginAdapter;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

import java.util.Objects;

public class IoTSmart {
    private static final String TAG = "IoTSmart";
    private static final String MAINLAND_CHINA_REGION = "cn";
    private static final int REGION_MAINLAND_CHINA = 1;

    private static String shortRegionId;

    public static class InitConfig {
        int regionType;
        boolean debug;
        AppKeyConfig appKeyConfig;

        public InitConfig setRegionType(int regionType) {
            this.regionType = regionType;
            return this;
        }

        public InitConfig setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public InitConfig setAppKeyConfig(AppKeyConfig appKeyConfig) {
            this.appKeyConfig = appKeyConfig;
            return this;
        }
    }

    public static class AppKeyConfig {
        public String appKey;
        public String appSecret;
    }

    public static class Country {
        public String areaName;
        public String code;
        public String pinyin;
        public String isoCode;
        public String domainAbbreviation;
    }

    public interface ICountrySetCallBack {
        /** regionChanged: the country moved the app to another region. */
        void onCountrySet(boolean regionChanged);
    }

    /** Mainland China uses its own region; elsewhere the region of the country set by setCountry stays. */
    public static synchronized void init(Application application, InitConfig config) {
        if (config.regionType == REGION_MAINLAND_CHINA) {
            shortRegionId = MAINLAND_CHINA_REGION;
        }
        if (LoginBusiness.getLoginAdapter() == null) {
            LoginBusiness.init(new AccountLoginAdapter());
        }
        IoTAPIClientImpl.getInstance().init();
        com.aliyun.iot.aep.sdk.log.ALog.i(TAG, "init appKey " + (config.appKeyConfig == null ? null : config.appKeyConfig.appKey)
                + " region " + shortRegionId + " debug " + config.debug);
    }

    /** The country's region is its domain abbreviation. */
    public static void setCountry(Country country, ICountrySetCallBack callback) {
        boolean changed;
        synchronized (IoTSmart.class) {
            changed = !Objects.equals(shortRegionId, country.domainAbbreviation);
            shortRegionId = country.domainAbbreviation;
        }
        com.aliyun.iot.aep.sdk.log.ALog.i(TAG, "setCountry " + country.isoCode + " region " + country.domainAbbreviation);
        callback.onCountrySet(changed);
    }

    public static synchronized String getShortRegionId() {
        return shortRegionId;
    }

    /** The sign-in service: a non-empty auth code signs in the account it names. */
    private static class AccountLoginAdapter implements ILoginAdapter {
        private volatile String account;

        @Override
        public void authCodeLogin(String authCode, ILoginCallback callback) {
            if (TextUtils.isEmpty(authCode)) {
                ALog.i("LoginBusiness", "authCodeLogin failed: empty auth code");
                callback.onLoginFailed(400, "auth code is empty");
                return;
            }
            account = authCode;
            ALog.i("LoginBusiness", "authCodeLogin success");
            callback.onLoginSuccess();
        }

        @Override
        public void logout(ILogoutCallback callback) {
            account = null;
            ALog.i("LoginBusiness", "logout success");
            callback.onLogoutSuccess();
        }

        @Override
        public String getAccount() {
            return account;
        }
    }
}
