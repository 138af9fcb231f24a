package com.zenvevo.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BluetoothLeDriver extends UnityPlayerActivity implements BluetoothLeUart.Callback {

	public static Context context;
	private BluetoothLeUart uart;
	private String objectName;
	private String objectMethod;
	private String blepacket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Static handle to this activity for code outside it.
		context = this;
		
	    // Initialize UART
	    uart = new BluetoothLeUart(getApplicationContext());
	    
	    // Output
	    UnityBridge("MESSAGE: onCreate Called");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Setup BLE callbacks	    
		uart.registerCallback(this);
		
	    // Connect to first available UART device.
	    uart.connectFirstAvailable();
	    
	    // Output
	    UnityBridge("MESSAGE: onResume Called");
	}
	
	@Override
	protected void onStop() {
		// Mirrors onResume: callbacks and connection are torn down on stop and rebuilt on the next
		// resume.
		super.onStop();

		// Destroy BLE callbacks
		uart.unregisterCallback(this);

		// Disconnect from the UART device.
	    uart.disconnect();
	    
	    // Output
	    UnityBridge("MESSAGE: onStop Called");
	}

	/**
	 * Connect callback
	 */
	@Override
	public void onConnected(BluetoothLeUart uart) {
		UnityBridge("MESSAGE: Connected");
	}
	
	/**
	 * Connection failed event
	 */
	@Override
	public void onConnectFailed(BluetoothLeUart uart) {
		UnityBridge("MESSAGE: Connection failed");
	}
	
	/**
	 * Disconnect callback
	 */
	@Override
	public void onDisconnected(BluetoothLeUart uart) {
		UnityBridge("MESSAGE: Disconnected");
		// Reconnects automatically. The callback is removed and added back before scanning, so the
		// new connection reports to this activity.
		uart.unregisterCallback(this);
		uart.registerCallback(this);
		uart.connectFirstAvailable();
		UnityBridge("MESSAGE: Reconnecting");
	}
	
	/**
	 * Buffers incoming data and forwards the second '|'-separated field once a full packet is present.
	 */
	@Override
	public void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {	
		// A notification may carry only part of a packet, so text accumulates here until a full
		// packet arrives. Forwarding keeps what follows.
		blepacket += rx.getStringValue(0);
		
		String[] data = blepacket.split("\\|");
		
		// Forwards only when the split yields more than two fields. Java drops trailing empty
		// fields, so "x|42|" gives two fields and keeps buffering, while "x|42|y" forwards "42|".
		if (data.length > 2){
			UnityBridge(data[1] + "|");
			blepacket=blepacket.split("\\|", 3)[2];
		}
	}

	
	/**
	 * Device found
	 */
	@Override
	public void onDeviceFound(BluetoothDevice device) {	
		UnityBridge("MESSAGE: Device found - " + device.getName() + "[" + device.getAddress() + "]");
	}
	
    /**
     * Receiving device info event
     */
	@Override
	public void onDeviceInfoAvailable() {
		UnityBridge("MESSAGE: Device info available - " + uart.getDeviceInfo());
	}

    /**
     * Sets the Unity object name and method that receive the messages.
     */
	public void setup(String _objectName, String _objectMethod) {
		objectName = _objectName;
		objectMethod = _objectMethod;
		UnityBridge("MESSAGE: Setup Finished");
	}
    
	/**
	 * Send message to the Unity object set in setup.
	 */
	public void UnityBridge(String message) {
		UnityPlayer.UnitySendMessage(objectName, objectMethod, message);
	}
}
