package mobi.evvato.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivers each event at once, on the posting thread, to a snapshot of the subscribers registered
 * under the event's simple class name. No lock is held while subscribers run, so they may post
 * again. An event that reaches nobody comes back about 500 ms later on the main looper as a
 * NotDeliveredEvent; an undelivered NotDeliveredEvent is dropped.
 */
public class Bus {

    private static final Bus instance = new Bus();

    private final ConcurrentMap<String, Set<Subscriber>> subscribers = new ConcurrentHashMap<String, Set<Subscriber>>();

    public static Bus getInstance() {
        return instance;
    }

    /**
     * Registering the same subscriber under the same name twice has no further effect.
     */
    public void register(Subscriber subscriber, String eventName) {
        Set<Subscriber> set = subscribers.get(eventName);
        if (set == null) {
            Set<Subscriber> created = new CopyOnWriteArraySet<Subscriber>();
            set = subscribers.putIfAbsent(eventName, created);
            if (set == null)
                set = created;
        }
        set.add(subscriber);
    }

    /**
     * Removes the subscriber from every name it was registered under.
     */
    public void unregister(Subscriber subscriber) {
        for (Set<Subscriber> set : subscribers.values()) {
            set.remove(subscriber);
        }
    }

    public void post(Event event) {
        int delivered = 0;
        Set<Subscriber> set = subscribers.get(event.getClass().getSimpleName());
        if (set != null) {
            for (Subscriber subscriber : set) {
                subscriber.onEvent(event);
                delivered++;
            }
        }
        if (delivered == 0 && !(event instanceof NotDeliveredEvent)) {
            final NotDeliveredEvent notDelivered = new NotDeliveredEvent(event);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    post(notDelivered);
                }
            }, 500);
        }
    }

    /**
     * True while a subscriber whose class has this simple name holds at least one registration.
     */
    public boolean isRegistered(String subscriberName) {
        for (Set<Subscriber> set : subscribers.values()) {
            for (Subscriber subscriber : set) {
                if (subscriber.getClass().getSimpleName().equals(subscriberName))
                    return true;
            }
        }
        return false;
    }

    public interface Event {
    }

    public interface Subscriber {
        void onEvent(Event e);
    }

    /**
     * Wraps an event that had no subscriber when it was posted.
     */
    public static class NotDeliveredEvent implements Event {

        private Event event;

        public NotDeliveredEvent(Event event) {
            this.event = event;
        }

        public Event getEvent() {
            return event;
        }
    }
}
