/*
 * Copies one S3 object to another bucket and key through an S3Client, using either a single
 * CopyObject call or a server-side multipart copy. copyFile first reads the source size with a
 * HeadObject request and compares it with a configured threshold. The multipart path creates an
 * upload at the destination, copies consecutive byte ranges of the source as numbered parts, and
 * completes the upload with the ETags it collected. A MultiPartCopyContext carries the upload id,
 * sizes and locations between these steps. Any runtime failure after the upload is created aborts
 * that upload before the error is rethrown.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfBaseOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

/**
 * An enum with no constants, so it has no instances; it only holds static copy methods and nested
 * types, and it is visible within the package only.
 */
enum S3CopyHelper {
    ;
    private static final Logger LOGGER = LogManager.getLogger(S3CopyHelper.class);

    /**
     * Immutable set of source and destination locations passed into copyFile. It does not validate
     * the names, so they go into the S3 requests exactly as given.
     */
    static class CopyFileInfo {
        private final String destinationBucket;
        private final String destinationKey;
        private final String sourceBucket;
        private final String sourceKey;

        CopyFileInfo(String destinationBucket, String destinationKey, String sourceBucket, String sourceKey) {
            this.destinationBucket = destinationBucket;
            this.destinationKey = destinationKey;
            this.sourceBucket = sourceBucket;
            this.sourceKey = sourceKey;
        }

        String destinationBucket() {
            return destinationBucket;
        }

        String destinationKey() {
            return destinationKey;
        }

        String sourceBucket() {
            return sourceBucket;
        }

        String sourceKey() {
            return sourceKey;
        }
    }

    /**
     * State for one multipart copy. startMultiPartCopy builds it once, and uploadPart,
     * endMultiPartCopy and the abort path then read it. uploadId names the upload that every later
     * call must refer to, totalSize is the source length from HeadObject, and partSize is the
     * configured part length.
     */
    private static class MultiPartCopyContext {
        private final String uploadId;
        private final long totalSize;
        private final long partSize;
        private final String destinationBucket;
        private final String destinationKey;
        private final String sourceBucket;
        private final String sourceKey;

        private MultiPartCopyContext(String uploadId, long totalSize, long partSize, String destinationBucket, String destinationKey, String sourceBucket, String sourceKey) {
            this.uploadId = uploadId;
            this.totalSize = totalSize;
            this.partSize = partSize;
            this.destinationBucket = destinationBucket;
            this.destinationKey = destinationKey;
            this.sourceBucket = sourceBucket;
            this.sourceKey = sourceKey;
        }

        private String uploadId() {
            return uploadId;
        }

        private long totalSize() {
            return totalSize;
        }

        private long partSize() {
            return partSize;
        }

        private String destinationBucket() {
            return destinationBucket;
        }

        private String destinationKey() {
            return destinationKey;
        }

        private String sourceBucket() {
            return sourceBucket;
        }

        private String sourceKey() {
            return sourceKey;
        }
    }

    /**
     * The source is headed before anything is written, so a missing or unreadable source fails
     * here with the exception from headObject and no upload is created. Objects strictly smaller
     * than S3_MULTI_PART_COPY_THRESHOLD take one CopyObject call, and objects equal to or larger
     * than it take the multipart path. For example, with a threshold of 100 bytes, a 99-byte
     * object is copied in one call and a 100-byte object is copied in parts.
     */
    static void copyFile(S3Client s3Client, CopyFileInfo copyFileInfo) {
        final HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(copyFileInfo.sourceBucket()).key(copyFileInfo.sourceKey()).build();
        final HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest);

