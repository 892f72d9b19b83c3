package io.lornelix.server.net.utils;

import io.netty.channel.ChannelFutureListener;

public final class ChannelFutureUtils {

    private ChannelFutureUtils() {
    }

    /**
     * A listener that runs the action when the send failed.
     */
    public static ChannelFutureListener doOnError(Runnable action) {
        return future -> {
            if (!future.isSuccess()) {
                action.run();
            }
        };
    }
}
