/*
 * Runs the camera screen: Camera1Renderer draws into the GLSurfaceView and calls onDrawFrame on
 * the GL thread, where each frame goes through mFURenderer. The resulting texture is then offered
 * to video recording, GIF capture and still capture, in that order, and each acts only when its
 * encoder or flag is set. The UI thread arms these paths from the record button; the GL thread
 * consumes them. mRecordLock and mGifLock guard the encoder references the two threads share. The
 * "custom" extra picks theme, renderer size and view ratio, and changing ratio or entering or
 * leaving GIF restarts the activity with a new extra instead of reconfiguring in place.
 */
package com.bridavia.arcamera.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.BaseCameraRenderer;
import com.bridavia.arcamera.renderer.Camera1Renderer;
import com.bridavia.arcamera.renderer.OnRendererStatusListener;
import com.bridavia.arcamera.ui.CameraFocus;
import com.bridavia.arcamera.ui.FootView;
import com.bridavia.arcamera.ui.RecordBtn;
import com.bridavia.arcamera.ui.VerticalSeekBar;
import com.bridavia.arcamera.ui.controlfragment.ARStickerControlFragment;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.AudioObserver;
import com.bridavia.arcamera.utils.CameraUtils;
import com.bridavia.arcamera.utils.PermissionUtil;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.bridavia.arcamera.utils.encoder.GifEncoder;
import com.bridavia.arcamera.utils.encoder.MediaAudioEncoder;
import com.bridavia.arcamera.utils.encoder.MediaEncoder;
import com.bridavia.arcamera.utils.encoder.MediaMuxerWrapper;
import com.bridavia.arcamera.utils.encoder.MediaVideoEncoder;
import com.faceunity.FURenderer;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 自定义 相机 页面
 */
