/*
 * Runs a caller's action as the user from HadoopFile.getUGI() when one is set, or directly
 * otherwise, letting the action's own checked exception type T pass through.
 */
package io.lornelix.util;

import io.lornelix.file.HadoopFile;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public final class HadoopHelper {

    private HadoopHelper() {}

    /**
     * Unlike Runnable, the action may throw a checked exception of the caller's chosen type.
     */
    @FunctionalInterface
    public interface UnsafeAction<T extends Exception> {
        void run() throws T;
    }

    /**
     * Impersonates the user before executing the code if needed
     */
    public static <T extends Exception> void executePrivilegedActionIfNeeded(final UnsafeAction<T> action) throws IOException, InterruptedException, T {
        // A null UGI means the action runs directly in the current security context.
        UserGroupInformation ugi = HadoopFile.getUGI();
        if (ugi != null) {
            ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                action.run();
                return null;
            });
        } else {
            action.run();
        }
    }
}
