package io.lornelix.util;

import io.lornelix.conf.WarehouseConfiguration;

public final class WarehouseUtils {

    private WarehouseUtils() {}

    /** Path of a file at the root of the warehouse. */
    public static String getWarehousePath(String fileName) {
        return WarehouseConfiguration.getInstance().getPath(fileName);
    }
}
