/*
 * Drives a running app through a language switch, from the German entry to the exit, where the
 * choice is written. Each menu entry is fired through AppFixture.later, and the dialog it opens is
 * then answered by button text and message. Between the two steps the test checks that German
 * alone is checked while LanguageFile still reports English. After the confirmed exit returns
 * status 0, it checks that German has been written.
 */
package de.eltetia.livetec.ecg.desktop.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.desktop.AppFixture;
import de.eltetia.livetec.ecg.desktop.MainController;

import java.util.concurrent.Callable;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/**
 * A language entry asks for the change, leaves only itself checked, and the exit writes it for
 * the next start.
 */
class LanguageMenuTest
{
    @Test
    void chosenLanguageIsWrittenAtExit() throws Exception
    {
        final MainController main = AppFixture.startApp();
        assertTrue( main.menuEntryEnglish.isSelected() );
        // Called before any exit item is fired, since awaitExit below waits for the status of that
        // exit.
        AppFixture.guardExit();
        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                main.menuEntryGerman.fire();
            }
        } );
        AppFixture.answer( "OK", "The new language is used after the application has been restarted." );
        final String checked = AppFixture.onFx( new Callable<String>()
        {
            @Override
            public String call()
            {
                // Joins the user data of every checked entry, and each entry's user data is its
                // language code. Exactly "de" thus proves German alone is checked; English still
                // checked as well would give "ende". The cast expects every item of the menu to be
                // a CheckMenuItem.
                String checked = "";
                for (final MenuItem entry : main.menuEntryGerman.getParentMenu().getItems())
                {
                    checked += ((CheckMenuItem) entry).isSelected() ? entry.getUserData() : "";
                }
                return checked;
            }
        } );
        assertEquals( "de", checked );
        // The choice is not applied at once: LanguageFile keeps "en" until the exit writes it.
        assertEquals( "en", LanguageFile.getInstance().getLanguage() );

        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                main.menuExitItem.fire();
            }
        } );
        AppFixture.answer( "Yes", "Do you really want to close the application?" );
        assertEquals( 0, AppFixture.awaitExit() );
        // Read after the exit with status 0, so the stored language was written on the way out.
        assertEquals( "de", LanguageFile.getInstance().getLanguage() );
    }
}
