// Stand-in for the maker's licence library (io.lornelix.commons.license): it always refuses.
package io.lornelix.commons.license;

/**
 * A refused licence, with the reason as a code.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Code {
        NO_LICENSE,
        READ_FAIL,
        EXPIRED,
        UPDATE_PROBLEM
    }

    private final Code code;

    public LicenseException(Code code) {
        super("License refused: " + code.name());
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
