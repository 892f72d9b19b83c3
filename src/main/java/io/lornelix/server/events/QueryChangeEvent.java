package io.lornelix.server.events;

/**
 * A property of a query that changed, with its new value.
 */
public class QueryChangeEvent {

    private final QueryProperty property;
    private final Object value;

    public QueryChangeEvent(QueryProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    public QueryProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
