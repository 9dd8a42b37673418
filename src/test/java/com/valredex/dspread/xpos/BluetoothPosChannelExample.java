/*
 * Runs the channel end to end over Robolectric's Bluetooth socket with a scripted terminal:
 * connect, one command answered by a frame, then a trade started by the terminal that must reach
 * the listener within five seconds, then teardown.
 */
package com.valredex.dspread.xpos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.valredex.dspread.xpos.bluetoothUtil.BluetoothConnector;
import com.valredex.dspread.xpos.terminal.TerminalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The channel end to end, as the payment layer uses it, against the terminal stand-in in stubs/,
 * with Robolectric as the Android host:
 * mvn -B -q test -Dtest=BluetoothPosChannelExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPosChannelExample {

    @Test
    public void run() throws Exception {
        // the host's part: Bluetooth on, the application Context and a listener handed in
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One slot suffices for the single expected trade; add throws if a second one arrives.
        BlockingQueue<String> trades = new ArrayBlockingQueue<>(1);
        BluetoothPosChannel channel = BluetoothPosChannel.getInstance();
        channel.setContext(RuntimeEnvironment.getApplication());
        channel.listener = (mode, amount, posId) ->
                trades.add("mode " + mode + ", amount " + amount + ", terminal " + posId);

        channel.setAddress("00:11:22:33:44:55");
        boolean connected = channel.connect();
        System.out.println("connect: " + connected);
        assertTrue(connected);
        // The terminal attaches to the socket the connector published, so connect must succeed
        // before this line.
        TerminalStub terminal = new TerminalStub(BluetoothConnector.socket);
        terminal.start();

        // An 'M' frame with a four-byte payload; the terminal echoes the payload in its own 'M'
        // frame, so the answer is 3 + 4 + 1 = 8 bytes.
        channel.write(TerminalStub.mFrame(new byte[] {0x10, 0x01, 0x00, 0x20}));
        byte[] answer = channel.read();
        System.out.println("answer: " + ByteUtil.toHex(answer));
        assertTrue(answer.length > 0);

        // The trade is sent only after the receiver is opened and a read has completed.
        channel.setOpenReceiver(true);
        terminal.sendTrade(1, "25.00", new byte[] {0x12, 0x34, 0x56, 0x78});
        String trade = trades.poll(5, TimeUnit.SECONDS);
        System.out.println("trade: " + trade);
        assertNotNull(trade);

        channel.destroy();
        // The connection state after destroy is printed, not asserted.
        System.out.println("destroyed, connected: " + channel.isDeviceConnected());
    }
}
