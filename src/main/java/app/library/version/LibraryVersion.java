/*
 * Immutable value that holds a library name and a version string. The constructor rejects null for
 * both. They are exposed as public fields and through the LibraryVersionBase getters.
 */
package app.library.version;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class LibraryVersion extends LibraryVersionBase {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality accepts any LibraryVersionBase and compares name and version through its
        // getters, so an instance of another subclass with the same pair compares equal.
        if (o instanceof LibraryVersionBase) {
            LibraryVersionBase that = (LibraryVersionBase) o;
            return (this.libraryName.equals(that.getLibraryName()))
                 && (this.version.equals(that.getVersion()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from 1 and mixes the two string hashes with the multiplier 1000003, so equal
        // LibraryVersion pairs get the same hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= version.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "LibraryVersion{"
            + "libraryName=" + libraryName + ", "
            + "version=" + version
            + "}";
    }
}
