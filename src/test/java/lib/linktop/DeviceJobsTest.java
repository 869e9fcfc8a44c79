/*
 * Covers binding, following, unbinding, aliases and family member lists with two fresh accounts
 * and one fresh device per test. setUp signs b in first and a last, so each test starts signed in
 * as a. signIn switches accounts by password, and follow signs an account in and completes a
 * follow using the code sent to a, so it needs a to have bound the device first.
 */
package lib.linktop;

import static lib.linktop.Await.one;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.linktop.API.CSSPlatform;

import java.util.ArrayList;
import java.util.List;

import lib.linktop.common.HttpUtils;
import lib.linktop.common.ResultPair;
import lib.linktop.obj.Device;
import lib.linktop.obj.Member;
import lib.linktop.obj.MemberType;
import lib.linktop.sev.CssServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private CssServerApi api;
    private String[] dev;
    private String a, b;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CssServerApi.init(app, "app", false);
        api = new CssServerApi(app, (request, status) -> { });
        dev = Await.newDevice(new Events());
        b = Await.signedIn(api, "pwB");
        a = Await.signedIn(api, "pwA");
    }

    private static String acc(String mobile) {
        // The account name the tests expect for a number signed up under the app id "app" given to
        // init; compared with Member.account and follow replies.
        return "app" + mobile + "@accounts.example";
    }

    private static List<String> devices() {
        List<String> ids = new ArrayList<>();
        // Appends " primary" when this account is the device's primary binder, so one string
        // checks both binding and role.
        for (Device d : one(CssServerApi.getDevList()).second) {
            ids.add(d.getDevId() + (d.isPrimaryBind() ? " primary" : ""));
        }
        return ids;
    }

    private void signIn(String mobile) {
        // Chooses the password by number: a uses pwA and any other number is taken as b with pwB.
        assertEquals(200, (int) one(CssServerApi.login(mobile, mobile.equals(a) ? "pwA" : "pwB")).first);
    }

    private void follow(String mobile) {
        signIn(mobile);
        one(CssServerApi.followDevReq(dev[0], dev[1]));
        String code = CSSPlatform.SMS.get(a);
        assertEquals(0, (int) one(CssServerApi.followDevCheck(new String[]{dev[0], acc(a)}, code)).second);
    }

    @Test
    public void listsMyDevices() {
        String[] other = Await.newDevice(new Events());
        // A new account starts with no devices; both binds make it primary since neither device
        // has a primary yet.
        assertEquals(0, one(CssServerApi.getDevList()).second.size());
        one(CssServerApi.bindDev(dev[0], dev[1]));
        one(CssServerApi.bindDev(other[0], other[1]));
        assertEquals(List.of(dev[0] + " primary", other[0] + " primary"), devices());
    }

    @Test
    public void bindsADeviceThatHasNoPrimary() {
        // A wrong key gets 403 and an unknown id or QR string 404; the first good bind gives
        // status 200 with result 0.
        assertEquals(403, (int) one(CssServerApi.bindDev(dev[0], "wrong")).first);
        assertEquals(404, (int) one(CssServerApi.bindDev("no-such-device", dev[1])).first);
        assertEquals(404, (int) one(CssServerApi.bindDev("no-such-qr")).first);
        ResultPair<Integer> bound = one(CssServerApi.bindDev(dev[0], dev[1]));
        assertEquals(200, (int) bound.first);
        assertEquals(0, (int) bound.second);

        signIn(b);
        // Binding a device that already has a primary gives result 1 and adds nothing to b's list.
        assertEquals(1, (int) one(CssServerApi.bindDev(dev[0], dev[1])).second);
        assertEquals(List.of(), devices());
    }

    @Test
    public void showsActivationInfoWhoseQrBinds() {
        one(CssServerApi.bindDev(dev[0], dev[1]));
        // info[0] is the device key and info[1] a QR string that bindDev accepts on its own.
        String[] info = one(CssServerApi.getDevActiveInfo(dev[0])).second;
        assertEquals(dev[1], info[0]);
        one(CssServerApi.unbindDev(dev[0]));

        signIn(b);
        assertEquals(0, (int) one(CssServerApi.bindDev(info[1])).second);
        assertEquals(List.of(dev[0] + " primary"), devices());
    }

    @Test
    public void followsADeviceWithTheCodeSentToItsPrimary() {
        one(CssServerApi.bindDev(dev[0], dev[1]));
        String qr = one(CssServerApi.getDevActiveInfo(dev[0])).second[1];
        signIn(b);
        assertEquals(403, (int) one(CssServerApi.getDevActiveInfo(dev[0])).first);

        // The follow request gives result 0 with the device id, the primary's account and its
        // number; followDevCheck then needs the first two.
        ResultPair<String[]> req = one(CssServerApi.followDevReq(qr)).second;
        assertEquals(0, (int) req.first);
        assertArrayEquals(new String[]{dev[0], acc(a), a}, req.second);
        String code = CSSPlatform.SMS.get(a);
        String wrong = code.equals("000000") ? "111111" : "000000";
        // A wrong code gives result 1 and adds nothing; the right code gives 0 and adds the device
        // without the primary mark, and a repeat request gives 1.
        assertEquals(1, (int) one(CssServerApi.followDevCheck(new String[]{dev[0], acc(a)}, wrong)).second);
        assertEquals(List.of(), devices());

        assertEquals(0, (int) one(CssServerApi.followDevCheck(new String[]{dev[0], acc(a)}, code)).second);
        assertEquals(List.of(dev[0]), devices());
        assertEquals(1, (int) one(CssServerApi.followDevReq(dev[0], dev[1])).second.first);
    }

    @Test
    public void unbindsAndThePrimaryTakesEveryBindingAlong() {
        one(CssServerApi.bindDev(dev[0], dev[1]));
        follow(b);
        // A follower's unbind removes only its own binding; when the primary unbinds, b loses the
        // device too and b's later unbind gets 403.
        one(CssServerApi.unbindDev(dev[0]));
        assertEquals(List.of(), devices());
        signIn(a);
        assertEquals(List.of(dev[0] + " primary"), devices());

        follow(b);
        signIn(a);
        assertEquals(0, (int) one(CssServerApi.unbindDev(dev[0])).second);
        assertEquals(List.of(), devices());
        signIn(b);
        assertEquals(List.of(), devices());
        assertEquals(403, (int) one(CssServerApi.unbindDev(dev[0])).first);
    }

    @Test
    public void renamesMeOnTheDevice() {
        one(CssServerApi.bindDev(dev[0], dev[1]));
        // The alias becomes the nickname on the signed-in account's own entry, which comes first
        // in the member list.
        assertEquals(200, (int) one(CssServerApi.setAlias(dev[0], "Dad")).first);
        Member me = one(CssServerApi.getFamilyMemberList(dev[0])).second.get(0);
        assertEquals("Dad", me.nickname);
    }

    @Test
    public void listsFamilyMembersInOrder() {
        one(CssServerApi.bindDev(dev[0], dev[1]));
        String invited = Await.newMobile();
        // Invites a number straight through HttpUtils with ADD; DEL later removes it, leaving two
        // members.
        assertEquals(200, (int) HttpUtils.getInstance().invitation(dev[0], "ADD", invited).getStatus());
        signIn(b);
        assertEquals(403, (int) one(CssServerApi.getFamilyMemberList(dev[0])).first);
        follow(b);

        List<Member> members = one(CssServerApi.getFamilyMemberList(dev[0])).second;
        // Seen by b the order is b, a, then the invited number; seen by a it is a then b,
        // following MemberType's index order.
        assertEquals(3, members.size());
        assertMember(members.get(0), MemberType.TYPE_ME, b);
        assertMember(members.get(1), MemberType.TYPE_PRIMARY, a);
        assertMember(members.get(2), MemberType.TYPE_INVITE, invited);

        signIn(a);
        members = one(CssServerApi.getFamilyMemberList(dev[0])).second;
        assertMember(members.get(0), MemberType.TYPE_ME_PRIMARY, a);
        assertMember(members.get(1), MemberType.TYPE_FOLLOW, b);
        HttpUtils.getInstance().invitation(dev[0], "DEL", invited);
        assertEquals(2, one(CssServerApi.getFamilyMemberList(dev[0])).second.size());
    }

    private void assertMember(Member m, MemberType type, String number) {
        assertEquals(type, m.memberType);
        assertEquals(number, m.memberId);
        assertEquals(dev[0], m.devId);
        // An invited number has no account, so only the other types compare the account name.
        assertTrue(type == MemberType.TYPE_INVITE || acc(number).equals(m.account));
    }
}
