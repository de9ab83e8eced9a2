/*
 * Plays a looping intro video and a WaveView animation for the face operation currently selected
 * in ShowTXActivity, and lets a tap continue once the animation reaches its end status. The
 * operation type is read from ShowTXActivity's static getter each time, and it picks the video,
 * the hint texts and the next screen. The tap handler and onActivityResult share one three-way
 * choice. When that type still has remaining uses, they open MattingImageActivity or
 * EnhanceOldImageActivity; otherwise they set ShowTXActivity's save flag to 1 and go back. Non-VIP
 * users are first sent to SubscriptionActivity with request code 0x22B.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.ui.WaveView;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.TXFaceManageUtils;

public class TXFaceTransformActivity extends BaseActivity {
    private static final String TAG = "TXFaceTransformActivity";

    private ConstraintLayout mMainView;
    private WaveView mWaveView;
    private TextView mHintTv;
    private VideoView mVideoView;

    /**
     * Only the wave view is registered with this listener, and a tap does nothing until the view's
     * status reaches 4.
     */
    private OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()){
                case R.id.txface_transform_waveview:
                    if (mWaveView.getViewStatus() >= 4) {
                        //开始保存结果
                        if (!BaseApplication.isVip()){
                            // A non-VIP tap opens the subscription screen. The channel extra is 1
                            // for the portrait segment type and 2 for every other type, and the
                            // outcome is handled in onActivityResult under 0x22B.
                            Intent intent = new Intent(TXFaceTransformActivity.this, SubscriptionActivity.class);
                            intent.putExtra("from_source", "腾讯功能");
                            if (ShowTXActivity.getTXInterface_type() == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT){
                                intent.putExtra("channel", 1);
                            }else {
                                intent.putExtra("channel", 2);
                            }
                            startActivityForResult(intent, 0x22B);
                        }else {
                            // A type that TXFaceManageUtils.getRemain reports as having uses left
                            // gets its own follow-up screen, and this activity finishes before
                            // starting it. Any other type, or one with no uses left, sets the save
                            // flag and returns to the previous screen. For example, the enhance
                            // type with getRemain 0 takes the last branch.
                            if (ShowTXActivity.getTXInterface_type() == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT && TXFaceManageUtils.getRemain(ShowTXActivity.getTXInterface_type()) > 0) {
                                finish();
                                Intent intent = new Intent(TXFaceTransformActivity.this, MattingImageActivity.class);
                                startActivity(intent);
                            }else if (ShowTXActivity.getTXInterface_type() == TXFaceEnum.TXFACE_IMAGE_ENHANCE && TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_IMAGE_ENHANCE) > 0){
                                finish();
                                Intent intent = new Intent(TXFaceTransformActivity.this, EnhanceOldImageActivity.class);
                                startActivity(intent);
                            }else {
                                ShowTXActivity.setIsSave(1);
                                onBackPressed();
                            }
                        }
                    }
                    break;
            }
        }
    };

    private boolean canSave = false;
    /**
     * Replaces the starting hint that getVideoUri set with the matching end hint once the wave
     * view reports status 4 or higher. As in getVideoUri, unknown types fall back to the cartoon
     * text.
     */
    private WaveView.OnChangeStatusListener onChangeStatusListener = new WaveView.OnChangeStatusListener() {
        @Override
        public void onChangeStatus(int status) {
            if (status >= 4){
                switch (ShowTXActivity.getTXInterface_type()){
                    case TXFACE_SWAP_GENDER:
                        mHintTv.setText(R.string.transform_hint_end_swap);
                        break;

                    case TXFACE_AGE_YOUNG:
                        mHintTv.setText(R.string.transform_hint_end_young);
                        break;

                    case TXFACE_AGE_OLD:
                        mHintTv.setText(R.string.transform_hint_end_old);
                        break;

                    case TXFACE_CARTOON:
                        mHintTv.setText(R.string.transform_hint_end_cartoon);
                        break;

                    case TXFACE_SEGMENT_PORTRAIT:
                        mHintTv.setText(R.string.transform_hint_end_koutu);
                        break;

                    case TXFACE_IMAGE_ENHANCE:
                        mHintTv.setText(R.string.transform_hint_end_oldenhance);
                        break;

                    default:
                        mHintTv.setText(R.string.transform_hint_end_cartoon);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.transparent);
        // Lays the content out under the status bar, and keeps the screen on while the video and
        // the animation play.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_txface_transform);

        mWaveView = findViewById(R.id.txface_transform_waveview);
        mWaveView.setOnClickListener(onMultiClickListener);
        mWaveView.setOnChangeStatusListener(onChangeStatusListener);

        // Must be looked up before getVideoUri runs below, because that method also writes the
        // starting hint into this view.
        mHintTv = findViewById(R.id.txface_transform_hint);

        mVideoView = findViewById(R.id.txface_transform_videoview);
        mVideoView.setVideoURI(getVideoUri());
        // Restarting on completion makes the intro clip loop without end.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.start();
            }
        });

        mMainView = findViewById(R.id.txface_transform_main);
        // Waits for the first layout pass, so the wave view has its size before startAnim. The
        // listener removes itself first, so later layout passes do not restart the animation.
        mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mWaveView.startAnim();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the subscription request is handled, and the resultCode is not checked. If the user
        // is VIP on return, the same choice as a VIP tap is made. Otherwise nothing happens, and
        // the user stays here and can tap again.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 0x22B:
                if (BaseApplication.isVip()) {
                    if (ShowTXActivity.getTXInterface_type() == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT && TXFaceManageUtils.getRemain(ShowTXActivity.getTXInterface_type()) > 0) {
                        finish();
                        Intent intent = new Intent(TXFaceTransformActivity.this, MattingImageActivity.class);
                        startActivity(intent);
                    }
                    else if (ShowTXActivity.getTXInterface_type() == TXFaceEnum.TXFACE_IMAGE_ENHANCE && TXFaceManageUtils.getRemain(ShowTXActivity.getTXInterface_type()) > 0) {
                        finish();
                        Intent intent = new Intent(TXFaceTransformActivity.this, EnhanceOldImageActivity.class);
                        startActivity(intent);
                    }
                    else {
                        ShowTXActivity.setIsSave(1);
                        onBackPressed();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts playback whenever the activity comes to the front, including the first time after
        // onCreate has set the URI.
        mVideoView.start();
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id of the clip for
     * the current type. As a side effect it sets the matching starting hint, so mHintTv must
     * already be assigned. Unknown types use the cartoon clip and hint.
     */
    private Uri getVideoUri(){
        String uriStr;
        switch (ShowTXActivity.getTXInterface_type()){
            case TXFACE_SWAP_GENDER:
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_gender;
                mHintTv.setText(R.string.transform_hint_swap);
                break;

            case TXFACE_AGE_YOUNG:
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_young;
                mHintTv.setText(R.string.transform_hint_young);
                break;

            case TXFACE_AGE_OLD:
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_old;
                mHintTv.setText(R.string.transform_hint_old);
                break;

            case TXFACE_CARTOON:
                mHintTv.setText(R.string.transform_hint_cartoon);
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_cartoon;
                break;

            case TXFACE_SEGMENT_PORTRAIT:
                mHintTv.setText(R.string.transform_hint_koutu);
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_koutu;
                break;

            case TXFACE_IMAGE_ENHANCE:
                mHintTv.setText(R.string.transform_hint_oldenhance);
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_oldenhance;
                break;

            default:
                uriStr = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_cartoon;
                mHintTv.setText(R.string.transform_hint_cartoon);
                break;
        }
        return Uri.parse(uriStr);
    }
}
