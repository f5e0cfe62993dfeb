package com.melnodor.sb;

import com.ibm.icu.text.Normalizer;
import com.melnodor.sb.util.Util;

import java.nio.charset.Charset;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the internationalization properties class.  This contains all
 * of the information that the internationalization libraries need to set
 * up the appropriate charset encoders/decoders and locales when inside of
 * a StreamBase application codebase.
 */
public final class I18nProperties {

    /** Our logger. */
    private static final Logger logger = LoggerFactory.getLogger(I18nProperties.class);

    // Make no mistake about it, there is only one Unicode realistically that
    // we can support internally.  So these Strings are signposts for the code
    // to make internationalized decisions around, not actual legal Strings
    // that you can set the system properties to.
    private static final String UNICODE_CHARSET_NAME = "UTF-8";
    /**
     * Used when the streambase.tuple-charset property is not set.
     */
    private static final String DEFAULT_CHARSET_NAME = "US-ASCII";
    private static final Charset UNICODE_CHARSET =  Charset.forName(UNICODE_CHARSET_NAME);
    private static final Charset DEFAULT_CHARSET =  Charset.forName(DEFAULT_CHARSET_NAME);

    /**
     * This is the Charset that all Strings inside of tuples in SB are supposed
     * to be encoded to.  The default is to use just US-ASCII encoding.  There is
     * no protection put in place to guard against the possibility that Strings have
     * been put into the tuple that are outside of those bounds, so the application
     * developer must take care to keep his own house clean.
     */
    public static final Charset CHARSET = Charset.forName(Util.getSystemProperty("streambase.tuple-charset", DEFAULT_CHARSET_NAME));

    /**
     * @return true if and only if CHARSET is US-ASCII.
     */
    public static boolean isTupleASCII() {
        // The charsets are compared by reference, so this is true only when forName gave back the
        // same Charset instance as DEFAULT_CHARSET.
        return I18nProperties.CHARSET == DEFAULT_CHARSET;
    }

    /**
     * @return true if and only if CHARSET is UTF-8.
     */
    public static boolean isTupleUnicode() {
        return I18nProperties.CHARSET == UNICODE_CHARSET;
    }

    /**
     * This is the Unicode representation choice when Text is converted to Unicode,
     * {@link Normalizer#NFC}.
     */
    public static final Normalizer.Mode UNICODE_NORMALIZATION_MODE = Normalizer.NFC;


    /**
     * This is the default locale of the JVM.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * This is the default locale name, extracted completely from the default
     * locale.
     */
    private static final String DEFAULT_LOCALE_NAME = DEFAULT_LOCALE.getLanguage()
        + (DEFAULT_LOCALE.getCountry().equals("") ? "" : "_" + DEFAULT_LOCALE.getCountry()
        + (DEFAULT_LOCALE.getVariant().equals("") ? "" : "_" + DEFAULT_LOCALE.getVariant()));

    /**
     * This is the locale that StreamBase will identify itself with,
     * defaulting to the same as the system - specifically, to the same
     * as the Locale that is returned from Java by default.
     */
    private static final String LOCALE_NAME = Util.getSystemProperty("streambase.tuple-locale", DEFAULT_LOCALE_NAME);

    /**
     * This is the locale information in a String array so that we can properly
     * extract Strings, Country Codes, and Variants from the declared locale.
     */
    private static final String[] LOCALE_INFO = LOCALE_NAME.split("_", 3);

    /**
     * This is the actual Locale object specified by the system property that can
     * be later used to create Date Format objects and Collators for sorting.
     */
    public static Locale LOCALE;

    // Inits the Locale to be equal to either the default Locale (in the case of
    // no declared Locale) or the Locale specified.  Logs a warning and falls back
    // on the default if the Locale is not supported.
    static {
        // A locale is built and validated only when the property names something other than the
        // JVM default. Otherwise the default Locale object is used unchanged.
        if (!LOCALE_NAME.equals(DEFAULT_LOCALE_NAME)) {
            // The split limit of 3 keeps any further underscores inside the variant. For example,
            // "en_US_A_B" gives language "en", country "US" and variant "A_B".
            if (LOCALE_INFO.length == 0)
                LOCALE = DEFAULT_LOCALE;
            else if (LOCALE_INFO.length == 1)
                LOCALE = new Locale(LOCALE_INFO[0]);
            else if (LOCALE_INFO.length == 2)
                LOCALE = new Locale(LOCALE_INFO[0], LOCALE_INFO[1]);
            else
                LOCALE = new Locale(LOCALE_INFO[0], LOCALE_INFO[1], LOCALE_INFO[2]);

            // The match uses Locale.equals, so "xx_YY" fails unless that exact combination is
            // available, even if language "xx" alone is.
            Locale[] availableLocales = Locale.getAvailableLocales();
            boolean foundLocale = false;
            for (int i = 0; i < availableLocales.length; i++) {
                if (LOCALE.equals(availableLocales[i])) {
                    foundLocale = true;
                    break;
                }
            }
            // An unsupported locale never fails startup. It is logged and LOCALE becomes the JVM
            // default.
            if (!foundLocale) {
                logger.warn("Locale '{}' is unsupported.  Falling back on the default locale '{}'",
                            LOCALE_NAME, DEFAULT_LOCALE_NAME);
                LOCALE = DEFAULT_LOCALE;
            }
        } else {
            LOCALE = DEFAULT_LOCALE;
        }
    }

    /**
     * Not instantiable.
     */
    private I18nProperties() {}

}
