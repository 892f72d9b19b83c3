package io.lornelix.server.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method {@code (int nodeId, Request request, SomeMessage message)} of the master:
 * the request is the running one whose id is the message's request_unique_id. Messages of a
 * request that no longer runs are dropped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestNetMessageHandler {
}
