/* Stand-in for the platform client's log switch (see stubs/ in README.md). */
package com.linktop.API;

public class CSSLog {

    public static boolean DEBUG = false;
}
