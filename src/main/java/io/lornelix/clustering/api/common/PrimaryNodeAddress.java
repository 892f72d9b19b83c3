/*
 * Wraps the primary's address so that it compares by value: two instances holding the same string,
 * or both null, are equal and hash alike, and toString gives the bare address.
 */
package io.lornelix.clustering.api.common;

import java.util.Objects;

/**
 * Address (host:port) of the primary node.
 */
public final class PrimaryNodeAddress {

    private final String address;

    public PrimaryNodeAddress(String address) {
        this.address = address;
    }

    public String address() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrimaryNodeAddress && Objects.equals(address, ((PrimaryNodeAddress) o).address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }

    @Override
    public String toString() {
        return address;
    }
}
