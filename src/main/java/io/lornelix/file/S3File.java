/*
 * Represents one file or directory in S3 as a CloudStorage, resolved from a path to a bucket and
 * key. It implements existence checks, listing, deletion, copy-based renaming, uploading the local
 * copy and reading, all through one S3Client shared by every instance. Directories exist only as
 * key prefixes, so isDirectory, listFiles and deleteRecursively work by listing keys under the key
 * with a trailing slash. Uploads, reads and listings catch SdkClientException and retry with a
 * decremented counter through the inherited onRetry. mayRetry reports whether an SDK exception is
 * retryable.
 */
package io.lornelix.file;

import io.lornelix.conf.WarehouseConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3File extends CloudStorage {

    private static final Logger LOGGER = LogManager.getLogger(S3File.class);
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Name pattern for local temporary files. getTempPrefix and getTempSuffix expose it and
     * cleanUpOldFiles deletes by it, so changing either value leaves files created under the old
     * pattern uncleaned.
     */
    private static final String S3_TEMP_PREFIX = "indxmaws";
    private static final String S3_TEMP_SUFFIX = ".tmp";
    /**
     * Created once when the class loads and shared by every instance and by the static methods.
     */
    private static final S3Client S3 = S3ClientFactory.createS3Client();


    public S3File(String fullPath) {
        super(fullPath);

        // The text before the first character with code 58 is compared, ignoring case, with S3A.
        // For such paths, three characters past that point are skipped, the text before the next
        // character with code 47 becomes the bucket, and the rest becomes the key. If that
        // character does not occur at a positive index, the whole remainder is the bucket and the
        // key is empty.
        final int idx = fullPath.indexOf(58);
        if (idx > 0 && fullPath.substring(0, idx).equalsIgnoreCase("S3A")) {
            final String path = fullPath.substring(idx + 3);
            final int slashIndex = path.indexOf(47);
            bucket = slashIndex > 0 ? path.substring(0, slashIndex) : path;
            key = slashIndex > 0 ? path.substring(slashIndex + 1) : "";
        } else {
            // Paths without that scheme keep the whole string as the key, in the bucket taken from
            // WarehouseConfiguration.
            bucket = WarehouseConfiguration.getInstance().getS3Bucket();
            key = fullPath;
        }
    }

    @Override
    public void rename(String path) throws IOException {
        rename(new S3File(path));
    }

    /**
     * Copies this object to dstKey's key within this object's own bucket, using S3CopyHelper so
     * that large objects are copied in parts. SDK errors are rethrown as IOException with the
     * cause kept.
     */
    public void rename(S3File dstKey) throws IOException {
        try {
            final S3CopyHelper.CopyFileInfo copyFileInfo = new S3CopyHelper.CopyFileInfo(bucket, dstKey.key, bucket, key);
            S3CopyHelper.copyFile(S3, copyFileInfo);
        } catch (SdkException ex) {
            throw new IOException("Rename fail", ex);
        }
    }

    @Override
    public boolean exists() {
        // A key with no object can still count as existing when it is a directory prefix. Only
        // NoSuchKeyException triggers that fallback; any other exception propagates.
        try {
            HeadObjectRequest request = HeadObjectRequest.builder().bucket(bucket).key(key).build();
            S3.headObject(request);
            return true;
        } catch (NoSuchKeyException e) {
            return isDirectory();
        }
    }

    @Override
    public boolean isDirectory() {
        final String keyDir = maybeAddTrailingSlash(key);
        final ListObjectsV2Request request = createListObjectsRequest(keyDir);

        ListObjectsV2Response response = listFolder(request);
        // The first page of the delimited listing is enough, because only emptiness is tested: any
        // object or common prefix under the key makes it a directory.
        return !response.contents().isEmpty() || !response.commonPrefixes().isEmpty();
    }

    @Override
    public void deleteRecursively() {
        String dirKey = key.endsWith("/") ? key : key + "/";
        // This listing has no delimiter, so it returns every key at any depth under the prefix.
        // Each page is deleted in one batch before the next page is requested with its
        // continuation token.
        final ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
                .bucket(bucket)
                .prefix(dirKey)
                .build();
        ListObjectsV2Response objectListing = listFolder(listObjectsRequest);
        while (objectListing != null) {
            final List<ObjectIdentifier> objectIdentifiers = objectListing.contents().stream()
                    .map(S3Object::key)
                    .map(key -> ObjectIdentifier.builder().key(key).build())
                    .collect(Collectors.toList());
            deleteObjects(objectIdentifiers);

            if (objectListing.isTruncated()) {
                final ListObjectsV2Request nextPageListObjectsRequest = listObjectsRequest.toBuilder()
                        .continuationToken(objectListing.nextContinuationToken())
                        .build();
                objectListing = listFolder(nextPageListObjectsRequest);
            } else {
                objectListing = null;
            }
        }
        // The exact key is deleted last, which removes a plain object or a marker stored under
        // that name.
        S3.deleteObject(builder -> builder.bucket(bucket).key(key));
    }

    private void deleteObjects(List<ObjectIdentifier> objectIdentifiers) {
        // Skips the batch request for an empty page. Quiet mode asks S3 to report only failed
        // deletions, and the response is not read here.
        if (!objectIdentifiers.isEmpty()) {
            final Delete delete = Delete.builder().objects(objectIdentifiers).quiet(true).build();
            final DeleteObjectsRequest deleteObjectsRequest = DeleteObjectsRequest.builder().bucket(bucket).delete(delete).build();
            S3.deleteObjects(deleteObjectsRequest);
        }
    }

    @Override
    public void putObject(int retry) {
        // On SdkClientException the counter is decremented and, while onRetry allows it, the
        // upload is repeated recursively with the smaller count; otherwise the exception is
        // rethrown. Other exception types propagate without a retry.
        try {
            final PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucket).key(key).build();
            S3.putObject(putObjectRequest, local.toPath());
        } catch (SdkClientException e) {
            retry--;
            if (onRetry(retry, key, e)) {
                putObject(retry);
                return;
            }
            throw e;
        }
    }

    @Override
    protected InputStream open(int retry) {
        // Same retry scheme as putObject. Only failures from the getObject call itself are caught;
        // errors while reading the returned stream happen later, outside this try block.
        try {
            final GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucket).key(key).build();
            return new CloudStorageInputStream(S3.getObject(getObjectRequest));
        } catch (SdkClientException e) {
            retry--;
            if (onRetry(retry, key, e)) {
                return open(retry);
            }

            throw e;
        }
    }

    /**
     * Deletes files in java.io.tmpdir that match the temporary prefix and suffix. File.listFiles
     * returns null when the directory cannot be listed, which yields 0. The returned count is the
     * number of matching files found, since the result of each delete is ignored.
     */
    public static int cleanUpOldFiles() {
        final File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        final File[] tmpFiles = tmpDir
                .listFiles(file -> file.getName().startsWith(S3_TEMP_PREFIX)
                        && file.getName().endsWith(S3_TEMP_SUFFIX));

        if (tmpFiles == null) {
            return 0;
        }

        LOGGER.info("Cleaning {} temporary files from AWS upload / download", tmpFiles.length);

        for (File tmpFile : tmpFiles) {
            tmpFile.delete();
        }

        return tmpFiles.length;
    }

    @Override
    public OutputStream doAppend() throws IOException {
        // The listing is by prefix, so keys that merely start with this key do not count; only an
        // object with exactly this key has its content downloaded over the local file before the
        // output stream over that file is returned.
        final ListObjectsV2Response listObjectsResponse = listFolder(bucket, key);
        if (listObjectsResponse.contents().stream().anyMatch(o -> o.key().equals(key))) {
            final GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucket).key(key).build();
            try (final InputStream is = S3.getObject(getObjectRequest)) {
                FileUtils.copyInputStreamToFile(is, local);
            }
        }
        return new CloudStorageOutputStream(this, local, true);
    }

    @Override
    public void deleteObject() {
        final DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucket).key(key).build();
        S3.deleteObject(deleteObjectRequest);
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> files) throws IOException {
        // keyLength is the number of path segments in the directory and is passed to getName for
        // each child. An empty key is treated as 0 segments, because splitting an empty string
        // yields one empty element.
        final String keyDir = maybeAddTrailingSlash(key);
        final int keyLength = keyDir.isEmpty() ? 0 : keyDir.split("/").length;
        final ListObjectsV2Request request = createListObjectsRequest(keyDir);
        ListObjectsV2Response listing = listFolder(request);
        while (listing != null) {
            for (S3Object s3Object : listing.contents()) {
                // A zero-size key ending in a slash is treated as a directory marker. The listed
                // directory's own marker has the same segment count as the root, so
                // isDirectChildren drops it.
                boolean isDir = isDirectory(s3Object.key(), s3Object.size());
                if (isDir && type == IO.Listing.FILES || !isDir && type == IO.Listing.DIRECTORIES
                        || !isDirectChildren(s3Object.key(), keyDir)) {
                    continue;
                }

                IO.FileSpec fs = new IO.FileSpec(getName(s3Object.key(), keyLength));
                fs.setLastModification(s3Object.lastModified().toEpochMilli());
                fs.setSize(s3Object.size());
                fs.setDirectory(isDir);
                files.add(fs);
            }

            if (type != IO.Listing.FILES) {
                // Common prefixes are the subdirectories. They carry no size or timestamp, so only
                // the directory flag is set, and they are skipped when only files are requested.
                for (CommonPrefix prefix : listing.commonPrefixes()) {
                    if (isDirectChildren(prefix.prefix(), keyDir)) {
                        IO.FileSpec fs = new IO.FileSpec(getName(prefix.prefix(), keyLength));
                        fs.setDirectory(true);
                        files.add(fs);
                    }
                }
            }

            // Pages are followed with the continuation token until S3 reports that the listing is
            // not truncated.
            if (listing.isTruncated()) {
                final ListObjectsV2Request listObjectsRequest = request.toBuilder().continuationToken(listing.nextContinuationToken()).build();
                listing = S3.listObjectsV2(listObjectsRequest);
            } else {
                listing = null;
            }
        }
    }

    @Override
    public String getTempPrefix() {
        return S3_TEMP_PREFIX;
    }

    @Override
    public String getTempSuffix() {
        return S3_TEMP_SUFFIX;
    }

    private ListObjectsV2Response listFolder(String bucket, String key) {
        final ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(bucket).prefix(key).build();
        return retryListFolder(request, 3);
    }

    private ListObjectsV2Response listFolder(ListObjectsV2Request request) {
        return retryListFolder(request, 3);
    }

    /**
     * Retries the listing on SdkClientException while onRetry allows it, decrementing the counter
     * each time and passing the request prefix to onRetry. Both listFolder overloads start the
     * counter at 3.
     */
    private ListObjectsV2Response retryListFolder(ListObjectsV2Request request, int retry) {
        try {
            return S3.listObjectsV2(request);
        } catch (SdkClientException e) {
            retry--;
            if (onRetry(retry, request.prefix(), e)) {
                return retryListFolder(request, retry);
            }

            throw e;
        }
    }

    @Override
    protected boolean mayRetry(Exception exception) {
        // An SdkException is retried only when the SDK marks it retryable; any other exception
        // type is reported as retryable.
        if (exception instanceof SdkException) {
            return ((SdkException) exception).retryable();
        }

        return true;
    }

    private static boolean isDirectChildren(final String name, final String root) {
        // Compares segment counts after splitting on slash; String.split drops trailing empty
        // strings, so a trailing slash adds no segment. With root a/b/ (2 segments), a/b/c.txt and
        // a/b/c/ both have 3 segments and are direct children, while a/b/c/d.txt has 4 and is not.
        // An empty root counts as 0 segments, so top-level names qualify.
        final String[] roots = root.isEmpty() ? EMPTY_STRING_ARRAY : root.split("/");
        final String[] names = name.split("/");
        return names.length == roots.length + 1;
    }

    private static boolean isDirectory(final String name, final long size) {
        // True only for a non-empty key that ends in a slash and has size zero, which is the form
        // of a directory marker object.
        return !name.isEmpty() && name.charAt(name.length() - 1) == '/' && size == 0;
    }

    private ListObjectsV2Request createListObjectsRequest(final String key) {
        // The slash delimiter groups keys below the next level into common prefixes. maxKeys sets
        // the requested page size, and results can still arrive over several pages.
        return ListObjectsV2Request.builder()
                .bucket(bucket)
                .maxKeys(5000)
                .prefix(key)
                .delimiter("/")
                .build();
    }
}
