/*
 * Immutable holder for one parsed firmware build vector: a product name, a version string, a
 * release date and a list of per-language firmware files. Each file is a nested Language record
 * that pairs a language with its display name, its file name and its resolved download URL. The
 * parser builds an instance only when every header field and at least one file entry are present.
 * The constructor itself checks nothing.
 */
package com.britetix.assist.fwu;

import com.britetix.assist.devices.FirmwareLanguage;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A {@code FirmwareBuildVector} contains all the information needed about a {@link FirmwareBuildVector}, which is the
 * name of the product, the version, the date when it was released and the list of firmware files.
 * @see FirmwareBuildVectorParser
 */
public final class FirmwareBuildVector {

  private final String productName;
  private final String version;
  private final Date releaseDate;
  private final List<Language> firmwareFiles;

  public FirmwareBuildVector(
      final String productName,
      final String version,
      final Date releaseDate,
      final List<Language> firmwareFiles) {
    this.productName = productName;
    this.version = version;
    this.releaseDate = releaseDate;
    // The list is wrapped, not copied, so callers cannot change it through this object, but later
    // changes to the caller's list still show through.
    this.firmwareFiles = Collections.unmodifiableList(firmwareFiles);
  }

  public String productName() {
    return productName;
  }

  public String version() {
    return version;
  }

  public Date releaseDate() {
    return releaseDate;
  }

  public List<Language> firmwareFiles() {
    return firmwareFiles;
  }

  private boolean hasLanguage(FirmwareLanguage firmwareLanguage) {
    for (Language lang : firmwareFiles) {
      // Compares by reference equality and returns true at the first file entry whose language is
      // the one asked for.
      if (firmwareLanguage == lang.language()) return true;
    }

    return false;
  }

  public static class Language {
    private final FirmwareLanguage language;
    private final String languageUiName;
    private final String dfuName;
    private final URL dfuURL;

    public Language(final FirmwareLanguage language, final String languageUiName, final String dfuName, final URL dfuURL) {
      this.language = language;
      this.languageUiName = languageUiName;
      this.dfuName = dfuName;
      this.dfuURL = dfuURL;
    }

    public FirmwareLanguage language() {
      return language;
    }

    public String languageUiName() {
      return languageUiName;
    }

    public String dfuName() {
      return dfuName;
    }

    public URL dfuURL() {
      return dfuURL;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Language language1 = (Language) o;

      if (language != language1.language) return false;
      if (!languageUiName.equals(language1.languageUiName)) return false;
      if (!dfuName.equals(language1.dfuName)) return false;
      // URLs are compared by their string form, so two null URLs count as equal and no host lookup
      // happens, as URL.equals may do.
      return String.valueOf(dfuURL).equals(String.valueOf(language1.dfuURL));
    }

    @Override
    public int hashCode() {
      // Uses the same four fields as equals, again reducing the URL to its string form, so records
      // that are equal always get the same hash.
      int result = language != null ? language.hashCode() : 0;
      result = 31 * result + languageUiName.hashCode();
      result = 31 * result + dfuName.hashCode();
      result = 31 * result + String.valueOf(dfuURL).hashCode();
      return result;
    }
  }
}
