/*
 * Stores each key's value as one file in a fixed cache subfolder, one shared instance per folder
 * path. Every put overload turns its value into bytes, a String as UTF-8 or an object by Java
 * serialization, and then ends in the synchronized byte put, which writes an 8-byte deadline
 * followed by the bytes. Every get overload reads through the synchronized getAsBinary, which
 * checks the deadline and deletes expired files before turning the bytes back into a String or
 * object. A null value passed to put removes the key, and read failures return null instead of
 * throwing.
 */
package com.obroro.baolun.pref;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 简单的文件缓存：每个键一个文件，放在应用缓存目录的ACache下。
 * 文件开头是失效时间(毫秒，0表示不失效)，后面是内容；过期的内容读出时删除。
 * saveTime的单位是秒。
 */
public class ACache {
    /**
     * Keyed by the absolute folder path, so every get() for the same Context cache folder returns
     * the same instance and the synchronized methods then exclude each other.
     */
    private static final HashMap<String, ACache> instances = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    /**
     * Lookup and insert happen together under the map's lock, so two threads cannot each create an
     * instance for the same folder.
     */
    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        synchronized (instances) {
            ACache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Passes -1, which the byte put turns into deadline 0, meaning the entry never expires.
     */
    public void put(String key, String value) {
        put(key, value, -1);
    }

    /**
     * A String argument picks this overload over the Serializable one, because String is the more
     * specific type; such a value must be read back with getAsString, since getAsObject on UTF-8
     * text fails to deserialize and returns null.
     */
    public void put(String key, String value, int saveTime) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            // UTF-8 is always supported, so the IOException branch is only there to satisfy the
            // checked exception.
            put(key, value.getBytes("UTF-8"), saveTime);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void put(String key, Serializable value) {
        put(key, value, -1);
    }

    /**
     * Stores the object's Java serialized form; reading it back needs the same class with a
     * matching serialVersionUID.
     */
    public void put(String key, Serializable value, int saveTime) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing the stream flushes its buffered bytes; taking toByteArray before this could
            // miss the tail of the data.
            out.close();
            put(key, bytes.toByteArray(), saveTime);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void put(String key, byte[] value) {
        put(key, value, -1);
    }

    /**
     * The final step of every put, synchronized so a concurrent getAsBinary never reads a
     * half-written file through this instance.
     */
    public synchronized void put(String key, byte[] value, int saveTime) {
        if (value == null) {
            remove(key);
            return;
        }
        // Creates the folder on first write; it may also have been cleared by the system since the
        // last write.
        dir.mkdirs();
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)));
            // A negative saveTime stores 0, meaning no expiry; otherwise the deadline is now plus
            // saveTime seconds, e.g. saveTime 60 at 1000000 ms gives 1060000. The 1000L makes the
            // multiply a long, so 3000000 seconds gives 3000000000 instead of overflowing int. A
            // saveTime of 0 stores the current time, so the entry is expired on any later read.
            out.writeLong(saveTime < 0 ? 0 : System.currentTimeMillis() + saveTime * 1000L);
            out.write(value);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized byte[] getAsBinary(String key) {
        File file = file(key);
        if (!file.exists())
            return null;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // The first 8 bytes are the deadline written by put; a file shorter than that
                // makes readLong throw EOFException, which ends in the null return below.
                long deadline = in.readLong();
                // The payload is the file length minus the 8-byte header, e.g. a 20-byte file
                // yields 12 value bytes.
                byte[] value = new byte[(int) file.length() - 8];
                in.readFully(value);
                // Expiry is checked only on read; the file is deleted then and null is returned,
                // so expired files stay on disk until someone reads them.
                if (deadline != 0 && System.currentTimeMillis() > deadline) {
                    file.delete();
                    return null;
                }
                return value;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any read failure counts as a missing entry.
            return null;
        }
    }

    /**
     * Not synchronized itself, but the file read goes through the synchronized getAsBinary.
     */
    public String getAsString(String key) {
        byte[] value = getAsBinary(key);
        try {
            return value == null ? null : new String(value, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Catches Exception, so a missing class, a changed class or non-serialized bytes all return
     * null; callers must cast the result.
     */
    public Object getAsObject(String key) {
        byte[] value = getAsBinary(key);
        if (value == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when no file existed for the key.
     */
    public synchronized boolean remove(String key) {
        return file(key).delete();
    }

    /**
     * The file name is the decimal hashCode of the key, so keys with equal hash codes share one
     * file; for example "Aa" and "BB" both hash to 2112. A null key throws NullPointerException
     * here.
     */
    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }
}
