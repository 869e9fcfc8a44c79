/*
 * Tests ThermLoadDataTool uploads and downloads of temperature readings, run under Robolectric.
 * Each test signs in, gives the tool a new device id and first checks that the device has no data.
 * After that it inspects the comma-separated "headfile" of file ids that uploads maintain. The
 * tests check that only the ten newest ids are kept and that downloaded timestamps are cut to
 * whole seconds. They also check that a download running inside an upload keeps the stored ids,
 * and that empty or oversized uploads are refused.
 */
package lib.linktop;

import static lib.linktop.Await.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lib.linktop.common.HttpUtils;
import lib.linktop.common.ResultPair;
import lib.linktop.obj.ThermBean;
import lib.linktop.sev.CssServerApi;
import lib.linktop.sev.ThermLoadDataTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ThermJobsTest {

    /**
     * Milliseconds; file ids in the head file are whole seconds, so a batch starting at T0 gets
     * the id 1765000000.
     */
    private static final long T0 = 1_765_000_000_000L;
    private final ThermLoadDataTool tool = ThermLoadDataTool.getInstance();
    private String pid;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", false);
        Await.signedIn(new CssServerApi(app, null), "pw");
        // A fresh device id per test keeps files uploaded by earlier tests out of the download
        // checked just below.
        pid = "TH" + Await.newMobile();
        tool.setDevId(pid);
        assertEquals(List.of(), one(tool.download()).second);
    }

    private static List<ThermBean> readings(long ts, int count) {
        List<ThermBean> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Readings are one minute apart with a 123 ms offset, and each adds 0.1 degrees: index
            // 1 gives T0+60123 ms and 36.6.
            list.add(new ThermBean(ts + i * 60_000L + 123, 36.5 + i / 10.0));
        }
        return list;
    }

    private String headFile() {
        // Reads the head file directly; the null token and flag 0 are passed through to
        // syncFromServer.
        byte[] head = HttpUtils.getInstance().syncFromServer(pid, "headfile", null, 0).getResp();
        return new String(head, StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsReadingsAndKeepsTheTenNewestFileIds() {
        assertEquals(200, (int) one(tool.upload(readings(T0, 2))));
        assertEquals(200, (int) one(tool.upload(readings(T0 + 3_600_000L, 3))));
        assertEquals("1765000000,1765003600", headFile());

        // These nine uploads at hours 2 to 10 bring the total to eleven ids, so the oldest,
        // 1765000000, must be dropped and 1765003600 comes first.
        for (int i = 2; i <= 10; i++) {
            one(tool.upload(readings(T0 + i * 3_600_000L, 1)));
        }
        assertTrue(headFile().startsWith("1765003600,1765007200,"));
        assertEquals(10, headFile().split(",").length);
    }

    @Test
    public void downloadsEveryReadingAtWholeSeconds() {
        one(tool.upload(readings(T0, 2)));
        one(tool.upload(readings(T0 + 3_600_000L, 2)));
        List<String> got = new ArrayList<>();
        for (ThermBean bean : one(tool.download()).second) {
            got.add(bean.getTs() + " " + bean.getTemp());
        }
        // The 123 ms offsets are gone: 1765000000123 comes back as 1765000000000.
        assertEquals(List.of("1765000000000 36.5", "1765000060000 36.6",
                "1765003600000 36.5", "1765003660000 36.6"), got);
    }

    @Test
    public void aDownloadDuringAnUploadKeepsTheStoredFileIds() {
        one(tool.upload(readings(T0, 1)));
        List<Runnable> tasks = new ArrayList<>();
        // Work sent to the new-thread scheduler is queued in tasks instead of run, so the test
        // chooses the order in which the upload and download steps run.
        RxJavaHooks.setOnNewThreadScheduler(scheduler -> Schedulers.from(tasks::add));
        try {
            List<Integer> uploaded = new ArrayList<>();
            tool.upload(readings(T0 + 3_600_000L, 1)).subscribe(uploaded::add);
            tasks.remove(1).run();      // the upload takes the cached head file ids
            List<ResultPair<List<ThermBean>>> downloaded = new ArrayList<>();
            tool.download().subscribe(downloaded::add);
            tasks.remove(0).run();      // the upload writes its data file, then the head file
            tasks.remove(0).run();      // the download reads the head file and each data file
            // Waits until both subscribers have received their value before asserting.
            Await.until(() -> !uploaded.isEmpty() && !downloaded.isEmpty());
            assertEquals(200, (int) uploaded.get(0));
            // Both ids survive, so the download interleaved with the upload did not write back an
            // older id list.
            assertEquals("1765000000,1765003600", headFile());
            assertEquals(2, downloaded.get(0).second.size());
        } finally {
            // The reset is in finally so a failed assertion cannot leave other tests on the
            // queueing scheduler.
            RxJavaHooks.setOnNewThreadScheduler(null);
        }
    }

    @Test
    public void refusesAnEmptyOrOversizedUpload() {
        // 0 and 101 sit just outside the accepted sizes; the message for 101 must name the limit
        // 100.
        for (int size : new int[]{0, 101}) {
            // one surfaces the upload's error as an AssertionError; the cause carries the tool's
            // message.
            AssertionError e = assertThrows(AssertionError.class, () -> one(tool.upload(readings(T0, size))));
            assertTrue(e.getCause().getMessage().contains(size == 0 ? "empty" : "100"));
        }
    }
}
