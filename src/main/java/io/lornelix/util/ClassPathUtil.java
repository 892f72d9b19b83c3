package io.lornelix.util;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

public final class ClassPathUtil {

    private ClassPathUtil() {}

    /** The public concrete top-level classes of the package (not of its sub-packages), by name. */
    public static ClassInfoList subclasses(String packageName) {
        try (ScanResult scan = new ClassGraph().acceptPackagesNonRecursive(packageName).scan()) {
            return scan.getAllStandardClasses()
                    .filter(c -> c.isPublic() && !c.isAbstract() && !c.isInnerClass() && !c.isAnonymousInnerClass());
        }
    }
}
