/*
 * Shows the call order an app uses against ObuSdk: connect to a device, reset card 1, send one
 * APDU, then disconnect, printing each returned status.
 */
package com.garbebex.obusdkguizhou;

import android.content.Context;

import com.garbebex.obusdkguizhou.impl.ObuSdkImpl;
import com.garbebex.obusdkguizhou.interf.ObuSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.SdkObu;

/** The app's part, run under Robolectric: connect to a (stand-in) OBU, reset the card, send an APDU, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ObuSdkExample {

    @Test
    public void run() throws Exception {
        // With true, the OBU talks the WeChat protocol, as ObuSdkImplTest shows through
        // isWeChatProtocal.
        SdkObu obu = new SdkObu("00:11:22:33:44:AA", true);
        // Each card entry maps an APDU to the answer the OBU returns; reset(1) needs the SELECT_MF
        // answer, as resetsCardAndObu shows.
        obu.card.put("00A40000023F00", "9000");
        obu.card.put("00B095002B", "B98454ED8283E6153BA565FD971001DECAD8A44D4FFE");
        Context context = RuntimeEnvironment.getApplication();
        ObuSdk sdk = ObuSdkImpl.Companion.getInstance(context);
        // The SDK calls run on a worker thread because, called directly on the test thread,
        // connectDevice answers -1; get gives up after 30 seconds.
        Executors.newSingleThreadExecutor().submit(() -> {
            System.out.println("connect: " + sdk.connectDevice(obu.device));
            System.out.println("reset(1): " + sdk.reset(1));
            System.out.println("sendApdu(00B095002B, 1): " + sdk.sendApdu("00B095002B", 1));
            sdk.disconnect();
            System.out.println("disconnected");
            return null;
        }).get(30, TimeUnit.SECONDS);
    }
}
