package lib.linktop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.linktop.API.CSSPlatform;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import lib.linktop.common.ResultPair;
import lib.linktop.sev.CssServerApi;
import lib.linktop.sev.HmLoadDataTool;

import org.robolectric.RuntimeEnvironment;
import rx.Observable;

/** Test helper: runs the main looper until an Observable ends, and signs accounts up. */
public final class Await {

    private static final Random RANDOM = new Random();

    /** Idles the main looper until the condition holds, for 10 s at most. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every item the Observable emits; its error, if any, is thrown. */
    public static <T> List<T> all(Observable<T> observable) {
        List<T> items = new CopyOnWriteArrayList<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        observable.subscribe(items::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        until(done::get);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return items;
    }

    public static <T> T one(Observable<T> observable) {
        return all(observable).get(0);
    }

    /** A mobile number no test has used. */
    public static String newMobile() {
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** Opens a new device's socket, which makes it known to the platform; returns {id, key}. */
    public static String[] newDevice(Events events) {
        String[] device = {"HM" + newMobile(), "ak" + newMobile()};
        HmLoadDataTool.getInstance().createCssSocket(RuntimeEnvironment.getApplication(), device[0], device[1], events);
        events.await("initSuccess");
        return device;
    }

    /** Signs a new number up with the password through CssServerApi, signs it in and returns it. */
    public static String signedIn(CssServerApi api, String psw) {
        String mobile = newMobile();
        api.requestVerificationCode(1, mobile);
        api.register(mobile, CSSPlatform.SMS.get(mobile), psw);
        ResultPair<String> login = one(CssServerApi.login(mobile, psw));
        if (login.first != 200) {
            fail("login " + login.first);
        }
        return mobile;
    }
}
