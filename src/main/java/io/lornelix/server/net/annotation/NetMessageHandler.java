package io.lornelix.server.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method {@code (int nodeId, SomeMessage message)} that handles every received
 * message of that type. The methods are found and registered when the network manager starts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NetMessageHandler {
}
