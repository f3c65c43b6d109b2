package app.activity;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Stand-in for the AndroidX activity base class (ComponentActivity): a plain Activity with the
 * lifecycle observer list that the back set-up registers with.
 */
public class ActivityHost extends Activity {
    public final Lifecycle lifecycle = new Lifecycle();

    /** Keeps the observers registered with this activity. */
    public static final class Lifecycle {
        public final ArrayList<Object> observers = new ArrayList<>();

        public void register(Object observer) {
            observers.add(observer);
        }
    }
}
