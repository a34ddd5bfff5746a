/*
 * Reads card information through BlObuBills from a CardObu under Robolectric: the test fills the
 * CardObu's card map with APDU answers, connects, asks for the card and prints what
 * BlObuBillsTest.await returns for the stored result.
 */
package com.jalletix.bluetoothobu;

import com.jalletix.bluetoothobu.bean.CardInformation;
import com.jalletix.bluetoothobu.service.BlObuBills;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.CardObu;

/** The app's part, run under Robolectric: bind BluetoothLeService, connect it to a (stand-in) OBU, read the card. */
@RunWith(RobolectricTestRunner.class)
public class CardInformationExample {

    @Test
    public void run() throws InterruptedException {
        CardObu obu = new CardObu("00:11:22:33:55:AA");
        // Keys are request APDUs in hex; each answer ends in status word 9000, and an APDU missing
        // from the map gets 6D00.
        obu.card.put("00A40000021001", "9000");
        obu.card.put("00B095002B", BlObuBillsTest.ISSUER + "9000");
        obu.card.put("805C000204", "000186A0" + "9000");
        BlObuBills bills = BlObuBillsTest.connect(RuntimeEnvironment.getApplication(), obu);
        // Holds the callback's result so it can be read after the callback runs.
        AtomicReference<CardInformation> info = new AtomicReference<>();
        bills.getCardInformation(info::set);
        System.out.println("card read from the OBU: " + BlObuBillsTest.await(info));
    }
}
