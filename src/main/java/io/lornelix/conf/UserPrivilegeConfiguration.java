/*
 * Answers role questions about user names by reading ADMIN_USERS and LIMITED_USERS through
 * getArray on every call, so newly reloaded values apply at once. Both sides of each comparison
 * are lower-cased.
 */
package io.lornelix.conf;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The admin and limited users named in the configuration. Names compare in lower case.
 */
public final class UserPrivilegeConfiguration {

    private UserPrivilegeConfiguration() {
    }

    public static Set<String> usersInAdminRole() {
        return lowerCase(ConfSecurityOptions.ADMIN_USERS);
    }

    public static Optional<String> firstUserInAdminRole() {
        // Keeps the configured case, unlike the other methods, and is empty when the array is
        // empty.
        return Arrays.stream(ConfSecurityOptions.ADMIN_USERS.getArray()).findFirst();
    }

    public static boolean isUserAdmin(String user) {
        // A null user is never admin; "Alice" matches a configured "ALICE".
        return user != null && usersInAdminRole().contains(user.toLowerCase());
    }

    public static boolean isUserLimited(String user) {
        return user != null && lowerCase(ConfSecurityOptions.LIMITED_USERS).contains(user.toLowerCase());
    }

    private static Set<String> lowerCase(ConfOption option) {
        return Arrays.stream(option.getArray()).map(String::toLowerCase).collect(Collectors.toSet());
    }
}
