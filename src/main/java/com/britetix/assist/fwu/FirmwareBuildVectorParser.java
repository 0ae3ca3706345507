/*
 * Turns a DOM document into a FirmwareBuildVector. The root element's productName, version and
 * releaseDate attributes supply the header. Every element named file anywhere in the document
 * becomes one language entry, whose download URL is resolved against the given base URL. The
 * helpers return null on bad input instead of throwing a parse error. vectorInfoFromXml turns any
 * missing header value, unparseable date or lack of usable file entries into an empty result
 * rather than a partial one.
 */
package com.britetix.assist.fwu;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains methods to parse a firmware build vector containing firmware file names for different languages.
 */
public final class FirmwareBuildVectorParser {
  /**
   * SimpleDateFormat keeps mutable state while it parses, so this single shared instance is only
   * ever used inside a synchronized block.
   */
  private static final SimpleDateFormat DATE_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  /**
   * Try parse version info from a XML document.
   *
   * @param xml the infoXml document
   * @param baseURL the base url
   * @return maybe an instance of {@link FirmwareBuildVector}
   */
  public Maybe<FirmwareBuildVector> tryParse(final Document xml, final URL baseURL) {
    // The Maybe wraps whatever vectorInfoFromXml returns, including null for a null document or
    // for incomplete content.
    return new Maybe<>(FirmwareBuildVectorParser.vectorInfoFromXml(xml, baseURL));
  }

  private static FirmwareBuildVector vectorInfoFromXml(final Document xml,
      final URL baseURL) {
    if (xml == null) return null;
    final Element productElement = xml.getDocumentElement();

    final String productName = productElement.getAttribute("productName");
    final String version = productElement.getAttribute("version");
    final Date releaseDate = tryCreateDate(productElement.getAttribute("releaseDate"));
    final List<FirmwareBuildVector.Language> firmwareFiles = tryGetFirmwareFiles(xml, "file", baseURL);
    // The whole vector is rejected if the name or version is blank, if the date failed to parse,
    // or if no file entry survived filtering.
    if (Text.isBlankOrNull(productName)
        || Text.isBlankOrNull(version)
        || releaseDate == null
        || firmwareFiles.size() <= 0) {
      return null;
    }
    return new FirmwareBuildVector(productName, version, releaseDate, firmwareFiles);
  }

  private static String tryGetElementTextByTag(final Element rootElement, final String elementTag) {
    final NodeList children = rootElement.getElementsByTagName(elementTag);
    // Only the first descendant with the tag counts, and its text is trimmed. Null means no such
    // element exists.
    return children.getLength() > 0 ? children.item(0).getTextContent().trim() : null;
  }

  private static String tryGetElementAttributeByTag(final Element rootElement, final String elementTag,
                                                    final String attributeName) {
    final NodeList children = rootElement.getElementsByTagName(elementTag);
    // Reads the attribute from the first matching descendant only, and returns null when there is
    // no such element at all.
    return children.getLength() > 0 ? ((Element) children.item(0)).getAttribute(attributeName) : null;
  }

  private static List<FirmwareBuildVector.Language> tryGetFirmwareFiles(final Document xml, final String tag, final URL baseURL) {
    final List<FirmwareBuildVector.Language> files = new ArrayList<>();
    final NodeList filesNode = xml.getElementsByTagName(tag);
    for (int index = 0; index < filesNode.getLength(); ++index) {
      // Matches come in document order from the whole tree, not only from direct children of the
      // root. An entry without a language id or a name is skipped. An entry with a missing display
      // name or an unresolvable URL still gets through, with that value set to null.
      final Element currentFile = (Element) filesNode.item(index);
      final String dfuFileName = currentFile.getAttribute("name");
      final String fileLanguage = tryGetElementAttributeByTag(currentFile, "language", "id");
      final String languageUiName = tryGetElementTextByTag(currentFile, "language");
      if (Text.isBlankOrNull(fileLanguage) || Text.isBlankOrNull(dfuFileName)) {
        continue;
      }
      final URL dfuURL = tryCreateUrl(baseURL, dfuFileName);
      files.add(new FirmwareBuildVector.Language(FirmwareLanguage.fromCultureCodeAsHex(fileLanguage), languageUiName, dfuFileName, dfuURL));
    }
    return files;
  }

  private static Date tryCreateDate(final String attribute) {
    // A missing or unparseable date gives null, which then makes vectorInfoFromXml reject the
    // document.
    if (attribute != null) {
      try {
        synchronized (DATE_YYYY_MM_DD) {
          return DATE_YYYY_MM_DD.parse(attribute);
        }
      } catch (ParseException e) {
        return null;
      }
    }
    return null;
  }

  private static URL tryCreateUrl(final URL baseURL, final String dfuFileName) {
    if (baseURL != null && dfuFileName != null) {
      try {
        // Resolves the name relative to the base. A base path of /fw/list.xml with the name a.dfu
        // gives /fw/a.dfu, while a name with its own protocol replaces the base entirely. A
        // malformed result gives null instead of an exception.
        return new URL(baseURL, dfuFileName);
      } catch (MalformedURLException e) {
        return null;
      }
    }
    return null;
  }
}
