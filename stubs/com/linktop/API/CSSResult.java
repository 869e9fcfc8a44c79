/* Stand-in for the platform client's result type (see stubs/ in README.md): a status and a reply. */
package com.linktop.API;

public class CSSResult<S, R> {

    private final S status;
    private final R resp;

    public CSSResult(S status, R resp) {
        this.status = status;
        this.resp = resp;
    }

    public S getStatus() {
        return status;
    }

    public R getResp() {
        return resp;
    }
}
