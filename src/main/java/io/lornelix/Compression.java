package io.lornelix;

/** Compression of a file, found from its extension. */
public enum Compression {
    NONE,
    GZIP,
    SNAPPY,
    ZIP,
    DEFLATE;

    /** The compression that a file extension names ("gz", "snappy", "zip"...); NONE for others. */
    public static Compression fromName(String extension) {
        if (extension == null) {
            return NONE;
        }
        switch (extension.toLowerCase()) {
            case "gz":
            case "gzip":
                return GZIP;
            case "snappy":
            case "sz":
                return SNAPPY;
            case "zip":
                return ZIP;
            case "deflate":
            case "zz":
                return DEFLATE;
            default:
                return NONE;
        }
    }
}
