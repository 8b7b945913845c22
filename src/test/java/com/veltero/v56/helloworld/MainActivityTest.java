/*
 * Drives MainActivity end to end under Robolectric. setUp binds UartService so that MainActivity's
 * bindService receives this service's binder. It records every Java:Log, Java:UpdateHtmlUI and
 * Java:DataToJs event as one line of text in page. Tests act as the page by dispatching
 * GeckoView:RequestJava with a title and a message, then idle the main looper so that queued work
 * and local broadcasts run. pickClock walks the picker flow and returns the shadow GATT link. On
 * that link tests simulate connection, discovery and notifications, then check the bytes written
 * and the lines the page got.
 */
package com.veltero.v56.helloworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.gecko.EventDispatcher;
import org.mozilla.gecko.GeckoView;
import org.mozilla.gecko.util.GeckoBundle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The app's jobs (../shared/JOBS.md), from MainActivity's start, UartService bound as Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both for the scanned device and for the connection notifications on its link.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * Each entry looks like "Java:UpdateHtmlUI BT_CONNECTED": the event name followed by the
     * bundle's non-null values.
     */
    private final List<String> page = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private UartService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Starts with the adapter on, so a connect request goes to the device picker and not to
        // the enable prompt.
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.setupService(UartService.class);
        // Without this, MainActivity's bindService would not deliver the service instance that the
        // tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        EventDispatcher dispatcher = activity.mGeckoView.getEventDispatcher();
        // Example: a DataToJs bundle with type SJDT_ADJ_SEC_PER_MIN and value 60.5 is recorded as
        // "Java:DataToJs SJDT_ADJ_SEC_PER_MIN 60.5". Keys the bundle lacks are filtered out.
        dispatcher.registerUiThreadListener((event, message, callback) -> page.add(event + " "
                + Stream.of("html", "state", "type", "value").map(message::getString)
                        .filter(Objects::nonNull).collect(Collectors.joining(" "))),
                "Java:Log", "Java:UpdateHtmlUI", "Java:DataToJs");
        // Runs work queued during activity setup before any test starts.
        idle();
    }

    @After
    public void tearDown() {
        // Skips the destroy when the test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, including LocalBroadcastManager deliveries
        // and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void request(String title, String message) {
        GeckoBundle bundle = new GeckoBundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        // Sent on the same dispatcher that MainActivityHelper registered on, just as the page
        // would send it.
        activity.mGeckoView.getEventDispatcher().dispatch("GeckoView:RequestJava", bundle);
        idle();
    }

    private boolean pageGot(String text) {
        // A substring match, so log lines that carry markup such as a trailing <br/> still match.
        return page.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void startsOnTheShippedIndexPage() throws Exception {
        // Here the base_url resource resolves to the app's assets.
        assertEquals("resource://android/assets/index.html", activity.mGeckoView.getUri());
        // open throws if the asset is missing, so this checks that the page actually ships.
        app.getAssets().open("index.html").close();
    }

    @Test
    public void menuOpensAboutMeOnItsShippedPage() throws Exception {
        // Item 0 is the only menu item.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutMe.class.getName(), next.getComponent().getClassName());

        AboutMe about = Robolectric.buildActivity(AboutMe.class, next).setup().get();
        String url = ((GeckoView) about.findViewById(R.id.gecko_view)).getUri();
        assertEquals("resource://android/assets/aboutme.html?xx=467678", url);
        app.getAssets().open("aboutme.html").close();
    }

    @Test
    public void connectWithoutAdapterTellsThePage() {
        // Simulates a device without Bluetooth before the connect request arrives.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        request("java_conn_bt", "");
        assertTrue(pageGot("err, Bluetooth is not available"));
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        request("java_conn_bt", "");
        IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        // Simulates the user accepting the enable prompt.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(pageGot("Bluetooth has turned on"));
    }

    @Test
    public void cancelledPickerSetsThePageDisconnected() {
        request("java_conn_bt", "");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup();
        picker.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());

        // Passes the picker's cancellation on to MainActivity, as Android would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pageGot("用户已取消"));
        assertTrue(pageGot("Java:UpdateHtmlUI BT_DISCONNECTED"));
    }

    /** Picks the clock in DeviceListActivity and returns the GATT link UartService opened to it. */
    private ShadowBluetoothGatt pickClock() {
        request("java_conn_bt", "");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("EPD");
        // The same device is reported twice with different signal strengths. The assertion below
        // checks that the picker shows it only once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup();
        assertEquals(1, picker.get().getListAdapter().getCount());

        // Tapping row 0 sets RESULT_OK with the device address under EXTRA_DEVICE, and that result
        // is then passed on to MainActivity.
        shadowOf(picker.get().getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        picker.destroy();
        // Destroying the picker must stop its scan, leaving no registered scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(pageGot(ADDRESS));
        // The link that UartService.connect opened to this device.
        return shadowOf(shadowOf(device).getBluetoothGatts().get(0));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService uart, UUID uuid, byte[] value) {
        // Read, write and notify properties together let any of UartService's operations use the
        // characteristic.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(value);
        uart.addCharacteristic(c);
        return c;
    }

    /**
     * The same encoding as Helper.float2ByteArray, used both to seed reads and to check writes.
     */
    private static byte[] littleEndianFloat(float f) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
    }

    @Test
    public void clockJobsRunOverTheGattLink() {
        ShadowBluetoothGatt clock = pickClock();
        BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(uart, UartService.RX_CHAR_UUID, null);
        characteristic(uart, UartService.EPD_CMD_CHAR_UUID, null);
        BluetoothGattCharacteristic tx = characteristic(uart, UartService.TX_CHAR_UUID, null);
        // The descriptor starts with no value, so the later assertion proves that
        // enableTXNotification wrote it.
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, 0));
        characteristic(uart, UartService.ADJUST_SECS_PER_MINU_UUID, littleEndianFloat(60.5f));
        // Read as a signed byte, 0xF6 is -10, which the temperature assertions below expect in
        // both directions.
        characteristic(uart, UartService.ADJUST_TEMPERATURE_UUID, new byte[] {(byte) 0xF6});
        clock.addDiscoverableService(uart);

        // connected, services discovered: notifications on, seconds per minute read back
        clock.notifyConnection(ADDRESS);
        idle();
        // A second idle runs work queued by the first, since connection and discovery come in
        // stages.
        idle();
        assertTrue(pageGot("Java:UpdateHtmlUI BT_CONNECTED"));
        assertTrue(pageGot("EPD 已连接"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(UartService.CCCD).getValue());
        assertTrue(pageGot("Java:DataToJs SJDT_ADJ_SEC_PER_MIN 60.5"));

        tx.setValue("hello <b>");
        // A null gatt is fine because UartService's callback never uses it.
        clock.getGattCallback().onCharacteristicChanged((BluetoothGatt) null, tx);
        idle();
        // The notification text reaches the page with its markup escaped.
        assertTrue(pageGot("RX: hello &lt;b&gt;"));

        TimeZone zone = TimeZone.getDefault();
        // on summer time all year, one hour ahead of its raw offset
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 86400000));
        // Expected local seconds: now plus the one-hour summer offset, with 500 ms added so the
        // division rounds. Example: 1000000000400 ms gives (1000000000400 + 500 + 3600000) / 1000
        // = 1000003600.
        long before = (System.currentTimeMillis() + 500 + 3600000) / 1000;
        request("sync_phoneClock_to_epd", "");
        // Restored right away so the altered zone cannot leak into other tests.
        TimeZone.setDefault(zone);
        // The first four written bytes, little-endian, read as an unsigned 32-bit count.
        long written = ByteBuffer.wrap(clock.getLatestWrittenBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        // Time passes between computing before and the write, so the written value may be at most
        // one second later.
        assertTrue(written - (before & 0xFFFFFFFFL) <= 1 && written >= (before & 0xFFFFFFFFL));

        request("java_close_bt", "");
        // The close request writes a single byte to the clock.
        assertArrayEquals(new byte[] {0x10}, clock.getLatestWrittenBytes());

        request("adjust_secs_per_minute", "59.25");
        assertArrayEquals(littleEndianFloat(59.25f), clock.getLatestWrittenBytes());

        request("get_temperature_offset", "");
        // The seeded 0xF6 is read back and shown to the page as -10.
        assertTrue(pageGot("Java:DataToJs SJDT_ADJ_TEMPERATURE -10"));

        request("adjust_temperature", "-10");
        // Writing -10 produces that same single byte.
        assertArrayEquals(new byte[] {(byte) 0xF6}, clock.getLatestWrittenBytes());

        clock.notifyDisconnection(ADDRESS);
        idle();
        assertTrue(pageGot("Java:UpdateHtmlUI BT_DISCONNECTED"));
        assertTrue(pageGot("EPD 已断开"));
        // MainActivity must have closed the link once the disconnection arrived.
        assertTrue(clock.isClosed());
        // Cleared so that only the next request's output is checked.
        page.clear();
        request("java_close_bt", "");
        assertTrue(pageGot("需要连接蓝牙"));
    }

    @Test
    public void clockWithoutUartServiceIsReported() {
        ShadowBluetoothGatt clock = pickClock();
        List<String> actions = new ArrayList<>();
        // Registered after picking, so only broadcasts sent from the connection onward are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(UartService.DEVICE_DOES_NOT_SUPPORT_UART));
        // No services were added, so discovery finds no UART service on this link.
        clock.notifyConnection(ADDRESS);
        idle();
        request("java_close_bt", "");
        // Exactly one such broadcast is expected across the connection and the close request.
        assertEquals(List.of(UartService.DEVICE_DOES_NOT_SUPPORT_UART), actions);
    }

    @Test
    public void requestsWhileNotConnectedAskForBluetooth() {
        // Every request title that needs a live link.
        for (String title : new String[] {"sync_phoneClock_to_epd", "java_close_bt", "adjust_secs_per_minute",
                "adjust_temperature", "get_temperature_offset"}) {
            page.clear();
            request(title, "1");
            // The title is the assertion message, and each request must log exactly this one line
            // and nothing else.
            assertEquals(title, List.of("Java:Log 需要连接蓝牙<br/>"), page);
        }
    }

    @Test
    public void adapterStateChangesAreLogged() {
        // A system-wide broadcast, not a local one, because the adapter state comes from the
        // platform.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(pageGot("STATE TURNING OFF"));
    }

    @Test
    public void leavingUnbindsAndStopsUartService() {
        // one left before its binding arrives
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        // The test's main activity, whose binding did arrive.
        controller.destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // One unbinding per activity, counting the one that never got its binding.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // No broadcast receiver may remain registered once both activities are gone.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
