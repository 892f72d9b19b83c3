/*
 * Builds the S3 client used for storage access from configuration options. createS3Client
 * assembles an HTTP client with connection limits and timeouts, optional static credentials, a
 * retry policy, path-style addressing for compatible servers, and the region and endpoint, then
 * builds the client. Each call reads the options afresh and returns a new client.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.internal.http.loader.DefaultSdkHttpClientBuilder;
import software.amazon.awssdk.core.retry.conditions.MaxNumberOfRetriesCondition;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.utils.AttributeMap;

enum S3ClientFactory {

  /**
   * No instances, static factory methods only.
   */
  ;

  private static final Logger LOGGER = LogManager.getLogger(S3ClientFactory.class);

  /**
   * Connection setup is limited to 30 seconds; reads and writes on an open socket to 5 * 60 = 300
   * seconds each.
   */
  private static final long S3_CONNECT_TIMEOUT_SEC = 30;
  private static final long S3_SOCKET_TIMEOUT_SEC = 5 * 60;

  /**
   * Each step configures the same builder, and build is called last, after every setting is in
   * place.
   */
  static S3Client createS3Client() {
    final S3ClientBuilder clientBuilder = S3Client.builder();
    clientBuilder.httpClient(initSdkHttpClient());
    initCredentials(clientBuilder);
    clientBuilder.overrideConfiguration(initClientOverrideConfiguration());
    clientBuilder.serviceConfiguration(initS3Configuration());
    initEndPoint(clientBuilder);
    return clientBuilder.build();
  }

  private static SdkHttpClient initSdkHttpClient() {
    final AttributeMap.Builder attributeMapBuilder = AttributeMap.builder();
    if (!ConfBaseOptions.S3_CERT_CHECK.getBoolean()) {
      attributeMapBuilder.put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true);
    }
    // The cap comes from S3_MAX_CONNECTIONS and bounds concurrent requests through this one
    // client.
    attributeMapBuilder.put(SdkHttpConfigurationOption.MAX_CONNECTIONS,
                            ConfBaseOptions.S3_MAX_CONNECTIONS.getInt());
    attributeMapBuilder.put(SdkHttpConfigurationOption.CONNECTION_TIMEOUT,
                            Duration.of(S3_CONNECT_TIMEOUT_SEC, ChronoUnit.SECONDS));
    attributeMapBuilder.put(SdkHttpConfigurationOption.READ_TIMEOUT,
                            Duration.of(S3_SOCKET_TIMEOUT_SEC, ChronoUnit.SECONDS));
    attributeMapBuilder.put(SdkHttpConfigurationOption.WRITE_TIMEOUT,
                            Duration.of(S3_SOCKET_TIMEOUT_SEC, ChronoUnit.SECONDS));
    attributeMapBuilder.put(SdkHttpConfigurationOption.TCP_KEEPALIVE, true);

    final AttributeMap attributeMap = attributeMapBuilder.build();

    // Settings in the map override the SDK defaults; anything not set keeps its default value.
    return new DefaultSdkHttpClientBuilder().buildWithDefaults(attributeMap);
  }

  /**
   * Static credentials are installed only when an access key is configured; otherwise the builder
   * keeps the SDK default credentials lookup.
   */
  private static void initCredentials(final S3ClientBuilder clientBuilder) {
    final String s3AccessKey = ConfSecurityOptions.S3_ACCESS_KEY.getString();
    if (s3AccessKey != null) {
      final String s3SecretKey = ConfSecurityOptions.S3_SECRET_KEY.getString();
      System.setProperty("AWS_ACCESS_KEY_ID", s3AccessKey);
      System.setProperty("AWS_SECRET_KEY", s3SecretKey);
      final AwsCredentials awsCredentials = AwsBasicCredentials.create(s3AccessKey, s3SecretKey);
      clientBuilder.credentialsProvider(StaticCredentialsProvider.create(awsCredentials));
    }
  }

  private static ClientOverrideConfiguration initClientOverrideConfiguration() {
    final ClientOverrideConfiguration.Builder builder = ClientOverrideConfiguration.builder();

    // The lambda configures the retry-policy builder; numRetries caps the attempts made after the
    // first one.
    builder.retryPolicy(retryPolicyBuilder -> {
      int maxNumberOfRetries = ConfBaseOptions.S3_RETRY.getInt();
      retryPolicyBuilder.numRetries(maxNumberOfRetries);

      // Force retry on any error
      if (ConfBaseOptions.S3_FORCE_RETRY_ON_ANY_ERROR.getBoolean()) {
        // linked to the retries in  MaxNumberOfRetriesCondition
        retryPolicyBuilder.retryCondition(MaxNumberOfRetriesCondition.create(maxNumberOfRetries));
      }
    });

    return builder.build();
  }

  private static S3Configuration initS3Configuration() {
    final S3Configuration.Builder builder = S3Configuration.builder();

    // compatibility with other s3 servers
    if (ConfBaseOptions.S3_COMPATIBLE.getBoolean()) {
      // Path-style addressing puts the bucket in the URL path (endpoint/bucket/key) instead of in
      // the host name.
      builder.pathStyleAccessEnabled(true);
    }
    return builder.build();
  }

  private static void initEndPoint(final S3ClientBuilder clientBuilder) {
    // A missing or invalid region value is logged at info level and leaves the region unset
    // instead of failing client creation.
    try {
      final Region region = Region.of(ConfBaseOptions.S3_REGION.getString());
      clientBuilder.region(region);
    } catch (Exception e) {
      LOGGER.info("Failed to setup s3 client region with value: '{}'",
                  ConfBaseOptions.S3_REGION.getString());
    }

    final String endPoint = WarehouseConfiguration.getInstance().getS3EndPoint();
    // With one argument this is true only for a non-null, non-empty endpoint, which then replaces
    // the default service address.
    if (StringUtils.isNoneEmpty(endPoint)) {
      clientBuilder.endpointOverride(URI.create(endPoint));
    }
  }
}
