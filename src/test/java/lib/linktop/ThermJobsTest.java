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
import lib.linktop.obj.ThermBean;
import lib.linktop.sev.CssServerApi;
import lib.linktop.sev.ThermLoadDataTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermJobsTest {

    private static final long T0 = 1_765_000_000_000L;
    private final ThermLoadDataTool tool = ThermLoadDataTool.getInstance();
    private String pid;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", false);
        Await.signedIn(new CssServerApi(app, null), "pw");
        pid = "TH" + Await.newMobile();
        tool.setDevId(pid);
        assertEquals(List.of(), one(tool.download()).second);
    }

    private static List<ThermBean> readings(long ts, int count) {
        List<ThermBean> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new ThermBean(ts + i * 60_000L + 123, 36.5 + i / 10.0));
        }
        return list;
    }

    private String headFile() {
        byte[] head = HttpUtils.getInstance().syncFromServer(pid, "headfile", null, 0).getResp();
        return new String(head, StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsReadingsAndKeepsTheTenNewestFileIds() {
        assertEquals(200, (int) one(tool.upload(readings(T0, 2))));
        assertEquals(200, (int) one(tool.upload(readings(T0 + 3_600_000L, 3))));
        assertEquals("1765000000,1765003600", headFile());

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
        assertEquals(List.of("1765000000000 36.5", "1765000060000 36.6",
                "1765003600000 36.5", "1765003660000 36.6"), got);
    }

    @Test
    public void refusesAnEmptyOrOversizedUpload() {
        for (int size : new int[]{0, 101}) {
            AssertionError e = assertThrows(AssertionError.class, () -> one(tool.upload(readings(T0, size))));
            assertTrue(e.getCause().getMessage().contains(size == 0 ? "empty" : "100"));
        }
    }
}
