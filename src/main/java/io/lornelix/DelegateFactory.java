/*
 * A single shared factory whose createDelegate returns a new Delegate on each call, never a cached
 * one.
 */
package io.lornelix;

/**
 * Gives the delegates that reach external databases.
 */
public final class DelegateFactory {

    private static final DelegateFactory INSTANCE = new DelegateFactory();

    public static DelegateFactory getInstance() {
        return INSTANCE;
    }

    private DelegateFactory() {
    }

    public Delegate createDelegate() {
        return new Delegate();
    }
}
