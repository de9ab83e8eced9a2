/*
 * Holds process-wide state: the single Application instance, a list of live activities maintained
 * by lifecycle callbacks, and login, client-id and VIP flags stored in ACache. onCreate sets
 * mInstance first, because every static helper reaches the context through it. It then sets up
 * crash reporting, registers the activity tracker and runs initACacheData, which expires old
 * logins, resets the privacy flag after an update and starts the VIP, SKU and audit requests.
 * Heavier SDK setup waits until message 1 or 2 reaches AppHandler through sendEmptyMessage.
 */
package com.bridavia.arcamera.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.module.VipModule;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.BrandUtils;
import com.bridavia.arcamera.utils.CrashHandlerUtils;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.bridavia.arcamera.utils.UUIDUtil;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.faceunity.FURenderer;
import com.faceunity.utils.FileUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    private static BaseApplication mInstance;
    /**
     * Entries are added and removed only by the lifecycle callbacks registered in onCreate; the
     * list is static, so BaseActivity.closeActivityByClass sees the same entries.
     */
    private static List<Activity> activityList = new LinkedList<>();
    private static IWXAPI wxApi;
    private AppHandler mainHandler;


    public static Context getContext() {
        return mInstance.getApplicationContext();
    }

    public static BaseApplication getInstance() {
        return mInstance;
    }

    /**
     * Returns false when nothing has been cached yet.
     */
    public static boolean isVip() {
        return (boolean) ACache.staticGet("isVip",false);
    }

    public static boolean isLogin() {
        return (boolean) ACache.staticGet("isLogin");
    }

    /**
     * A missing or empty ClientId, which is what logout and the seven-day expiry leave behind,
     * falls back to the device's Android ID, so VIP queries always have an id.
     */
    public static String getClientId() {
        Object object = ACache.staticGet("ClientId");
        if (object == null || "".equals(object)) {
            return UUIDUtil.getAndroidId(BaseApplication.getInstance());
        } else {
            return (String) object;
        }
    }

    /**
     * loginTime is what initACacheData later compares against to expire the login after seven
     * days.
     */
    public static void Login(String openId) {
        ACache.staticPut("isLogin", true);
        ACache.staticPut("ClientId", openId);
        ACache.staticPut("loginTime", System.currentTimeMillis());
    }


    /**
     * Clears login, time and ClientId through the cache instance; the cached isVip value is left
     * unchanged.
     */
    public static void logout() {
        //退出登录清除数据
        ACache aCache = ACache.get(getContext());
        aCache.put("isLogin", false);
        aCache.put("loginTime", (long) 0);
        aCache.put("ClientId", "");
    }

    public static List<Activity> getActivityList() {
        return activityList;
    }

    /**
     * Synchronized so that concurrent first calls create and register a single instance; the
     * instance is built lazily on first use.
     */
    public static synchronized IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: getContext and the other static helpers dereference mInstance.
        mInstance = this;
        //初始化工具类
        CrashHandlerUtils.getInstance().init(mInstance);
        // Crash reporting starts only if isPrivacy is already cached as true; initACacheData runs
        // afterwards, so an update's reset of the flag only takes effect on the next launch.
        if ((boolean) ACache.staticGet("isPrivacy", false)) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }

        //初始化事件处理器
        mainHandler = new AppHandler();
        //记录Activity生命周期
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.v(TAG, activity.getLocalClassName() + " onCreate");
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.v(TAG, activity.getLocalClassName() + " onCreate");
                activity.finish();
                // When the last tracked activity is destroyed, the WeChat API is detached; wxApi
                // itself stays non-null.
                activityList.remove(activity);
                if (activityList.size() == 0) {
                    if (wxApi != null) {
                        wxApi.detach();
                    }
                }
            }
        });
        initACacheData();


    }

    /**
     * Valid only after onCreate has created mainHandler.
     */
    public void sendEmptyMessage(int what) {
        mainHandler.sendEmptyMessage(what);
    }

    private void initACacheData() {
        Log.i(TAG, "firstInstallTime " + getPackageLastUpdateTime());
        ACache aCache = ACache.get(this);
        // localClientId is rewritten with the device's Android ID on every start.
        aCache.put("localClientId", UUIDUtil.getAndroidId(this));

        //检查更新重置Cacha的状态
        Object lastInstallTime = aCache.getAsObject("LastInstallTime");
        // The stored LastInstallTime is compared with the package's lastUpdateTime: on the first
        // run, or when the package has been updated since, the new time is stored and isPrivacy is
        // reset to false.
        if (lastInstallTime == null) {
            aCache.put("LastInstallTime", getPackageLastUpdateTime());
            ACache.staticPut("isPrivacy", false);
        } else {
            if (getPackageLastUpdateTime() > (long) lastInstallTime) {
                aCache.put("LastInstallTime", getPackageLastUpdateTime());
                ACache.staticPut("isPrivacy", false);
            }
        }

        //初始化login检查vip
        Object loginTime = aCache.getAsObject("loginTime");
        // 604800000 ms = 7 x 24 x 3600 x 1000, i.e. seven days. A missing loginTime, or one older
        // than that, clears the VIP, login, time and ClientId entries.
        if (loginTime == null || System.currentTimeMillis() - (long) loginTime > 604800000L) { //超过7天
            aCache.put("isVip", false);
            aCache.put("isLogin", false);
            aCache.put("loginTime", (long) 0);
            aCache.put("ClientId", "");
        }

        // Runs after the expiry reset, so an expired login queries with the Android ID; the
        // callbacks ignore the reply.
        VipModule.getVipStatus(getClientId(), new CallBackListener() {
            @Override
            public void onFail(String error_message) {

            }

            @Override
            public void onSuccess(String... messages) {

            }

            @Override
            public void onProcess(String message) {

            }
        });
        ParameterModule.getSKU();
        // The audit parameter is requested only when the brand check holds.
        if (BrandUtils.isXiaomi()) {
            ParameterModule.getIsAudit();
        }
    }

    /**
     * Compares the locale's language code with endsWith("zh"); a locale such as zh_TW also
     * matches, since only the language part is checked.
     */
    public static boolean isZh() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Checks only the country part of the locale, so "CN" matches whatever the language is.
     */
    public static boolean isCh() {
        String country = getContext().getResources().getConfiguration().locale.getCountry();
        if (country.endsWith("CN")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 if the package lookup throws NameNotFoundException.
     */
    public static int packageCode() {
        PackageManager manager = getContext().getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }


    /**
     * Finishes every activity whose simple class name matches; closeActivityByClass in
     * BaseActivity stops at the first match.
     */
    public void removeActivityByName(String name) {
        for (Activity activity : activityList) {
            if (activity.getClass().getSimpleName().equals(name)) {
                activity.finish();
            }
        }
    }

    /**
     * finish only requests closing; each entry is removed from the list later, in
     * onActivityDestroyed.
     */
    public void exitApp() {
        for (Activity activity : activityList) {
            activity.finish();
        }
    }

    //发送本机消息,只有在Handler内部进行
    private static class AppHandler extends Handler {
        /**
         * isInit makes message 1 run only once; isInstalled carries the new-install mark from
         * message 2 over to message 1.
         */
        private boolean isInit = false;
        private boolean isInstalled = false;

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Built with the no-argument constructor on the main thread in onCreate, so messages
            // are handled on the main looper.
            switch (msg.what) {
                case 1: {     //普通处理
                    if (isInit) {
                        return;
                    }
                    isInit = true;
                    FURenderer.initFURenderer(BaseApplication.getInstance());
                    // Only the asset copy is moved off the main thread through ThreadHelper; the
                    // other initialisations run inline in this handler.
                    ThreadHelper.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.copyAssetsChangeFaceTemplate(mInstance.getApplicationContext());
                        }
                    });
                    SensorsDataUtil.init(BaseApplication.getInstance());
                    BaseApplication.getInstance().initbytedance();
                    // The install event is tracked once, and the flag is then cleared.
                    if (isInstalled) {
                        //上传是我安装的APP
                        SensorsDataUtil.trackAppInstall();
                        isInstalled=false;
                    }
                }
                break;
                case 2: {     // 标记为新安装，再执行初始化
                    // Sets the mark, then posts message 1 through the application so the same
                    // one-shot setup runs with the mark in place.
                    isInstalled = true;
                    BaseApplication.getInstance().sendEmptyMessage(1);
                }
                break;
                default:
                    break;
            }

        }
    }


    /**
     * Kills every other process listed as running, then its own.
     */
    public void killAppProcess() {
        ActivityManager activityMgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procList) {
            if (runningAppProcessInfo.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(runningAppProcessInfo.pid);
            }
        }
        // 杀死该应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);


    }

    /**
     * Returns 0 if the package info cannot be read.
     */
    public static long getPackageFirstInstallTime() {
        String pkgName = getContext().getPackageName();
        long firstInstallTime = 0;
        try {
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(pkgName, 0);
            firstInstallTime = pkgInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    /**
     * Returns 0 if the package info cannot be read; initACacheData compares this value with the
     * cached LastInstallTime.
     */
    public static long getPackageLastUpdateTime() {
        String pkgName = getContext().getPackageName();
        long lastUpdateTime = 0;
        try {
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(pkgName, 0);
            lastUpdateTime = pkgInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    public void initbytedance() {
        // Called only from AppHandler message 1, which runs once;
        // setAutoStart(true) lets AppLog start as soon as init returns.
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", "bytedance");
        config.setUriConfig(0);
        config.setLogger((msg, t) -> Log.d("bytedance", msg, t));
        config.setEnablePlay(false);
        config.setAbEnable(true);
        config.setAutoStart(true);
        AppLog.init(this, config);

    }
}
