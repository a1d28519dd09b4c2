package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;

import org.apache.commons.lang.StringUtils;

/** The outcome of the last action of the TRES tab, as a short text and a tooltip. */
public abstract class TresResponse {
    private static final ITranslator translator = new Translator();

    /** the room for the short text */
    int shortLength = 60;

    abstract String asShortText();

    abstract String asToolTipText();

    String abbreviate(String text) {
        return StringUtils.abbreviate(text, shortLength);
    }

    /** @return the translation of the key, or the default when there is none. */
    String getText(String key, String defaultText) {
        // A missing key gives the default instead of whatever the translator returns for an
        // unknown key.
        return translator.isTranslationAvailable(key) ? translator.getText(key) : defaultText;
    }
}
