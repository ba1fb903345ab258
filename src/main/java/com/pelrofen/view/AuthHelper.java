/*
 * Licenses a card-scanning engine for the host app from an app key, then initialises it.
 * initIDCardScan picks a path by the key's shape. Keys whose last '-' is at index 26 or later, or
 * at index 0 in a 26+ char key, take the engine path: init ScannerEngine, decode the report type
 * and vendor from the key, maybe send a usage report, then check the cached licence JSON. All
 * other keys take the open-API path: validate the cached or server licence JSON, then init the
 * engine with the secret it yields. The SharedPreferences in mStorage hold the device id, two
 * licence caches and the install time, shared by both paths alongside mSecret, the static
 * sVendorId and CommonUtil's static fields.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.scanner.CommonUtil;
import com.pelrofen.scanner.ScannerEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds per-instance licence state; initIDCardScan must run first because it sets mStorage, pkg
 * and signature, which the check, report and device-id methods read.
 */
public class AuthHelper {

    private static final String TAG = "SDK";
    private final String PREFERENCE_NAME = "IDCardScanSDK";
    private final String KEY_DEVICEID = "DEVICEID";
    private final String KEY_AUTHINFO = "AUTHINFO";
    /**
     * Result codes returned by the init methods; authAndPostData can also return a raw HTTP
     * status, and initEngine passes any other engine value through unchanged.
     */
    public static final int AUTH_SUCCESS = 0;
    public static final int ERROR_PACKAGENAME = 101;
    public static final int ERROR_APP_KEY = 102;
    public static final int ERROR_EXPIRED = 103;
    public static final int ERROR_DEVICE_NUM_LIMITED = 104;
    public static final int ERROR_SIGNATURE = 201;
    public static final int ERROR_INNER = 202;
    public static final int SERVER_ERROR = 203;
    public static final int INTERNET_ERROR = 204;
    public static final int ERROR_APP = 205;

    /**
     * Set true once the engine path's init succeeds, whatever localCheck then returns, or once the
     * open-API check succeeds.
     */
    protected boolean mCheckAvaiable = false;
    String pkg;
    String appKey;
    String signature;
    /**
     * Secret from the most recently parsed licence JSON; the open-API path passes it to initEngine
     * as the key, so it only has a value after openApiCheck has parsed a payload.
     */
    private String mSecret = "";

    final int TYPE_NO_REPORT = 0;
    final int TYPE_REPORT_EVERY_TIME = 1;
    final int TYPE_REPORT_AFTER_YEAR = 2;
    final int TYPE_REPORT_EVERY_WEEK = 3;
    /**
     * Decoded from the app key by getReportType; selects the branch in reportCheck, and any value
     * other than TYPE_NO_REPORT also turns on localCheck.
     */
    int type_of_report = TYPE_NO_REPORT;
    SharedPreferences mStorage;

    final String sSdkName = "IDCardSDK";
    /**
     * Static, so shared by all instances; initIDCardScan overwrites it with the decoded key
     * suffix, and report sends it as VE.
     */
    static String sVendorId = "SdkVendor";
    public static final String VERSION_2 = "1.0.10.20170505";
    /**
     * Device id sent as ID by report; set in initIDCardScan.
     */
    String sClientId;

    private String aesKeyValueString = "4545312";

    public String getSDKVersion() {
        return "Vendor_Android_ImageScannerDemo_SDK_v1.8.3.20170912";//替换版本号为sdk包的版本号
    }

    /**
     * Only initialises the engine: mStorage, pkg, signature and sClientId stay unset, so no
     * licence check or reporting happens on this path.
     */
    public int initIDCardScanJy(final Context context, String appKey) {
        this.appKey = appKey;
        if (this.appKey == null) {
            return ERROR_APP_KEY;
        }
        int code = initEngine(context, appKey);
        Log.e("initSDKjy", "out:");
        return code;
    }

