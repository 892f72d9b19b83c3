/*
 * Declares preview and debug options, including an Atlas integration switch with user and password
 * and toggles for JDBC pooling, Snowflake streams and null casting. The Atlas password option is
 * given two string transforms: passwordOut RSA-encrypts through Crypto and passwordIn
 * RSA-decrypts. Enabling or disabling Atlas stores the override and then asks AtlasFactory to
 * refresh its configuration.
 */
package io.lornelix.conf;

import io.lornelix.atlas.AtlasFactory;
import io.lornelix.digest.Crypto;

public class ConfPreviewOptions {

    @Documentation(category = "Preview", subCategory = "Atlas", type = Boolean.class)
    public static final ConfOption ATLAS_ENABLE = new ConfOption.ConfOptionBuilder("atlas.enable", false, "Atlas enabler.")
            .withVisibleInShowConfig(true)
            .withSetter(ConfPreviewOptions::atlasEnable)
            .build();

    @Documentation(category = "Preview", subCategory = "Atlas", type = String.class)
    public static final ConfOption ATLAS_USER = new ConfOption.ConfOptionBuilder("atlas.user", null, "Atlas user name.")
            .withVisibleInShowConfig(true)
            .withDynamic(true)
            .build();

    /**
     * Registered with passwordIn and passwordOut as its transform pair, and shown in show-config
     * with its value withheld through withNoValueInShowConfig.
     */
    @Documentation(category = "Preview", subCategory = "Atlas", type = String.class)
    public static final ConfOption ATLAS_PASSWORD = new ConfOption.ConfOptionBuilder("atlas.password", null, "Atlas password")
            .withVisibleInShowConfig(true)
            .withNoValueInShowConfig(true)
            .withDynamic(true)
            .withTransform(ConfPreviewOptions::passwordIn, ConfPreviewOptions::passwordOut)
            .build();


    @Documentation(category = "Debug", type = boolean.class)
    public static final ConfOption USE_JDBC_POOL = new ConfOption.ConfOptionBuilder(
            "debug.use.jdbc.pool",
            false,
            "Enable the JDBC connection pool to reuse connections."
            )
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    @Documentation(category = "Debug", type = boolean.class)
    public static final ConfOption NO_SF_STREAM = new ConfOption.ConfOptionBuilder(
            "snowflake.no-stream",
            false,
            "Disable use of Snowflake stream."
    )
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();


        @Documentation(category = "Preview", subCategory = "Feature", type = boolean.class)
        public static final ConfOption CASTED_VAL_NULL_DISABLED = new ConfOption.ConfOptionBuilder("preview.casted-val-null.disabled", false, "If true, use ValNull instead of CastedValNull when casting a null value to a specific type.")
                .withVisibleInShowConfig(false)
                .withDynamic(true)
                .build();

    /**
     * The flag is stored before AtlasFactory.updateConfig runs, so a refresh that reads
     * ATLAS_ENABLE sees the new value.
     */
    static void atlasEnable(final String v) {
        ATLAS_ENABLE.setOverride(v);
        AtlasFactory.getInstance().updateConfig();
    }

    /**
     * Any exception from Crypto.encryptRSA, checked or not, is wrapped in an unchecked
     * RuntimeException so the method can be used as a plain string function.
     */
    public static String passwordOut(String v) {
        try {
            return Crypto.encryptRSA(v);
        } catch (Exception e) {
            throw new RuntimeException("Unable to encode password.", e);
        }
    }

    /**
     * This is the reverse of passwordOut; decryption failures are wrapped in the same way, with
     * their own message.
     */
    public static String passwordIn(String v) {
        try {
            return Crypto.decryptRSA(v);
        } catch (Exception e) {
            throw new RuntimeException("Unable to decode password.", e);
        }
    }
}
