/*
 * Face transformations done by the app's server. The picture goes up as base64 JPEG and the
 * result comes back as a base64 image for BitmapUtils.base64ToBitmap. The callers already run
 * these methods on a worker thread, so the request runs and reports on the calling thread.
 */
package com.bridavia.arcamera.module;

import android.graphics.Bitmap;
import android.util.Base64;

import com.bridavia.arcamera.entity.TXFaceEnum;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class TXFaceModule {

    private static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * onSuccess(base64 image) with the picture transformed as type asks.
     */
    public static void TXFaceInterface(TXFaceEnum type, Bitmap bitmap, CallBackListener cb) {
        VipModule.call(cb, () -> new String[]{VipModule.post("txface", new JSONObject()
                .put("type", type.name()).put("image", toBase64(bitmap))).getString("image")});
    }

    /**
     * Puts the face into poster template number template; onSuccess(base64 image, template).
     */
    public static void FaceSwipe(Bitmap bitmap, int template, CallBackListener cb) {
        VipModule.call(cb, () -> new String[]{VipModule.post("txface/swipe", new JSONObject()
                .put("template", template).put("image", toBase64(bitmap))).getString("image"),
                String.valueOf(template)});
    }
}