    public int initIDCardScan(final Context context, String appKey) {
        this.appKey = appKey;
        if (this.appKey == null) {
        return ERROR_APP_KEY;
        }
        mStorage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        pkg = context.getPackageName();
        signature = getSignature(context, pkg);
        debug(" pkg " + pkg + " " + signature);
        sClientId = getDeviceId(context);
        // Example: a 20-char key with no '-' gives -1 and takes the open-API branch; a key whose
        // last '-' sits at index 30 takes the engine branch.
        int linenum=this.appKey.lastIndexOf("-");
        Log.d("Test--linenum",linenum+"");
        int code;
        if((linenum == 0 && this.appKey.length()>=26)||linenum>=26){
        code = initEngine(context, this.appKey);
        Log.d("Test--Auth-code",code+"");
        if (code == AUTH_SUCCESS) {
        type_of_report = getReportType(this.appKey);
        Log.d("Test---type_of_report",type_of_report+"");
        String venodrId = getVenodrId(this.appKey);
        if (venodrId != null) {
        sVendorId = venodrId;
        }
        // Reporting starts before the local check and never affects the returned code.
        reportCheck(context, type_of_report);
        if (type_of_report != TYPE_NO_REPORT) {
        // Only here can the engine-path result change; with TYPE_NO_REPORT the engine's result
        // stands alone.
        code = localCheck(context, signature, mStorage);
        }
        mCheckAvaiable=true;
        }
        }else{
        code=openApiCheck(context, this.appKey);
        if(code==AUTH_SUCCESS){
        mCheckAvaiable=true;
        // Uses the mSecret that openApiCheck's JSON parsing just set; the return value is ignored,
        // so code reflects only the licence check.
        initEngine(context, mSecret);//初始化openapi
        }
        }
        Log.d("Test--Auth-Finish---code",code+"");
        CommonUtil.code=code;

        Log.d("sdklog:", CommonUtil.getPkgSigKeyLog(context,appKey));
        return code;
    }

    private boolean isOpenApiKey(String key) {
        // open api
        if (key.length() < 26)
            return true;
        else
            return false;
    }

