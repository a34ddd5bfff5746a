/*
 * Drives ObuSdkImpl end to end under Robolectric against SdkObu devices whose card and ESAM
 * answers are preloaded per APDU. It covers plain and WeChat connections, APDUs in one frame or
 * several, resets, disconnect and scanning. Blocking calls run through onWorker on a single-thread
 * executor. Calls that can only end when a wait runs out go through withTimeouts, which moves
 * Robolectric's clock on so no real time passes. Each test connects its own device by address
 * before using it.
 */
package com.garbebex.obusdkguizhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.garbebex.obusdkguizhou.bluetooth.ObuManager;
import com.garbebex.obusdkguizhou.impl.ObuSdkImpl;
import com.garbebex.obusdkguizhou.impl.ServiceStatus;
import com.garbebex.obusdkguizhou.interf.ObuSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.SdkObu;

@RunWith(RobolectricTestRunner.class)
public class ObuSdkImplTest {
    /**
     * APDU strings used as keys into the OBU's card map; the tests compare the SDK's answers with
     * the values stored under them.
     */
    private static final String SELECT_MF = "00A40000023F00";
    private static final String READ_0015 = "00B095002B";
    private ObuSdk sdk;

    @Before
    public void setUp() {
        // ObuManager is a process-wide singleton: each test starts from a new one.
        ReflectionHelpers.setStaticField(ObuManager.class, "mInstance", null);
        // Robolectric's adapter starts off, and every connect path needs it on; scansForAWdObu
        // turns it off again to check the refusal.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = ObuSdkImpl.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs a blocking SDK call on a new single thread and fails the test if it takes over 20
     * seconds.
     */
    private static <T> T onWorker(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get(20, TimeUnit.SECONDS);
    }

    /** Waits for a job that ends on one of ObuManager's timeouts, moving the clock on a second at a time once ready. */
    private static <T> T withTimeouts(Callable<T> job, BooleanSupplier ready) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(job);
        // Polls up to 200 times at 20 ms, about 4 s of real time. Each poll in which ready holds
        // moves the clock on 1 s, so up to 200 simulated seconds can pass.
        for (int i = 0; i < 200 && !result.isDone(); i++) {
            Thread.sleep(20);
            if (ready.getAsBoolean()) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
        }
        // The job must finish within one more second after polling ends, else get throws
        // TimeoutException.
        return result.get(1, TimeUnit.SECONDS);
    }

    private SdkObu connected(String address, boolean weChat) throws Exception {
        SdkObu obu = new SdkObu(address, weChat);
        // Code 0 means connected; any other code fails here, so later steps never run on a device
        // that did not connect.
        assertEquals(0, onWorker(() -> sdk.connectDevice(obu.device)).getServiceCode());
        return obu;
    }

