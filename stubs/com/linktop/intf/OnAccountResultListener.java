/* Stand-in for the platform client's account callback (see stubs/ in README.md). */
package com.linktop.intf;

public interface OnAccountResultListener {

    /**
     * @param request the AccountInlet call that ended, by its method name ("register", ...)
     * @param status  its HTTP-like status
     */
    void onAccountResult(String request, int status);
}
