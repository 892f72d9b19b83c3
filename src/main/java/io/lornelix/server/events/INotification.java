package io.lornelix.server.events;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A check that raises notifications on a kind of object.
 *
 * @param <T> the kind of object checked
 */
public interface INotification<T> {

    /**
     * Checks every object, then drops the notifications that no longer hold.
     */
    void compute();

    void notifyEvent(T object);

    void setParameter(String key, String value);

    boolean noMoreValid(Notification notification);

    default void clean() {
        List<Notification> gone = NotificationList.getCurrent().getList().stream()
                .filter(this::noMoreValid)
                .collect(Collectors.toList());
        if (!gone.isEmpty()) {
            NotificationList.remove(gone);
        }
    }
}
