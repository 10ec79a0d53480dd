// Stand-in for the Instabug SDK (not served here): a survey callback the app may set; no member of it is called.
package com.instabug.survey;

public interface OnDismissCallback {
}
