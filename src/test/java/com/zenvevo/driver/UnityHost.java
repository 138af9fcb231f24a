/*
 * Simulates a full session for BluetoothLeDriver on Robolectric shadows. It starts the activity,
 * hands a fake device to the scan callback, and gives the resulting GATT a service holding RX and
 * its config descriptor. It then connects, delivers each packet as a change to RX, disconnects and
 * stops the activity. Both the test and run go through play.
 */
package com.zenvevo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: Unity's part, and a UART device on Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() {
		// An unset property splits into a single empty packet.
		play(BluetoothLeUart.UART, System.getProperty("packets", "").split(" "));
	}

	/** A device serving this service is found, sends the packets and drops the link. */
	static void play(UUID service, String... packets) {
		ActivityController<BluetoothLeDriver> unity = Robolectric.buildActivity(BluetoothLeDriver.class).setup();
		unity.get().setup("Game", "OnMessage");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("6E:40:00:00:00:01");
		shadowOf(device).setName("UART");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, 0, null);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The newest link is the one just opened by this play's scan.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// A service other than UART makes the driver's discovery fail.
		BluetoothGattService uart = new BluetoothGattService(service, 0);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeUart.RX, 0, 0);
		rx.addDescriptor(new BluetoothGattDescriptor(BluetoothLeUart.CONFIG, 0));
		uart.addCharacteristic(rx);
		shadowOf(gatt).addDiscoverableService(uart);
		// This lets the driver's request to enable notification on RX succeed.
		shadowOf(gatt).allowCharacteristicNotification(rx);
		shadowOf(gatt).notifyConnection(device.getAddress());
		for (String packet : packets) {
			rx.setValue(packet);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, rx.getValue());
		}
		shadowOf(gatt).notifyDisconnection(device.getAddress());
		// Stopping the activity yields the onStop Called line that the test expects.
		unity.pause().stop();
	}
}
