/*
 * Maps numeric culture codes to fixed language entries and back, including a hex string form. Each
 * constant carries its code, a hyphenated culture name, a language name, a language-with-region
 * display name and a possibly empty ISO 639-x code. Lookups go from an int through
 * fromCultureCode, or from a "0x"-prefixed hex string through fromCultureCodeAsHex, which parses
 * the string and then delegates to fromCultureCode. Both lookups fall back to UNKNOWN, whose code
 * 0 is what isValid rejects. cultureCodeAsHex produces the padded form that fromCultureCodeAsHex
 * accepts, so a constant's code survives the trip to a string and back.
 */
package com.britetix.assist.devices;

public enum FirmwareLanguage {

    /**
     * Sentinel returned by both lookups when nothing matches; it is the only constant with code 0,
     * so isValid is false for it alone, and its text fields are placeholders rather than a real
     * culture.
     */
    UNKNOWN           (0, "?",         "UNKNOWN",                 "UNKNOWN",                                        "?"),
    /**
     * Arguments follow the constructor order: numeric code, culture name, language name,
     * language-with-region display name, ISO 639-x code. Apart from UNKNOWN, the culture name
     * mirrors the constant name with hyphens in place of underscores.
     */
    af_ZA        (1078, "af-ZA",       "Afrikaans",               "Afrikaans - South Africa",                        "AFK"),
    sq_AL        (1052, "sq-AL",       "Albanian",                "Albanian - Albania",                              "SQI"),
    ar_DZ        (5121, "ar-DZ",       "Arabic",                  "Arabic - Algeria",                                "ARG"),
    ar_BH       (15361, "ar-BH",       "Arabic",                  "Arabic - Bahrain",                                "ARH"),
    ar_EG        (3073, "ar-EG",       "Arabic",                  "Arabic - Egypt",                                  "ARE"),
    ar_IQ        (2049, "ar-IQ",       "Arabic",                  "Arabic - Iraq",                                   "ARI"),
    ar_JO       (11265, "ar-JO",       "Arabic",                  "Arabic - Jordan",                                 "ARJ"),
    ar_KW       (13313, "ar-KW",       "Arabic",                  "Arabic - Kuwait",                                 "ARK"),
    ar_LB       (12289, "ar-LB",       "Arabic",                  "Arabic - Lebanon",                                "ARB"),
    ar_LY        (4097, "ar-LY",       "Arabic",                  "Arabic - Libya",                                  "ARL"),
    ar_MA        (6145, "ar-MA",       "Arabic",                  "Arabic - Morocco",                                "ARM"),
    ar_OM        (8193, "ar-OM",       "Arabic",                  "Arabic - Oman",                                   "ARO"),
    ar_QA       (16385, "ar-QA",       "Arabic",                  "Arabic - Qatar",                                  "ARQ"),
    ar_SA        (1025, "ar-SA",       "Arabic",                  "Arabic - Saudi Arabia",                           "ARA"),
    ar_SY       (10241, "ar-SY",       "Arabic",                  "Arabic - Syria",                                  "ARS"),
    ar_TN        (7169, "ar-TN",       "Arabic",                  "Arabic - Tunisia",                                "ART"),
    ar_AE       (14337, "ar-AE",       "Arabic",                  "Arabic - United Arab Emirates",                   "ARU"),
    ar_YE        (9217, "ar-YE",       "Arabic",                  "Arabic - Yemen",                                  "ARY"),
    /**
     * An empty last argument, as here, means no ISO 639-x code is recorded; iso639xValue then
     * returns the empty string, not null, so callers test for emptiness rather than null.
     */
    hy_AM        (1067, "hy-AM",       "Armenian",                "Armenian - Armenia",                              ""),
    Cy_az_AZ     (2092, "Cy-az-AZ",    "Azeri (Cyrillic)",        "Azeri (Cyrillic) - Azerbaijan",                   ""),
    Lt_az_AZ     (1068, "Lt-az-AZ",    "Azeri (Latin)",           "Azeri (Latin) - Azerbaijan",                      ""),
    eu_ES        (1069, "eu-ES",       "Basque",                  "Basque - Basque",                                 "EUQ"),
    be_BY        (1059, "be-BY",       "Belarusian",              "Belarusian - Belarus",                            "BEL"),
    bg_BG        (1026, "bg-BG",       "Bulgarian",               "Bulgarian - Bulgaria",                            "BGR"),
    ca_ES        (1027, "ca-ES",       "Catalan",                 "Catalan - Catalan",                               "CAT"),
    zh_CN        (2052, "zh-CN",       "Chinese",                 "Chinese - China",                                 "CHS"),
    zh_HK        (3076, "zh-HK",       "Chinese",                 "Chinese - Hong Kong SAR",                         "ZHH"),
    zh_MO        (5124, "zh-MO",       "Chinese",                 "Chinese - Macau SAR",                             ""),
    zh_SG        (4100, "zh-SG",       "Chinese",                 "Chinese - Singapore",                             "ZHI"),
    zh_TW        (1028, "zh-TW",       "Chinese",                 "Chinese - Taiwan",                                "CHT"),
    /**
     * This entry and the next carry no region part in either their culture name or display name,
     * unlike the neighbouring Chinese entries.
     */
    zh_CHS          (4, "zh-CHS",      "Chinese (Simplified)",    "Chinese (Simplified)",                            ""),
    zh_CHT      (31748, "zh-CHT",      "Chinese (Traditional)",   "Chinese (Traditional)",                           ""),
    hr_HR        (1050, "hr-HR",       "Croatian",                "Croatian - Croatia",                              "HRV"),
    cs_CZ        (1029, "cs-CZ",       "Czech",                   "Czech - Czech Republic",                          "CSY"),
    da_DK        (1030, "da-DK",       "Danish",                  "Danish - Denmark",                                "DAN"),
    div_MV       (1125, "div-MV",      "Dhivehi",                 "Dhivehi - Maldives",                              ""),
    nl_BE        (2067, "nl-BE",       "Dutch",                   "Dutch - Belgium",                                 "NLB"),
    nl_NL        (1043, "nl-NL",       "Dutch",                   "Dutch - The Netherlands",                         ""),
    en_AU        (3081, "en-AU",       "English",                 "English - Australia",                             "ENA"),
    en_BZ       (10249, "en-BZ",       "English",                 "English - Belize",                                "ENL"),
    en_CA        (4105, "en-CA",       "English",                 "English - Canada",                                "ENC"),
    en_CB        (9225, "en-CB",       "English",                 "English - Caribbean",                             ""),
    en_IE        (6153, "en-IE",       "English",                 "English - Ireland",                               "ENI"),
    en_JM        (8201, "en-JM",       "English",                 "English - Jamaica",                               "ENJ"),
    en_NZ        (5129, "en-NZ",       "English",                 "English - New Zealand",                           "ENZ"),
    en_PH       (13321, "en-PH",       "English",                 "English - Philippines",                           ""),
    en_ZA        (7177, "en-ZA",       "English",                 "English - South Africa",                          "ENS"),
    en_TT       (11273, "en-TT",       "English",                 "English - Trinidad and Tobago",                   "ENT"),
    en_GB        (2057, "en-GB",       "English",                 "English - United Kingdom",                        "ENG"),
    /**
     * Worked example: en_US has code 1033, which cultureCodeAsHex renders as "0x0409", and
     * fromCultureCodeAsHex("0x0409") maps back to this constant.
     */
    en_US        (1033, "en-US",       "English",                 "English - United States",                         "ENU"),
    en_ZW       (12297, "en-ZW",       "English",                 "English - Zimbabwe",                              ""),
    et_EE        (1061, "et-EE",       "Estonian",                "Estonian - Estonia",                              "ETI"),
    fo_FO        (1080, "fo-FO",       "Faroese",                 "Faroese - Faroe Islands",                         "FOS"),
    fa_IR        (1065, "fa-IR",       "Farsi",                   "Farsi - Iran",                                    "FAR"),
    fi_FI        (1035, "fi-FI",       "Finnish",                 "Finnish - Finland",                               "FIN"),
    fr_BE        (2060, "fr-BE",       "French",                  "French - Belgium",                                "FRB"),
    fr_CA        (3084, "fr-CA",       "French",                  "French - Canada",                                 "FRC"),
    fr_FR        (1036, "fr-FR",       "French",                  "French - France",                                 ""),
    fr_LU        (5132, "fr-LU",       "French",                  "French - Luxembourg",                             "FRL"),
    fr_MC        (6156, "fr-MC",       "French",                  "French - Monaco",                                 ""),
    fr_CH        (4108, "fr-CH",       "French",                  "French - Switzerland",                            "FRS"),
    gl_ES        (1110, "gl-ES",       "Galician",                "Galician - Galician",                             ""),
    ka_GE        (1079, "ka-GE",       "Georgian",                "Georgian - Georgia",                              ""),
    de_AT        (3079, "de-AT",       "German",                  "German - Austria",                                "DEA"),
    de_DE        (1031, "de-DE",       "German",                  "German - Germany",                                ""),
    de_LI        (5127, "de-LI",       "German",                  "German - Liechtenstein",                          "DEC"),
    de_LU        (4103, "de-LU",       "German",                  "German - Luxembourg",                             "DEL"),
    de_CH        (2055, "de-CH",       "German",                  "German - Switzerland",                            "DES"),
    el_GR        (1032, "el-GR",       "Greek",                   "Greek - Greece",                                  "ELL"),
    gu_IN        (1095, "gu-IN",       "Gujarati",                "Gujarati - India",                                ""),
    he_IL        (1037, "he-IL",       "Hebrew",                  "Hebrew - Israel",                                 "HEB"),
    hi_IN        (1081, "hi-IN",       "Hindi",                   "Hindi - India",                                   "HIN"),
    hu_HU        (1038, "hu-HU",       "Hungarian",               "Hungarian - Hungary",                             "HUN"),
    is_IS        (1039, "is-IS",       "Icelandic",               "Icelandic - Iceland",                             "ISL"),
    id_ID        (1057, "id-ID",       "Indonesian",              "Indonesian - Indonesia",                          ""),
    it_IT        (1040, "it-IT",       "Italian",                 "Italian - Italy",                                 ""),
    it_CH        (2064, "it-CH",       "Italian",                 "Italian - Switzerland",                           "ITS"),
    ja_JP        (1041, "ja-JP",       "Japanese",                "Japanese - Japan",                                "JPN"),
    kn_IN        (1099, "kn-IN",       "Kannada",                 "Kannada - India",                                 ""),
    kk_KZ        (1087, "kk-KZ",       "Kazakh",                  "Kazakh - Kazakhstan",                             ""),
    kok_IN       (1111, "kok-IN",      "Konkani",                 "Konkani - India",                                 ""),
    ko_KR        (1042, "ko-KR",       "Korean",                  "Korean - Korea",                                  "KOR"),
    ky_KZ        (1088, "ky-KZ",       "Kyrgyz",                  "Kyrgyz - Kazakhstan",                             ""),
    lv_LV        (1062, "lv-LV",       "Latvian",                 "Latvian - Latvia",                                "LVI"),
    lt_LT        (1063, "lt-LT",       "Lithuanian",              "Lithuanian - Lithuania",                          "LTH"),
    mk_MK        (1071, "mk-MK",       "Macedonian (FYROM)",      "Macedonian (FYROM)",                              "MKD"),
    ms_BN        (2110, "ms-BN",       "Malay",                   "Malay - Brunei",                                  ""),
    ms_MY        (1086, "ms-MY",       "Malay",                   "Malay - Malaysia",                                ""),
    mr_IN        (1102, "mr-IN",       "Marathi",                 "Marathi - India",                                 ""),
    mn_MN        (1104, "mn-MN",       "Mongolian",               "Mongolian - Mongolia",                            ""),
    nb_NO        (1044, "nb-NO",       "Norwegian (Bokmål)",      "Norwegian (Bokmål) - Norway",                     ""),
    nn_NO        (2068, "nn-NO",       "Norwegian (Nynorsk)",     "Norwegian (Nynorsk) - Norway",                    ""),
    pl_PL        (1045, "pl-PL",       "Polish",                  "Polish - Poland",                                 "PLK"),
    pt_BR        (1046, "pt-BR",       "Portuguese",              "Portuguese - Brazil",                             "PTB"),
    pt_PT        (2070, "pt-PT",       "Portuguese",              "Portuguese - Portugal",                           ""),
    pa_IN        (1094, "pa-IN",       "Punjabi",                 "Punjabi - India",                                 ""),
    ro_RO        (1048, "ro-RO",       "Romanian",                "Romanian - Romania",                              "ROM"),
    ru_RU        (1049, "ru-RU",       "Russian",                 "Russian - Russia",                                "RUS"),
    sa_IN        (1103, "sa-IN",       "Sanskrit",                "Sanskrit - India",                                ""),
    Cy_sr_SP     (3098, "Cy-sr-SP",    "Serbian (Cyrillic)",      "Serbian (Cyrillic) - Serbia",                     ""),
    Lt_sr_SP     (2074, "Lt-sr-SP",    "Serbian (Latin)",         "Serbian (Latin) - Serbia",                        ""),
    sk_SK        (1051, "sk-SK",       "Slovak",                  "Slovak - Slovakia",                               "SKY"),
    sl_SI        (1060, "sl-SI",       "Slovenian",               "Slovenian - Slovenia",                            "SLV"),
    es_AR       (11274, "es-AR",       "Spanish",                 "Spanish - Argentina",                             "ESS"),
    es_BO       (16394, "es-BO",       "Spanish",                 "Spanish - Bolivia",                               "ESB"),
    es_CL       (13322, "es-CL",       "Spanish",                 "Spanish - Chile",                                 "ESL"),
    es_CO        (9226, "es-CO",       "Spanish",                 "Spanish - Colombia",                              "ESO"),
    es_CR        (5130, "es-CR",       "Spanish",                 "Spanish - Costa Rica",                            "ESC"),
    es_DO        (7178, "es-DO",       "Spanish",                 "Spanish - Dominican Republic",                    "ESD"),
    es_EC       (12298, "es-EC",       "Spanish",                 "Spanish - Ecuador",                               "ESF"),
    es_SV       (17418, "es-SV",       "Spanish",                 "Spanish - El Salvador",                           "ESE"),
    es_GT        (4106, "es-GT",       "Spanish",                 "Spanish - Guatemala",                             "ESG"),
    es_HN       (18442, "es-HN",       "Spanish",                 "Spanish - Honduras",                              "ESH"),
    es_MX        (2058, "es-MX",       "Spanish",                 "Spanish - Mexico",                                "ESM"),
    es_NI       (19466, "es-NI",       "Spanish",                 "Spanish - Nicaragua",                             "ESI"),
    es_PA        (6154, "es-PA",       "Spanish",                 "Spanish - Panama",                                "ESA"),
    es_PY       (15370, "es-PY",       "Spanish",                 "Spanish - Paraguay",                              "ESZ"),
    es_PE       (10250, "es-PE",       "Spanish",                 "Spanish - Peru",                                  "ESR"),
    /**
     * The ISO value here has two letters rather than three, so callers cannot assume a fixed
     * length for non-empty values.
     */
    es_PR       (20490, "es-PR",       "Spanish",                 "Spanish - Puerto Rico",                           "ES"),
    es_ES        (3082, "es-ES",       "Spanish",                 "Spanish - Spain",                                 ""),
    es_UY       (14346, "es-UY",       "Spanish",                 "Spanish - Uruguay",                               "ESY"),
    es_VE        (8202, "es-VE",       "Spanish",                 "Spanish - Venezuela",                             "ESV"),
    sw_KE        (1089, "sw-KE",       "Swahili",                 "Swahili - Kenya",                                 ""),
    sv_FI        (2077, "sv-FI",       "Swedish",                 "Swedish - Finland",                               "SVF"),
    sv_SE        (1053, "sv-SE",       "Swedish",                 "Swedish - Sweden",                                ""),
    syr_SY       (1114, "syr-SY",      "Syriac",                  "Syriac - Syria",                                  ""),
    ta_IN        (1097, "ta-IN",       "Tamil",                   "Tamil - India",                                   ""),
    tt_RU        (1092, "tt-RU",       "Tatar",                   "Tatar - Russia",                                  ""),
    te_IN        (1098, "te-IN",       "Telugu",                  "Telugu - India",                                  ""),
    th_TH        (1054, "th-TH",       "Thai",                    "Thai - Thailand",                                 "THA"),
    tr_TR        (1055, "tr-TR",       "Turkish",                 "Turkish - Turkey",                                "TRK"),
    uk_UA        (1058, "uk-UA",       "Ukrainian",               "Ukrainian - Ukraine",                             "UKR"),
    ur_PK        (1056, "ur-PK",       "Urdu",                    "Urdu - Pakistan",                                 "URD"),
    Cy_uz_UZ     (2115, "Cy-uz-UZ",    "Uzbek (Cyrillic)",        "Uzbek (Cyrillic) - Uzbekistan",                   ""),
    Lt_uz_UZ     (1091, "Lt-uz-UZ",    "Uzbek (Latin)",           "Uzbek (Latin) - Uzbekistan",                      ""),
    vi_VN        (1066, "vi-VN",       "Vietnamese",              "Vietnamese - Vietnam",                            "VIT");

