/*
 * Records each socket callback by a short name in a list safe to read from another thread, and
 * keeps the last uploaded bean and the last failure message, so a test can wait for a callback and
 * then check what it carried.
 */
package lib.linktop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.linktop.intf.OnCssSocketRunningListener;
import lib.linktop.obj.LoadBean;

/** An app's socket listener for tests: records each callback by name. */
public class Events implements OnCssSocketRunningListener {

    /**
     * Never cleared here; tests clear it before waiting on a name that an earlier callback may
     * already have added.
     */
    public final List<String> names = new CopyOnWriteArrayList<>();
    public volatile LoadBean uploaded;
    public volatile String message;

    /** Waits on the main looper for the callback. */
    public void await(String name) {
        // Returns once the name appears anywhere in the list and fails after Await.until's
        // ten-second limit.
        Await.until(() -> names.contains(name));
    }

    @Override public void onDataUploadSuccess(LoadBean loadBean) {
        uploaded = loadBean;
        names.add("uploadSuccess");
    }

    @Override public void onDataUploadFail() {
        names.add("uploadFail");
    }

    @Override public void onActivating() {
        names.add("activating");
    }

    @Override public void onActiveSuccess() {
        names.add("activeSuccess");
    }

    @Override public void onActiveFail(String msg) {
        message = msg;
        names.add("activeFail");
    }

    @Override public void onFreeze() {
        names.add("freeze");
    }

    @Override public void onInitializeSuccess() {
        names.add("initSuccess");
    }

    @Override public void onInitializeFail(String msg) {
        message = msg;
        names.add("initFail");
    }

    @Override public void onSocketDisconnect() {
        names.add("disconnect");
    }
}
