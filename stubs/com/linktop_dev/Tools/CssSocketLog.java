/* Stand-in for the device socket module's log switch (see stubs/ in README.md). */
package com.linktop_dev.Tools;

public class CssSocketLog {

    public static boolean DEBUG = false;
}
