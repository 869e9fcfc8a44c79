/*
 * Drives the device side through the HmLoadDataTool singleton: setUp signs a fresh account in and
 * opens a new device's socket, activate binds it as that account's primary and activates it, and
 * the tests then upload readings and download them by day. Events records the socket callbacks,
 * which the tests wait for on the main looper.
 */
package lib.linktop;

import static lib.linktop.Await.all;
import static lib.linktop.Await.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import lib.linktop.common.DataPair;
import lib.linktop.common.ResultPair;
import lib.linktop.obj.DataFile;
import lib.linktop.obj.LoadBean;
import lib.linktop.sev.CssServerApi;
import lib.linktop.sev.HmLoadDataTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class HmJobsTest {

    /**
     * One day in milliseconds, used to move a download's start time by whole days.
     */
    private static final long DAY = 86_400_000L;
    private final HmLoadDataTool tool = HmLoadDataTool.getInstance();
    private final Events events = new Events();
    private Application app;
    private String[] dev;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", false);
        Await.signedIn(new CssServerApi(app, null), "pw");
        dev = Await.newDevice(events);
    }

    /** Binds and activates the device, and sets the signed-in account as the member. */
    private void activate() {
        // The bind must come first: for an unbound device checkSocketActive fails with 403.
        one(CssServerApi.bindDev(dev[0], dev[1]));
        tool.checkSocketActive();
        events.await("activeSuccess");
        // The first member entry is the signed-in account's own.
        tool.setMember(one(CssServerApi.getFamilyMemberList(dev[0])).second.get(0));
    }

    private String upload(DataFile file, LoadBean bean) {
        // Clearing first makes names.get(0) the outcome of this upload alone.
        events.names.clear();
        tool.uploadData(file, bean);
        Await.until(() -> events.names.contains("uploadSuccess") || events.names.contains("uploadFail"));
        return events.names.get(0);
    }

    /** The readings of every list that the download emits, as strings. */
    private static List<String> readings(Observable<ResultPair<List<LoadBean>>> download) {
        List<String> values = new ArrayList<>();
        for (ResultPair<List<LoadBean>> day : all(download)) {
            // Every emitted list must carry status 200; a null list adds no readings.
            assertEquals(200, (int) day.first);
            if (day.second != null) {
                for (LoadBean bean : day.second) {
                    values.add(bean.toString());
                }
            }
        }
        return values;
    }

    @Test
    public void opensTheDeviceSocket() {
        assertTrue(events.names.contains("initSuccess"));
        Events other = new Events();
        tool.createCssSocket(app, dev[0], "another key", other);
        other.await("initFail");
        // The same device id with a different key fails initialisation, and the message includes
        // 403.
        assertTrue(other.message.contains("403"));
    }

    @Test
    public void activatesTheModuleOfABoundDevice() {
        tool.checkSocketActive();
        events.await("activeFail");
        assertTrue(events.message.contains("403"));

        activate();
        // Once activated, the module still checks successfully after sign-out.
        CssServerApi.logout();
        events.names.clear();
        tool.checkSocketActive();
        events.await("activeSuccess");
    }

    @Test
    public void uploadsReadingsOnceActive() {
        Beans.Bp bp = Beans.bp(System.currentTimeMillis(), 120, 80, 72);
        one(CssServerApi.bindDev(dev[0], dev[1]));
        tool.setMember(one(CssServerApi.getFamilyMemberList(dev[0])).second.get(0));
        // Binding and setting the member are not enough: before activation the upload fails.
        assertEquals("uploadFail", upload(DataFile.DATA_BP, bp));

        activate();
        assertEquals("uploadSuccess", upload(DataFile.DATA_BP, bp));
        // The success callback hands back the very bean instance that was uploaded.
        assertSame(bp, events.uploaded);
        events.names.clear();
        // The extra DataPair sends a key and value with the upload; both uploads then come back
        // from a one-day download starting now.
        tool.uploadData(DataFile.DATA_BP, bp, DataPair.create("note", "after run"));
        events.await("uploadSuccess");
        assertEquals(2, readings(tool.downloadData1(DataFile.DATA_BP, Beans.Bp.class, System.currentTimeMillis(), 1)).size());
    }

    @Test
    public void downloadsEachKindDayByDay() {
        activate();
        long now = System.currentTimeMillis();
        Beans.SpO2 spo2 = new Beans.SpO2();
        spo2.setTs(now);
        spo2.setValue(98);
        spo2.setHr(66);
        Beans.Bt bt = new Beans.Bt();
        bt.setTs(now);
        bt.setTemp(36.6);
        Beans.Bg bg = new Beans.Bg();
        bg.setTs(now);
        bg.setValue(5.6);
        Beans.Ecg ecg = new Beans.Ecg();
        ecg.setTs(now);
        ecg.setDuration(30_000);
        ecg.setHr(70);
        ecg.setRr(16);
        ecg.setHrv(42);
        ecg.setMood(3);
        ecg.setWave("1,2,3");
        // Built from new beans with equal values, since only toString is compared.
        List<String> bps = List.of(Beans.bp(now - 1000, 121, 81, 71).toString(), Beans.bp(now, 118, 79, 64).toString());
        upload(DataFile.DATA_BP, Beans.bp(now - 1000, 121, 81, 71));
        upload(DataFile.DATA_BP, Beans.bp(now, 118, 79, 64));
        upload(DataFile.DATA_SPO2, spo2);
        upload(DataFile.DATA_BT, bt);
        upload(DataFile.DATA_BG, bg);
        upload(DataFile.DATA_ECG, ecg);

        // Each kind comes back in its own class, and the two readings come in upload order, the
        // earlier first.
        assertEquals(bps, readings(tool.downloadData1(DataFile.DATA_BP, Beans.Bp.class, now, 3)));
        assertEquals(List.of(spo2.toString()), readings(tool.downloadData1(DataFile.DATA_SPO2, Beans.SpO2.class, now, 1)));
        assertEquals(List.of(bt.toString()), readings(tool.downloadData1(DataFile.DATA_BT, Beans.Bt.class, now, 1)));
        assertEquals(List.of(bg.toString()), readings(tool.downloadData1(DataFile.DATA_BG, Beans.Bg.class, now, 1)));
        assertEquals(List.of(ecg.toString()), readings(tool.downloadData1(DataFile.DATA_ECG, Beans.Ecg.class, now, 1)));
        // Starting a day back and covering two days returns nothing, so the range runs backward
        // from the start time, not forward.
        assertEquals(List.of(), readings(tool.downloadData1(DataFile.DATA_BP, Beans.Bp.class, now - DAY, 2)));
    }

    @Test
    public void downloadsBackToTheLastDayWithData() {
        activate();
        long now = System.currentTimeMillis();
        upload(DataFile.DATA_BP, Beans.bp(now, 130, 85, 77));
        // From two days ahead across three days reaches today's reading, while three days ahead
        // across two does not, so downloadData2 also counts back from its start.
        assertEquals(List.of(Beans.bp(now, 130, 85, 77).toString()),
                readings(tool.downloadData2(DataFile.DATA_BP, Beans.Bp.class, now + 2 * DAY, 3)));
        assertEquals(List.of(), readings(tool.downloadData2(DataFile.DATA_BP, Beans.Bp.class, now + 3 * DAY, 2)));
    }

    @Test
    public void closesTheSocketAndRefusesUploads() {
        activate();
        tool.destroyCssSocket();
        events.await("disconnect");
        events.names.clear();
        // After destroyCssSocket an upload reports neither success nor failure, even once the main
        // looper idles.
        tool.uploadData(DataFile.DATA_BP, Beans.bp(1, 1, 1, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events.names);
    }
}
