// Stand-in for the RxFirebase2 library (not served here): one child event of a child listener.
package durdinapps.rxfirebase2;

public class RxFirebaseChildEvent<T> {

    public enum EventType {
        ADDED,
        CHANGED,
        REMOVED,
        MOVED
    }

    private final String key;
    private final T value;
    private final String previousChildName;
    private final EventType eventType;

    public RxFirebaseChildEvent(String key, T value, String previousChildName, EventType eventType) {
        this.key = key;
        this.value = value;
        this.previousChildName = previousChildName;
        this.eventType = eventType;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    public String getPreviousChildName() {
        return previousChildName;
    }

    public EventType getEventType() {
        return eventType;
    }
}
