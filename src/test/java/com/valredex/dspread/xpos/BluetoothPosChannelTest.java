/*
 * Drives the singleton channel through Robolectric's Bluetooth shadows, with the test acting as
 * the terminal: it reads the socket's output sink and writes frames into its input feeder. setUp
 * turns Bluetooth on, resets the shared state, and attaches a Context and a listener that records
 * trades as "mode amount id"; tearDown clears the singleton so each test starts fresh. The cases
 * cover connect preconditions, write limits, answer frames and their timeout, update frames with a
 * crc, and trade delivery across chunks and noise. They also cover broadcasts and teardown.
 */
package com.valredex.dspread.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valredex.dspread.xpos.terminal.TerminalStub.dpFrame;
import static com.valredex.dspread.xpos.terminal.TerminalStub.mFrame;
import static com.valredex.dspread.xpos.terminal.TerminalStub.tradeFrame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.valredex.dspread.xpos.bluetoothUtil.BluetoothConnector;
import com.valredex.dspread.xpos.bluetoothUtil.BluetoothState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPosChannelTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The listener fills this list from another thread while await polls it from the test thread.
     */
    private final List<String> trades = new CopyOnWriteArrayList<>();
    private BluetoothPosChannel channel;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // BluetoothState is static and outlives each test, so a CONNECTED left by an earlier test
        // is cleared here.
        BluetoothState.setState(BluetoothState.ConnectState.NOCONNECT);
        channel = BluetoothPosChannel.getInstance();
        channel.setContext(RuntimeEnvironment.getApplication());
        channel.listener = (mode, amount, posId) -> trades.add(mode + " " + amount + " " + posId);
    }

    @After
    public void tearDown() {
        // getInstance hands out one shared object; clearing it keeps the address, flags and socket
        // from carrying into the next test.
        channel.clearInstance();
    }

    /** The terminal's side of the link. */
    private ShadowBluetoothSocket connect() {
        channel.setAddress(MAC);
        assertTrue(channel.connect());
        // The connector's static socket is the channel's link, and its shadow exposes the
        // terminal's end.
        return shadowOf(BluetoothConnector.socket);
    }

    private static byte[] receive(ShadowBluetoothSocket terminal, int len) throws IOException {
        byte[] got = new byte[len];
        // readFully blocks until len bytes arrive, so callers must pass the exact count the
        // channel writes.
        new DataInputStream(terminal.getOutputStreamSink()).readFully(got);
        return got;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, and returns without failing; the
        // assertion after it decides.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void connectBondsThenOpensTheLink() {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Lets createBond succeed on the shadow device so the bond state can be checked after
        // connect.
        shadowOf(device).setCreatedBond(true);

        connect();

        assertTrue(channel.isDeviceConnected());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void connectIsRefusedWithoutContextBluetoothOrAddress() {
        // Refusals are checked in turn: no address, then Bluetooth off with an address set, then a
        // fresh instance that never got a Context.
        assertFalse("no address", channel.connect());

        channel.setAddress(MAC);
        shadowOf(adapter).setEnabled(false);
        assertFalse("Bluetooth off", channel.connect());

        shadowOf(adapter).setEnabled(true);
        // After clearInstance, getInstance returns an object on which setContext was never called.
        channel.clearInstance();
        BluetoothPosChannel noContext = BluetoothPosChannel.getInstance();
        noContext.setAddress(MAC);
        assertFalse("no Context", noContext.connect());
        assertFalse(channel.isDeviceConnected());
    }

    @Test
    public void writeSendsTheSameBytes() throws IOException {
        ShadowBluetoothSocket terminal = connect();
        // 300 bytes run 0 to 255 and then 0 to 43, so every byte value and the order are checked.
        byte[] command = new byte[300];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }

        channel.write(command);

        assertArrayEquals(command, receive(terminal, command.length));
    }

    @Test
    public void writeSendsNothingWhenEmptyOrOver1024Bytes() throws IOException {
        ShadowBluetoothSocket terminal = connect();

        channel.write(new byte[0]);
        // 1025 is one past the limit in the test name; 1024 itself is not tried.
        channel.write(new byte[1025]);

        // Zero available bytes means neither write reached the sink.
        assertEquals(0, terminal.getOutputStreamSink().available());
    }

    @Test
    public void readReturnsTheWholeAnswerFrame() throws IOException {
        ShadowBluetoothSocket terminal = connect();
        channel.write(mFrame(new byte[] {0x10, 0x01}));
        // Payload 10 01 00 7F framed as 'M', 00 04, payload, check byte: the read must return all
        // eight bytes, header and check byte included.
        byte[] answer = mFrame(new byte[] {0x10, 0x01, 0x00, 0x7F});

        terminal.getInputStreamFeeder().write(answer);

        assertArrayEquals(answer, channel.read());
    }

    @Test
    public void readGivesUpOnASilentTerminal() {
        connect();
        channel.write(mFrame(new byte[] {0x10, 0x01}));

        long start = System.currentTimeMillis();
        assertEquals(0, channel.read().length);
        // At least four seconds, a margin under the base class's five-second TIMEOUT_MS.
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    @Test
    public void readReturnsTheUpdateFrameAndNothingWhenItsCrcIsWrong() throws IOException {
        ShadowBluetoothSocket terminal = connect();
        // Sets the update-response flag before the exchange, and the 'DP' frames below are used in
        // place of 'M' frames.
        channel.setUpdateResponse(true);
        // dpFrame puts the crc at byte 11 as the XOR of every other byte; three data bytes make a
        // 15-byte frame.
        byte[] answer = dpFrame(new byte[] {1, 2, 3});

        channel.write(dpFrame(new byte[] {9}));
        terminal.getInputStreamFeeder().write(answer);
        assertArrayEquals(answer, channel.read());

        // Changing only the crc byte breaks the check, and read is then expected to return an
        // empty array.
        answer[11] ^= 0x55;
        channel.write(dpFrame(new byte[] {9}));
        terminal.getInputStreamFeeder().write(answer);
        assertEquals(0, channel.read().length);
    }

    @Test
    public void tradeFromTheTerminalReachesTheListener() throws Exception {
        ShadowBluetoothSocket terminal = connect();
        channel.setOpenReceiver(true);

        // Trade payload: two command bytes, mode 2, amount length 5, "12.50", id length 2, then 0A
        // B1, which the listener is expected to receive as the uppercase text "0AB1".
        terminal.getInputStreamFeeder().write(tradeFrame(2, "12.50", new byte[] {0x0A, (byte) 0xB1}));
        await(() -> !trades.isEmpty());

        assertEquals(List.of("2 12.50 0AB1"), trades);
    }

    @Test
    public void tradesAfterAnAnswerNoiseOrInChunksEachReachTheListenerOnce() throws Exception {
        ShadowBluetoothSocket terminal = connect();
        OutputStream feeder = terminal.getInputStreamFeeder();
        // One answered command comes first, so the trades below arrive after a completed read.
        byte[] answer = mFrame(new byte[] {0x10, 0x01});
        channel.write(answer);
        feeder.write(answer);
        assertArrayEquals(answer, channel.read());
        channel.setOpenReceiver(true);

        byte[] split = tradeFrame(2, "2.00", new byte[] {0x02});
        // Chunks in order: a whole trade, trade 2 cut after its fifth byte, the rest of trade 2,
        // four noise bytes, then a whole trade; each trade should arrive once and the noise none.
        for (byte[] chunk : List.of(tradeFrame(1, "1.00", new byte[] {0x01}), Arrays.copyOf(split, 5),
                Arrays.copyOfRange(split, 5, split.length), new byte[] {1, 2, 3, 4},
                tradeFrame(3, "3.00", new byte[] {0x03}))) {
            feeder.write(chunk);
            feeder.flush(); // the worker reads each chunk alone
            // The pause lets the channel take in each chunk before the next is fed.
            Thread.sleep(200);
        }
        // Waits for the third trade.
        await(() -> trades.size() > 2);

        assertEquals(List.of("1 1.00 01", "2 2.00 02", "3 3.00 03"), trades);
    }

    @Test
    public void tradeWithAWrongCheckByteReachesNobody() throws Exception {
        ShadowBluetoothSocket terminal = connect();
        channel.setOpenReceiver(true);
        byte[] frame = tradeFrame(1, "1.00", new byte[] {0x01});
        // Flipping the low bit of the check byte makes the XOR mismatch.
        frame[frame.length - 1] ^= 0x01;

        terminal.getInputStreamFeeder().write(frame);
        // The receiver is expected to switch off after the bad frame; the extra 200 ms gives any
        // late delivery time to show before trades is checked.
        await(() -> !channel.isReceiveEnabled());
        Thread.sleep(200);

        assertFalse(channel.isReceiveEnabled());
        assertTrue(trades.isEmpty());
    }

    @Test
    public void connectBroadcastMarksTheLinkConnectedAndDataIsLogged() {
        // Broadcast actions are plain strings; idling the main looper below runs the registered
        // receivers.
        channel.getContext().sendBroadcast(new Intent("ACTION_CONNECT_SUCCESS"));
        channel.getContext().sendBroadcast(new Intent("ACTION_DATA_TO_GAME"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(channel.isDeviceConnected());
        assertTrue(ShadowLog.getLogsForTag("VPos").stream()
                .anyMatch(log -> log.msg.equals("ACTION_DATA_TO_GAME")));
    }

    @Test
    public void disconnectDeviceAndDestroyDropTheLinkAndTheReceiver() {
        connect();

        channel.disconnectDevice(MAC);
        assertFalse(channel.isDeviceConnected());
        // After disconnect the address reads as an empty string, not null.
        assertEquals("", channel.getAddress());

        channel.destroy();
        // After destroy this broadcast is expected to reach no receiver, so the link stays
        // disconnected.
        channel.getContext().sendBroadcast(new Intent("ACTION_CONNECT_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(channel.isDeviceConnected());
    }

    @Test
    public void emptyAddressDropsTheLink() {
        connect();

        // An empty address is expected to drop the link and close the connector's socket.
        channel.setAddress("");

        assertFalse(channel.isDeviceConnected());
        assertEquals("", channel.getAddress());
        assertFalse(BluetoothConnector.socket.isConnected());
    }
}
