/*
 * Drives BlObuBills through a BluetoothLeService bound under Robolectric, against a CardObu whose
 * card answers are preloaded per APDU and whose received frames obu.frames keeps in order. Each
 * test connects first, then calls one BlObuBills operation with a listener that stores the result
 * in an AtomicReference, and await idles the main looper until the result arrives. The tests check
 * parsed objects, the frame sequence count and its persistence, the timeout command and raw
 * commands. They also check that a refused APDU shows a toast, unregisters every receiver and
 * leaves the listener uncalled.
 */
package com.jalletix.bluetoothobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalletix.bluetoothobu.bean.CardTransactionRecord;
import com.jalletix.bluetoothobu.service.BlObuBills;
import com.jalletix.bluetoothobu.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.CardObu;

@RunWith(RobolectricTestRunner.class)
public class BlObuBillsTest {
    /**
     * Issuer file laid out as Fonction's 0015 fields: provider 8 bytes, card type, version, card
     * id 10, two 4-byte dates, vehicle number 12 bytes with 00 padding, user type, plate colour,
     * vehicle mode.
     */
    static final String ISSUER = "B9F3D6DDB9F3D6DD" + "17" + "40" + "52010001000012345678" + "20240101" + "20340101"
            + "B9F3413132333435" + "00000000" + "00" + "00" + "01";
    private final Application app = RuntimeEnvironment.getApplication();
    private CardObu obu;
    private BlObuBills bills;

