/*
 * Describes one detected condition: its type and level, the table it concerns (subtitle holds the
 * table's full name, indexName an index within it), the trigger value that fired against its
 * threshold, and a message. First and last appearance map to the event's start and end times, and
 * build starts the clock. Level, when not set explicitly, and hints come from
 * NotificationConfiguration per type. equals and hashCode ignore times, trigger and threshold, so
 * a repeat of the same condition matches the earlier notification and NotificationList can merge
 * the two.
 */
package io.lornelix.server.events;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.Objects;
import java.util.Set;

public class Notification extends JournalEvent {

    private static final long serialVersionUID = -491885449499545553L;

    public static enum NotificationLevel {
        ERROR,
        WARNING,
        INFO
    }
    public static enum NotificationType {
        LIMITED_TABLE,
        OPTIMIZE_TABLE,
        INDEX_SIZE,
        TABLE_SIZE,
        CLUSTER_STATE,
        LICENSE_EXPIRATION,
        INTEGRITY_CHECK,
        NEED_COMPACTION,
        DEPRECATED_PARAMETER,
        UNUSED_INDEX,
        EXTERNAL_TABLE_WITHOUT_INDEX
    }
    public static enum NotificationHint {
        ANALYZER,
        CONTACT,
        DOCUMENTATION
    }

    /**
     * Defaults to the empty string so equals and hashCode never see null here unless a setter
     * stores it.
     */
    private String subtitle = "";
    private String indexName = "";
    private NotificationType type;
    private NotificationLevel level;
    private Double trigger;
    private Double threshold;
    private String message;

    public String getSubtitle() {
        return subtitle;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName( String indexName ) {
        this.indexName = indexName;
    }

    public void setSubtitle( String subtitle ) {
        this.subtitle = subtitle;
    }

    /**
     * Stores the table's full name, which getVTable and getTable later resolve back through
     * Schemas.
     */
    public void setSubtitle( VTable vtable ) {
        subtitle = vtable.getFullName();
    }

    /**
     * Any failure in the name lookup, such as an unknown or empty subtitle, yields null instead of
     * an exception.
     */
    public VTable getVTable() {
        try {
            return Schemas.getVTable( Schemas.getTableFromName( subtitle ) );
        }
        catch ( Exception exc ) {
            return null;
        }
    }

    /**
     * Resolves the table first, then the index by indexName; returns null when the table is
     * missing or either lookup throws.
     */
    public Table getTable() {
        try {
            VTable vt = Schemas.getVTable( Schemas.getTableFromName( subtitle ) );
            return vt != null ? vt.getTable( indexName ) : null;
        }
        catch ( Exception exc ) {
            return null;
        }
    }

    public Double getTrigger() {
        return trigger;
    }

    /**
     * Stored as a Double; a null argument throws NullPointerException when doubleValue is called.
     */
    public void setTrigger( Number trigger ) {
        this.trigger = trigger.doubleValue();
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold( Number threshold ) {
        this.threshold = threshold.doubleValue();
    }

    public long getFirstAppearance() {
        return getStartTime();
    }

    public long getLastAppearance() {
        return getEndTime();
    }

    public void setLevel( NotificationLevel level ) {
        this.level = level;
    }

    /**
     * An explicitly set level wins; otherwise the level configured for this type is returned.
     */
    public NotificationLevel getLevel() {
        return level == null ? NotificationConfiguration.getInstance().getLevel( type ) : level;
    }

    public NotificationType getType() {
        return type;
    }

    public Set<NotificationHint> getHints() {
        return NotificationConfiguration.getInstance().getHints( type );
    }

    public String getMessage() {
        return message;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    /**
     * Calling start() here makes the build time the first appearance.
     */
    public static Notification build( NotificationType type ) {
        Notification t = new Notification();
        t.type = type;
        t.start();
        return t;
    }

    /**
     * Hashes the raw level field, not getLevel, matching equals; message is left out of the hash,
     * which stays consistent because equal objects still share all hashed fields.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode( this.subtitle );
        hash = 79 * hash + Objects.hashCode( this.indexName );
        hash = 79 * hash + Objects.hashCode( this.type );
        hash = 79 * hash + Objects.hashCode( this.level );
        return hash;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final Notification other = (Notification) obj;
        if ( !Objects.equals( this.subtitle, other.subtitle ) ) {
            return false;
        }
        if ( !Objects.equals( this.indexName, other.indexName ) ) {
            return false;
        }
        if ( this.type != other.type ) {
            return false;
        }
        if ( this.level != other.level ) {
            return false;
        }
        if ( !Objects.equals( this.message, other.message ) ) {
            return false;
        }
        return true;
    }
}
