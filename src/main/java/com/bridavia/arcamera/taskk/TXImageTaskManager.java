/*
 * Holds one input and one output Bitmap in static fields, which are shared process-wide. Setters
 * store the reference they are given, and getters return whatever was last stored.
 */
package com.bridavia.arcamera.taskk;

import android.graphics.Bitmap;

public class TXImageTaskManager {


    private static Bitmap inBitmap;
    private static Bitmap outBitmap;

    public static void setInBitmap(Bitmap bitmap){
        TXImageTaskManager.inBitmap = bitmap;
    }
    public static void setOutBitmap(Bitmap bitmap){
        TXImageTaskManager.outBitmap = bitmap;
    }

    public static Bitmap getInBitmap(){
       return inBitmap;
    }
    public static  Bitmap getOutBitmap(){
       return outBitmap;
    }






}