        if (ConfBaseOptions.S3_MULTI_PART_COPY_THRESHOLD.getLong() > headObjectResponse.contentLength()) {
            singlePartCopy(s3Client, copyFileInfo);
        } else {
            multiPartCopy(s3Client, copyFileInfo, headObjectResponse);
        }
    }

    /**
     * Copies the whole object with one server-side request, so no object data passes through this
     * process.
     */
    private static void singlePartCopy(S3Client s3Client, CopyFileInfo copyFileInfo) {
        LOGGER.debug("Start single-part copy \'s3://{}/{}\' -> \'s3://{}/{}\'",
                copyFileInfo.sourceBucket(), copyFileInfo.sourceKey(),
                copyFileInfo.destinationBucket(), copyFileInfo.destinationKey());
        final CopyObjectRequest copyObjectRequest = CopyObjectRequest.builder().destinationBucket(copyFileInfo.destinationBucket()).destinationKey(copyFileInfo.destinationKey()).sourceBucket(copyFileInfo.sourceBucket()).sourceKey(copyFileInfo.sourceKey()).build();
        s3Client.copyObject(copyObjectRequest);
    }

    private static void multiPartCopy(S3Client s3Client, CopyFileInfo copyFileInfo, HeadObjectResponse headObject) {
        LOGGER.debug("Start multi-part copy \'s3://{}/{}\' -> \'s3://{}/{}\'",
                copyFileInfo.sourceBucket(), copyFileInfo.sourceKey(),
                copyFileInfo.destinationBucket(), copyFileInfo.destinationKey());

        // The upload is created outside the try block. If creation itself fails there is no upload
        // id to abort, and that exception propagates directly.
        final MultiPartCopyContext context = startMultiPartCopy(s3Client, headObject, copyFileInfo);

        try {
            final List<CompletedPart> completedParts = new ArrayList<>();
            int partNumber = 1;
            // The loop runs once per partSize slice of the source. offset only counts slices, and
            // uploadPart derives the byte range from partNumber. For totalSize 250 and partSize
            // 100, offsets 0, 100 and 200 produce parts 1, 2 and 3, added in increasing order. A
            // zero-length source produces no parts.
            for (long offset = 0; context.totalSize() > offset; offset += context.partSize()) {
                CompletedPart completedPart = uploadPart(s3Client, context, partNumber);
                completedParts.add(completedPart);
                ++partNumber;
            }

            endMultiPartCopy(s3Client, context, completedParts);
        } catch (RuntimeException e) {
            try {
                s3Client.abortMultipartUpload(AbortMultipartUploadRequest.builder()
                        .uploadId(context.uploadId())
                        .bucket(context.destinationBucket())
                        .key(context.destinationKey())
                        .build());
            } catch (RuntimeException abortException) {
                // If the abort also fails, that failure is attached as suppressed, so the original
                // exception is the one rethrown.
                e.addSuppressed(abortException);
            }
            throw e;
        }
    }

    /**
     * Creates the upload at the destination and reads the part size from configuration once, so
     * every part of this copy uses the same length.
     */
    private static MultiPartCopyContext startMultiPartCopy(S3Client s3Client, HeadObjectResponse headObject, CopyFileInfo copyFileInfo) {
        final CreateMultipartUploadRequest createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
                .bucket(copyFileInfo.destinationBucket())
                .key(copyFileInfo.destinationKey())
                .build();
        final CreateMultipartUploadResponse multipartUpload = s3Client.createMultipartUpload(createMultipartUploadRequest);
        return new MultiPartCopyContext(multipartUpload.uploadId(), headObject.contentLength(),
                ConfBaseOptions.S3_MULTI_PART_PART_SIZE.getLong(), copyFileInfo.destinationBucket(),
                copyFileInfo.destinationKey(), copyFileInfo.sourceBucket(), copyFileInfo.sourceKey());
    }

    private static CompletedPart uploadPart(S3Client s3Client, MultiPartCopyContext context, int partNumber) {
        LOGGER.debug("Upload part #{} for copy \'s3://{}/{}\' -> \'s3://{}/{}\'",
                partNumber,
                context.sourceBucket(), context.sourceKey(),
                context.destinationBucket(), context.destinationKey());
        // Part numbers start at 1 and the range is inclusive at both ends, with the last part
        // clamped to the object end. With partSize 100 and totalSize 250, part 1 is bytes=0-99,
        // part 2 is bytes=100-199 and part 3 is bytes=200-249.
        final long rangeStart = context.partSize() * (long) (partNumber - 1);
        final long rangeEnd = Math.min(context.totalSize(), context.partSize() * (long) partNumber) - 1L;
        final String sourceRange = "bytes=" + rangeStart + "-" + rangeEnd;

        final UploadPartCopyRequest request = UploadPartCopyRequest.builder()
                .uploadId(context.uploadId())
                .destinationBucket(context.destinationBucket())
                .destinationKey(context.destinationKey())
                .sourceBucket(context.sourceBucket())
                .sourceKey(context.sourceKey())
                .copySourceRange(sourceRange)
                .partNumber(partNumber)
                .build();
        final UploadPartCopyResponse response = s3Client.uploadPartCopy(request);
        // The ETag of the copied part is paired with its part number, because completion needs
        // both values for every part.
        return CompletedPart.builder().partNumber(partNumber).eTag(response.copyPartResult().eTag()).build();
    }

    /**
     * Finishes the upload by sending the full list of copied parts; the destination object exists
     * only once this call succeeds.
     */
    private static void endMultiPartCopy(S3Client s3Client, MultiPartCopyContext context, List<CompletedPart> completedParts) {
        final CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                .parts(completedParts)
                .build();
        final CompleteMultipartUploadRequest completeMultipartUpload = CompleteMultipartUploadRequest.builder()
                .uploadId(context.uploadId())
                .bucket(context.destinationBucket())
                .key(context.destinationKey())
                .multipartUpload(completedMultipartUpload).build();
        s3Client.completeMultipartUpload(completeMultipartUpload);
    }
}