public class CameraActivity extends BaseNamaActivity implements FURenderer.OnFUDebugListener, FURenderer.OnTrackingStatusChangedListener, OnRendererStatusListener, SensorEventListener, View.OnClickListener {
    /**
     * Root layout; used only to wait for the first layout pass before switchCameraView resizes the
     * preview.
     */
    private ConstraintLayout mView;
    private static final String TAG = CameraActivity.class.getSimpleName();
    private GLSurfaceView mGlSurfaceView;
    private BaseCameraRenderer mCameraRenderer;
    private FootView mFootView;
    /**
     * Main-thread handler that runs the focus-dismiss timer and each countdown tick, so both can
     * be cancelled or rescheduled from UI callbacks.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    // 拍照或短视频 标志
    // 1：拍照
    // 2：短视频
    // 3：gif
    private int mCameraType = 2;
    private CameraFocus mCameraFocus;
    private VerticalSeekBar mLightSeekBar;
    /**
     * Collapses the focus ring to an empty layout and hides the exposure bar. Touch and seek
     * handlers remove and re-post it, so it fires 2 s after the last interaction rather than the
     * first.
     */
    private final Runnable mCameraFocusDismiss = new Runnable() {
        @Override
        public void run() {
            mCameraFocus.layout(0, 0, 0, 0);
            mLightSeekBar.setVisibility(View.GONE);
        }
    };
    private RecordBtn mTakePicBtn;
    private ProgressBar mTakePicLoading;
    /**
     * Record button callbacks, routed by mCameraType: 1 is a still photo (immediate or via
     * countdown), 2 is video, 3 is GIF.
     */
    private RecordBtn.OnRecordListener mOnRecordListener = new RecordBtn.OnRecordListener() {
        @Override
        public void click() {
            if (mCameraType == 1) {
                // A zero countdown shoots at once; otherwise the cover and overlay appear and
                // mDelayedTakePic starts counting from the current value.
                if (mDelayedTime == 0) {
                    takePic();
                } else {
                    // 开启延迟拍照
                    mMainCover.setVisibility(View.VISIBLE);
                    enabledCameraType.setVisibility(View.VISIBLE);
                    mMainHandler.post(mDelayedTakePic);
                }
            } else if (mCameraType == 2) {
                // 录制短视频
                mIsRecordStopped = false;
                // Muxer and file setup run off the UI thread. mIsRecordStopped is cleared first so
                // the encoder's later onPrepared task will attach it.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                });
            } else if (mCameraType == 3) {
                // 录制GIF
                startRecordingGif();
            }
        }

        @Override
        public void stopRecord() {
            // The spinner stays visible until onStopped (video) or the GIF finish task (GIF) hides
            // it.
            mTakePicLoading.setVisibility(View.VISIBLE);
            mTakePicBtn.pause();
            if (mCameraType == 2) {
                // Set before stopRecording so that, if the video encoder's onPrepared GL task has
                // not run yet, it returns without attaching the encoder.
                mIsRecordStopped = true;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            } else if (mCameraType == 3) {
                // Only raises a flag; the last frame is read and the encoder finished on a later
                // GL frame inside sendGifData.
                stopRecordingGif();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each camera screen starts at the default scale class, and takes a number that tells
        // onDestroy whether a newer camera screen has been created since.
        mCreated = ++sCreated;
        BaseCameraRenderer.setCameraScaleClass(0);

        // mCustom 1, 2 and 3 select 16:9, full screen (the default) and 4:3. Any other value, such
        // as the 4 to 6 produced by adding 3 when entering GIF, selects the GIF style and GIF
        // mode. The theme must be set before setContentView.
        mCustom = getIntent().getIntExtra("custom", 2);
        if (mCustom == 1) {
            setTheme(R.style.Camera169ScaleStyle);
        } else if (mCustom == 2) {
            setTheme(R.style.CameraFullScaleStyle);
        } else if (mCustom == 3) {
            setTheme(R.style.Camera43ScaleStyle);
        } else {
            setTheme(R.style.CameraGifScaleStyle);
            mCameraType = 3;
        }

        setContentView(R.layout.activity_newcamera);
        // 动态权限申请
        PermissionUtil.checkPermission(this);

        mFootView = findViewById(R.id.camera_footview);
        mGlSurfaceView = findViewById(R.id.camera_gl_surface);
        // The GL ES version must be set before setRenderer on the same view.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        // 新建相机渲染器
        if (mCustom == 3) {
            // Only mCustom 3 passes an explicit 1440x1080 size; the other modes use the renderer's
            // own default size.
            mCameraRenderer = new Camera1Renderer(1440, 1080, this, mGlSurfaceView, this);
        } else {
            mCameraRenderer = new Camera1Renderer(this, mGlSurfaceView, this);
        }
        // 获取朝向
        mFrontCameraOrientation = CameraUtils.getCameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Created before setRenderer because the GL callbacks below use mFURenderer from the first
        // surface creation onward.
        mFURenderer = initDefaultFURenderer();
        mGlSurfaceView.setRenderer(mCameraRenderer);
        // In this mode GLSurfaceView draws only when a render is requested, so frame pacing is
        // left to the renderer.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mFootView.setOnFUControlListener(mFURenderer);

        // START_TYPE defaults to 1 and maps to an analytics source label; any value outside 0 to 3
        // falls into the last label.
        int startType = getIntent().getIntExtra("START_TYPE", 1);
        if (startType == 1) {
            SensorsDataUtil.addtrackData("from_source", "Avatar");
        } else if (startType == 2) {
            // 动漫滤镜
            SensorsDataUtil.addtrackData("from_source", "动漫滤镜");
        } else if (startType == 3) {
            // 美颜
            SensorsDataUtil.addtrackData("from_source", "美颜");
        } else if (startType == 0) {
            SensorsDataUtil.addtrackData("from_source", "趣味自拍照");
        } else {
            SensorsDataUtil.addtrackData("from_source", "活动弹窗");
        }
        SensorsDataUtil.track("ArEnterCamera");

        mView = findViewById(R.id.camera_main);
        mTakePicBtn = findViewById(R.id.control_take_pic);
        mTakePicLoading = findViewById(R.id.control_take_pic_loading);
        mMainCover = findViewById(R.id.camera_main_cover);
        mMainCover.setOnClickListener(this);
        mFaceTrackStatus = findViewById(R.id.camera_face_hint);
        findViewById(R.id.camera_back).setOnClickListener(this);
        findViewById(R.id.camera_change_camera).setOnClickListener(this);
        mCameraScaleSwitch = findViewById(R.id.camera_scale_switch);
        mCameraScaleSwitch.setOnClickListener(this);
        mCountDown = findViewById(R.id.camera_count_down);
        mCountDown.setOnClickListener(this);
        mCountDown.setClickable(false);
        // Countdown starts dimmed (alpha 0x99) and unclickable because it applies only to photo
        // mode; choosing photo raises it to 0xff and enables it.
        mCountDown.setImageAlpha(0x99);
        mCountHintText = findViewById(R.id.count_hint_text);
        mCountHintText.setVisibility(View.GONE);
        // When isHide is true, the record button scales from 0.85 back to 1.0 and moves up 150 px,
        // and the foot bar and mode radio return. The else branch is the exact inverse, so the
        // translations cancel out over a hide/show pair.
        mFootView.setOnHideFragmentListener(new FootView.OnHideFragmentListener() {
            @Override
            public void hideFragment(boolean isHide, Fragment fragment) {
                if (isHide) {
                    // 显示底部
                    ObjectAnimator animatorY = ObjectAnimator.ofFloat(mTakePicBtn, "scaleY", 0.85f, 1.0f);
                    ObjectAnimator animatorX = ObjectAnimator.ofFloat(mTakePicBtn, "scaleX", 0.85f, 1.0f);
                    float y = mTakePicBtn.getTranslationY();
                    ObjectAnimator animatorTranslate = ObjectAnimator.ofFloat(mTakePicBtn, "translationY", y, y - 150f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animatorY, animatorX, animatorTranslate);
                    animatorSet.setDuration(400);
                    animatorSet.start();

                    mFootView.setVisibility(View.VISIBLE);
                    mCameraTypeRadio.setVisibility(View.VISIBLE);
                    mTopBackground.startAnimation(mTopBackgroundOut);
                } else {
                    // 隐藏底部
                    ObjectAnimator animatorY = ObjectAnimator.ofFloat(mTakePicBtn, "scaleY", 1.0f, 0.85f);
                    ObjectAnimator animatorX = ObjectAnimator.ofFloat(mTakePicBtn, "scaleX", 1.0f, 0.85f);
                    float y = mTakePicBtn.getTranslationY();
                    ObjectAnimator animatorTranslate = ObjectAnimator.ofFloat(mTakePicBtn, "translationY", y, y + 150f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animatorY, animatorX, animatorTranslate);
                    animatorSet.setDuration(400);
                    animatorSet.start();

                    mFootView.setVisibility(View.INVISIBLE);
                    mCameraTypeRadio.setVisibility(View.INVISIBLE);
                    mTopBackground.startAnimation(mTopBackgroundIn);
                }
            }
        });
        // 录制按钮监听
        mTakePicBtn.setOnRecordListener(mOnRecordListener);
        // 底部范围内的点击事件不予许传递
        mFootView.setOnTouchListener((v, event) -> true);
        // Shown while a countdown or recording is in progress and hidden when it ends.
        enabledCameraType = findViewById(R.id.enabled_camera_type);
        enabledCameraType.setOnClickListener(this);
        enabledCameraType.setVisibility(View.GONE);
        // 焦点
        mCameraFocus = findViewById(R.id.camera_focus);
        // 曝光亮度seekBar
        mLightSeekBar = findViewById(R.id.camera_light_seek);
        // Progress is divided by 100 to get the exposure fraction, so 50 gives 0.5. Each change
        // also restarts the 2 s dismiss timer so the bar stays up while being dragged.
        mLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCameraRenderer.setExposureCompensation(progress / 100f);
                mMainHandler.removeCallbacks(mCameraFocusDismiss);
                mMainHandler.postDelayed(mCameraFocusDismiss, 2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
            }
        });
        mLightSeekBar.setVisibility(View.GONE);
        // 底部拍照或短视频 单选框
        mCameraTypeRadio = findViewById(R.id.camera_type);
        // Checked before the listener is attached, so selecting GIF here does not trigger the
        // restart branch.
        if (mCustom >= 4) {
            mCameraTypeRadio.check(R.id.camera_type_gif);
        }
        // In GIF mode, choosing photo or video restarts with mCustom minus 3 (for example 5 becomes
        // 2, full screen) and the requested mode. The rest of the method still runs on this
        // finishing instance.
        mCameraTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mCameraType == 3) {
                    Intent intent = new Intent(CameraActivity.this, CameraActivity.class);
                    if (checkedId == R.id.camera_type_takepic) {
                        intent.putExtra("isTakePic", 1);
                    } else if (checkedId == R.id.camera_type_video) {
                        intent.putExtra("isTakePic", 2);
                    }
                    // Undoes the plus-3 offset that put the activity into GIF mode.
                    intent.putExtra("custom", mCustom - 3);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
                    finish();
                }
                // The photo icon reflects the saved countdown: 0 shows the default icon, any other
                // value shows the 3 s icon.
                if (checkedId == R.id.camera_type_takepic) {
                    mCameraType = 1;
                    if (mDelayedTime == 0) {
                        mCountDown.setImageResource(R.drawable.count_down_default);
                    } else {
                        mCountDown.setImageResource(R.drawable.count_down_3s);
                    }
                    mCountDown.setImageAlpha(0xff);
                    mCountDown.setClickable(true);
                    mTakePicBtn.setShowVideo(false);
                } else if (checkedId == R.id.camera_type_video) {
                    // 开启录像功能
                    mCameraType = 2;
                    mCountDown.setImageResource(R.drawable.count_down_default);
                    mCountDown.setImageAlpha(0x99);
                    mCountDown.setClickable(false);
                    mTakePicBtn.setShowVideo(true);
                } else if (checkedId == R.id.camera_type_gif) {
                    // 开启GIF功能
                    Intent intent = new Intent(CameraActivity.this, CameraActivity.class);
                    // The ratio value is shifted by 3 (1 to 4, 2 to 5, 3 to 6) so onCreate takes
                    // the GIF branch and switchCameraView the custom >= 4 branch.
                    intent.putExtra("custom", mCustom + 3);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
                    finish();
                }
                SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
            }
        });
        // Checking here, after the listener is set, runs the listener and applies the mode state.
        // The default of 0 leaves the layout's initial selection as it is.
        int cameraType = getIntent().getIntExtra("isTakePic", 0);
        if (cameraType == 1) {
            mCameraTypeRadio.check(R.id.camera_type_takepic);
        } else if (cameraType == 2) {
            mCameraTypeRadio.check(R.id.camera_type_video);
        }
        // 底部范围内的点击事件不予传递
        mCameraTypeRadio.setOnTouchListener((v, event) -> true);
        mTopBackground = findViewById(R.id.top_background);
        mTopBackground.setOnTouchListener((v, event) -> true);
        mTopBackgroundIn = AnimationUtils.loadAnimation(this, R.anim.top_background_in);
        mTopBackgroundOut = AnimationUtils.loadAnimation(this, R.anim.top_background_out);

        // Added as a lifecycle observer in onResume and removed in onPause.
        audioObserver = new AudioObserver(this);

        // 默认不裁剪
        if (mFURenderer != null){
            // Cropping starts off; only the GIF layout in switchCameraView turns it on.
            mFURenderer.onCropStata(false);
        }

        // 完成相机切换大小适配
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Removes itself first; setLayoutParams causes another layout pass, which would
                // otherwise reapply the view switch each time.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                switchCameraView(mCustom);
            }
        });
    }

    /**
     * Always true, so tap-to-focus is never disabled.
     */
    private boolean showAutoFocus() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared each time the screen starts; the capture paths later set it from
        // BaseControlFragment.getIsUsrPro().
        isNeedProSave = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLifecycle().addObserver(audioObserver);
        // Renderer resume and sensor registration here are mirrored in reverse order in onPause.
        mCameraRenderer.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // A finished countdown leaves the count_down_0s icon with the value reset to 3, so the 3 s
        // icon is restored on return.
        if (mDelayedTime == 3) {
            mCountDown.setImageResource(R.drawable.count_down_3s);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        mCameraRenderer.onPause();
        getLifecycle().removeObserver(audioObserver);
    }

    @Override
    protected void onDestroy() {
        // 恢复默认裁剪大小
        if (mCreated == sCreated) {
            BaseCameraRenderer.setCameraScaleClass(0);
        }
        // The scale class is static on BaseCameraRenderer, so it is reset here, unless a camera
        // screen that replaced this one (ratio or GIF switch) has already set its own.
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by super are handled, and only a single-finger ACTION_DOWN
        // starts focusing.
        if (super.onTouchEvent(event)) {
            return true;
        }
        if (!showAutoFocus()) {
            return false;
        }
        if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
            mLightSeekBar.setVisibility(View.VISIBLE);
            // Converts the exposure fraction back to seek position (0.5 gives 50), the inverse of
            // the seek listener. A changed value may fire that listener, which re-sets exposure
            // and reschedules the dismiss.
            mLightSeekBar.setProgress((int) (mCameraRenderer.getExposureCompensation() * 100));
            float x = event.getRawX();
            float y = event.getRawY();
            // Raw screen coordinates plus the focus-area size from resources go to the renderer;
            // the same point positions the focus ring.
            int wh = getResources().getDimensionPixelSize(R.dimen.camera_focus_wh);
            mCameraRenderer.handleFocus(x, y, wh);
            mCameraFocus.showCameraFocus(x, y);
            mMainHandler.removeCallbacks(mCameraFocusDismiss);
            mMainHandler.postDelayed(mCameraFocusDismiss, 2000);
            // Every focus tap also toggles the bottom control fragment.
            mFootView.switchHideFragment();
            return true;
        }
        return false;
    }

    /**
     * 延迟拍照的倒计时秒数
     */
    private int mDelayedTime = 0;
    private TextView mCountHintText;
    /**
     * Countdown state machine, one tick per second. At 3 it shows the hint and the 3 s icon; at 2
     * it hides the hint; at 1 it shows the last icon; at 0 it takes the photo. From 3 this fires
     * the shot about 3 s after the tap. Turning the countdown off mid-run sets 0, so the next tick
     * shoots immediately.
     */
    private Runnable mDelayedTakePic = new Runnable() {
        @Override
        public void run() {
            if (mDelayedTime == 0) {
                mCountDown.setImageResource(R.drawable.count_down_0s);
                takePic();
                // Reset to 3 so the countdown stays enabled for the next shot.
                mDelayedTime = 3;
            } else if (mDelayedTime == 1) {
                mCountDown.setImageResource(R.drawable.count_down_1s);
                mDelayedTime--;
                mMainHandler.postDelayed(this, 1000);
            } else if (mDelayedTime == 2) {
                mCountHintText.setVisibility(View.GONE);
                mCountDown.setImageResource(R.drawable.count_down_2s);
                mDelayedTime--;
                mMainHandler.postDelayed(this, 1000);
            } else if (mDelayedTime == 3) {
                mCountHintText.setVisibility(View.VISIBLE);
                mCountDown.setImageResource(R.drawable.count_down_3s);
                mDelayedTime--;
                mMainHandler.postDelayed(this, 1000);
            }
        }
    };

    //=============================拍照相关=============================
    private TextView mMainCover;
    // 界面上方的 倒计时按钮
    private ImageView mCountDown;
    private TextView enabledCameraType;
    // 底部控制界面 的 切换拍照摄像gif的RadioGroup
    private RadioGroup mCameraTypeRadio;
    /**
     * Read from the front camera's info during onCreate.
     */
    private int mFrontCameraOrientation;
    /**
     * Set on the UI thread by takePic and consumed on the GL thread by takePicture. mIsTakingPic
     * blocks new requests until the bitmap has been saved.
     */
    private boolean mIsNeedTakePic = false;
    protected volatile boolean mIsTakingPic = false;

    /**
     * 开始拍照
     */
    public void takePic() {
        // The cover and overlay are hidden even when a capture is already running and this request
        // is ignored.
        enabledCameraType.setVisibility(View.GONE);
        mMainCover.setVisibility(View.GONE);

        if (mIsTakingPic) return;
        mIsNeedTakePic = true;
        mIsTakingPic = true;
    }

    /**
     * 拍照实现
     */
    protected void takePicture(int fuTex, float[] mvpMatrix, float[] texMatrix, int w, int h) {
        // Called on every frame; cleared before the read so each request produces exactly one
        // readback.
        if (!mIsNeedTakePic) return;
        mIsNeedTakePic = false;
        // Reads the processed texture into a bitmap and hands it to mOnReadBitmapListener.
        BitmapUtil.glReadBitmap(fuTex, texMatrix, mvpMatrix, w, h, mOnReadBitmapListener, false);
    }

    /**
     * Saves the frame to the external cache and opens SavePhotoActivity. isCrop false is added
     * only when the scale class is not 2, so full screen leaves the extra absent.
     */
    protected BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {
        @Override
        public void onReadBitmapListener(Bitmap bmp) {
            isNeedProSave = BaseControlFragment.getIsUsrPro();
            String imgPath = MiscUtil.saveBitmap(bmp, FileUtils.getExternalCacheDir(CameraActivity.this).getAbsolutePath(), MiscUtil.getCurrentPhotoName());
            Log.d(TAG, "onReadBitmapListener: " + imgPath);
            Intent intent = new Intent(CameraActivity.this, SavePhotoActivity.class);
            intent.putExtra("FilePath", imgPath);
            // 判断是否为全屏
            if (BaseCameraRenderer.getCameraScaleClass() != 2) {
                intent.putExtra("isCrop", false);
            }
            startActivity(intent);
            // Cleared last, so another photo can be requested only after the save and activity
            // launch have started.
            mIsTakingPic = false;
        }

    };

    //=============================GIF录制=============================
    private GifEncoder mGifEncoder;
    /**
     * Guards mGifEncoder, mLastGifTime and isEnd, which the UI thread sets and the GL thread reads
     * in sendGifData.
     */
    private final Object mGifLock = new Object();
    /**
     * 0 means no frame sampled yet, so the first frame after start is always taken.
     */
    private long mLastGifTime = 0L;
    private boolean isEnd = false;

    /**
     * 开始录制GIF
     */
    private void startRecordingGif() {
        // Each recording gets a new encoder writing to a timestamped .gif in the external cache.
        mGifEncoder = new GifEncoder();
        mGifEncoder.setOutputPath(FileUtils.getExternalCacheDir(this) + File.separator + "ARSnap_" + MiscUtil.getCurrentDate() + ".gif");
        mGifEncoder.start();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enabledCameraType.setVisibility(View.VISIBLE);
                mTakePicLoading.setVisibility(View.GONE);
                mTakePicBtn.start();
            }
        });
    }

    /**
     * 向GifEncoder发送数据
     */
    private void sendGifData(final int textureId, final float[] mvpMatrix, final float[] texMatrix, final int width, final int height) {
        synchronized (mGifLock) {
            if (mGifEncoder == null) {
                return;
            }
            // 每125ms读取一次画面数据
            long now = System.currentTimeMillis();
            isNeedProSave = isNeedProSave || BaseControlFragment.getIsUsrPro();
            // Samples at most one frame per 125 ms. At about 33 ms per frame, frames at 0, 33, 67,
            // 100 and 133 ms yield samples at 0 and 133.
            if (mLastGifTime == 0L || now - mLastGifTime >= 125) {
                mLastGifTime = now;
                Bitmap bitmap = BitmapUtil.glReadBitmap(textureId, texMatrix, mvpMatrix, width, height);
                Message message = new Message();
                message.what = 1;
                // A copy is posted so the original can be recycled at once; the encoder's handler
                // receives the copy.
                message.obj = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                mGifEncoder.getHandler().sendMessage(message);
                bitmap.recycle();
            } else if (isEnd) {
                isEnd = false;
                Bitmap bitmap = BitmapUtil.glReadBitmap(textureId, texMatrix, mvpMatrix, width, height);
                Message message = new Message();
                message.what = 1;
                message.obj = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                mGifEncoder.getHandler().sendMessage(message);
                bitmap.recycle();
                // Message 2 is queued after the final frame, so the handler processes the last
                // frame before ending.
                mGifEncoder.getHandler().sendEmptyMessage(2);
                // Captured locally because mGifEncoder is cleared below while the worker still
                // needs it.
                GifEncoder gifEncoder = mGifEncoder;
                ThreadHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A worker polls every 200 ms until getEndPath() returns non-empty text. That
                        // text is then used as the GIF file path passed to SaveGifActivity.
                        while (TextUtils.isEmpty(gifEncoder.getEndPath())) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enabledCameraType.setVisibility(View.GONE);
                                mTakePicLoading.setVisibility(View.GONE);
                                mTakePicBtn.stop();
                                String gifPath = gifEncoder.getEndPath();
                                Intent intent = new Intent(CameraActivity.this, SaveGifActivity.class);
                                intent.putExtra("FilePath", gifPath);
                                startActivity(intent);
                            }
                        });
                    }
                });
                // Clearing both makes later frames return early and gives the next recording a
                // fresh sampling clock.
                mGifEncoder = null;
                mLastGifTime = 0L;
            }
        }
    }

    /**
     * 停止GIF录制
     */
    private void stopRecordingGif() {
        // Only sets the flag, because reading the final frame needs the GL thread.
        synchronized (mGifLock) {
            if (mGifEncoder == null) {
                return;
            }
            isEnd = true;
        }
    }

    //=============================视频录制=============================
    // 停止录制标识
    private volatile boolean mIsRecordStopped;
    /**
     * 视频编码
     */
    private MediaMuxerWrapper mMuxer;
    /**
     * Non-null only between onPrepared and stopRecording; sendRecordingData treats null as not
     * recording.
     */
    private MediaVideoEncoder mVideoEncoder;
    /**
     * 等待音视频两个编码器停止
     */
    private CountDownLatch mRecordBarrier;
    private File mVideoOutFile;
    private final Object mRecordLock = new Object();

    /**
     * 发送录制数据
     *
     * @param timestamp 时间戳
     */
    private void sendRecordingData(final int fuTex, final float[] mvpMatrix, final float[] texMatrix, final long timestamp) {
        // Runs on the GL thread for every frame; the lock keeps mVideoEncoder from being swapped
        // mid-call.
        synchronized (mRecordLock) {
            if (mVideoEncoder == null) {
                return;
            }
            isNeedProSave = isNeedProSave || BaseControlFragment.getIsUsrPro();
            // Passes the processed texture and matrices to the encoder.
            mVideoEncoder.frameAvailableSoon(fuTex, texMatrix, mvpMatrix);
        }
    }

    private void startRecording() {
        Log.d(TAG, "startRecording: ");
        try {
            // Count of 2, one for the video encoder and one for the audio encoder;
            // SaveVideoActivity opens only after both stop.
            mRecordBarrier = new CountDownLatch(2);
            String fileName = "ARSnap_" + MiscUtil.getCurrentDate() + ".mp4";
            mVideoOutFile = new File(FileUtils.getExternalCacheDir(this), fileName);
            mMuxer = new MediaMuxerWrapper(mVideoOutFile.getAbsolutePath());
            int previewHeight = mCameraRenderer.getCameraHeight();
            int previewWidth = mCameraRenderer.getCameraWidth();

            // 长宽反向
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, previewHeight, previewWidth);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            // prepare must run before startRecording on the same muxer.
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (IOException e) {
            Log.e(TAG, "startCapture:", e);
        }
    }

    private void stopRecording() {
        Log.d(TAG, "stopRecording: ");
        // Null when recording never started or was already stopped, which makes repeat calls do
        // nothing.
        if (mMuxer != null) {
            synchronized (mRecordLock) {
                // The encoder reference is cleared under the lock first, so the GL thread stops
                // sending frames before the muxer is stopped.
                mVideoEncoder = null;
            }
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {

        @Override
        public void onPrepared(final MediaEncoder encoder) {
            // Only the video encoder needs GL-thread setup; the audio encoder's prepare is not
            // acted on.
            if (encoder instanceof MediaVideoEncoder) {
                Log.d(TAG, "onPrepared: tid:" + Thread.currentThread().getId());
                // queueEvent runs on the GL thread, so eglGetCurrentContext returns the renderer's
                // context, which is then given to the encoder.
                mGlSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Skips attaching if stop was pressed before this task ran.
                        if (mIsRecordStopped) {
                            return;
                        }
                        MediaVideoEncoder videoEncoder = (MediaVideoEncoder) encoder;
                        videoEncoder.setEglContext(EGL14.eglGetCurrentContext());
                        synchronized (mRecordLock) {
                            mVideoEncoder = videoEncoder;
                        }
                        CameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enabledCameraType.setVisibility(View.VISIBLE);
                                mTakePicLoading.setVisibility(View.GONE);
                                mTakePicBtn.start();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public synchronized void onStopped(final MediaEncoder encoder) {
            // Each encoder counts down once; the UI reset runs on every call, but the save screen
            // opens only when the count reaches 0. Synchronized, so that the two encoders' threads
            // cannot both count down before either checks, and only the second one opens it.
            mRecordBarrier.countDown();
            CameraActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enabledCameraType.setVisibility(View.GONE);
                    mTakePicLoading.setVisibility(View.GONE);
                    mTakePicBtn.stop();
                }
            });
            if (mRecordBarrier.getCount() == 0) {
                Log.d(TAG, "onStopped: tid:" + Thread.currentThread().getId());
                Intent intent = new Intent(CameraActivity.this, SaveVideoActivity.class);
                // isCrop is true only for full screen (class 2), while the photo path adds false
                // for every other class.
                intent.putExtra("isCrop", BaseCameraRenderer.getCameraScaleClass() == 2);
                intent.putExtra("FilePath", mVideoOutFile.getAbsolutePath());
                startActivity(intent);
            }
        }
    };

    //==============================================================================================
    @Override
    public void onSurfaceCreated() {
        // Beautification is switched on every time the GL surface is created.
        mFURenderer.onSurfaceCreated();
        mFURenderer.setBeautificationOn(true);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public int onDrawFrame(byte[] cameraNV21Byte, int cameraTextureId, int cameraWidth, int cameraHeight, float[] mvpMatrix, float[] texMatrix, long timestamp) {
        // Processes the camera frame, then feeds the same texture to video, GIF and photo. The GIF
        // and photo paths get height as width and width as height. The timestamp is divided by
        // Constant.NANO_IN_ONE_MILLI_SECOND.
        int fuTexId = mFURenderer.onDrawFrame(cameraNV21Byte, cameraTextureId, cameraWidth, cameraHeight);
        sendRecordingData(fuTexId, GlUtil.IDENTITY_MATRIX, texMatrix, timestamp / Constant.NANO_IN_ONE_MILLI_SECOND);
        sendGifData(fuTexId, GlUtil.IDENTITY_MATRIX, texMatrix, cameraHeight, cameraWidth);
        takePicture(fuTexId, GlUtil.IDENTITY_MATRIX, texMatrix, cameraHeight, cameraWidth);
        // The processed texture is returned for the renderer to draw.
        return fuTexId;
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onCameraChanged(int cameraFacing, int cameraOrientation) {
        // After the camera switch, the seek bar is synced on the UI thread to the new camera's
        // exposure, using the same times-100 scale.
        mFURenderer.onCameraChange(cameraFacing, cameraOrientation);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int exposure = (int) (mCameraRenderer.getExposureCompensation() * 100);
                mLightSeekBar.setProgress(exposure);
            }
        });
    }

    @Override
    public void onTrackStatusChanged(final int type, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A status above 0 hides the hint. Otherwise a recognised type code picks the hint
                // text, and any other code keeps the previous text.
                mFaceTrackStatus.setVisibility(status > 0 ? View.GONE : View.VISIBLE);
                if (status <= 0) {
                    int stringId = 0;
                    if (type == 1024) {
                        stringId = R.string.fu_base_is_tracking_text;
                    } else if (type == 32768) {
                        stringId = R.string.toast_not_detect_body;
                    } else if (type == 8) {
                        stringId = R.string.toast_not_detect_gesture;
                    }
                    if (stringId > 0) {
                        mFaceTrackStatus.setText(stringId);
                    }
                } else {
                    // Static flag, so the mouth hint toast appears once and stays off until
                    // something sets the flag again.
                    if (ARStickerControlFragment.showOneHint) {
                        showToastView(CameraActivity.this.getString(R.string.mouth_hint_text));
                        ARStickerControlFragment.showOneHint = false;
                    }
                }
            }
        });
    }

    @Override
    public void onFpsChange(double fps, final double renderTime) {

    }

    private TextView mFaceTrackStatus;
    //==============================================================================================
    private PopupWindow mPopupWindow;
    private ImageView mCameraScaleSwitch;
    private TextView mTopBackground;
    private Animation mTopBackgroundIn;
    private Animation mTopBackgroundOut;
    private AudioObserver audioObserver;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * Default only; onCreate overwrites it from the "custom" extra.
     */
    private int mCustom = 2;
    /**
     * How many camera screens have been created, and this screen's number among them.
     */
    private static int sCreated;
    private int mCreated;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Acts only when x or y exceeds 3, so a device lying flat keeps its last orientation.
            // The larger axis wins: x = 9.5, y = 0.5 gives 0, and y = -9 gives 270.
            if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                if (Math.abs(x) > Math.abs(y)) {
                    mFURenderer.setTrackOrientation(x > 0 ? 0 : 180);
                } else {
                    mFURenderer.setTrackOrientation(y > 0 ? 90 : 270);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on mMainCover and enabledCameraType match no case and are only tracked.
        switch (v.getId()) {
            case R.id.camera_back:
                onBackPressed();
                break;
            case R.id.camera_scale_switch:
                showMorePopupWindow();
                break;
            case R.id.camera_change_camera:
                mCameraRenderer.switchCamera();
                break;
            case R.id.camera_count_down:
                // Toggles the countdown between 0 and 3. Turning it off during a running countdown
                // makes mDelayedTakePic shoot on its next tick.
                if (mDelayedTime > 0) {
                    // 当前处于倒计时状态，关闭倒计时
                    mDelayedTime = 0;
                    mCountDown.setImageResource(R.drawable.count_down_default);
                } else {
                    // 开启倒计时
                    mDelayedTime = 3;
                    mCountDown.setImageResource(R.drawable.count_down_3s);
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    //==============================相机视图缩放=====================================================

    /**
     * 切换相机样式，分别切换为正方形、16:9、4:3沉浸式比例
     */
    private void switchCameraView(int custom) {
        // Sets the static scale class only for custom 1 and 2. "h,9:16" computes height from width at
        // 9:16, so a 1080 px width gives 1920 px.
        if (custom == 1) {
            BaseCameraRenderer.setCameraScaleClass(1);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGlSurfaceView.getLayoutParams();
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.dimensionRatio = "h,9:16";

            mGlSurfaceView.setLayoutParams(layoutParams);
            mCameraScaleSwitch.setImageResource(R.drawable.change_camera_scale169_w);
        } else if (custom == 2) {
            BaseCameraRenderer.setCameraScaleClass(2);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGlSurfaceView.getLayoutParams();
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;

            mGlSurfaceView.setLayoutParams(layoutParams);
            mCameraScaleSwitch.setImageResource(R.drawable.change_camera_scalefull_w);
        } else if (custom == 3) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGlSurfaceView.getLayoutParams();
            // Placed below the top bar; "h,3:4" turns a 1080 px width into a 1440 px height.
            layoutParams.topToBottom = R.id.constraintLayout54612;
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.dimensionRatio = "h,3:4";
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;

            mGlSurfaceView.setLayoutParams(layoutParams);
            mCameraScaleSwitch.setImageResource(R.drawable.change_camera_scale43_b);
        } else if (custom >= 4) {
            // GIF模式下只能选择正方形
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGlSurfaceView.getLayoutParams();
            layoutParams.topToBottom = R.id.constraintLayout54612;
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            // Margins scale 80 px from a 720x640 reference, so ScreenWidth 1080 gives 120 px on
            // each side. The 1:1 ratio keeps the preview square.
            layoutParams.topMargin = 80 * BaseActivity.ScreenHeight / 640;
            layoutParams.leftMargin = 80 * BaseActivity.ScreenWidth / 720;
            layoutParams.rightMargin = 80 * BaseActivity.ScreenWidth / 720;

            layoutParams.dimensionRatio = "h,1:1";
            mGlSurfaceView.setLayoutParams(layoutParams);
            mCountDown.setImageResource(R.drawable.count_down_default);
            mCountDown.setImageAlpha(0x99);
            mCountDown.setClickable(false);

            // 裁剪
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The screen height in pixels is passed as both crop dimensions from the origin, for
            // example 2340 by 2340.
            int cutSize = displayMetrics.heightPixels;
            if (mFURenderer != null){
                mFURenderer.onCropStata(true);
                mFURenderer.onCropPixel(0,  0, cutSize, cutSize);
            }
            // GIF mode sets the record button's limit to 6000 and shows the video-style button.
            mTakePicBtn.setMax(6000);
            mTakePicBtn.setShowVideo(true);
        }

    }

    /**
     * 显示相机缩放比例 PopupWindow，选择 16:9、4:3、全屏
     */
    private void showMorePopupWindow() {
        // Built lazily and set to null on dismiss, so it is rebuilt on each opening. Every choice
        // restarts with custom 1, 2 or 3, which always leaves GIF mode.
        if (mPopupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_popup_camerascale, null);
            RadioGroup radioGroup = contentView.findViewById(R.id.camerascale_type);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    dismissMorePopupWindow();
                    Intent intent = new Intent(CameraActivity.this, CameraActivity.class);
                    switch (checkedId) {
                        case R.id.camerascale_full:
                            intent.putExtra("custom", 2);
                            startActivity(intent);
                            CameraActivity.this.overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
                            CameraActivity.this.finish();
                            break;
                        case R.id.camerascale_169:
                            intent.putExtra("custom", 1);
                            startActivity(intent);
                            CameraActivity.this.overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
                            CameraActivity.this.finish();
                            break;
                        case R.id.camerascale_43:
                            intent.putExtra("custom", 3);
                            startActivity(intent);
                            CameraActivity.this.overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
                            CameraActivity.this.finish();
                            break;
                    }
                    SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
                }
            });
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
            layoutParams.bottomToBottom = R.id.constraintLayout54612;
            layoutParams.bottomMargin = 8;
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.photo_more_popup_anim_style);
        }
        // Shown under the scale switch, shifted by -185 px horizontally and 50 px vertically.
        mPopupWindow.showAsDropDown(mCameraScaleSwitch, -185, 50);
    }

    /**
     * 关闭
     */
    private void dismissMorePopupWindow() {
        // Dropping the reference makes the next showMorePopupWindow rebuild the popup.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

}
