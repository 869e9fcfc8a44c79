/*
 * Calls HttpUtils directly for a bound device and checks each request's operation and parameters
 * as the reply echoes them. setUp creates a device, signs a new account in and binds the device as
 * its primary, so pid is a device the account may use. sent reads one parameter from the JSON a
 * reply holds under its operation name.
 */
package lib.linktop;

import static lib.linktop.Await.one;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.linktop.API.CSSPlatform;
import com.linktop.API.CSSResult;
import com.linktop.requestParam.DownloadParam;
import com.linktop.requestParam.UploadParam;

import java.util.List;

import lib.linktop.common.HttpUtils;
import lib.linktop.common.SPUtil;
import lib.linktop.sev.CssServerApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    private final HttpUtils http = HttpUtils.getInstance();
    private String mobile;
    private String pid;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", false);
        String[] dev = Await.newDevice(new Events());
        mobile = Await.signedIn(new CssServerApi(app, null), "pw");
        pid = dev[0];
        one(CssServerApi.bindDev(dev[0], dev[1]));
    }

    /** The reply's value of op's parameter key. */
    private static String sent(CSSResult<Integer, String> reply, String op, String key) throws Exception {
        // Fails unless the status is 200, then reads resp as JSON and descends through op then
        // key; a missing key throws JSONException.
        assertEquals(200, (int) reply.getStatus());
        return new JSONObject(reply.getResp()).getJSONObject(op).getString(key);
    }

    @Test
    public void editsTheWhiteList() throws Exception {
        assertEquals("whitelist", sent(http.updateWhiteList(pid), "update_zone", "fn"));
        assertEquals("[{\"tel\":\"1\"}]", sent(http.editWhiteListMulti(pid, "[{\"tel\":\"1\"}]"), "cus_wl_multi", "params"));
    }

    @Test
    public void managesFriendAuthorisation() throws Exception {
        assertEquals(200, (int) http.getAuthorizeMember(pid).getStatus());
        assertEquals("[\"w1\"]", sent(http.editAuthorizeMember(pid, "[\"w1\"]"), "authorize_pass", "params"));
        assertEquals(200, (int) http.getMyAuthorized().getStatus());
        assertEquals(pid, sent(http.myUnlinkAuthorized(pid, "Tom"), "my_unlink_authorize", "pid"));
    }

    @Test
    public void readsTheDeviceState() throws Exception {
        assertEquals(200, (int) http.getStepState(pid).getStatus());
        assertEquals("20261218", sent(http.getStepStateNew(pid, "20261218"), "stat_steps_with_date", "d"));
        assertEquals("[]", sent(http.getRecordFileInfo(pid, "[]"), "rec_mnf_multi", "params"));
        JSONObject info = new JSONObject(http.getDeviceInfo(pid).getResp());
        assertTrue(info.has("stat_steps") && info.has("info"));
    }

    @Test
    public void sendsCommandsToTheDevice() throws Exception {
        // These three commands are not checked by their replies; the getDeviceInfo that follows
        // shows the parameters each one stored.
        http.babyInteraction(pid, "hello");
        http.setTimeFormat(pid, "1");
        http.setNorSMode(pid, 10, 2);
        // The language is not sent as given: zh is expected to arrive as chs.
        assertEquals("chs", sent(http.setPushLanguage(pid, "zh"), "set_lang", "lang"));
        CSSResult<Integer, String> info = http.getDeviceInfo(pid);
        assertEquals("hello", sent(info, "hello_lt", "txt"));
        assertEquals("1", sent(info, "time_format", "f"));
        assertEquals("10", sent(info, "cmd_mode", "mode"));
        assertEquals("2", sent(info, "cmd_mode", "probe"));
        assertEquals("{\"Pid\":\"x\"}", sent(http.getProfile("{\"Pid\":\"x\"}"), "profile", "params"));
    }

    @Test
    public void uploadsAndDownloadsFiles() {
        byte[] data = {1, 2, 3};
        // up[0] is the status as a string and up[1] the token the download needs; a made-up token
        // downloads null.
        String[] up = http.uploadFile(pid, "a.bin", "0", data);
        assertEquals("200", up[0]);
        assertArrayEquals(data, http.downloadFile(pid, up[1], "a.bin", "0"));
        assertNull(http.downloadFile(pid, "not-a-receipt", "a.bin", "0"));

        UploadParam upload = new UploadParam();
        upload.pid = pid;
        upload.fn = "b.bin";
        DownloadParam download = new DownloadParam();
        download.pid = pid;
        download.fn = "b.bin";
        // upload returns the same kind of array, whose second entry becomes DownloadParam.tk.
        download.tk = http.upload(upload, new byte[]{9})[1];
        assertArrayEquals(new byte[]{9}, http.download(download));
        // The reply is keyed by file name, each entry holding a non-empty tk.
        JSONObject tokens = http.downloadMultiTk(List.of(download));
        assertFalse(tokens.optJSONObject("b.bin").optString("tk").isEmpty());
    }

    @Test
    public void resetsThePasswordWhileSignedIn() {
        // applyNewPwd sends a code to the signed-in number, which resetPsw checks along with the
        // stored sign-in token.
        assertEquals(200, (int) http.applyNewPwd().getStatus());
        String token = SPUtil.getString("login_tk", "");
        assertEquals(403, (int) http.resetPsw(token, "wrong", "new").getStatus());
        assertEquals(200, (int) http.resetPsw(token, CSSPlatform.SMS.get(mobile), "new").getStatus());
        assertEquals(401, (int) one(CssServerApi.login(mobile, "pw")).first);
        assertEquals(200, (int) one(CssServerApi.login(mobile, "new")).first);
    }

    @Test
    public void rebuildsTheClientAndRunsItsLongConnection() throws Exception {
        assertFalse(new JSONObject(http.getToken().getResp()).getString("token").isEmpty());
        // After nullCssApi the next request is expected to rebuild the client, whose getToken then
        // matches the token stored at sign-in.
        http.nullCssApi();
        assertTrue(http.isCSSApiIsNull());
        assertEquals(200, (int) http.getDeviceInfo(pid).getStatus());
        assertFalse(http.isCSSApiIsNull());
        String token = new JSONObject(http.getToken().getResp()).getString("token");
        assertEquals(SPUtil.getString("login_tk", ""), token);

        // The long connection is registered under the account name; stopTCP removes it, and after
        // sign-out initLongConn adds nothing.
        String acc = "app" + mobile + "@accounts.example";
        http.initLongConn();
        assertTrue(CSSPlatform.LONG_CONNECTIONS.contains(acc));
        http.stopTCP();
        assertFalse(CSSPlatform.LONG_CONNECTIONS.contains(acc));
        CssServerApi.logout();
        http.initLongConn();
        assertFalse(CSSPlatform.LONG_CONNECTIONS.contains(acc));
    }

    @Test
    public void refusesOtherDevicesAndSignedOutRequests() {
        String[] other = Await.newDevice(new Events());
        // Another account's device gets 403 and an unknown id 404; signed out, requests get 401,
        // which uploadFile returns as the string "401".
        assertEquals(403, (int) http.getDeviceInfo(other[0]).getStatus());
        assertEquals(404, (int) http.getDeviceInfo("no-such-device").getStatus());
        CssServerApi.logout();
        assertEquals(401, (int) http.getDeviceInfo(pid).getStatus());
        assertEquals("401", http.uploadFile(pid, "a.bin", "0", new byte[1])[0]);
    }
}
