/*
 * For each menu language, the test opens a fresh main window and looks for button text cut short
 * in the live view. It sets the language in LanguageFile first, then switches to the live view tab
 * and forces CSS and layout. Each button's displayed Text node is compared with the button's own
 * text, since JavaFX shows a shortened text when the label does not fit. Every mismatch is
 * collected, and the assertion names the language.
 */
package de.eltetia.livetec.ecg.desktop.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eltetia.livetec.ecg.desktop.AppFixture;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;

import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/**
 * At the main window's default size the live view shows every button's whole text, in each
 * language of the menu.
 */
class LiveViewButtonsTest
{
    private static final String[] LANGUAGES = { "en", "de", "it", "cs", "es", "fr", "hr", "hu", "nl", "pl", "pt", "pt_BR", "ro", "ru", "srn", "tr" };

    @Test
    void noButtonTextIsCut() throws Exception
    {
        AppFixture.devices( "bluetooth=on" );
        AppFixture.startFx();
        for (final String language : LANGUAGES)
        {
            // Set before showMainWindow, so the window is built with this language's texts.
            LanguageFile.getInstance().setLanguage( language );
            final MainController main = AppFixture.showMainWindow();
            final String cut = AppFixture.onFx( new Callable<String>()
            {
                @Override
                public String call()
                {
                    main.switchTab( 1 );
                    // Two levels above the start/stop button is taken as the live view's root;
                    // lookupAll below searches only that subtree.
                    final Parent liveView = main.liveViewController.startStopButton.getParent().getParent();
                    // CSS and layout are forced here inside the FX call. Before a pulse has run,
                    // the skins may not have built their Text nodes or fitted them to the button
                    // widths, and lookup(".text") could then give null or the uncut text.
                    liveView.getScene().getRoot().applyCss();
                    liveView.getScene().getRoot().layout();
                    String cut = "";
                    for (final Node node : liveView.lookupAll( ".button" ))
                    {
                        final Button button = (Button) node;
                        final Text shown = (Text) button.lookup( ".text" );
                        // A differing displayed text means the button's text was shortened to fit.
                        if (!button.getText().equals( shown.getText() ))
                        {
                            // The shown texts are quoted and joined, so the failure lists every
                            // cut label.
                            cut += " \"" + shown.getText() + "\"";
                        }
                    }
                    // Hidden before the next language, so windows do not pile up over the sixteen
                    // runs.
                    liveView.getScene().getWindow().hide();
                    return cut;
                }
            } );
            assertEquals( "", cut, language );
        }
    }
}
