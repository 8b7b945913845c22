/*
 * Bound service that owns the one GATT link to the clock and reports on it through
 * LocalBroadcastManager. A client binds, gets the service from LocalBinder, calls initialize and
 * then connect with an address. The GATT callback then updates mState, starts service discovery
 * once connected, and turns reads and notifications into ACTION_DATA_AVAILABLE broadcasts. Writes,
 * reads and notification setup all find their characteristic through getCharacteristic. When the
 * link or characteristic is missing, that lookup broadcasts DEVICE_DOES_NOT_SUPPORT_UART. close
 * releases the link and resets the state, so a later call finds no link.
 */
package com.veltero.v56.helloworld;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veltero.v56.helloworld.utils.BTSTATE;

import java.util.UUID;

/**
 * Holds the GATT link to the e-paper clock and broadcasts its events to MainActivity.
 */
public class UartService extends Service {
    private final static String TAG = "UartService";

    /**
     * Standard Client Characteristic Configuration descriptor; enableTXNotification writes it to
     * turn on notifications from TX.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID EPD_CMD_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID ADJUST_SECS_PER_MINU_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID ADJUST_TEMPERATURE_UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e");

    public final static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public final static String ADJUST_TEMPERATURE_DATA = "com.nordicsemi.nrfUART.ADJUST_TEMPERATURE_DATA";
    public final static String ADJUST_SECS_PER_MINU_DATA = "com.nordicsemi.nrfUART.ADJUST_SECS_PER_MINU_DATA";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only by the connection callback and by close, and read through getBluetoothState.
     */
    private BTSTATE mState = BTSTATE.BT_DISCONNECTED;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance through
         * the binder.
         */
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, change nothing and broadcast
            // nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mState = BTSTATE.BT_CONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // The discoverServices call sits inside the log message, so it runs whenever the
                // link connects. Deleting this line would stop discovery and with it
                // ACTION_GATT_SERVICES_DISCOVERED.
                Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mState = BTSTATE.BT_DISCONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners waiting for services hear
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without a broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive here after enableTXNotification has run, with no status to
            // check.
            broadcastData(characteristic);
        }
    };

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // The value goes under the extra that MainActivity's receiver reads for that characteristic.
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        // Example: a read of ADJUST_SECS_PER_MINU_UUID goes under ADJUST_SECS_PER_MINU_DATA, and a
        // TX notification falls through to EXTRA_DATA. Each data broadcast carries exactly one of
        // the three extras.
        String extra = ADJUST_TEMPERATURE_UUID.equals(uuid) ? ADJUST_TEMPERATURE_DATA
                : ADJUST_SECS_PER_MINU_UUID.equals(uuid) ? ADJUST_SECS_PER_MINU_DATA : EXTRA_DATA;
        broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(extra, characteristic.getValue()));
    }

    public boolean initialize() {
        // getDefaultAdapter returns null where the device has no Bluetooth. A false result means
        // connect must not be called.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public void connect(String address) {
        // Needs initialize to have set mBluetoothAdapter. autoConnect is false, so this is a
        // direct connection attempt, and the outcome arrives later in onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks to drop the link; the GATT object stays until close, and
            // STATE_DISCONNECTED arrives through the callback.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so every later write, read or notification request goes to the no-link
            // branch of getCharacteristic.
            mBluetoothGatt = null;
        }
        // Reset even when there was no link, because close may run before any disconnect callback.
        mState = BTSTATE.BT_DISCONNECTED;
    }

    public BTSTATE getBluetoothState() {
        return mState;
    }

    // The characteristic of the UART service; where the clock lacks it, DEVICE_DOES_NOT_SUPPORT_UART.
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // A missing link, a missing UART service and a missing characteristic all end in the same
        // null and the same broadcast.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = getCharacteristic(TX_CHAR_UUID);
        if (txChar != null) {
            // Notifications need both this local switch and the CCCD write below. The local switch
            // only routes them to onCharacteristicChanged.
            mBluetoothGatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The write tells the clock to send notifications.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeRXCharacteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic != null) {
            characteristic.setValue(value);
            // The write runs asynchronously and its accepted flag is not checked, so a refused
            // write goes unreported.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void readTXCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic != null) {
            // The value comes back later through onCharacteristicRead and broadcastData, not from
            // this call.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }
}
