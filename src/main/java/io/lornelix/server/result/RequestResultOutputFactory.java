package io.lornelix.server.result;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;

import java.io.File;

/**
 * Creates the result output of a request.
 */
public final class RequestResultOutputFactory {

    private RequestResultOutputFactory() {
    }

    /**
     * A disk-backed output, or a spill-list one when disk-backed outputs are disabled.
     */
    public static RequestResultOutput createDiskBacked() {
        if (ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED.getBoolean()) {
            return new SpillListRequestResultOutput();
        }
        return new DiskBackedRequestResultOutput(new File(ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH.getString()),
                                                 ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt());
    }
}
