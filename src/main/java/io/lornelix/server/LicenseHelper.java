/*
 * Checks SQL requests against a product license and keeps the validated License cached in memory.
 * Validation looks for a license file in the warehouse first and falls back to a marketplace
 * check, and a failure is raised as LicenseException. checkLicense revalidates only when nothing
 * is cached or the cached license no longer reports itself valid. It then enforces the table limit
 * on CREATE. activateLicense validates new content, caches it and, on the primary master only,
 * writes it to the shared warehouse file that other nodes read.
 */
package io.lornelix.server;

import io.lornelix.Schema;
import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.commons.license.LicenseInformations.Version;
import io.lornelix.file.IO;
import io.lornelix.tree.SQL;
import io.lornelix.util.WarehouseUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static io.lornelix.commons.license.LicenseInformations.Product.ANALYTICS_SERVER;
import static io.lornelix.tree.SQL.Operation.CREATE;
import static io.lornelix.tree.SQL.Operation.SELECT;

public class LicenseHelper {

    private static final Logger LOGGER = LogManager.getLogger(LicenseHelper.class);

    private static final String LICENSE_FILE = "indexima.lic";
    /**
     * Warehouse path of the license file, resolved once by the public constructor.
     */
    private String licenseFilename;

    /**
     * Cached validated license; null until a validation succeeds or after clearValidationCache.
     */
    private License license;

    public LicenseHelper() {
        licenseFilename = getLicenseFilename();
    }

    LicenseHelper(License license) {
        this.license = license;
    }


    public License getLicense() {
        return license;
    }

    /**
     * Only SELECT (a UNION is gated as a SELECT) and CREATE are gated; every other operation passes.
     * If the license fails, SELECT is refused but CREATE still passes.
     */
    public boolean checkLicense(Request request) {
        // A composed statement (UNION) is treated as SELECT, so the next check gates it.
        SQL.Operation operation = request.sql.isCompose() ? SELECT : request.sql.operation;
        if (operation != SELECT && operation != CREATE) {
            return true;
        }
        try {
            // check validity
            if (license == null || !license.stillValidated()) {
                validateLicenseForCluster();
            }

            // The cache may have just been refilled by validateLicenseForCluster, which throws
            // rather than leaving it null.
            int tableLimit = license.getInformations().getLimitedTables();
            // A limit of zero or less means the license puts no cap on tables.
            if (tableLimit <= 0) {
                return true;
            }

            return checkCreateTable(request, tableLimit);

        } catch (LicenseException ex) {
            if (operation == SELECT) {
                request.info.setError("Your license has expired (code '" + ex.getCode().name() + "')");
                return false;
            }
            return true;
        }
    }

    public void validateLicenseForCluster() throws LicenseException {
        // Cluster validation uses Version.V2, while activation and status use V1.
        Version version = Version.V2;
        // Check the shared file
        License lic = checkLicenseInWarehouse(version);
        if (lic == null) {
            // if the file in the warehouse is not present or not working ; check the marketplace
            lic = License.validateIfMarketPlace(ANALYTICS_SERVER, version);
        }
        if (lic == null) {
            throw new LicenseException(LicenseException.Code.NO_LICENSE);
        }
        // The field is assigned only after this final validation passes, so a failure keeps the
        // previous cached value.
        License.validateLicense(lic, ANALYTICS_SERVER, version);
        license = lic;
    }

    public String getLicenseContent(){
        try {
            return getWarehouseLicenseContent();
        } catch (Exception e) {
            LOGGER.warn("Unable to read the license file");
            return null;
        }
    }

    public void activateLicense(String licenseContent) throws LicenseException {
        // Validation comes first, so invalid content throws before anything is cached or written.
        license = License.validateLicense(licenseContent, ANALYTICS_SERVER, Version.V1);
        LOGGER.info("License has been updated");

        // A write failure here throws UPDATE_PROBLEM after the new license is already cached in
        // memory.
        copyLicenseToWarehouse(licenseContent);
    }

