/* Stand-in for the platform client's download parameters (see stubs/ in README.md). */
package com.linktop.requestParam;

public class DownloadParam {

    public String devType;
    public String pid;
    public String fn;
    /** The receipt that the upload returned. */
    public String tk;
}
