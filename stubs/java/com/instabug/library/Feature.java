// Stand-in for the Instabug SDK (not served here): the SDK features the project's code asks about.
package com.instabug.library;

public enum Feature {
    BE_USER_ATTRIBUTES
}