    @Test
    public void connectsToPlainObuOnlyFromWorkerAndTimesOutOnSilentOne() throws Exception {
        SdkObu obu = connected("00:11:22:33:44:01", false);
        assertTrue(ObuSdkImpl.obuManager.isConnected());
        assertFalse(ObuSdkImpl.obuManager.isWeChatProtocal());
        // A second connect, called on the test thread, answers -1.
        assertEquals(-1, sdk.connectDevice(obu.device).getServiceCode());

        // No device answers at this address, so connect ends only as the clock moves on, and then
        // with code -2.
        assertEquals(-2, withTimeouts(() -> sdk.connectDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")), () -> true).getServiceCode());
    }

    @Test
    public void weChatHandshakeIsAnsweredAndEachConnectionStartsAfresh() throws Exception {
        SdkObu mute = new SdkObu("00:11:22:33:44:0A", true);
        // This OBU never asks for authentication. ready waits for the link before moving the
        // clock, so only the handshake wait runs out, and the connect still returns 0.
        mute.asksAuth = false;
        assertEquals(0, withTimeouts(() -> sdk.connectDevice(mute.device), ObuSdkImpl.obuManager::isConnected).getServiceCode());

        // Connecting WeChat, then plain, then WeChat again checks that the protocol flag and the
        // handshake are set afresh for each connection.
        SdkObu weChat = connected("00:11:22:33:44:02", true);
        assertTrue(ObuSdkImpl.obuManager.isWeChatProtocal());
        assertTrue(weChat.authenticated);

        SdkObu plain = connected("00:11:22:33:44:03", false);
        plain.card.put(SELECT_MF, "9000");
        assertFalse(ObuSdkImpl.obuManager.isWeChatProtocal());
        // The whole ServiceStatus is compared, so code, answer and message must all match.
        assertEquals(new ServiceStatus(0, "9000", "success"), onWorker(() -> sdk.sendApdu(SELECT_MF, 1)));
        assertTrue(connected("00:11:22:33:44:09", true).authenticated);
    }

    @Test
    public void sendsApdusToCardAndEsamOfAPlainObu() throws Exception {
        SdkObu obu = connected("00:11:22:33:44:04", false);
        obu.card.put(READ_0015, "C9CFBAA3" + "9000");
        obu.esam.put("0084000004", "11223344" + "9000");
        // Slot 1 sends the APDU to the card map and slot 2 to the ESAM map; the answer keeps its
        // 9000 status word.
        assertEquals("C9CFBAA39000", onWorker(() -> sdk.sendApdu(READ_0015, 1)).getServiceInfo());
        assertEquals("112233449000", onWorker(() -> sdk.sendApdu("0084000004", 2)).getServiceInfo());
        // No ESAM answer is stored for this APDU, and the answer that comes back is 6D00.
        assertEquals("6D00", onWorker(() -> sdk.sendApdu("0084000008", 2)).getServiceInfo());
    }

    @Test
    public void sendsApdusOverWeChatInOneFrameOrMore() throws Exception {
        SdkObu obu = connected("00:11:22:33:44:05", true);
        // Sizes here: a 120+2-byte answer and a 5+100-byte command.
        String record = "AB".repeat(120) + "9000";
        String longApdu = "80DC00C864" + "CD".repeat(100);
        obu.card.put(READ_0015, "C9CFBAA39000");
        obu.esam.put("0084000004", "112233449000");
        obu.card.put("00B201C478", record);
        obu.card.put(longApdu, "9000");
        assertEquals("C9CFBAA39000", onWorker(() -> sdk.sendApdu(READ_0015, 1)).getServiceInfo());
        assertEquals("112233449000", onWorker(() -> sdk.sendApdu("0084000004", 2)).getServiceInfo());
        assertEquals(new ServiceStatus(0, record, "success"), onWorker(() -> sdk.sendApdu("00B201C478", 1)));
        assertEquals("9000", onWorker(() -> sdk.sendApdu(longApdu, 1)).getServiceInfo());

        // The byte after 80DC00C8 matches the repeat count, C3 = 195 and B2 = 177, so the commands
        // are 200 and 182 bytes; the variable names give how many frames each fills.
        String threeFrames = "80DC00C8C3" + "CD".repeat(195);
        String twoFullFrames = "80DC00C8B2" + "CD".repeat(177);
        String twoFullFramesBack = "AB".repeat(179) + "9000";
        obu.card.put(threeFrames, "9000");
        obu.card.put(twoFullFrames, "9000");
        obu.card.put("00B201C4B5", twoFullFramesBack);
        assertEquals("9000", onWorker(() -> sdk.sendApdu(threeFrames, 1)).getServiceInfo());
        assertEquals("9000", onWorker(() -> sdk.sendApdu(twoFullFrames, 1)).getServiceInfo());
        assertEquals(twoFullFramesBack, onWorker(() -> sdk.sendApdu("00B201C4B5", 1)).getServiceInfo());

        String oneLongPacket = "AB".repeat(238) + "9000";
        // With oneFrame set, the 240-byte answer comes as one packet, and the SDK must still
        // return it whole.
        obu.oneFrame = true;
        obu.card.put("00B0960000", oneLongPacket);
        assertEquals(oneLongPacket, onWorker(() -> sdk.sendApdu("00B0960000", 1)).getServiceInfo());
    }

    @Test
    public void resetsCardAndObu() throws Exception {
        SdkObu obu = connected("00:11:22:33:44:06", false);
        // Without a stored SELECT_MF answer, reset(1) gives -1; once one is stored it gives 0.
        assertEquals(-1, onWorker(() -> sdk.reset(1)).getServiceCode());
        obu.card.put(SELECT_MF, "6F159000");
        assertEquals(0, onWorker(() -> sdk.reset(1)).getServiceCode());
        obu.prompt = true;
        assertEquals(0, onWorker(() -> sdk.reset(2)).getServiceCode());
        // reset(3) on the test thread answers -1, and after disconnect reset(2) also answers -1.
        assertEquals(-1, sdk.reset(3).getServiceCode());
        sdk.disconnect();
        assertEquals(-1, sdk.reset(2).getServiceCode());
    }

    @Test
    public void disconnects() throws Exception {
        connected("00:11:22:33:44:07", true);
        sdk.disconnect();
        assertFalse(ObuSdkImpl.obuManager.isConnected());
    }

    @Test
    public void scansForAWdObuAndConnectsOnlyWithBluetoothOn() throws Exception {
        ObuManager manager = ObuSdkImpl.obuManager;
        new SdkObu("00:11:22:33:44:08", false).advertise();
        // After advertise, connect with no address finds the device and returns true.
        assertTrue(onWorker(manager::connect));
        assertTrue(manager.isConnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, connect returns false at once, even on the test thread.
        assertFalse(manager.connect());
    }
}
