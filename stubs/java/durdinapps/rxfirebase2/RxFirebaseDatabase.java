// Stand-in for the RxFirebase2 library (not served here): RxJava 2 wrappers over database listeners.
package durdinapps.rxfirebase2;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;

public final class RxFirebaseDatabase {
    private RxFirebaseDatabase() {}

    /** Reads once; completes empty when nothing is stored there (or the mapper returns null). */
    public static <T> Maybe<T> observeSingleValueEvent(Query query, Function<? super DataSnapshot, ? extends T> mapper) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    emitter.onComplete();
                    return;
                }
                T value;
                try {
                    value = mapper.apply(snapshot);
                } catch (Throwable t) {
                    Exceptions.throwIfFatal(t);
                    emitter.onError(t);
                    return;
                }
                if (value == null) emitter.onComplete();
                else emitter.onSuccess(value);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                emitter.onError(error.toException());
            }
        }));
    }

    /** Child events until disposed; disposing removes the listener. */
    public static Flowable<RxFirebaseChildEvent<DataSnapshot>> observeChildEvent(Query query) {
        return Flowable.create(emitter -> {
            ChildEventListener listener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot, previousChildName, RxFirebaseChildEvent.EventType.ADDED));
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot, previousChildName, RxFirebaseChildEvent.EventType.CHANGED));
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot, null, RxFirebaseChildEvent.EventType.REMOVED));
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(snapshot.getKey(), snapshot, previousChildName, RxFirebaseChildEvent.EventType.MOVED));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(error.toException());
                }
            };
            query.addChildEventListener(listener);
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }
}
