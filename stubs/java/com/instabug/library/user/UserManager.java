// Stand-in for the Instabug SDK (not served here): the identified user, set through the public fields (the app identifies no one).
package com.instabug.library.user;

public class UserManager {
    public static volatile String email;
    public static volatile String name;

    /** A user counts as identified once an e-mail is set. */
    public static boolean isIdentified() {
        return email != null && !email.isEmpty();
    }

    public static String getUserEmail() {
        return email;
    }

    public static String getUserName() {
        return name;
    }
}
