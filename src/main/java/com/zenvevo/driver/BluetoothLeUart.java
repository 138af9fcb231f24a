/*
 * Scans for devices advertising the UART service, opens a GATT link to the first result, then
 * discovers services and turns on RX notifications before reporting a connection. Each step is
 * started by the platform callback that ends the one before it: scan result, connection state,
 * service discovery, then characteristic changes, which are relayed as onReceive. The gatt field
 * is the shared state, and null means no link is open or pending. Every failure goes through fail,
 * which closes the link before the callbacks hear of it.
 */
package com.zenvevo.driver;

import android.bluetooth.*;
import android.content.Context;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connects the first Bluetooth LE UART device found and reports to the callbacks. */
public class BluetoothLeUart extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

	public interface Callback {
		void onConnected(BluetoothLeUart uart);
		void onConnectFailed(BluetoothLeUart uart);
		void onDisconnected(BluetoothLeUart uart);
		void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
		void onDeviceFound(BluetoothDevice device);
		void onDeviceInfoAvailable();
	}

	static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * This is the standard Client Characteristic Configuration descriptor, and writing it is what
	 * asks the peer to send notifications.
	 */
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private final Context context;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	// A callback may change the list while it is called.
	private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
	private BluetoothGatt gatt;

	public BluetoothLeUart(Context context) {
		this.context = context;
	}

	public void registerCallback(Callback callback) { callbacks.add(callback); }

	public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

	/** No device information is read. */
	public String getDeviceInfo() { return ""; }

	public void connectFirstAvailable() {
		// Closing first clears gatt, and without that onLeScan would not connect.
		disconnect();
		adapter.startLeScan(new UUID[] { UART }, this);
	}

	/** Stops scanning and closes the link, reporting nothing. */
	public void disconnect() {
		adapter.stopLeScan(this);
		if (gatt != null) gatt.close();
		gatt = null;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		for (Callback callback : callbacks) callback.onDeviceFound(device);
		// Results that arrive after the first still reach onDeviceFound but open no second link.
		if (gatt == null) {
			adapter.stopLeScan(this);
			gatt = device.connectGatt(context, false, this);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (status != BluetoothGatt.GATT_SUCCESS) fail();
		else if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
		else for (Callback callback : callbacks) callback.onDisconnected(this);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService uart = gatt.getService(UART);
		BluetoothGattCharacteristic rx = uart == null ? null : uart.getCharacteristic(RX);
		// A missing service makes rx null, so both cases fail the same way.
		if (status != BluetoothGatt.GATT_SUCCESS || rx == null || !gatt.setCharacteristicNotification(rx, true)) {
			fail();
			return;
		}
		BluetoothGattDescriptor config = rx.getDescriptor(CONFIG);
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(config);
		// This is reported once the descriptor write is queued, not after the write completes.
		for (Callback callback : callbacks) callback.onConnected(this);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic rx) {
		for (Callback callback : callbacks) callback.onReceive(this, rx);
	}

	private void fail() {
		// Closing first lets a callback reconnect from a clean state.
		disconnect();
		for (Callback callback : callbacks) callback.onConnectFailed(this);
	}
}
