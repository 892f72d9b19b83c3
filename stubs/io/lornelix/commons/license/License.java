// Stand-in for the maker's licence library (io.lornelix.commons.license): it always refuses.
// No key, content, date or setting makes a licence valid here; the marketplace has no licence.
package io.lornelix.commons.license;

import io.lornelix.commons.license.LicenseInformations.Product;
import io.lornelix.commons.license.LicenseInformations.Version;

public final class License {

    private final LicenseInformations informations;

    private License(LicenseInformations informations) {
        this.informations = informations;
    }

    public LicenseInformations getInformations() {
        return informations;
    }

    public boolean stillValidated() {
        return false;
    }

    public void clearValidationCache() {
        // nothing is cached: every validation refuses
    }

    /**
     * Checks a licence text: an empty one cannot be read, any other is expired.
     */
    public static License validateLicense(String content, Product product, Version version) throws LicenseException {
        if (content == null || content.trim().isEmpty()) {
            throw new LicenseException(LicenseException.Code.READ_FAIL);
        }
        throw new LicenseException(LicenseException.Code.EXPIRED);
    }

    public static void validateLicense(License license, Product product, Version version) throws LicenseException {
        throw new LicenseException(license == null ? LicenseException.Code.NO_LICENSE : LicenseException.Code.EXPIRED);
    }

    /**
     * The marketplace answers that there is no licence.
     */
    public static License validateIfMarketPlace(Product product, Version version) {
        return null;
    }

    public static LicenseInformations getStatus(String content, Product product, Version version) {
        return new LicenseInformations(0, 0L);
    }

    public static LicenseInformations getStatus(License license, Product product, Version version) {
        return license != null ? license.getInformations() : new LicenseInformations(0, 0L);
    }
}
