/*
 * Abstract non-null library name and version pair that LibraryVersion implements.
 */
package app.library.version;

import javax.annotation.Nonnull;

public abstract class LibraryVersionBase {

  @Nonnull
  public abstract String getLibraryName();

  @Nonnull
  public abstract String getVersion();

}
