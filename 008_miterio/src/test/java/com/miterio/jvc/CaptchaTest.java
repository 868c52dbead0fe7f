/*
 * Runs ValidateCodeTest three times on a pool thread: once with the right code typed in lower
 * case, once with a wrong code, and once with Cancel.
 */
package com.miterio.jvc;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Future;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The captcha accepts its code typed in any case, refuses another, and can be cancelled. */
class CaptchaTest {

	@Test
	void rightCodePassesWrongCodeFailsCancelCancels() throws Exception {
		new ValidateCodeTest().setLanguage("en");
		Future<Integer> rc = call(ValidateCodeTest::run);
		JTextField field = find(JTextField.class, f -> true);
		// vCode is static, so the code of the window just found can be read from here.
		assertEquals(6, ValidateCodeTest.vCode.getCode().length());
		type(field, ValidateCodeTest.vCode.getCode().toLowerCase());
		// After lower-case text is typed, the field shows the code in its stored case.
		assertEquals(ValidateCodeTest.vCode.getCode(), field.getText());
		click("Submit");
		assertEquals(0, (int) result(rc));

		rc = call(ValidateCodeTest::run);
		type(find(JTextField.class, f -> true), "??????");
		click("Submit");
		// A wrong code returns 5038 instead of 0.
		assertEquals(5038, (int) result(rc));

		rc = call(ValidateCodeTest::run);
		click("Cancel");
		assertEquals(5070, (int) result(rc));
	}
}
