/* Stand-in for the platform client's upload parameters (see stubs/ in README.md). */
package com.linktop.requestParam;

public class UploadParam {

    public String devType;
    public String pid;
    public String fn;
}
