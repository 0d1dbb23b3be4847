package com.obroro.mingyao.controller.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obroro.mingyao.util.HexUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to the bike's lock over Bluetooth LE: scans for the lock's MAC, connects, discovers the
 * lock's service, switches its notifications on and writes the 16-byte commands AES/ECB-encrypted
 * with the lock's key. What happens is broadcast (the actions below); a reply arrives as
 * ACTION_BLE_REAL_DATA with extra "data", the reply's bytes in hex, still encrypted (Decrypt).
 * The screens bind it and keep it on App, so one connection serves the unlock and the ride.
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.nokelock..ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nokelock..ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REAL_DATA = "com.nokelock..ACTION_BLE_REAL_DATA";

    /** A scan that has not seen the lock after this long reports outOfTime. */
    private static final long SCAN_PERIOD = 10000;

    /** What the unlock screen hears of the scan and of a connection that never came up. */
    public interface IUnlockFailed {
        /** A connection attempt ended without connecting (GATT status and new state). */
        void unlockFailed(int status, int newState);

        /** There is no scanner (Bluetooth off or missing). */
        void scannerNull();

        /** The scan did not see the lock in time. */
        void outOfTime();

        /** The scan could not run; outOfTime follows when its time is up. */
        void notDiscoverable();

        /** The scan saw the lock: connect now. */
        void findDevice();
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private IUnlockFailed mUnlockFailed;
    private boolean mConnected;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /** Finds the adapter. The scan uses BluetoothLeScanner, so it needs API 21 or later. */
    public boolean initBluetooth(int sdkInt) {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return sdkInt >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter != null;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void setUnlockFailed(IUnlockFailed unlockFailed) {
        mUnlockFailed = unlockFailed;
    }

    public void setmBluetoothDeviceAddress(String address) {
        mBluetoothDeviceAddress = address;
    }

    /** Scans for the MAC set by setmBluetoothDeviceAddress; findDevice() when it is seen. */
    public void startScan() {
        stopScan();
        mScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            report(new Runnable() {
                public void run() {
                    mUnlockFailed.scannerNull();
                }
            });
            return;
        }
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        mScanner.startScan(mScanCallback);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    private final Runnable mScanTimeout = new Runnable() {
        public void run() {
            stopScan();
            if (mUnlockFailed != null) {
                mUnlockFailed.outOfTime();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanner != null && result.getDevice() != null
                    && result.getDevice().getAddress().equalsIgnoreCase(mBluetoothDeviceAddress)) {
                stopScan();
                report(new Runnable() {
                    public void run() {
                        mUnlockFailed.findDevice();
                    }
                });
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            mScanner = null;
            report(new Runnable() {
                public void run() {
                    mUnlockFailed.notDiscoverable();
                }
            });
        }
    };

    /**
     * Connects to the lock. Already connected to that address: the connection is announced
     * again (connected, services discovered) so the caller can go on with it.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        stopScan();
        if (mBluetoothGatt != null && mConnected && address.equalsIgnoreCase(mBluetoothGatt.getDevice().getAddress())) {
            broadcast(ACTION_GATT_CONNECTED, null);
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            return true;
        }
        close();
        mBluetoothDeviceAddress = address;
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address.toUpperCase())
                .connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /** Drops a connection attempt that has not connected (before trying again). */
    public void closeTempt() {
        if (mBluetoothGatt != null && !mConnected) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
    }

    /** Writes one 16-byte command, encrypted with key, to the lock's write characteristic. */
    public boolean writeCharacteristic(byte[] data, byte[] key) {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SampleGattAttributes.LOCK_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(SampleGattAttributes.LOCK_WRITE);
        byte[] value = aes(Cipher.ENCRYPT_MODE, data, key);
        if (characteristic == null || value == null) {
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** AES/ECB without padding: 16 bytes of a reply, decrypted with the lock's key (null on a bad key). */
    public static byte[] Decrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            if (gatt != mBluetoothGatt) {
                return; // an attempt already dropped
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcast(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!mConnected && status != BluetoothGatt.GATT_SUCCESS) {
                    closeTempt();
                    report(new Runnable() {
                        public void run() {
                            mUnlockFailed.unlockFailed(status, newState);
                        }
                    });
                }
                mConnected = false;
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(SampleGattAttributes.LOCK_SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(SampleGattAttributes.LOCK_NOTIFY);
            if (notify != null) {
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(SampleGattAttributes.CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcast(ACTION_BLE_REAL_DATA, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcast(ACTION_BLE_REAL_DATA, value);
        }
    };

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra("data", HexUtils.bytesToHexString(data));
        }
        sendBroadcast(intent);
    }

    /** The listener is called on the main thread (the screens touch their views there). */
    private void report(final Runnable call) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mUnlockFailed != null) {
                    call.run();
                }
            }
        });
    }
}
