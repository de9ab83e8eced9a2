/*
 * A small file-backed key/value cache: each key is one file in the app's files/ACache folder,
 * holding its value written with Java serialization. get(Context) gives one instance per folder;
 * the static helpers reach it through the application context.
 */
package com.bridavia.arcamera.utils;

import android.content.Context;

import com.bridavia.arcamera.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ACache {
    private static final Map<String, ACache> sInstances = new HashMap<>();
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public static ACache get(Context context) {
        File dir = new File(context.getFilesDir(), "ACache");
        synchronized (sInstances) {
            ACache cache = sInstances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                sInstances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Strings, booleans and longs arrive boxed, so this one method stores every kind of value.
     */
    public synchronized void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDir, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key was never stored or its file cannot be read.
     */
    public synchronized Object getAsObject(String key) {
        File file = new File(mDir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like getAsObject, a missing key gives null (the "ClientId" and "lastTime" callers test for
     * it). The flags read with a plain boolean cast, "isLogin" and "isPrivacy", are written on the
     * first start by BaseApplication.initACacheData and kept since.
     */
    public static Object staticGet(String key) {
        return get(BaseApplication.getContext()).getAsObject(key);
    }

    public static Object staticGet(String key, Object def) {
        Object value = staticGet(key);
        return value == null ? def : value;
    }

    public static void staticPut(String key, Serializable value) {
        get(BaseApplication.getContext()).put(key, value);
    }
}
