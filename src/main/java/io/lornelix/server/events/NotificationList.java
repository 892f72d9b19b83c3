/*
 * Holds the single shared notification list, named "last_notifications", created and loaded from
 * disk on first access through ensureLoaded. History flushing is disabled, so the list lives only
 * as the live snapshot written by save, and being shared it is saved only on the primary master.
 * add merges a notification equal to an existing one by extending the earlier one's duration
 * instead of adding a duplicate.
 */
package io.lornelix.server.events;

import io.lornelix.server.Cluster;

import java.util.List;

public class NotificationList extends JournalList<Notification> {

    public final static String CURRENT = "last_notifications";

    /**
     * Null until ensureLoaded first runs; save does nothing before then.
     */
    private static NotificationList current;

    public NotificationList( String fileName ) {
        super( fileName, "notifications" );
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public boolean useHistory() {
        return false;
    }

    @Override
    boolean isShared() {
        return true;
    }

    @Override
    String getCurrentName() {
        return CURRENT;
    }

    @Override
    Notification create() {
        return new Notification();
    }

    @Override
    NotificationList createList( String name ) {
        return new NotificationList( name );
    }

    @Override
    NotificationList getCurrentList() {
        return current;
    }

    @Override
    boolean isDirectoryNodeDependent() {
        return false;
    }

    /**
     * Creates the current list and loads its saved events on the first call; later calls reuse it.
     */
    private static void ensureLoaded() {
        if ( current == null ) {
            current = new NotificationList( CURRENT );
            current.load();
        }
    }

    public static void save() {
        save( false );
    }

    public static void save( boolean heartBeat ) {
        if ( current != null ) {
            current.doSave( heartBeat );
        }
    }

    public static NotificationList getCurrent() {
        ensureLoaded();
        return current;
    }

    public List<Notification> getList() {
        ensureLoaded();
        return super.doGetList();
    }

    /**
     * Returns null on any host that is not the primary master, so callers must check before
     * filling in the notification.
     */
    public static Notification create( Notification.NotificationType type ) {
        if ( !Cluster.getInstance().getHost().isPrimaryMaster() )
            return null;
        return Notification.build( type );
    }

    /**
     * Compares against a copy of the current list; on a match the existing entry's duration is
     * updated and the new object is dropped, otherwise doAdd adds it without trimming because
     * useHistory is false.
     */
    public static void add( Notification notif ) {
        ensureLoaded();
        for ( Notification previous: getCurrent().getList() ) {
            if ( notif.equals( previous ) ) {
                previous.updateDuration();
                return;
            }
        }
        getCurrent().doAdd( notif );
    }

    /**
     * Removal matches by equals, so an equal notification with different times or values also
     * removes the stored one.
     */
    public static void remove( List<Notification> notifs ) {
        ensureLoaded();
        getCurrent().removeAll( notifs );
    }
}
