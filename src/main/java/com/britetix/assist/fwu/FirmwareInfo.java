/*
 * Serializable summary of the firmware on offer for one device: the available version and the
 * languages it comes in. hasUpdateFor compares an installed version and language against these to
 * decide whether an update applies. dfuFor looks up the entry for one language.
 */
package com.britetix.assist.fwu;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Maybe;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A class to hold firmware info, like the device, the available version and list of supported languages.
 */
public final class FirmwareInfo implements Serializable {
  private final BritetixDevices device;
  private final String availableVersion;
  private final List<Language> availableLanguages;

  public FirmwareInfo(final BritetixDevices device, final String availableVersion, final List<Language> availableLanguages) {
    this.device = device;
    this.availableVersion = availableVersion;
    // Wraps without copying, so the view still reflects later changes to the list passed in.
    this.availableLanguages = Collections.unmodifiableList(availableLanguages);
  }

  public BritetixDevices device() {
    return device;
  }

  /**
   * @return the available version
   */
  public String availableVersion() {
    return availableVersion;
  }

  /**
   * @return the available languages
   */
  public List<Language> availableLanguages() {
    return availableLanguages;
  }

  /**
   * @return true if the firmware version is different from current firmware version and the language is available.
   */
  public boolean hasUpdateFor(final String currentVersion, final FirmwareLanguage currentLanguage) {
    // Any difference counts as an update, not only a higher version. Case is ignored, so V2 and v2
    // match, and a null current version always counts as different.
    final boolean isNewVersion = !availableVersion.equalsIgnoreCase(currentVersion);
    final boolean hasLanguage = hasLanguage(currentLanguage);
    // Both conditions must hold, so a different version that lacks the device's current language
    // is not offered.
    return isNewVersion && hasLanguage;
  }

  public Maybe<Language> dfuFor(final FirmwareLanguage language) {
    for (Language lang : availableLanguages) {
      // Returns the first entry whose language is the same reference as the one asked for, or an
      // empty Maybe when none matches.
      if (language == lang.language()) return new Maybe<>(lang);
    }
    return new Maybe<>();
  }

  private boolean hasLanguage(FirmwareLanguage language) {
    for (Language lang : availableLanguages) {
      if (language == lang.language()) return true;
    }

    return false;
  }

  public static class Language implements Serializable {
    private final FirmwareLanguage language;
    private final String languageUiName;
    private int code;
    private String iso;

    public Language(FirmwareLanguage language, String languageUiName) {
      this.language = language;
      this.languageUiName = languageUiName;
    }

    public FirmwareLanguage language() {
      return language;
    }

    public String languageUiName() {
      return languageUiName;
    }

  }
}
