/*
 * Checks sign-up, sign-in, password reset, registration lookup, the host check and push
 * registration through CssServerApi under Robolectric. Instance calls report through the callback
 * set in setUp, which appends a "request status" line per call. Static calls return Observables
 * that Await.one drains on the main looper. Verification codes are read back from CSSPlatform.SMS
 * by mobile number, so a test can sign up without a real message.
 */
package lib.linktop;

import static lib.linktop.Await.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.linktop.API.CSSPlatform;

import java.util.ArrayList;
import java.util.List;

import lib.linktop.common.ResultPair;
import lib.linktop.common.SPUtil;
import lib.linktop.obj.PushType;
import lib.linktop.sev.CssServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test asserts straight after the call it checks, so it relies on that call's callback
     * having been added by the time the call returns.
     */
    private final List<String> results = new ArrayList<>();
    private CssServerApi api;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", true);
        api = new CssServerApi(app, (request, status) -> results.add(request + " " + status));
    }

    private String last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void requestsCodesForSignUpAndLostPassword() {
        String mobile = Await.newMobile();
        // Type 0 asks for a lost-password code and type 1 for a sign-up code; for a number with no
        // account the first gets 404 and the second 200.
        api.requestVerificationCode(0, mobile);
        assertEquals("reqLosePwd 404", last());
        api.requestVerificationCode(1, mobile);
        assertEquals("requestRegisterCode 200", last());
        String code = CSSPlatform.SMS.get(mobile);
        assertEquals(6, code.length());

        // After sign-up the outcomes swap: a sign-up code gets 409 for the taken number and a
        // lost-password code gets 200.
        api.register(mobile, code, "pw");
        api.requestVerificationCode(1, mobile);
        assertEquals("requestRegisterCode 409", last());
        api.requestVerificationCode(0, mobile);
        assertEquals("reqLosePwd 200", last());
    }

    @Test
    public void checksWhetherANumberIsRegistered() {
        String mobile = Await.newMobile();
        api.checkIsRegister(mobile);
        assertEquals("checkIsRegister 404", last());
        api.requestVerificationCode(1, mobile);
        api.register(mobile, CSSPlatform.SMS.get(mobile), "pw");
        api.checkIsRegister(mobile);
        assertEquals("checkIsRegister 200", last());
    }

    @Test
    public void signsUpOnlyWithTheCodeSent() {
        String mobile = Await.newMobile();
        api.requestVerificationCode(1, mobile);
        String code = CSSPlatform.SMS.get(mobile);
        // Picks a code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        api.register(mobile, code.equals("000000") ? "111111" : "000000", "pw");
        assertEquals("register 403", last());
        api.register(mobile, code, "pw");
        assertEquals("register 200", last());
        assertEquals(200, (int) one(CssServerApi.login(mobile, "pw")).first);
    }

    @Test
    public void resetsThePassword() {
        String mobile = Await.signedIn(api, "old");
        api.requestVerificationCode(0, mobile);
        api.resetPassword(mobile, "x", "new");
        assertEquals("resetPwd 403", last());
        api.resetPassword(mobile, CSSPlatform.SMS.get(mobile), "new");
        assertEquals("resetPwd 200", last());

        assertEquals(401, (int) one(CssServerApi.login(mobile, "old")).first);
        assertEquals(200, (int) one(CssServerApi.login(mobile, "new")).first);
    }

    @Test
    public void signsInStoresTheTokenAndSignsOut() {
        String mobile = Await.signedIn(api, "pw");
        // A wrong password gives 401 with an empty token and also ends the sign-in that
        // Await.signedIn left, so isLogin turns false.
        ResultPair<String> wrong = one(CssServerApi.login(mobile, "bad"));
        assertEquals(401, (int) wrong.first);
        assertEquals("", wrong.second);
        assertFalse(CssServerApi.isLogin());

        ResultPair<String> login = one(CssServerApi.login(mobile, "pw"));
        assertEquals(200, (int) login.first);
        assertFalse(login.second.isEmpty());
        // A good sign-in stores the token under login_tk, the number under mobile_ and the
        // password under password_ plus the number, all read back through SPUtil.
        assertEquals(login.second, SPUtil.getString("login_tk", ""));
        assertEquals(mobile, SPUtil.getString("mobile_", ""));
        assertEquals("pw", SPUtil.getString("password_" + mobile, ""));
        assertTrue(CssServerApi.isLogin());

        // Sign-out clears the saved password and the sign-in state, so the device list is then
        // refused with 401.
        CssServerApi.logout();
        assertFalse(CssServerApi.isLogin());
        assertEquals("", SPUtil.getString("password_" + mobile, ""));
        assertEquals(401, (int) one(CssServerApi.getDevList()).first);
    }

    @Test
    public void checksTheHostAndPorts() {
        assertTrue(one(CssServerApi.checkHostPorts(RuntimeEnvironment.getApplication())));
        // The css.api.host property points the check at an unresolvable host, so it must fail; the
        // finally block clears the property so later tests use the default host.
        System.setProperty("css.api.host", "no-such-host.invalid:8034");
        try {
            assertFalse(one(CssServerApi.checkHostPorts(RuntimeEnvironment.getApplication())));
        } finally {
            System.clearProperty("css.api.host");
        }
    }

    @Test
    public void registersAndUnregistersPush() {
        Await.signedIn(api, "pw");
        assertEquals(200, (int) one(CssServerApi.registerPush("dev1", PushType.J_PUSH, "regId")));
        assertEquals(200, (int) one(CssServerApi.unregisterPush("dev1")));
        assertEquals(404, (int) one(CssServerApi.unregisterPush("dev1")));

        CssServerApi.logout();
        // Signed out, push registration is expected to give 402 rather than the 401 other
        // signed-out calls give.
        assertEquals(402, (int) one(CssServerApi.registerPush("dev1", PushType.J_PUSH, "regId")));
    }
}