    /**
     * Numeric key that both lookups compare against; like every field it is final and set once per
     * constant.
     */
    private final int    cultureCode;               // culture code like 0x041C
    private final String languageCultureName;       // culture name like "sq-AL"
    private final String languageDisplayName;       // language name like "Albanian"
    private final String languageCultureDisplayName;// language/culture like "Albanian - Albania"
    /**
     * Returned unchanged by iso639xValue; no method in this enum looks a constant up by this value
     * or by any of the display strings.
     */
    private final String iso639xValue;              // ISO 639-x code like "SQI", may be empty

    /**
     * Enum constructors are implicitly private; the five arguments are stored as given and cannot
     * change afterwards because every field is final.
     */
    FirmwareLanguage(int cultureCode, String languageCultureName, String languageDisplayName, String languageCultureDisplayName, String iso639xValue) {
        this.cultureCode = cultureCode;
        this.languageCultureName = languageCultureName;
        this.languageDisplayName = languageDisplayName;
        this.languageCultureDisplayName = languageCultureDisplayName;
        this.iso639xValue = iso639xValue;
    }

    /**
     * Linear scan over values(), which builds a fresh array on each call, returning the first
     * constant in declaration order whose code equals the argument. Example: 1052 returns sq_AL; 0
     * matches UNKNOWN itself; an unlisted value such as 99 falls through to UNKNOWN, so callers
     * never get null back.
     */
    public static FirmwareLanguage fromCultureCode(int cultureCode) {
        for (FirmwareLanguage i : FirmwareLanguage.values()) {
            if (cultureCode == i.cultureCode) {
                return i;
            }
        }
        return FirmwareLanguage.UNKNOWN;
    }

