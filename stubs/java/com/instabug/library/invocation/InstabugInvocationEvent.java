// Stand-in for the Instabug library (not served here): the ways a bug report can be started.
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    SHAKE, SCREENSHOT
}