    public LicenseInformations getStatus() {
        if (license != null && license.stillValidated()) {
            return license.getInformations();
        }

        // With no valid cached license, status comes from the warehouse file and then from the
        // cached (possibly null) license.
        Version version = Version.V1;
        LicenseInformations info = checkStatusInWarehouse(version);
        if (info != null) {
            return info;
        }

        return License.getStatus(license, ANALYTICS_SERVER, version);
    }

    public static String getLicenseFilename() {
        return WarehouseUtils.getWarehousePath(LICENSE_FILE);
    }

    public void clearValidationCache() {
        if (license != null) {
            license.clearValidationCache();
            // Dropping the reference makes the next checkLicense or buildLicense revalidate from
            // scratch.
            license = null;
        }
    }


    /**
     * Lazily validates for the limit getters; failures are only logged, so license stays null and
     * callers see -1.
     */
    private void buildLicense() {
        if (license == null) {
            try {
                validateLicenseForCluster();
            } catch (LicenseException e) {
                if (e.getCode() == LicenseException.Code.READ_FAIL) {
                    LOGGER.error("No license found (indexima.lic on local filesystem or warehouse");
                } else {
                    LOGGER.error("Unable to load license", e);
                }
            }
        }
    }

    private boolean isPresentInWarehouse() throws IOException {
        return IO.fileExists(getLicenseFilename());
    }

    private String getWarehouseLicenseContent() throws IOException {
        return IO.readFully(licenseFilename, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the file is absent or unreadable, which makes getStatus fall back.
     */
    private LicenseInformations checkStatusInWarehouse(Version version) {
        try {
            if (!isPresentInWarehouse()) {
                return null;
            }

            String licenseContent = getWarehouseLicenseContent();
            return License.getStatus(licenseContent, ANALYTICS_SERVER, version);
        } catch (IOException e) {
            LOGGER.error("Unable to read license from warehouse", e);
        }
        return null;
    }

    /**
     * Returns null for an absent, unreadable or invalid file, which lets validateLicenseForCluster
     * try the marketplace.
     */
    private License checkLicenseInWarehouse(Version version) {
        try {
            if (!isPresentInWarehouse()) {
                return null;
            }

            String licenseContent = getWarehouseLicenseContent();
            try {
                return License.validateLicense(licenseContent, ANALYTICS_SERVER, version);
            } catch (LicenseException e) {
                LOGGER.info("License in warehouse not valid (" + e.getMessage() + ")");
                return null;
            }
        } catch (IOException e) {
            LOGGER.error("Unable to read license from warehouse (" + licenseFilename + ")", e);

        }

        return null;
    }

    private void copyLicenseToWarehouse(String licenseContent) throws LicenseException {
        // For saving the license on warehouse, must be master
        if (!StringUtils.isEmpty(licenseContent) && Cluster.getInstance().getHost().isPrimaryMaster()) {
            try {
                LOGGER.info("Copying license from disk to warehouse (" + licenseFilename + ")");
                try (OutputStream os = IO.getOutputStream(licenseFilename, false)) {
                    os.write(licenseContent.getBytes());
                }
            } catch (IOException e) {
                LOGGER.error("Unable to copy file (" + licenseFilename + ")");
                throw new LicenseException(LicenseException.Code.UPDATE_PROBLEM);
            }
        }
    }

    private boolean checkCreateTable(Request request, int tableLimit) {
        // Only CREATE counts against the limit; a SELECT under a limited license passes.
        if (request.sql.operation != CREATE) {
            return true;
        }
        // The existing total must stay below the limit: with a limit of 5 and 5 tables already
        // present, the CREATE is refused.
        if (Schema.getAllTableCount() >= tableLimit) {
            request.info.setError("Your limited license does not allow for more than '" + tableLimit + "' tables.");
            return false;
        }
        return true;
    }


    public int getLimitedTableCount() {
        buildLicense();
        if (license == null) return -1;
        return license.getInformations().getLimitedTables();
    }

    public long getLimitedLineCount() {
        buildLicense();
        if (license == null) return -1L;
        return license.getInformations().getLimitedLines();
    }

}
