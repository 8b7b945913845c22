/*
 * Connects a web page shown in GeckoView to a Bluetooth LE UART service. onCreate binds
 * UartService and registers one receiver twice: locally for the service's GATT broadcasts and
 * system-wide for adapter on/off changes. The receiver turns connection changes and incoming
 * device data into log lines and UI updates for the page through mSendToJs. Page requests reach
 * handleMessage, keyed by a "title". They start device selection, toggle the link, write the clock
 * or calibration values, or request a read. onActivityResult completes device selection by calling
 * connect. mService stays null until the binding arrives, and mDevice stays null until a device is
 * picked.
 */
package com.veltero.v56.helloworld;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.veltero.v56.helloworld.utils.BTSTATE;
import com.veltero.v56.helloworld.utils.Helper;
import com.veltero.v56.helloworld.utils.SEND_JS_DATA_TYPE;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.mozilla.gecko.util.EventCallback;
import org.mozilla.gecko.util.GeckoBundle;

public class MainActivity extends MainActivityHelper {
    private final static String LOGTAG = "MainActivity";

    public static final String TAG = "MainUI";

    /**
     * Request codes that tell the two startActivityForResult callers apart in onActivityResult.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Set to connected or disconnected only by the GATT connect and disconnect broadcasts.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Null until onServiceConnected runs, and again after the service disconnects or the activity
     * is destroyed, so callers check it first.
     */
    private UartService mService = null;
    /**
     * Assigned only in onActivityResult once the user has picked a device.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;


    private static final int STATE_OFF = 10;
    private static final int UART_PROFILE_READY = 10;
    private static final int UART_PROFILE_CONNECTED = 20;
    /**
     * Only UART_PROFILE_CONNECTED and UART_PROFILE_DISCONNECTED are ever stored in mState here.
     */
    private static final int UART_PROFILE_DISCONNECTED = 21;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        service_init();


    }

    //UART service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The binder is cast to UartService.LocalBinder, which only works while the service runs
        // in this process.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mSendToJs.log("mServiceConnection: onServiceConnected <br/>");

            mService = ((UartService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);

            // If the service cannot set up Bluetooth, the activity closes itself.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        // The link is dropped before the reference is cleared, so nothing uses the lost service
        // afterwards.
        public void onServiceDisconnected(ComponentName classname) {
            mService.disconnect();
            mService = null;
        }
    };

    private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        // One receiver serves both registrations, so each action is tested in turn without else;
        // only one test matches a given intent.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The ERROR default matches no case, so a missing extra logs nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mSendToJs.log("BroadReceiver: STATE OFF <br/>");
                        Log.d(LOGTAG, "onReceive: STATE OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mSendToJs.log("BroadReceiver: STATE TURNING OFF <br/>");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mSendToJs.log("BroadReceiver: STATE ON <br/>");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mSendToJs.log("BroadReceiver: STATE TURNING ON <br/>");
                        break;
                }
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }

            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                // Posted to the UI thread so page updates and the mState write happen there;
                // mDevice was set before connect was called.
                runOnUiThread(new Runnable() {
                    public void run() {
                        String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                        Log.d(TAG, "UART_CONNECT_MSG");

                        mSendToJs.UpdateHtmlUI(BTSTATE.BT_CONNECTED);
                        // Device names are HTML-escaped because the log text is inserted as HTML.
                        mSendToJs.log("[" + currentDateTimeString + "]蓝牙  " + htmlText(mDevice.getName()) + " 已连接. <br/>");
                        mState = UART_PROFILE_CONNECTED;
                    }
                });
            }

            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                        Log.d(TAG, "UART_DISCONNECT_MSG");
                        mSendToJs.UpdateHtmlUI(BTSTATE.BT_DISCONNECTED);
                        mSendToJs.log("[" + currentDateTimeString + "]蓝牙  " + htmlText(mDevice.getName()) + " 已断开. <br/>");
                        mState = UART_PROFILE_DISCONNECTED;
                        // The service is closed only when a device had been chosen.
                        if (mDevice != null) {
                            mService.close();
                        }
                    }
                });
            }


            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if(mDevice!=null) {
                    // Notifications are enabled first, then the secs-per-minute value is read; its
                    // answer comes back as ACTION_DATA_AVAILABLE carrying
                    // ADJUST_SECS_PER_MINU_DATA.
                    mService.enableTXNotification();
                    mService.readTXCharacteristic(UartService.ADJUST_SECS_PER_MINU_UUID);
                }
            }


            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // If EXTRA_DATA is absent, new String throws, and the catch only logs
                            // it.
                            String text = new String(txValue, "UTF-8");
                            String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());

                            mSendToJs.log("[" + currentDateTimeString + "] RX: " + htmlText(text) + "<br/>");

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                final byte[] txValueAdjustTemperature = intent.getByteArrayExtra(UartService.ADJUST_TEMPERATURE_DATA);

                // Only the first byte is forwarded, as a signed number; for example 0xFE becomes
                // "-2".
                if ((txValueAdjustTemperature != null) && (txValueAdjustTemperature.length > 0)) {
                    mSendToJs.DataToJs(SEND_JS_DATA_TYPE.SJDT_ADJ_TEMPERATURE, "" + txValueAdjustTemperature[0]);
                }

                final byte[] txValueAdjustSecsPerMinu = intent.getByteArrayExtra(UartService.ADJUST_SECS_PER_MINU_DATA);
                if (txValueAdjustSecsPerMinu != null) {
                    try {
                        if (txValueAdjustSecsPerMinu.length > 0) {
                            // Any exception from Helper.byteArray2Float is logged, and nothing is
                            // sent to the page.
                            float fAdjSecPerMin = Helper.byteArray2Float(txValueAdjustSecsPerMinu);
                            mSendToJs.DataToJs(SEND_JS_DATA_TYPE.SJDT_ADJ_SEC_PER_MIN, "" + fAdjSecPerMin);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        try {
            // If the local unregister throws, the system one is skipped; either failure is only
            // logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUARTStatusChangeReceiver);
            unregisterReceiver(mUARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        // The activity unbinds first, then stops the service if the binding ever arrived.
        unbindService(mServiceConnection);
        // mService is still null when the activity goes before its binding arrives.
        if (mService != null) {
            mService.stopSelf();
        }
        mService = null;

    }



    /*For service*/
    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        // The binding completes later in onServiceConnected, so mService stays null for a while
        // after onCreate.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        // The adapter's state changes are system broadcasts, which LocalBroadcastManager never sees.
        registerReceiver(mUARTStatusChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    /**
     * The GATT actions listed here arrive through LocalBroadcastManager, which is where
     * UartService's broadcasts are received.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    private static String htmlText(String s) {
        // String.valueOf turns null into "null" before escaping, so a device without a name shows
        // as "null"; "<a>" becomes "&lt;a&gt;".
        return TextUtils.htmlEncode(String.valueOf(s));
    }


    @Override
    public void handleMessage(String event, GeckoBundle message, EventCallback callback) {
        // The page sends "GeckoView:RequestJava" with a "title" that selects the action and an
        // optional "message" argument. Each matched title ends in break, so at most one runs;
        // unknown titles reach the final break and do nothing.
        switch (event) {
            case "GeckoView:RequestJava":
                String sTitle = message.getString("title");

                // Acts as a toggle: it picks a device when the service is bound and not connected,
                // and otherwise disconnects.
                if (sTitle.equals("java_conn_bt")) {

                    // Null on devices without Bluetooth, which ends the request.
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (mBtAdapter == null) {
                        mSendToJs.log("err, Bluetooth is not available ");
                        break;
                    }
                    if (!mBtAdapter.isEnabled()) {
                        Log.d(LOGTAG, "enableDisableBT: enabling BT.");

                        try {
                            // This request returns at once, so the isEnabled check below usually
                            // still sees Bluetooth off and the user must ask again; its result
                            // reaches onActivityResult's REQUEST_ENABLE_BT case.
                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                        } catch (Exception ignore) {
                            mSendToJs.log("请手动开启手机位置信息权限, Android升级到6.0后,BLE蓝牙的扫描,需要手机定位信息 <br/>");
                        }
                    }

                    if (mBtAdapter.isEnabled()) {
                        // bOpenBT stays false while the service is unbound, so that case takes the
                        // disconnect branch.
                        Boolean bOpenBT = false;
                        if (mService != null && mService.getBluetoothState() != BTSTATE.BT_CONNECTED) {
                            bOpenBT = true;
                        }

                        if (bOpenBT) {
                            mSendToJs.log("");
                            mSendToJs.log("连接蓝牙...!<br/>");
                            Intent newIntent = new Intent(this, DeviceListActivity.class);
                            // The chosen address comes back in onActivityResult under
                            // REQUEST_SELECT_DEVICE.
                            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                        } else {
                            //Disconnect button pressed
                            if (mDevice != null) {
                                mService.disconnect();
                                mService.close();
                            }
                            mSendToJs.UpdateHtmlUI(BTSTATE.BT_DISCONNECTED);
                            mSendToJs.log("取消蓝牙连接...<br/>");
                        }
                    }

                    break;
                }

                if (sTitle.equals("sync_phoneClock_to_epd")){
                    if (mService != null && mService.getBluetoothState() == BTSTATE.BT_CONNECTED) {
                        // Despite the name, this holds milliseconds until the division below.
                        long lSecsSince1970 = System.currentTimeMillis();

                        TimeZone tz = TimeZone.getDefault();
                        // The displayed time uses the same 500 ms shift, so it matches the rounded
                        // value sent.
                        String currentDateTimeString = DateFormat.getTimeInstance().format(new Date(lSecsSince1970 + 500));

                        // Adding 500 ms before the integer division rounds to the nearest second.
                        // getOffset includes daylight saving. For example 1000000499500 + 500 +
                        // 28800000 (UTC+8) gives 1000028800 seconds.
                        lSecsSince1970 += 500;
                        lSecsSince1970 += tz.getOffset(lSecsSince1970);

                        lSecsSince1970 /= 1000;


                        // local time in seconds, little-endian
                        byte[] value = new byte[4];

                        // Each cast keeps the low 8 bits. 1000028800 is 0x3B9B3A80, so the bytes
                        // are 0x80, 0x3A, 0x9B, 0x3B; bits above 32 are dropped.
                        value[0] = (byte)lSecsSince1970;
                        value[1] = (byte)(lSecsSince1970>>>8);
                        value[2] = (byte)(lSecsSince1970>>>16);
                        value[3] = (byte)(lSecsSince1970>>>24);

                        mService.writeRXCharacteristic(UartService.RX_CHAR_UUID, value);
                        mSendToJs.log("墨水屏时钟已成功更新时间为: " + currentDateTimeString + "<br/>");
                    } else {
                        mSendToJs.log("需要连接蓝牙<br/>");
                    }

                        break;
                }

                if (sTitle.equals("java_close_bt")) {

                    if (mService != null && mService.getBluetoothState() == BTSTATE.BT_CONNECTED) {
                        byte[] value = new byte[1];

                        // The single command byte written to the EPD command characteristic.
                        value[0] = 0x10;

                        mService.writeRXCharacteristic(UartService.EPD_CMD_CHAR_UUID, value);
                        break;
                    } else {
                        mSendToJs.log("需要连接蓝牙<br/>");
                        break;
                    }
                }

                if (sTitle.equals("adjust_secs_per_minute")) {
                    if (mService != null && mService.getBluetoothState() == BTSTATE.BT_CONNECTED) {
                        String secMin = message.getString("message");
                        // Text that does not parse is reported, and nothing is written to the device.
                        float fSecsPerMin = 0;
                        try {
                            // For example, "1.5" parses to 1.5f. The bytes come from
                            // Helper.float2ByteArray, and replies are decoded with
                            // Helper.byteArray2Float in the receiver.
                            fSecsPerMin = Float.parseFloat(secMin);
                        } catch (NumberFormatException ignore) {
                            mSendToJs.log("墨水屏时钟校准值无效<br/>");
                            break;
                        }

                        byte[] byteSecMin = Helper.float2ByteArray(fSecsPerMin);

                        mService.writeRXCharacteristic(UartService.ADJUST_SECS_PER_MINU_UUID, byteSecMin);

                        mSendToJs.log("墨水屏时钟已成功校准<br/>");
                    } else {
                        mSendToJs.log("需要连接蓝牙<br/>");
                    }
                    break;
                }


                if (sTitle.equals("adjust_temperature")) {
                    if (mService != null && mService.getBluetoothState() == BTSTATE.BT_CONNECTED) {
                        String temperature = message.getString("message");
                        // Byte.parseByte accepts only -128 to 127; out-of-range text such as "200"
                        // fails, is reported, and nothing is sent.
                        byte nTemperature = 0;
                        try {
                            nTemperature = Byte.parseByte(temperature);
                        } catch (NumberFormatException ignore) {
                            mSendToJs.log("墨水屏温度校准值无效<br/>");
                            break;
                        }

                        byte[] bytes = new byte[1];
                        bytes[0] = nTemperature;

                        mService.writeRXCharacteristic(UartService.ADJUST_TEMPERATURE_UUID, bytes);

                        mSendToJs.log("墨水屏温度已成功校准<br/>");
                    } else {
                        mSendToJs.log("需要连接蓝牙<br/>");
                    }
                    break;
                }

                if (sTitle.equals("get_temperature_offset")) {
                    if (mService != null && mService.getBluetoothState() == BTSTATE.BT_CONNECTED) {
                        try {
                            // The value arrives later as ACTION_DATA_AVAILABLE with
                            // ADJUST_TEMPERATURE_DATA, and the receiver forwards its first byte to
                            // the page.
                            mService.readTXCharacteristic(UartService.ADJUST_TEMPERATURE_UUID);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        mSendToJs.log("需要连接蓝牙<br/>");
                    }
                    break;
                }

                // Reached by any title that matched none of the branches above.
                break;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_SELECT_DEVICE:
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The device list returns the address under the EXTRA_DEVICE key.
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

                    mSendToJs.log("蓝牙  " + htmlText(mDevice.getName()) + " 连接中 ... <br/>");
                    mSendToJs.log("设备地址: " + htmlText(deviceAddress) + "<br/>");
                    // Connecting is asynchronous; success is reported by the ACTION_GATT_CONNECTED
                    // broadcast, which sets mState.
                    mService.connect(deviceAddress);
                } else
                {
                    mSendToJs.log("用户已取消<br/>");
                    // A cancelled pick resets the page to disconnected.
                    mSendToJs.UpdateHtmlUI(BTSTATE.BT_DISCONNECTED);
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    mSendToJs.log("Bluetooth has turned on ");

                } else {
                    // User did not enable Bluetooth or an error occurred
                    mSendToJs.log("Problem in BT Turning ON ");
                    // Declining to turn Bluetooth on closes the activity.
                    finish();
                }
                break;

            default:
                break;
        }
    }


}
