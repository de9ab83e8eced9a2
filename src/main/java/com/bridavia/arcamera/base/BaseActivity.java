/*
 * Shared base for the app's screens: it adjusts window and status-bar flags, reports resume and
 * pause to AppLog, and routes files returned for IMAGE_REQUEST_CODE_Camera and
 * IMAGE_REQUEST_CODE_TXFace to preview screens after checking that the file exists, what type it
 * is and, for faces, its size. It holds at most one MMLoading dialog, which showLoading replaces
 * and onDestroy releases, and one LoginHintDialog. showLoginDialog sends a WeChat auth request,
 * and the two CallBackListener fields are for login requests to report back to. They update the
 * cached VIP flag or bind ids, then dismiss the loading dialog and show a toast on the UI thread.
 */
package com.bridavia.arcamera.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.activity.ImprotVideoPreviewActivity;
import com.bridavia.arcamera.activity.NewMainActivity;
import com.bridavia.arcamera.activity.ShowPhotoActivity;
import com.bridavia.arcamera.activity.ShowTXActivity;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.VipModule;
import com.bridavia.arcamera.ui.dialog.BaseDialogFragment;
import com.bridavia.arcamera.ui.dialog.LoginHintDialog;
import com.bridavia.arcamera.ui.dialog.MMLoading;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.UUIDUtil;
import com.bytedance.applog.AppLog;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.MiscUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * IMAGE_RESULT_CODE is a result code compared inside onActivityResult; the rest are request
     * codes, of which only Camera, TXFace and SHOW have a case there.
     */
    public static final int IMAGE_RESULT_CODE = 0x200; // resultCode
    public static final int IMAGE_REQUEST_CODE_PHOTO = 0x101; // requestCode
    public static final int IMAGE_REQUEST_CODE_SHOW = 0x110; // requestCode
    public static final int IMAGE_REQUEST_CODE_Camera = 0x201; // requestCode
    public static final int IMAGE_REQUEST_CODE_TAKE_PHOTO = 0x102; // requestCode
    public static final int IMAGE_REQUEST_CODE_VIDEO = 0x103; // requestCode
    public static final int IMAGE_REQUEST_CODE_TXFace = 0x202; // requestCode
    public static final int IMAGE_REQUEST_CODE_KoutuBG = 0x203; // requestCode
    public static final int IMAGE_REQUEST_CODE_PosterImg = 0x204; // requestCode

    /**
     * Assigned by showLoginDialog and set back to null when either dialog button is pressed;
     * dismissLoginDialog dismisses it but leaves the field set.
     */
    protected LoginHintDialog loginHintDialog;

    public static final String FILE_PATH = "FilePath";

    public static final String START_TYPE = "START_TYPE";

    /**
     * Static, so every screen shares one pair of values; nothing in this class assigns them.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;


    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Only one loading dialog is referenced at a time; showLoading dismisses the old one before
     * replacing it.
     */
    protected MMLoading mmLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * 设置状态栏颜色，Android 5.0及以上有效
     *
     * @param color 颜色id
     */
    protected void setStatusBarColor(int color) {
        // The translucent flag has to be cleared and the bar-background flag added, or the colour
        // set below is not drawn; the argument is a colour resource id resolved through
        // getResources().getColor.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(color));
        }

    }

    /**
     * android 6 设置为原生状态栏，保证在浅色背景下有更好的显示效果
     */
    protected void setAndroidNativeLightStatusBar(boolean light) {
        // setSystemUiVisibility replaces the whole flag set, so either branch also drops flags set
        // earlier, such as the LAYOUT_FULLSCREEN that BaseNamaActivity sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (light) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }


    /**
     * 全屏
     */
    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with AppLog.onPause below, so each period the screen is in the foreground is
        // reported.
        AppLog.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and dropped so it does not outlive this activity's window.
        if (mmLoading != null) {
            mmLoading.dismiss();
            mmLoading = null;
        }
    }


    /**
     * Matches on the simple class name and finishes only the first match in the application's
     * shared list; removeActivityByName finishes every match.
     */
    protected void closeActivityByClass(String className) {
        for (Activity activity : BaseApplication.getActivityList()) {
            if (activity.getClass().getSimpleName().equals(className)) {
                activity.finish();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here, before any case runs; SHOW checks its own
        // result code in its case.
        if (resultCode != RESULT_OK && requestCode != IMAGE_REQUEST_CODE_SHOW) {
            return;
        }


        switch (requestCode) {
            case IMAGE_REQUEST_CODE_Camera: {
                if (data == null) {
                    return;
                }
                // The returned content URI is turned into a file path, and the file is checked on
                // disk before its type is examined.
                String srcPath = MiscUtil.getFileAbsolutePath(this, data.getData());
                File srcFile = new File(srcPath);
                if (!srcFile.exists()) {
                    showToast(this, getString(R.string.video_file_does_not_exist));
                } else if (checkIsVideo(this, srcPath)) {
                    Intent importVideo = new Intent(this, ImprotVideoPreviewActivity.class);
                    importVideo.setData(data.getData());
                    startActivity(importVideo);
                } else if (checkIsImage(srcPath)) {
                    Intent intent = new Intent(this, ShowPhotoActivity.class);
                    intent.putExtra(FILE_PATH, srcPath);
                    startActivity(intent);
                } else {
                    showToast(this, getString(R.string.not_supported_file));
                }
            }
            break;
            case IMAGE_REQUEST_CODE_TXFace: {
                if (data == null) {
                    return;
                }
                String srcPath = MiscUtil.getFileAbsolutePath(this, data.getData());
                File srcFile = new File(srcPath);
                if (!srcFile.exists()) {
                    showToast(this, getString(R.string.image_file_does_not_exist));
                } else if (checkIsImage(srcPath)) {
                    // 检查图片尺寸
                    Bitmap bitmap = BitmapUtil.loadBitmap(srcPath, 1080, 1920);
                    // The limit applies to the bitmap as loaded with the 1080 by 1920 arguments:
                    // 2000 x 2000 = 4,000,000 reaches the limit and is rejected, while 1080 x 1920
                    // = 2,073,600 passes. Both branches recycle the bitmap because only its size
                    // was needed.
                    int totalPixel = bitmap.getWidth() * bitmap.getHeight();
                    int pixelLimit = 4000000;
                    if (totalPixel >= pixelLimit) {
                        bitmap.recycle();
                        showToast(this, "所选图片太大！");
                    } else {
                        bitmap.recycle();

                        Intent intent = new Intent(this, ShowTXActivity.class);
                        intent.putExtra(FILE_PATH, srcPath);
                        startActivity(intent);
                    }
                } else {
                    showToast(this, getString(R.string.not_supported_file));
                }
            }
            break;
            case IMAGE_REQUEST_CODE_SHOW: {
                if (resultCode == IMAGE_RESULT_CODE) {
                    onBackPressed();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Judged by the file name alone after lower-casing: "IMG.JPG" passes, while "a.webp" or a name
     * with no extension fails; the content is never read.
     */
    protected boolean checkIsImage(String selectedFilePath) {
        String tmpName = new File(selectedFilePath).getName();
        tmpName = tmpName.toLowerCase();
        return tmpName.endsWith(".png") || tmpName.endsWith(".jpg") || tmpName.endsWith(".jpeg");
    }

    /**
     * Any exception while opening or reading the file, such as a missing file or an unsupported
     * format, yields false; the result is true only when the has-video metadata is exactly "yes".
     */
    protected boolean checkIsVideo(Context context, String selectedFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(selectedFilePath)));
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            return "yes".equals(hasVideo);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 背景透明度
     */
    protected void backgroundAlpha(float bgAlpha) {
        // The alpha applies to the whole window: 1f is fully opaque and 0f fully transparent.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public void dismissLoading() {
        // The field keeps the dismissed dialog, so a later showLoading simply dismisses it again
        // before creating a new one.
        if (this.mmLoading != null) {
            mmLoading.dismiss();
        }
    }

    protected void showLoading(String message) {
        if (this.mmLoading != null) {         //先dismiss
            mmLoading.dismiss();
        }
        // Neither the back key nor a touch outside closes it, so only dismissLoading, showLoading
        // or onDestroy remove it.
        mmLoading = new MMLoading.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setCancelOutside(false).create();
        mmLoading.show();
    }

    /**
     * Expects messages[0] to be JSON with a "vipEntity" object holding an integer "status". A
     * status of 1 caches isVip as true and sends message 2 through
     * NewMainActivity.sendEmptyMsgMainHandler; any other status, or a parse failure, caches false.
     */
    protected CallBackListener loginCallBackListener = new CallBackListener() {
        @Override
        public void onFail(String error_message) {
            // The work is posted with runOnUiThread, so the dialog and toast are handled on the
            // main thread whichever thread delivers the callback.
            runOnUiThread(() -> {
                dismissLoading();
                Toast.makeText(BaseActivity.this, getText(R.string.welogin_fail), Toast.LENGTH_SHORT).show();
            });

        }

        @Override
        public void onSuccess(String... messages) {
            Log.i(TAG, "登录成功 " + messages[0]);
            try {
                JSONObject json = new JSONObject(messages[0]);
                int status = json.getJSONObject("vipEntity").getInt("status");
                if (status == 1) {
                    ACache.staticPut("isVip", true);
                    NewMainActivity.sendEmptyMsgMainHandler(2);
                } else {
                    Log.d(TAG, "getVipStatus: Vip已经失效" +status);
                    ACache.staticPut("isVip", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ACache.staticPut("isVip", false);
            }

            // This toast is shown after any successful reply, whatever VIP status was parsed.
            runOnUiThread(() -> {
                dismissLoading();
                Toast.makeText(BaseActivity.this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
            });
        }

        @Override
        public void onProcess(String message) {

        }
    };

    /**
     * Works in two steps: once login succeeds, it binds the cached ClientId to this device's
     * Android ID through VipModule. A failure at either step dismisses the loading dialog, shows
     * the bind-failure toast and calls BaseApplication.logout to clear the cached login.
     */
    protected CallBackListener loginBindCallBackListener = new CallBackListener() {
        @Override
        public void onFail(String error_message) {
            runOnUiThread(() -> {
                dismissLoading();
                Toast.makeText(BaseActivity.this, getText(R.string.bindfail), Toast.LENGTH_SHORT).show();
                BaseApplication.logout();
                //清除本地旧的本地数据
            });

        }

        @Override
        public void onSuccess(String... messages) {
            Log.i(TAG, "登录成功 " + messages[0]);
            //绑定旧ID到新的openID
            VipModule.localIdBindClient((String) ACache.staticGet("ClientId"), UUIDUtil.getAndroidId(BaseApplication.getInstance()), new CallBackListener() {
                @Override
                public void onFail(String error_message) {
                    runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(BaseActivity.this, getText(R.string.bindfail), Toast.LENGTH_SHORT).show();
                        BaseApplication.logout();
                        //清除本地旧的本地数据

                    });
                }

                @Override
                public void onSuccess(String... messages) {
                    runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(BaseActivity.this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onProcess(String message) {

                }
            });

        }

        @Override
        public void onProcess(String message) {

        }
    };

    protected void showLoginDialog() {
        // Both buttons dismiss the dialog through the field and then set it to null, so the field
        // must still hold this dialog when a button is pressed.
        loginHintDialog = LoginHintDialog.newInstance(new BaseDialogFragment.OnClickListener() {
            @Override
            public void onConfirm() {
                // Builds an auth request with the userinfo scope and a fixed state string, and
                // sends it through the shared API instance from BaseApplication.getWxApi.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                BaseApplication.getWxApi().sendReq(req);
                loginHintDialog.dismiss();
                loginHintDialog = null;
            }

            @Override
            public void onCancel() {
                loginHintDialog.dismiss();
                loginHintDialog = null;
            }
        });
        loginHintDialog.show(getSupportFragmentManager(), "PrivacyDialog");
    }

    protected void dismissLoginDialog() {
        if (loginHintDialog != null) {
            loginHintDialog.dismiss();
        }
    }

    public void showToast(Context context, String text) {
        // A short toast centred on the screen.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToast(Context context, int strId) {
        // The resource id is resolved through the given context, not through this activity.
        showToast(context, context.getString(strId));
    }

    public void showToastView(String msg) {
        Toast toast = new Toast(this);//获取Toast实例
        // Inflated with no parent view, so the root's layout parameters from the XML are not
        // applied.
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_base_toast, null);
        TextView toastHintText = layout.findViewById(R.id.toast_hint_text);
        toastHintText.setText(msg);
        toast.setView(layout);
        // Shown for the long duration, centred horizontally and offset 180 pixels from the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 180);//设置Toast显示位置
        toast.setDuration(Toast.LENGTH_LONG);//设置显示时长
        toast.show();//显示
    }
}
