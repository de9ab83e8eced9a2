/*
 * Robolectric tests, with native graphics, of the photo-transform flow. A photo is shown in
 * ShowTXActivity for a chosen TXFaceEnum type, and confirm opens TXFaceTransformActivity, whose
 * ended wave is tapped. What follows depends on VIP status, uses left and the server's answer. The
 * cut-out and old-photo repair types go on to MattingImageActivity and EnhanceOldImageActivity,
 * which load a result, take gestures and save a PNG into Constant.PHOTO_FILE_PATH. Helpers build
 * test photos, click past a one-second guard, find the single file added to the pictures folder
 * and build multi-pointer touches. Because the VIP flag, use counts and ShowTXActivity's type are
 * static or cached, each test sets what it relies on first.
 */
package com.bridavia.arcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.activity.EnhanceOldImageActivity;
import com.bridavia.arcamera.activity.MattingImageActivity;
import com.bridavia.arcamera.activity.ShowTXActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.activity.TXFaceActivity;
import com.bridavia.arcamera.activity.TXFaceTransformActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.server.AppServer;
import com.bridavia.arcamera.taskk.TXImageTaskManager;
import com.bridavia.arcamera.ui.WaveView;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.faceunity.utils.Constant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.bridavia.arcamera.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    private static AppServer server;

    @BeforeClass
    public static void startServer() {
        // Kept so tests can count "/txface" entries in its request list before and after a
        // transform.
        server = TestServer.start();
    }

    /** A w x h JPEG photo: a colour gradient, or one flat colour when blank; its path. */
    static String photo(int w, int h, boolean blank) throws Exception {
        // Gradient photo: red grows with x, green grows with y and blue is fixed at 90. blank
        // gives flat grey, which the tests use as a photo the server finds no face in.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // * and / bind tighter than << and |, so each channel is computed before shifting.
                // For example, w = 64 and x = 32 put 32 x 255 / 64 = 127 in the red byte.
                bitmap.setPixel(x, y, blank ? 0xFF808080 : 0xFF000000 | x * 255 / w << 16 | y * 255 / h << 8 | 90);
            }
        }
        // nanoTime in the name makes each call write a new file.
        File file = new File(BaseApplication.getContext().getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Clicks the view once the double-click guard's second has passed. */
    static void click(Activity activity, int id) {
        // idle(2) advances the clock two seconds, past the one-second guard, before the click.
        idle(2);
        activity.findViewById(id).performClick();
    }

    static Bitmap shown(ImageView view) {
        // Null for any drawable that is not a BitmapDrawable, and also when there is none.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static String next(Activity activity) {
        // peek leaves the intent queued, unlike getNextStartedActivity, so a later read still sees
        // it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The names in the pictures folder now (other test classes may have left files there). */
    static Set<String> listing() {
        String[] names = new File(Constant.PHOTO_FILE_PATH).list();
        // list() gives null when the folder does not exist yet, and an empty set stands in for it.
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** The picture saved since the listing was taken, with the given extension, decoded. */
    static Bitmap savedAfter(Set<String> before, String ext) {
        Set<String> added = listing();
        added.removeAll(before);
        added.removeIf(name -> !name.endsWith(ext));
        // Exactly one new file with this extension must exist, or the failure message lists
        // everything that was added.
        assertEquals(added.toString(), 1, added.size());
        return BitmapFactory.decodeFile(new File(Constant.PHOTO_FILE_PATH, added.iterator().next()).getPath());
    }

    static ActivityController<ShowTXActivity> show(TXFaceEnum type, String photo) {
        // The type is set statically before the activity is built, because the screen reads it
        // from there rather than from the intent.
        ShowTXActivity.setTXInterface_type(type);
        return Robolectric.buildActivity(ShowTXActivity.class, new Intent().putExtra("FilePath", photo)).setup();
    }

    /** Confirm on the photo; the transform screen it opens, its wave run to the end. */
    static ActivityController<TXFaceTransformActivity> transform(ActivityController<ShowTXActivity> show) {
        // Goes through click() to clear the guard. The show screen is paused and stopped, not
        // destroyed, so tests can later restart it and see the result.
        click(show.get(), R.id.txface_show_confirm);
        Intent next = shadowOf(show.get()).getNextStartedActivity();
        assertEquals(TXFaceTransformActivity.class.getName(), next.getComponent().getClassName());
        show.pause().stop();
        return Robolectric.buildActivity(TXFaceTransformActivity.class, next).setup();
    }

    /** A tap on the ended wave. */
    static TXFaceTransformActivity tap(ActivityController<TXFaceTransformActivity> tx) {
        // click() idles two seconds first, which also runs the wave to its end before the tap.
        click(tx.get(), R.id.txface_transform_waveview);
        return tx.get();
    }

    @Test
    public void vipTransformsPhotoCountsOneUseAndSavesResult() throws Exception {
        // VIP set in the shared cache, so the tap goes on to the transform.
        ACache.staticPut("isVip", true);
        // Only this path is counted, and the baseline leaves out requests made by earlier tests.
        int sent = Collections.frequency(server.requests, "/txface");
        ActivityController<ShowTXActivity> show = show(TXFaceEnum.TXFACE_CARTOON, photo(64, 48, false));
        ImageView image = show.get().findViewById(R.id.save_tximage_iv);
        Bitmap before = shown(image);
        assertEquals(64, before.getWidth());

        click(show.get(), R.id.txface_show_confirm);
        Intent next = shadowOf(show.get()).getNextStartedActivity();
        show.pause().stop();
        // Only create() is run, so the hint, the video and an early tap can be checked before
        // start and resume.
        ActivityController<TXFaceTransformActivity> tx = Robolectric.buildActivity(TXFaceTransformActivity.class, next).create();
        TextView hint = tx.get().findViewById(R.id.txface_transform_hint);
        assertEquals("Turning your portrait into a cartoon", hint.getText().toString());
        assertTrue(shadowOf((VideoView) tx.get().findViewById(R.id.txface_transform_videoview))
                .getVideoURIString().endsWith("/" + R.raw.dialog_cartoon));
        // A tap before the wave has run must not finish the screen.
        tx.get().findViewById(R.id.txface_transform_waveview).performClick();
        assertFalse(tx.get().isFinishing());
        // the wave runs through its stages without holding the main thread
        WaveView wave = tx.get().findViewById(R.id.txface_transform_waveview);
        Instant start = Instant.now();
        // start, resume and visible together must return within a second. idle(6) then moves the
        // clock through the wave's stages.
        tx.start().resume().visible();
        assertTrue(Duration.between(start, Instant.now()).toMillis() < 1000);
        idle(6);
        assertEquals("Your cartoon portrait is ready", hint.getText().toString());
        assertTrue(tap(tx).isFinishing());
        // measured with no room, as in a scrolling parent, the wave keeps a surface to draw on
        wave.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tx.pause().stop().destroy();

        // Back on the show screen, the result is awaited: the bitmap changes, one /txface request
        // is added and the uses go from 10 to 9.
        show.restart().resume();
        TestSupport.await(() -> shown(image) != before, 10000);
        assertEquals(sent + 1, Collections.frequency(server.requests, "/txface"));
        assertEquals(9, TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_CARTOON));
        assertNotEquals(before.getPixel(0, 0), shown(image).getPixel(0, 0));

        Set<String> existing = listing();
        // Confirm on the result saves a 64-wide JPEG, shows the saved toast and starts
        // TXFaceActivity.
        click(show.get(), R.id.txface_show_confirm);
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Photo saved to the album", ShadowToast.getTextOfLatestToast());
        assertEquals(64, savedAfter(existing, ".jpg").getWidth());
        assertEquals(TXFaceActivity.class.getName(), next(show.get()));
    }

    @Test
    public void nonVipTapOpensSubscriptionAndGoesNoFurther() throws Exception {
        int sent = Collections.frequency(server.requests, "/txface");
        ActivityController<ShowTXActivity> show = show(TXFaceEnum.TXFACE_AGE_OLD, photo(32, 32, false));
        TXFaceTransformActivity tx = tap(transform(show));
        Intent sub = shadowOf(tx).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), sub.getComponent().getClassName());
        // The old-age type sends channel 2; the cut-out type below sends channel 1.
        assertEquals(2, sub.getIntExtra("channel", 0));
        // back from the subscription page unpaid: the screen stays, nothing is sent
        shadowOf(tx).receiveResult(sub, Activity.RESULT_CANCELED, null);
        assertFalse(tx.isFinishing());
        show.restart().resume();
        // A real sleep followed by idle gives any background send time to show up before the
        // request count is compared.
        Thread.sleep(500);
        idle(1);
        assertEquals(sent, Collections.frequency(server.requests, "/txface"));

        tx = tap(transform(show(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT, photo(32, 32, false))));
        assertEquals(1, shadowOf(tx).getNextStartedActivity().getIntExtra("channel", 0));
    }

    @Test
    public void noUsesLeftHintsAndServerFailureToastsNoFace() throws Exception {
        ACache.staticPut("isVip", true);
        // Ten uses bring the repair count to 0, as the later getRemain check confirms.
        for (int i = 0; i < 10; i++) {
            TXFaceManageUtils.use(TXFaceEnum.TXFACE_IMAGE_ENHANCE);
        }
        // repair with no uses left goes back to the photo instead of the repair screen, which hints
        ActivityController<ShowTXActivity> show = show(TXFaceEnum.TXFACE_IMAGE_ENHANCE, photo(32, 32, false));
        TXFaceTransformActivity tx = tap(transform(show));
        // With no uses left, the tap starts nothing and the transform screen finishes; the toast
        // appears back on the show screen.
        assertNull(next(tx));
        assertTrue(tx.isFinishing());
        show.restart().resume();
        assertEquals("You have no uses of this feature left", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_IMAGE_ENHANCE));

        // a blank photo: the server answers no face; the use is not counted, confirm starts again
        show = show(TXFaceEnum.TXFACE_SWAP_GENDER, photo(32, 32, true));
        tap(transform(show));
        show.restart().resume();
        TestSupport.await(() -> "No face was found, please choose another photo".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Still 10: the failed call is not counted as a use.
        assertEquals(10, TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_SWAP_GENDER));
        click(show.get(), R.id.txface_show_confirm);
        // Confirm works again afterwards and opens the transform screen anew.
        assertEquals(TXFaceTransformActivity.class.getName(), next(show.get()));
    }

    @Test
    public void cutOutOnChosenBackgroundSavesCompositionAndClosesFlow() throws Exception {
        ACache.staticPut("isVip", true);
        ActivityController<ShowTXActivity> show = show(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT, photo(64, 48, false));
        Intent next = shadowOf(tap(transform(show))).getNextStartedActivity();
        assertEquals(MattingImageActivity.class.getName(), next.getComponent().getClassName());
        MattingImageActivity matting = Robolectric.buildActivity(MattingImageActivity.class, next).setup().get();
        ImageView body = matting.findViewById(R.id.matting_body_iv);
        TestSupport.await(() -> shown(body) != null, 10000);
        // The cut-out counts one use, from 10 to 9.
        assertEquals(9, TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT));

        View picker = matting.findViewById(R.id.matting_bg_select_clayout);
        click(matting, R.id.matting_bg_tv);
        assertEquals(View.VISIBLE, picker.getVisibility());
        idle(1);
        RecyclerView list = matting.findViewById(R.id.recycler_bg_select);
        // Eleven picker items. Position 0 is transparency and position 1 opens the gallery, as the
        // next test shows; position 3 shows bg_0.
        assertEquals(11, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ImageView bg = matting.findViewById(R.id.matting_body_bg_iv);
        assertEquals(R.drawable.bg_0, shadowOf(bg.getDrawable()).getCreatedFromResId());

        // edit tab: the frame is shown and the picture follows a drag
        click(matting, R.id.matting_compile_tv);
        assertEquals(View.GONE, picker.getVisibility());
        // A drag from (100, 100) to (130, 90) moves the picture by (+30, -10).
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
        assertEquals(30f, body.getTranslationX(), 0.01f);
        assertEquals(-10f, body.getTranslationY(), 0.01f);

        Set<String> existing = listing();
        click(matting, R.id.matting_complete);
        // Completing saves and finishes the matting screen. The PNG has the container's size, and
        // the show screen is finished too.
        TestSupport.await(matting::isFinishing, 5000);
        View container = matting.findViewById(R.id.matting_savetobitmap_cl);
        Bitmap saved = savedAfter(existing, ".png");
        assertEquals(container.getWidth(), saved.getWidth());
        assertEquals(container.getHeight(), saved.getHeight());
        assertTrue(show.get().isFinishing());
    }

    @Test
    public void cutOutAloneImportedBackgroundAndPinch() throws Exception {
        ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT);
        // The input bitmap is handed to the task manager directly, so the matting screen opens
        // with no show or transform step.
        TXImageTaskManager.setInBitmap(BitmapFactory.decodeFile(photo(64, 48, false)));
        MattingImageActivity matting = Robolectric.buildActivity(MattingImageActivity.class).setup().get();
        ImageView body = matting.findViewById(R.id.matting_body_iv);
        TestSupport.await(() -> shown(body) != null, 10000);
        click(matting, R.id.matting_bg_iv);
        idle(1);
        RecyclerView list = matting.findViewById(R.id.recycler_bg_select);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent pick = shadowOf(matting).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked 30 x 20 photo becomes the background at its own width.
        shadowOf(matting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo(30, 20, false)))));
        ImageView bg = matting.findViewById(R.id.matting_body_bg_iv);
        assertEquals(30, shown(bg).getWidth());
        idle(1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(R.drawable.bg_transparency, shadowOf(bg.getDrawable()).getCreatedFromResId());

        // no gesture moves the picture until the edit tab shows the frame; then two fingers
        // pinch it to twice the size and turn it a quarter
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
        assertEquals(0f, body.getTranslationX(), 0f);
        click(matting, R.id.matting_compile_iv);
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 0));
        // The second pointer goes down at (0, 0) with index 1 shifted into the action, while the
        // first is at (100, 0): a span of 100 along x.
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 0, 0, 0));
        // The first finger moves to (0, 200). The span becomes 200, giving scale 2, and the line
        // between the fingers turns from along x to along y, 90 degrees.
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 0, 0));
        assertEquals(2f, body.getScaleX(), 0.01f);
        assertEquals(90f, body.getRotation(), 0.01f);
        // fingers held still keep the size and the turn
        body.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 0, 0));
        assertEquals(2f, body.getScaleX(), 0.01f);
        assertEquals(90f, body.getRotation(), 0.01f);
        // laid out away from its parent's corner, the frame still runs along the picture's edge
        body.layout(20, 20, 20 + body.getWidth(), 20 + body.getHeight());
        assertEquals(Color.WHITE, render(body).getPixel(1, body.getHeight() / 2));

        Set<String> existing = listing();
        click(matting, R.id.matting_complete);
        TestSupport.await(matting::isFinishing, 5000);
        Bitmap saved = savedAfter(existing, ".png");
        // Saved alone at the source size of 64 x 48, whatever the pinch did.
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
        // the cut-out saved alone is still the picture shown
        assertFalse(shown(body).isRecycled());
    }

    /** A touch event with one pointer per x, y pair. */
    static MotionEvent touch(int action, float... xy) {
        // One pointer per pair; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0..n-1 line up with the index shifted into ACTION_POINTER_DOWN.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Same down and event time. Meta and button state are 0, x and y precision 1, and device,
        // edge flags, source and flags 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static Bitmap render(View view) {
        // Draws into a bitmap of the laid-out size, so the view must already have a non-zero width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void oldPhotoRepairShowsBothSidesSavesPngAndClosesFlow() throws Exception {
        ACache.staticPut("isVip", true);
        ActivityController<ShowTXActivity> show = show(TXFaceEnum.TXFACE_IMAGE_ENHANCE, photo(64, 48, false));
        Intent next = shadowOf(tap(transform(show))).getNextStartedActivity();
        assertEquals(EnhanceOldImageActivity.class.getName(), next.getComponent().getClassName());
        EnhanceOldImageActivity enhance = Robolectric.buildActivity(EnhanceOldImageActivity.class, next).setup().get();
        View split = enhance.findViewById(R.id.enhance_body_iv);
        // Samples at a quarter of the height. x at w / 8 lies left of both divider positions,
        // while 3 / 8 lies between the quarter and the middle.
        int w = split.getWidth(), h = split.getHeight(), y = h / 4;
        // Waits until the right side at three quarters of the width draws a pixel that is not 0.
        TestSupport.await(() -> render(split).getPixel(w * 3 / 4, y) != 0, 10000);
        assertEquals(9, TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_IMAGE_ENHANCE));
        // the divider starts in the middle; dragged to a quarter, the repaired side grows
        Bitmap before = render(split);
        split.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f));
        split.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4f, h / 2f));
        Bitmap after = render(split);
        // Left of both divider positions nothing changes; between them the pixel switches sides.
        assertEquals(before.getPixel(w / 8, y), after.getPixel(w / 8, y));
        assertNotEquals(before.getPixel(w * 3 / 8, y), after.getPixel(w * 3 / 8, y));
        // taken off the window and put back, as in a recycling list, it draws the same again
        ViewGroup parent = (ViewGroup) split.getParent();
        int index = parent.indexOfChild(split);
        // Detached and added back at the same index, then drawn again.
        parent.removeView(split);
        parent.addView(split, index);
        assertEquals(after.getPixel(w / 8, y), render(split).getPixel(w / 8, y));

        Set<String> existing = listing();
        click(enhance, R.id.enhance_complete);
        TestSupport.await(enhance::isFinishing, 5000);
        assertEquals(64, savedAfter(existing, ".png").getWidth());
        assertTrue(show.get().isFinishing());

        // a blank photo cannot be repaired
        TXImageTaskManager.setInBitmap(BitmapFactory.decodeFile(photo(32, 32, true)));
        // Built with no intent; its input is the blank bitmap just given to the task manager.
        EnhanceOldImageActivity failed = Robolectric.buildActivity(EnhanceOldImageActivity.class).setup().get();
        // Waits up to 10 s for the screen's failure toast for this blank input.
        TestSupport.await(() -> "修复失败，请返回重试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // with no repaired picture, complete saves nothing and says so
        click(failed, R.id.enhance_complete);
        assertEquals("Saving failed", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the failed save.
        assertFalse(failed.isFinishing());
    }
}