    /** What an app does: bind the service, connect it to the OBU, wait for its services, make BlObuBills. */
    static BlObuBills connect(Context app, CardObu obu) throws InterruptedException {
        // setupService creates the service; onBind returns the LocalBinder, and its getService
        // gives the service itself.
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) Robolectric
                .setupService(BluetoothLeService.class).onBind(new Intent())).getService();
        AtomicReference<Intent> discovered = new AtomicReference<>();
        // Registered before connect so the discovery broadcast cannot be missed; it unregisters
        // itself after the first intent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discovered.set(intent);
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
        service.connect(obu.device.getAddress());
        // BlObuBills is made only after discovery, because BluetoothLeService.write drops anything
        // sent earlier.
        await(discovered);
        return new BlObuBills(app, service);
    }

    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Each round runs pending main-looper work, where
        // broadcasts reach their receivers. It returns null if nothing arrived.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Before
    public void setUp() throws InterruptedException {
        obu = new CardObu("00:11:22:33:55:01");
        // Answers every test shares, among them the issuer file and a balance of 00002710, which
        // Fonction.subBalance reads as 10000.
        obu.card.put("00A40000021001", "9000");
        obu.card.put("00B095002B", ISSUER + "9000");
        obu.card.put("805C000204", "00002710" + "9000");
        bills = connect(app, obu);
    }

    @Test
    public void readsCardInformationAndMovesTheFrameCountOn() throws InterruptedException {
        AtomicReference<Object> info = new AtomicReference<>();
        bills.getCardInformation(info::set);
        assertEquals("CardInformation [CardId=52010001000012345678, CardType=17, CardVersion=40, Provider=B9F3D6DDB9F3D6DD,"
                + " SignedDate=20240101, ExpiredDate=20340101, VehicleNumber=贵A12345, UserType=00, PlateColor=00,"
                + " VehicleMode=01, Balance=10000]", String.valueOf(await(info)));
        // Four commands went out, with sequence bytes 00 to 03 as the first byte of each frame.
        assertEquals(List.of("00", "01", "02", "03"), obu.frames.stream().map(f -> f.substring(0, 2)).toList());
        // The next sequence number, 4, is stored under count, and a new BlObuBills starts from it.
        assertEquals(4, app.getSharedPreferences("count", Context.MODE_PRIVATE).getInt("count", 0));
        assertEquals(4, new BlObuBills(app, null).count);
    }

    @Test
    public void loadsCreditGettingMac1ThenWritingTheCard() throws InterruptedException {
        // The key is what PackageCommand.saveInitialize builds for procType 02, key index 01,
        // amount 100 padded by strmoney to 00000064, and the terminal number. In the answer,
        // suba_cbb reads 00002710 = 10000 and suba_no reads 0001. Bytes 6–7 are skipped, suba_rnd
        // reads 11223344 and suba_m1 reads AABBCCDD.
        obu.card.put("805000020B01" + "00000064" + "010203040506" + "10", "00002710" + "0001" + "01" + "00" + "11223344" + "AABBCCDD" + "9000");
        AtomicReference<Object> mac1 = new AtomicReference<>();
        bills.loadCreditGetMac1("", 100, "010203040506", "123456", "02", "01", mac1::set);
        assertEquals("a_cid=52010001000012345678&a_pt=null&a_rnd=11223344&a_cbb=10000&a_m1=AABBCCDD&a_no=0001",
                String.valueOf(await(mac1)));

        // Matches PackageCommand.executWriteCard: 805200000B, the 7-byte time, MAC2, then 04;
        // subTAC takes the first 4 answer bytes.
        obu.card.put("805200000B" + "20261217120000" + "01020304" + "04", "A1B2C3D4" + "9000");
        AtomicReference<String> tac = new AtomicReference<>();
        bills.loadCreditWriteCard("20261217120000", "01020304", tac::set);
        assertEquals("A1B2C3D4", await(tac));
    }

    @Test
    public void readsTransactionRecordsInOrderEachTime() throws InterruptedException {
        // PIN 123456 gives VERIFY 0020000003123456, with length 6 / 2 = 3.
        obu.card.put("0020000003123456", "9000");
        for (int n = 1; n <= 3; n++) {
            // readTerminalTransaction("0n") gives 00B20nC417, 0x17 = 23 bytes per record.
            // transAmount reads 0000006n, so records 1 to 3 give 97, 98 and 99.
            obu.card.put("00B20" + n + "C417", "000" + n + "000000" + "0000006" + n + "02" + "010203040506" + "20261217" + "12000" + n + "9000");
        }
        // Reading twice checks that the second call returns the same three records in order, not a
        // list added to the first.
        for (int call = 0; call < 2; call++) {
            AtomicReference<List<CardTransactionRecord>> records = new AtomicReference<>();
            bills.readCardTransactionRecord("123456", 3, records::set);
            assertEquals("[CardTransactionRecord [onlineSn=0001, overdrawLimit=0, transAmount=97, transType=02,"
                    + " terminalNo=010203040506, transDate=20261217, transTime=120001], CardTransactionRecord [onlineSn=0002,"
                    + " overdrawLimit=0, transAmount=98, transType=02, terminalNo=010203040506, transDate=20261217,"
                    + " transTime=120002], CardTransactionRecord [onlineSn=0003, overdrawLimit=0, transAmount=99, transType=02,"
                    + " terminalNo=010203040506, transDate=20261217, transTime=120003]]", String.valueOf(await(records)));
        }
    }

    @Test
    public void readsEntryAndOwnerRecords() throws InterruptedException {
        // recordLength reads 29 as 41; the vehicle number comes from 12 bytes whose FF padding
        // Fonction.text strips.
        obu.card.put("00B201CC2B", "AA" + "29" + "00" + "5201" + "0102" + "03" + "5F5E1000" + "01" + "01" + "00".repeat(9)
                + "000001" + "01" + "B9F3413132333435FFFFFFFF" + "00000000" + "9000");
        AtomicReference<Object> entry = new AtomicReference<>();
        bills.readCardConsumeRecord(1, entry::set);
        assertEquals("CardConsumeRecord [applicationId=AA, recordLength=41, applicationLockFlag=00, tollRoadNetworkId=5201,"
                + " tollStationId=0102, tollLaneId=03, timeUnix=5F5E1000, vehicleModel=01, passStatus=01,"
                + " reserve1=000000000000000000, staffNo=000001, mtcSequenceNo=01, vehicleNumber=贵A12345,"
                + " reserve2=00000000]", String.valueOf(await(entry)));

        // A 55-byte answer (0x37) for the 0016 file: the owner name is 20 bytes padded with 00 and
        // the licence number 32 bytes padded with FF, both stripped before GBK decoding.
        obu.card.put("00B0960037", "00" + "01" + "D5C5C8FD" + "00".repeat(16) + "353230313031313939303031303131323334"
                + "FF".repeat(14) + "01" + "9000");
        AtomicReference<Object> owner = new AtomicReference<>();
        bills.readCardOwnerRecord("123456", owner::set);
        assertEquals("CardOwner [ownerId=00, staffId=01, ownerName=张三, ownerLicenseNumber=520101199001011234,"
                + " ownerLicenseType=01]", String.valueOf(await(owner)));
    }

    @Test
    public void passesTheTimeoutThenRawCommands() throws InterruptedException {
        bills.setTimeOutSecond(30);
        // setTimeOutSecond takes no listener, so count leaving 0 is the sign that the frame went
        // out.
        for (int i = 0; i < 100 && bills.count == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sequence 00, type 07, mode 03, length 01, 30 as 1E, then the XOR check byte; no receiver
        // is left registered afterwards.
        assertTrue(obu.frames.get(0).matches("0007030" + "11E.."));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        obu.card.put("0084000004", "11223344" + "9000");
        AtomicReference<String> answer = new AtomicReference<>();
        bills.cardCommand("0084000004", answer::set);
        // cardCommand passes on the whole answer frame: sequence 01, result 00, length 04, data,
        // 9000, check byte, 03.
        assertTrue(await(answer).matches("010004112233449000..03"));
    }

    @Test
    public void aRefusedApduToastsClosesAndCallsNoListener() throws InterruptedException {
        AtomicReference<Object> entry = new AtomicReference<>();
        bills.readCardConsumeRecord(1, entry::set);
        // No answer is stored here for the record read. The loop waits for three frames to go out,
        // then a further 200 ms and an idle let the failure handling finish.
        for (int i = 0; i < 100 && obu.frames.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("操作失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(entry.get());
    }
}
