package com.miterio.jvc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Turns what is typed or pasted into the captcha field into upper case.
 */
public class UppercaseDocumentFilter extends DocumentFilter {

	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
			throws BadLocationException {
		super.insertString(fb, offset, text == null ? null : text.toUpperCase(), attr);
	}

	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException {
		super.replace(fb, offset, length, text == null ? null : text.toUpperCase(), attrs);
	}
}
