/*
 * Filters every edit to ASCII digits: both replace methods pass their text through digitsOnly
 * before the base field applies it, so typed and pasted input take the same path.
 */
package de.eltetia.livetec.ecg.desktop.patientinfo;

import javafx.scene.control.TextField;

/**
 * Text field that takes digits only, whether typed or pasted.
 */
public class NumberTextField extends TextField {

	@Override
	public void replaceText(final int start, final int end, final String text) {
		super.replaceText(start, end, digitsOnly(text));
	}

	@Override
	public void replaceSelection(final String text) {
		super.replaceSelection(digitsOnly(text));
	}

	private static String digitsOnly(final String text) {
		// A null insert becomes an empty one, and a paste of "19a8-0" leaves "1980".
		return null == text ? "" : text.replaceAll("[^0-9]", "");
	}
}
