/*
 * Adapts an RxJava Subscriber of ResultPair into two callbacks: status 200 passes the pair's
 * second value to onNextRequestSuccess, and any other status goes to onNextRequestFailed.
 */
package lib.linktop.common;

import rx.Subscriber;

public abstract class CssSubscriber<T> extends Subscriber<ResultPair<T>> {

    @Override
    public void onNext(ResultPair<T> tResultPair) {
        int status = tResultPair.first;
        switch (status) {
            case 200:
                onNextRequestSuccess(tResultPair.second);
                break;
            default:
                onNextRequestFailed(status);
                break;
        }
    }

    public abstract void onNextRequestSuccess(T t);

    public abstract void onNextRequestFailed(int status);
}