    /**
     * Accepts only a lowercase "0x" prefix followed by hex digits; null, a missing prefix
     * (including uppercase "0X"), or an empty or non-hex remainder all yield UNKNOWN instead of
     * throwing.
     */
    public static FirmwareLanguage fromCultureCodeAsHex(String cultureCodeAsHex) {
        FirmwareLanguage result = FirmwareLanguage.UNKNOWN;
        if (cultureCodeAsHex != null && cultureCodeAsHex.startsWith("0x")) {
            // Strips the two-character prefix, so "0x041C" leaves "041C".
            String number = cultureCodeAsHex.substring(2);
            try {
                // parseInt with radix 16 accepts either letter case and leading zeros, so "041c"
                // and "41C" both give 1052; it also accepts a leading sign, and a value too large
                // for an int throws NumberFormatException like any bad digit, which the catch
                // turns into UNKNOWN.
                final int cultureCode = Integer.parseInt(number, 16);
                result = fromCultureCode(cultureCode);
            } catch (NumberFormatException ignored) {
            }
        }
        // Stays UNKNOWN unless parsing succeeded and fromCultureCode found a match.
        return result;
    }

    /**
     * True for every constant except UNKNOWN, since only it has code 0; the result of either
     * lookup can be checked this way.
     */
    public boolean isValid() {
        return cultureCode != 0;
    }

