/*
 * Stores small values on disk, one file per key under the ACache folder of the app's cache
 * directory. get returns one shared instance. String and Serializable writes become bytes and go
 * through the synchronized byte-array put, and every read goes through the synchronized
 * getAsBinary, so file access is serialized on the instance. A write error surfaces as
 * RuntimeException, while a read error returns null.
 */
package com.obroro.mingyao.pref;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 小数据的文件缓存：每个键一个文件，放在应用缓存目录的 ACache 下。
 * 值可以是字符串、字节数组或可序列化对象；存 null 等于删除。
 */
public class ACache {

    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "ACache");
        // Creates the instance on the first call, or anew when the resolved cache path differs
        // from the one held.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new ACache(dir);
        }
        return instance;
    }

    private File file(String key) {
        // The file name is the decimal hashCode of the key; for example, "a" gives file "97", and
        // negative hashes give names like "-5". A null key throws NullPointerException.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        // The conditional's type is byte[], so a null string reaches put(String, byte[]) and
        // removes the key.
        put(key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void put(String key, byte[] value) {
        if (value == null) {
            remove(key);
            return;
        }
        // Recreates the folder in case it was deleted after construction, for example when the
        // system clears the cache.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Serializes outside the lock, then writes through the synchronized byte-array put.
        put(key, bytes.toByteArray());
    }

    public synchronized byte[] getAsBinary(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public String getAsString(String key) {
        byte[] data = getAsBinary(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** 读出用 put(String, Serializable) 存的对象；用 put(String, String) 存的返回该字符串；键不存在时返回 null */
    public Object getAsObject(String key) {
        byte[] data = getAsBinary(key);
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false when no file exists for the key.
        return file(key).delete();
    }
}
