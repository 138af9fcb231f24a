/*
 * Plays a device that lacks the UART service, then one that has it, and compares the printed Unity
 * messages. The first play ends in Connection failed, and in the second the packets x|4, 2|y|4,
 * 3|z come out as 42| and 43|.
 */
package com.zenvevo.driver;

import static org.junit.Assert.assertEquals;

import java.io.*;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeDriverTest {

	@Test
	public void failsWithoutUartAndJoinsSplitPackets() {
		ByteArrayOutputStream unity = new ByteArrayOutputStream();
		// The UnityPlayer stub prints to standard output, so capturing it records every message.
		System.setOut(new PrintStream(unity));
		UnityHost.play(UUID.randomUUID());
		UnityHost.play(BluetoothLeUart.UART, "x|4", "2|y|4", "3|z");
		String start = "null.null: onCreate Called\nnull.null: onResume Called,Setup Finished,Device found - UART[6E:40:00:00:00:01],";
		assertEquals(start + "Connection failed,onStop Called\n" + start + "Connected,42|,43|,Disconnected,Reconnecting,onStop Called\n",
				unity.toString().replace("MESSAGE: ", "").replace("\nGame.OnMessage: ", ","));
	}
}
