// Stand-in for Firebase Realtime Database (not served here): an error passed to listeners.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Details are appended here; Firebase prefixes "Firebase Database error: " and leaves them
     * out.
     */
    public DatabaseException toException() {
        return new DatabaseException(message + (details == null || details.isEmpty() ? "" : " (" + details + ")"));
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