    /**
     * Returns the decimal code, e.g. 1033 for en_US; use cultureCodeAsHex for the "0x" form.
     */
    public int cultureCode() {
        return cultureCode;
    }

    public String languageCultureName() {
        return languageCultureName;
    }

    public String languageDisplayName() {
        return languageDisplayName;
    }

    public String languageCultureDisplayName() {
        return languageCultureDisplayName;
    }

    /**
     * May be an empty string for constants with no recorded ISO value, e.g. fr_FR.
     */
    public String iso639xValue() {
        return iso639xValue;
    }



    /**
     * Formats the code as "0x" plus exactly four uppercase hex digits. Example: sq_AL's 1052 is
     * 0x41C; OR-ing 0x10000 gives "1041c", dropping the first character leaves "041c", uppercasing
     * gives "041C", and the result is "0x041C". UNKNOWN gives "0x0000". This padding holds only
     * for codes below 0x10000; the largest code here is 20490 (0x500A).
     */
    public String cultureCodeAsHex() {

        // setting bit 16 and dropping the first digit pads the value to four hex digits
        String hexString = Integer.toHexString(cultureCode | 0x10000);
        hexString = hexString.substring(1);
        // Uppercasing happens before the prefix is added so the "x" stays lowercase, which is the
        // only prefix form fromCultureCodeAsHex accepts.
        hexString = hexString.toUpperCase();
        hexString = "0x" + hexString;

        return hexString;
    }
}
