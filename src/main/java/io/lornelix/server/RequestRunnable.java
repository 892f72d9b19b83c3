/*
 * Action run by the lock and state helpers; it may throw any exception.
 */
package io.lornelix.server;

@FunctionalInterface
public interface RequestRunnable {

	void run() throws Exception;

}
