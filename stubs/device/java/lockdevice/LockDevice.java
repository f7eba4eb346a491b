/*
 * Stand-in for the bike's Bluetooth lock (a device) under Robolectric: it plays the lock and the
 * phone's Bluetooth radio, so the app's own BluetoothLeService, LockingActivity and MainActivity
 * talk to it unchanged. Built on Robolectric's ShadowBluetoothAdapter/-Manager/-Device; two custom
 * shadows add what those lack: a scan that finds the lock, and a GATT link whose writes reach the
 * lock and whose answers come back as notifications. Every callback is posted to the main looper,
 * as the real stack delivers them later, never inside the call.
 *
 * Each lock keeps its MAC, AES key, 6-byte password, battery, open/locked state and the token of its
 * current link. Frames are 16 bytes, AES/ECB/NoPadding with the lock's key (as BluetoothLeService.Encrypt):
 *   06 01 ..            token request   -> 06 02 07 t0 t1 t2 t3 (a fresh token for this link)
 *   05 0E 01 01 token   state query     -> 05 0F 01 01 locked / 05 0F 01 00 open (wrong token: no answer)
 *   05 01 06 pwd6 token unlock          -> 05 02 01 00 opened / 05 02 01 01 wrong password or token
 *   02 01 01 01 token   battery query   -> 02 02 01 battery / 02 02 01 FF wrong token
 *   closed by hand                      -> 05 08 01 00 (sent only while the app is connected)
 *
 * Tests and the start host: @Config(shadows = {LockDevice.ShadowLockGatt.class, LockDevice.ShadowLockScanner.class}),
 * then add(...), setAdapterEnabled(...), closeByHand(...), isOpen(...), reset(). Call them on the main (test) thread.
 * The lock's own link to the server (a network unlock): openByServer(mac) opens it, and serverLink hears its closing.
 */
package lockdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obroro.baolun.controller.bluetooth.SampleGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LockDevice {
    /** Status of a link lost because the phone's Bluetooth went off (HCI "connection timeout"). */
    private static final int LINK_LOST = 8;
    /** Advertising data: flags, then the 16-bit service UUID FEE7 of SampleGattAttributes.bltServerUUID. */
    private static final byte[] ADVERT = {2, 1, 6, 3, 3, (byte) 0xE7, (byte) 0xFE};
    private static final Map<String, LockDevice> LOCKS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The lock's own link to the server: told (MAC, battery) when a lock that the server opened is closed by hand. */
    public static BiConsumer<String, Integer> serverLink;

    private final String mac;
    private final byte[] key;
    private final byte[] password;
    private int battery;
    private boolean open;
    private byte[] token;           // token of the current link, null before a token request
    private BluetoothGatt gatt;     // the app's connected GATT client, null when not connected
    private boolean notifying;      // the app asked for notifications on the read characteristic
    private boolean byServer;       // opened by the server over the lock's own link (a network unlock)

    private LockDevice(String mac, byte[] key, byte[] password, int battery) {
        this.mac = mac;
        this.key = key.clone();
        this.password = password.clone();
        this.battery = battery;
    }

    /** A lock in range, locked, with the MAC, AES key, password bytes and battery (0-100) the server's seed gives its bike. */
    public static void add(String mac, byte[] key, byte[] password, int battery) {
        LOCKS.put(mac, new LockDevice(mac, key, password, battery));
    }

    /** Closes the lock by hand (mac null: the one open lock) and tells a connected app; false if there is no such lock or it was not open. */
    public static boolean closeByHand(String mac, int battery) {
        LockDevice lock = null;
        for (LockDevice l : LOCKS.values()) {
            if (mac != null ? !l.mac.equals(mac) : !l.open) continue;
            if (lock != null) return false; // two open locks: the caller must say which
            lock = l;
        }
        if (lock == null || !lock.open) return false;
        lock.open = false;
        lock.battery = battery;
        lock.later(lock.gatt, frame(0x05, 0x08, 0x01, 0x00));
        if (lock.byServer && serverLink != null) serverLink.accept(lock.mac, battery);
        lock.byServer = false;
        return true;
    }

    /** The server opens the lock over the lock's own link (a network unlock). */
    public static void openByServer(String mac) {
        LockDevice lock = LOCKS.get(mac);
        if (lock == null) return;
        lock.open = true;
        lock.byServer = true;
    }

    public static boolean isOpen(String mac) {
        LockDevice lock = LOCKS.get(mac);
        return lock != null && lock.open;
    }

    /** The phone's Bluetooth on (connectable and discoverable, scan mode 23, as BluetoothLeService.connect needs) or off (links drop). */
    public static void setAdapterEnabled(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
            adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            return;
        }
        adapter.disable();
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        for (LockDevice lock : LOCKS.values()) {
            final BluetoothGatt lost = lock.gatt;
            if (lost == null) continue;
            lock.drop();
            post(new Runnable() {
                @Override
                public void run() {
                    callback(lost).onConnectionStateChange(lost, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    /** Forgets every lock and link. */
    public static void reset() {
        LOCKS.clear();
        ShadowBluetoothManager.reset();
    }

    /** The lock's answer to a frame the app wrote, or null for none (undecryptable or unknown frame, or a state query with a wrong token). */
    private byte[] answer(byte[] written) {
        byte[] p = aes(Cipher.DECRYPT_MODE, written);
        if (p == null) return null;
        if (p[0] == 0x06 && p[1] == 0x01) {
            token = new byte[4];
            RANDOM.nextBytes(token);
            return frame(0x06, 0x02, 0x07, token[0], token[1], token[2], token[3]);
        }
        if (p[0] == 0x05 && p[1] == 0x0E) return tokenAt(p, 4) ? frame(0x05, 0x0F, 0x01, open ? 0x00 : 0x01) : null;
        if (p[0] == 0x05 && p[1] == 0x01) {
            boolean ok = tokenAt(p, 9) && Arrays.equals(Arrays.copyOfRange(p, 3, 3 + password.length), password);
            if (ok) open = true;
            return frame(0x05, 0x02, 0x01, ok ? 0x00 : 0x01);
        }
        if (p[0] == 0x02 && p[1] == 0x01) return frame(0x02, 0x02, 0x01, tokenAt(p, 4) ? battery : 0xFF);
        return null;
    }

    private boolean tokenAt(byte[] p, int at) {
        return token != null && Arrays.equals(Arrays.copyOfRange(p, at, at + 4), token);
    }

    /** Sends the frame, encrypted, as a notification of the read characteristic, if the link is still up then. */
    private void later(final BluetoothGatt link, final byte[] plain) {
        if (link == null || plain == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = link.getService(SampleGattAttributes.bltServerUUID);
                if (gatt != link || !notifying || service == null) return;
                BluetoothGattCharacteristic read = service.getCharacteristic(SampleGattAttributes.readDataUUID);
                byte[] value = aes(Cipher.ENCRYPT_MODE, plain);
                read.setValue(value);
                callback(link).onCharacteristicChanged(link, read, value); // as the framework does; it calls the 2-argument form
            }
        });
    }

    private void drop() {
        gatt = null;
        token = null;
        notifying = false;
        syncManager();
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return data != null && data.length == 16 ? cipher.doFinal(data) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] frame(int... bytes) {
        byte[] f = new byte[16];
        for (int i = 0; i < bytes.length; i++) f[i] = (byte) bytes[i];
        return f;
    }

    private static LockDevice lockOf(BluetoothGatt gatt) {
        return LOCKS.get(gatt.getDevice().getAddress());
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** BluetoothManager.getConnectionState (BluetoothLeService.isConnected) reads Robolectric's list of connected devices. */
    private static void syncManager() {
        ShadowBluetoothManager.reset();
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        for (LockDevice lock : LOCKS.values())
            if (lock.gatt != null)
                ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, lock.gatt.getDevice());
    }

    /** The lock's GATT server as the app's client sees it: connect, discovery, notifications, writes. */
    @Implements(BluetoothGatt.class)
    public static class ShadowLockGatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt real;
        private boolean served;

        @Implementation
        protected boolean connect() {
            final LockDevice lock = lockOf(real);
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) return false;
            if (lock == null || lock.gatt == real) return true; // out of range: the request just waits
            post(new Runnable() {
                @Override
                public void run() {
                    if (isClosed() || !BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
                    lock.gatt = real;
                    lock.token = null;
                    lock.notifying = false;
                    syncManager();
                    ShadowLockGatt.super.connect();
                }
            });
            return true;
        }

        @Implementation
        protected boolean discoverServices() {
            final LockDevice lock = lockOf(real);
            if (lock == null || lock.gatt != real) return false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (lock.gatt != real) return;
                    if (!served) addDiscoverableService(lockService());
                    served = true;
                    ShadowLockGatt.super.discoverServices();
                }
            });
            return true;
        }

        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            LockDevice lock = lockOf(real);
            if (lock == null || lock.gatt != real || !SampleGattAttributes.readDataUUID.equals(characteristic.getUuid())) return false;
            lock.notifying = enable;
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final LockDevice lock = lockOf(real);
            int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            if (lock == null || lock.gatt != real || (characteristic.getProperties() & writable) == 0 || characteristic.getValue() == null)
                return false;
            final byte[] written = characteristic.getValue().clone();
            post(new Runnable() {
                @Override
                public void run() {
                    if (lock.gatt != real) return;
                    getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
                    lock.later(real, lock.answer(written));
                }
            });
            return true;
        }

        @Implementation
        protected void disconnect() {
            LockDevice lock = lockOf(real);
            if (lock == null || lock.gatt != real) return;
            lock.drop();
            post(new Runnable() {
                @Override
                public void run() {
                    getGattCallback().onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }

        /** close() ends the link without a callback, as on a phone. */
        @Implementation
        protected void close() {
            super.close();
            LockDevice lock = lockOf(real);
            if (lock != null && lock.gatt == real) lock.drop();
        }

        private static BluetoothGattService lockService() {
            BluetoothGattService service = new BluetoothGattService(SampleGattAttributes.bltServerUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.writeDataUUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(SampleGattAttributes.readDataUUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            read.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(read);
            return service;
        }
    }

    /** A BLE scan finds every lock in range that is not connected, while the phone's Bluetooth is on. */
    @Implements(BluetoothLeScanner.class)
    public static class ShadowLockScanner extends ShadowBluetoothLeScanner {
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
            super.startScan(filters, settings, callback);
            for (final LockDevice lock : LOCKS.values()) {
                if (lock.gatt != null) continue;
                final ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac),
                        ScanRecord.parseFromBytes(ADVERT), -60, SystemClock.elapsedRealtimeNanos());
                boolean match = filters == null || filters.isEmpty();
                for (int i = 0; !match && i < filters.size(); i++) match = filters.get(i).matches(result);
                if (!match) continue;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && lock.gatt == null && getScanCallbacks().contains(callback))
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }
}