    /**
     * Runs authAndPostData on a new thread; its result code is discarded, but the response is
     * still saved to preferences.
     */
    private void authAndPostDataInBackground(final Context context, final String pkgName, final String appKey,
                                             final String signature, final SharedPreferences preferences) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                authAndPostData(context, pkgName, appKey, signature, preferences);
            }
        }).start();
    }

    /**
     * Maps the engine's codes -1, -2 and -3 to ERROR_APP_KEY, ERROR_APP and ERROR_EXPIRED; any
     * other value is returned unchanged.
     */
    private int initEngine(Context context, String appKey) {
        Log.e("initSDKjy", "initEngine");
        int res = ScannerEngine.initEngine(context,appKey);
        Log.e("initSDKjy", "initEngine code:"+res);
        if(res==-1){
        return ERROR_APP_KEY;
        }
        if(res==-2){
        return ERROR_APP;
        }
        if(res==-3){
        return ERROR_EXPIRED;
        }
        return res;
    }

    /**
     * Returns the uppercase hex MD5 of the first signing certificate, or null if there is none or
     * the lookup throws; authCheck compares server secrets against this form.
     */
    private String getSignature(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs.length == 0)
            return null;
            Signature sign = signs[0];

            String signature = stringMD5(sign.toByteArray());
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    private String stringMD5(byte[] s) {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s);
            resultString = byteArrayToHex(md.digest());
        } catch (Exception ex) {
            return null;
        }
        return resultString;
    }

    private String byteArrayToHex(byte[] b) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
                'E', 'F' };
        StringBuilder resultSb = new StringBuilder();
        for (byte by : b) {
            // Example: byte 0xAB (-85) gives (by >> 4) & 0x0F = 10, so 'A', and by & 0x0F = 11, so
            // 'B'; the mask drops the sign bits that >> copies in, and a 16-byte MD5 becomes 32
            // chars.
            resultSb.append(hexDigits[(by >> 4) & 0x0F]).append(hexDigits[by & 0x0F]);
        }
        return resultSb.toString();
    }

    /**
     * With cached licence JSON the result comes from authCheck; with none, a server fetch starts
     * in the background and AUTH_SUCCESS is returned at once.
     */
    private int localCheck(Context context, String signature, SharedPreferences preferences) {
        String content = preferences.getString(KEY_AUTHINFO, null);
        if (!TextUtils.isEmpty(content)) {
            Log.d("Test--Local-content","length:"+content.length());
            return authCheck(content, signature, context, pkg, appKey, false);
        } else {
            Log.d("Test-Local-No-content","");
            authAndPostDataInBackground(context, pkg, appKey, signature, mStorage);
            return AUTH_SUCCESS;
        }
    }


    /**
     * Parses licence JSON, where missing fields default to 0 or empty through the opt getters.
     * mSecret is set before any check, so even a rejected payload replaces it. Server payloads are
     * checked for error and signature; cached ones for an expired error and the deadline.
     */
    private int authCheck(String data, String signature, Context context, String pkgName,
                          String appKey, boolean isFromServer) {
        try {
            JSONObject json = new JSONObject(data);

            int error = json.optInt("error");
            String secret = json.optString("secret");
            long deadLine = json.optLong("deadLine");
            mSecret = secret;

            Log.d("Test-Local--content--detail:","error:"+error+",deadLine"+deadLine);

            if (isFromServer) {
                if (error != 0) {
                    return error;
                }

                Log.d("secret:","signature："+signature);
                if (!TextUtils.isEmpty(secret)
                    && !TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
                Log.d("secret:","signature："+signature);
                return ERROR_SIGNATURE;
                }
            } else {
                if (error == ERROR_EXPIRED) {
                    // A cached expired error triggers a synchronous network request on the calling
                    // thread, and its result becomes the return value.
                    return authAndPostData(context, pkgName, appKey, signature, mStorage);
                }

                // deadLine is in seconds; a passed deadline only starts a background refresh and
                // still returns AUTH_SUCCESS.
                long currentTimeInSeconds = System.currentTimeMillis()/1000L;
                Log.d("Test-Time:deadLine date:",stampToDate(deadLine*1000L+""));
                Log.d("Test-Time:","currentTime:"+currentTimeInSeconds+",deadLine："+deadLine);
                if(currentTimeInSeconds>deadLine){//认证过期，走refresh
                authAndPostDataInBackground(context, pkgName, appKey, signature, mStorage);
                }
            }

        } catch (Exception e) {

            // Malformed JSON ends here as ERROR_INNER.
            e.printStackTrace();
            return ERROR_INNER;
        }
        return AUTH_SUCCESS;
    }

    /**
     * POSTs app id, device id and key as newline-separated text, caches the raw body, then
     * validates it as a server payload. A non-200 response returns the HTTP status itself, e.g.
     * 403, not SERVER_ERROR; any exception becomes INTERNET_ERROR.
     */
    private int authAndPostData(Context context, String pkgName, String appKey, String signature,
                                SharedPreferences preferences) {
        HttpsURLConnection config = null;
        try {
            String data = "app_id:" + pkgName + "\ndevice_id:" + getDeviceId(context)+ "\napp_key:" + appKey;

            String urlStr= "https://license.sdk.example/bcr/BCRSDK_Update_Usage_2?app_key="
            + appKey + "&app_id=" + pkgName;

            Log.d("Test---HTTP--urlStr",urlStr+"");
            Log.d("Test---HTTP--postData",data+"");
            // CommonUtil.webLoginfo accumulates request, status, body and error text on every
            // call; nothing here clears it.
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+data+"\n"+urlStr;
            URL url = new URL(urlStr);

            config = (HttpsURLConnection) url.openConnection();
            config.setRequestMethod("POST");

            OutputStream os = config.getOutputStream();
            os.write(data.getBytes());
            int responseCode = config.getResponseCode();
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+"\n"+responseCode+"\n";
            Log.d("Test---HTTP--CODE",responseCode+"");
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return responseCode;
            }

            // read response
            InputStream inputStream = config.getInputStream();
            String content = readContent(inputStream);
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+content+"\n";
            // Saved before authCheck, so a body that fails validation is still cached and is read
            // again by localCheck next time.
            saveAuthInfo(content,preferences);
            return authCheck(content, signature, context, pkgName, appKey, true);
        } catch (UnknownHostException e) {
            CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage() +"\n";
            return INTERNET_ERROR;
        } catch (Exception e) {
            CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage() +"\n";
            e.printStackTrace();
            return INTERNET_ERROR;
        } finally {
            if (config != null) {

                config.disconnect();
            }
        }
    }

    /**
     * Counts '0' chars anywhere in the id, not a run; fifteen zeros gives 15 > 10 and is invalid,
     * while an id with ten zeros passes.
     */
    private boolean isZeros(String deviceId) {
        if (deviceId == null) {
            return true;
        }
        int count = 0;
        for (char c : deviceId.toCharArray()) {
            if (c == '0') {
                count++;
            }
        }
        // more than 10 zeros counts as an invalid id
        if (count > 10) {
            return true;
        }
        return false;
    }

    private String readContent(InputStream in) throws IOException {
        // Decodes with the platform default charset and adds '\n' after every line, so non-empty
        // output ends with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        StringBuffer content = new StringBuffer();
        while ((line = reader.readLine()) != null) {
            content.append(line + "\n");
        }
        return content.toString();
    }

    private void saveAuthInfo(String info, SharedPreferences preferences) {
        Log.d("Test---HTTP--saveAuthInfo","length:"+(info == null ? 0 : info.length()));
        // commit() writes synchronously, so the cache is on disk before authCheck runs.
        preferences.edit().putString(KEY_AUTHINFO, info).commit();
    }

    private void debug(String str) {
        Log.d(TAG, str);
    }

    /**
     * TYPE_REPORT_EVERY_WEEK and any unknown value, including -1 from getReportType, send nothing.
     */
    void reportCheck(Context context, int type_of_report) {
        switch (type_of_report) {
        case TYPE_NO_REPORT:
            break;

        case TYPE_REPORT_EVERY_TIME:
            sendReport();
            break;

        case TYPE_REPORT_AFTER_YEAR:
            reportLogAfterYear(context);
            break;

        case TYPE_REPORT_EVERY_WEEK:

            break;

        default:
            break;
        }
    }

    /**
     * report runs on its own thread, and exceptions there are only printed.
     */
    void sendReport() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                report();
                } catch (Exception e) {
                e.printStackTrace();
                }
            }
        }).start();
    }

    void reportLogAfterYear(Context context) {

        // 365 days in milliseconds is 31,536,000,000.
        final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;

        long installTime = mStorage.getLong("PELROFEN-SDK-INSTALL-TIME", -1);

        // The first call records the install time, so reporting starts only once a year has passed
        // since that call.
        if (installTime == -1) {
            installTime = System.currentTimeMillis();
            mStorage.edit().putLong("PELROFEN-SDK-INSTALL-TIME", installTime).commit();
        }

        long now = System.currentTimeMillis();

        if (now > installTime + ONE_YEAR) {
            sendReport();
        }
    }

    /**
     * Sends an HTTPS GET with query parameters and 3000 ms timeouts; only the response code is
     * read and logged, and null is always returned.
     */
    private String report() {
        try {
            String urlString = "https://update.sdk.example/app/query_updates2";
            String clientId = sClientId;
            String vendorId = sVendorId;
            String platform = "Android" + Build.VERSION.RELEASE;
            String product = Build.MODEL;
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            String language = locale.toString().toLowerCase();
            // Example: Locale en_US gives "en_us", which is kept; longer forms are cut to their
            // first 5 chars.
            language = language.substring(0, language.length() > 5 ? 5 : language.length());

            StringBuilder urlStringBuilder = new StringBuilder(urlString);
            // Only ID, PL and M are URL-encoded; the other values are appended raw.
            urlStringBuilder.append("?ID=").append(urlencode(clientId));
            urlStringBuilder.append("&PL=").append(urlencode(platform));
            urlStringBuilder.append("&PV=").append(VERSION_2);
            urlStringBuilder.append("&P=").append(sSdkName);
            urlStringBuilder.append("&VE=").append(vendorId);
            urlStringBuilder.append("&M=").append(urlencode(product));
            urlStringBuilder.append("&L=").append(country);
            urlStringBuilder.append("&LANG=").append(language);

            URL url = new URL(urlStringBuilder.toString());

            HttpsURLConnection config = (HttpsURLConnection) url.openConnection();
            config.setConnectTimeout(3000);
            config.setReadTimeout(3000);
            int code = config.getResponseCode();
            config.disconnect();

            Log.d("report info: ", urlStringBuilder.toString());
            Log.d("report code", code + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the input unchanged if UTF-8 encoding fails.
     */
    private String urlencode(String content) {
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * Requires mStorage to be set. Tries, in order, the cached value, the TelephonyManager id, the
     * ro.serialno system property via reflection, ANDROID_ID, then the current time in ms; the
     * first non-empty one wins. The stored copy goes through AESEncryptor.encode, while the plain
     * id is returned.
     */
    public String getDeviceId(Context context) {
        SharedPreferences settings = mStorage;

        String deviceId = settings.getString(KEY_DEVICEID, null);
        if (deviceId != null) {
            try {
                // If decoding throws, the stored string is returned as it is.
                deviceId = AESEncryptor.decode(deviceId);
            } catch (Exception e) {
                Log.d("AESEncryptor", "AESEncryptor error");
            }

            return deviceId;
        }

        // we couldn't get deviceId at this point
        TelephonyManager phoneManager;

        try {
            phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Throws SecurityException without phone-state permission; the catch leaves deviceId
            // null so the later fallbacks run.
            deviceId = phoneManager.getDeviceId();
        } catch (Exception e) {
            Log.d("TelephonyManager", "TelephonyManager error");
        }

        // Ids with too many zeros are replaced by the serial number; the later fallbacks test only
        // for emptiness.
        if (TextUtils.isEmpty(deviceId) || isZeros(deviceId)) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", new Class[]{String.class});
                // get is a static method, so the receiver passed to invoke is ignored.
                deviceId = (String)get.invoke(c, new Object[]{"ro.serialno"});
            } catch (Exception e) {
                Log.d("ro.serialno", "ro.serialno error");
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }

        if (TextUtils.isEmpty(deviceId)) {
            // The last resort is a time-based id, stable afterwards only because it is cached
            // below.
            deviceId = String.valueOf(System.currentTimeMillis());
        }

        String storedId = deviceId;
        try {
            storedId = AESEncryptor.encode(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encoding failed, the plain id is stored instead.
        settings.edit().putString(KEY_DEVICEID, storedId).commit();
        return deviceId;
    }

    private final String KEY_AUTHINFO_OPEN="AUTHINFOOPEN";
    /**
     * Uses the cached open-API licence when valid and refreshes it in the background; otherwise it
     * fetches synchronously and returns the server's verdict. The locals shadow the fields, but
     * getDeviceId still reads the field mStorage.
     */
    private int openApiCheck(Context context,String appKey){
        SharedPreferences mStorage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String pkg = context.getPackageName();
        String signature = getSignature(context, pkg);
        debug(" pkg " + pkg + " " + signature);
        int code;
        code = localCheckApi(context, signature, mStorage);
        if(code!=AUTH_SUCCESS){
            code = authAndPostDataApi(context, pkg, appKey, signature, mStorage);
        }else{
            authAndPostDataInBackgroundApi(context, pkg, appKey, signature, mStorage);
        }
        return code;
    }

    private int localCheckApi(Context context, String signature, SharedPreferences preferences) {
        String content = preferences.getString(KEY_AUTHINFO_OPEN, null);
        if (!TextUtils.isEmpty(content)) {
            return authCheckApi(content, signature);
        } else {
            // No cache counts as ERROR_EXPIRED, so openApiCheck goes to the network.
            return ERROR_EXPIRED;
        }
    }

    /**
     * Unlike authCheck, applies the error, signature and deadline checks, in that order, to any
     * payload; a past deadLine in seconds gives ERROR_EXPIRED rather than a background refresh.
     */
    private int authCheckApi(String data, String signature) {
        try {
            JSONObject json = new JSONObject(data);

            int error = json.optInt("error");
            String secret = json.optString("secret");
            long deadLine = json.optLong("deadLine");
            mSecret = secret;
            long currentTimeInSeconds = System.currentTimeMillis()/1000L;

            if (error != 0) {
                return error;
            }

            if (!TextUtils.isEmpty(secret) && !TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
                return  ERROR_SIGNATURE;
            }

            if(currentTimeInSeconds>deadLine){//认证过期，走refresh
                return ERROR_EXPIRED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_INNER;
        }
        return AUTH_SUCCESS;
    }

    private void saveAuthInfoApi(String info, SharedPreferences preferences) {
        Log.d("Test---HTTP--saveAuthInfo--OPNE","length:"+(info == null ? 0 : info.length()));
        preferences.edit().putString(KEY_AUTHINFO_OPEN, info).commit();
    }

    /**
     * Same request as authAndPostData, but it sets doOutput, maps any non-200 to SERVER_ERROR,
     * caches under KEY_AUTHINFO_OPEN and validates with authCheckApi.
     */
    private int authAndPostDataApi(Context context, String pkgName, String appKey, String signature,
                                   SharedPreferences preferences) {
        HttpsURLConnection config = null;
        try {

            String data = "app_id:" + pkgName + "\ndevice_id:" + getDeviceId(context)
                    + "\napp_key:" + appKey;

            String urlStr= "https://license.sdk.example/bcr/BCRSDK_Update_Usage_2?app_key="
            + appKey + "&app_id=" + pkgName;
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+data+"\n"+urlStr;
            URL url = new URL(urlStr);

            config = (HttpsURLConnection) url.openConnection();
            config.setRequestMethod("POST");
            config.setDoOutput(true);

            OutputStream os = config.getOutputStream();
            os.write(data.getBytes());
            int responseCode = config.getResponseCode();
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+"\n"+responseCode+"\n";
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return SERVER_ERROR;
            }

            // read response
            InputStream inputStream = config.getInputStream();
            String content = readContent(inputStream);
            CommonUtil.webLoginfo=CommonUtil.webLoginfo+content+"\n";
            saveAuthInfoApi(content,preferences);
            return authCheckApi(content, signature);
        } catch (UnknownHostException e) {
            CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage() +"\n";
            return INTERNET_ERROR;
        } catch (Exception e) {
            CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage()+"\n";
            e.printStackTrace();
            return INTERNET_ERROR;
        } finally {
            if (config != null) {

                config.disconnect();
            }
        }
    }

    /**
     * Background refresh after a cached success; its result only updates the cache and mSecret.
     */
    private void authAndPostDataInBackgroundApi(final Context context, final String pkgName, final String appKey,
                                                final String signature, final SharedPreferences preferences) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                authAndPostDataApi(context, pkgName, appKey, signature, preferences);
            }
        }).start();
    }

    /**
     * Reads five hex chars, at indexes line-6 to line-2 with a '-', or 20 to 24 without one, and
     * adds 20000000. Example: "00010" gives 16, then 20000016 < 20150000, so null. Bad hex returns
     * "error"; a key too short for the substring throws out of this method.
     */
    public static String getExpireDate(String appKey) {
        int line = appKey.lastIndexOf('-');
        String hex;
        try {

            if (line > 0)
                hex = appKey.substring(line - 6, line - 1);
            else
                hex = appKey.substring(20, 25);

            int temp = 20000000 + Integer.parseInt(hex, 16);

            if (temp < 20150000)
                return null;

            return String.valueOf(temp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "error";

    }

    /**
     * Decodes everything after the last '-' with convert; returns null when there is no '-' or it
     * is the first char.
     */
    public static String getVenodrId(String appKey) {
        int line = appKey.lastIndexOf('-');
        if (line > 0) {
            try {
                String str = appKey.substring(line + 1);
                char[] ch = new char[str.length()];
                for (int i = 0; i < ch.length; i++) {
                    ch[i] = convert(str.charAt(i));
                }
                return new String(ch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * ROT13 on ASCII letters, keeping case; other chars pass through. Example: 'x' + 13 = 133 >
     * 'z', so 'a' + 133 - 122 - 1 gives 'k'.
     */
    static char convert(char i) {

        if (i >= 'a' && i <= 'z') {
            i += 13;
            if (i > 'z') {
                i = (char) ('a' + i - 'z' - 1);
            }

        } else if (i >= 'A' && i <= 'Z') {
            i += 13;
            if (i > 'Z') {
                i = (char) ('A' + i - 'Z' - 1);
            }
        }

        return i;
    }

    /**
     * Takes one decimal digit: the char just before the last '-', or the key's last char without
     * one. Example: "...3-abc" gives 3, TYPE_REPORT_EVERY_WEEK; a non-digit gives -1.
     */
    public static int getReportType(String appKey) {
        int line = appKey.lastIndexOf('-');
        try {
            if (line > 0) {
                String hex = appKey.substring(line - 1, line);
                return Integer.parseInt(hex);
            } else {
                String hex = appKey.substring(appKey.length() - 1, appKey.length());
                return Integer.parseInt(hex);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns false only when both a permanent menu key and a back key are reported; otherwise it
     * assumes an on-screen bar.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasPermanentMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (hasPermanentMenuKey && hasBackKey) {
            return false;
        }
        return true;
    }

    /**
     * Takes epoch milliseconds as a decimal string and formats them in the default time zone;
     * non-numeric input throws NumberFormatException.
     */
    public static String stampToDate(String s){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(Long.parseLong(s));
        return simpleDateFormat.format(date);
    }
}
