/*
 * Checks that every language bundle under /language_bundle exists, is pure ASCII and has exactly
 * the key set of the English bundle. The test method loads English once as the reference. It then
 * compares each language's keys against it, and load does the reading and the byte check for both
 * sides.
 */
package de.eltetia.livetec.ecg.desktop.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Every language of the menu has a bundle with every English key, readable by Properties.load.
 */
class LanguageBundleTest
{
    /**
     * Includes "en" itself, so English is also checked for ASCII; the same list appears in
     * LiveViewButtonsTest, and a new menu language belongs in both.
     */
    private static final String[] LANGUAGES = { "en", "de", "it", "cs", "es", "fr", "hr", "hu", "nl", "pl", "pt", "pt_BR", "ro", "ru", "srn", "tr" };

    @Test
    void everyBundleHoldsEveryEnglishKey() throws Exception
    {
        final Properties english = load( "en" );
        for (final String language : LANGUAGES)
        {
            // Comparing whole key sets fails on a missing key and on an extra one alike; the
            // language code is the failure message.
            assertEquals( english.keySet(), load( language ).keySet(), language );
        }
    }

    /**
     * Loads the bundle as the dialogs do; Properties.load reads ISO-8859-1, so the file must be
     * ASCII, other characters written as unicode escapes.
     */
    private static Properties load(final String language) throws Exception
    {
        final Properties properties = new Properties();
        try (InputStream in = LanguageBundleTest.class.getResourceAsStream( "/language_bundle/desktop_" + language + ".properties" ))
        {
            // Without this a missing file would end in a NullPointerException from readAllBytes,
            // not a message naming the language.
            assertNotNull( in, language );
            final byte[] bytes = in.readAllBytes();
            for (final byte b : bytes)
            {
                // Java bytes are signed, so every byte of 128 or above reads as negative; any
                // UTF-8 multibyte character therefore fails here.
                assertTrue( b >= 0, language + " is not ASCII" );
            }
            // Parsed from the copied bytes because readAllBytes has already consumed the stream.
            properties.load( new ByteArrayInputStream( bytes ) );
        }
        return properties;
    }
}
