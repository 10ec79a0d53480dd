// Stand-in for the Instabug SDK (not served here): the dialog entry set apart from the others.
package com.instabug.library.invocation.invocationdialog;

public class InstabugDialogSpecialItem extends InstabugDialogItem {
}
