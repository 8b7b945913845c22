/*
 * Lists the BLE devices a scan finds while this screen is open and returns the one the user taps.
 * onCreate installs the adapter and starts the scan, the scan callback fills the list,
 * onListItemClick answers with the tapped row's address, and onDestroy stops the scan. mAddresses
 * and the adapter rows are filled together, so a row's position is also its index in mAddresses.
 */
package com.veltero.v56.helloworld;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices while open and lists each once; a tap returns its address under
 * BluetoothDevice.EXTRA_DEVICE, back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends ListActivity {
    /**
     * Holds addresses in the same order as the adapter's rows. This lets a tap position index it
     * directly and serves as the duplicate check.
     */
    private final List<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mDevices;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!mAddresses.contains(device.getAddress())) {
                mAddresses.add(device.getAddress());
                // A device with no name shows as "null" above its address, because string
                // concatenation turns a null name into that text.
                mDevices.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mDevices);
        mScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position is the same index in mAddresses, so the result carries the address and not the
        // row's display text.
        setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, mAddresses.get(position)));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan started in onCreate with the same callback, so no more results reach this
        // finished activity.
        mScanner.stopScan(mScanCallback);
        super.onDestroy();
    }
}
