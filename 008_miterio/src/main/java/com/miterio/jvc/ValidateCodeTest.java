/*
 * Shows a CAPTCHA window and blocks the caller until the user submits or cancels it. run() loads
 * the "locale" resource bundle, using the locale chosen by setLanguage, else the default, else
 * en_US. It then builds the window on the Swing event thread through draw(), which takes
 * lockValid. The calling thread then waits on that same lock. The submit and cancel handlers set
 * ErrorCode and release the lock, so run() returns 0, CG_RTN_BAD_CAPTCHA or
 * CG_RTN_OPERATION_CANCELED.
 */
package com.miterio.jvc;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

public class ValidateCodeTest {

	/**
	 * the combinations of button place. Each digit is a component:
	 * 1 TextField, 2 Submit, 3 Reload, 4 Cancel; like 2143 represent
	 * Submit-TextField-Cancel-Reload.
	 */
	static int[] arrange = { 1234, 1243, 1324, 1342, 1423, 1432, 2134, 2143,
			2314, 2341, 2413, 2431, 3124, 3142, 3214, 3241, 3412, 3421, 4123,
			4132, 4213, 4231, 4321, 4312 };

	static ValidateCode vCode = null;
	static JFrame mainFrame;
	static JLabel picLabel;
	static JTextField textfield;
	static JButton button_submit;
	static JButton button_reload;
	static JButton button_cancel;

	/**
	 * Held by the event thread from draw() until submit or cancel. A ReentrantLock can only be
	 * released by its owning thread, and that works here because the button handlers run on that
	 * same event thread.
	 */
	private static Lock lockValid = null;
	private static Locale locale = null;
	private static ResourceBundle res = null;
	/**
	 * Value handed back by run(): -1 when the window could not be shown, 0 on a correct answer,
	 * otherwise a CGP11Crypt return code set by a handler.
	 */
	private static int ErrorCode = -1;

	/**
	 * Only sets the static locale read by the next run(). Any value other than jp, big5 or gb
	 * (case-insensitive) selects en_US, and the method always returns 0.
	 */
	public int setLanguage(String language) {
		if (language.equalsIgnoreCase("jp"))
			locale = new Locale("ja", "JP");
		else if (language.equalsIgnoreCase("big5"))
			locale = new Locale("zh", "TW");
		else if (language.equalsIgnoreCase("gb"))
			locale = new Locale("zh", "CN");
		else
			locale = new Locale("en", "US");
		return 0;
	}

	public static int run() {

		lockValid = new ReentrantLock();
		if (locale != null)
			res = ResourceBundle.getBundle("locale", locale);
		else {
			// With no locale chosen, the default-locale lookup is tried first; if it throws, en_US
			// is forced.
			try {
				res = ResourceBundle.getBundle("locale");
			} catch (Exception e) {
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);
			}
		}
		try {
			// invokeAndWait returns only after draw() has taken the lock on the event thread, so
			// the lock() below cannot get the lock first and return early.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					draw();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// The window did not open, so nothing will release the lock: no answer.
			ErrorCode = -1;
			return ErrorCode;
		}

		// wait until the dialog releases the lock
		lockValid.lock();
		lockValid.unlock();
		return ErrorCode;
	}

	public static void create_vcode() {
		// Each call replaces the shared vCode, so the submit check compares against the code of
		// the image currently shown.
		vCode = new ValidateCode(210, 50, 6, 50, 1);
	}

	public static void draw() {
		lockValid.lock();

		mainFrame = new JFrame();
		mainFrame.setSize(210, 160);
		// Closing from the title bar does nothing, so only submit or cancel can release the lock
		// and end run().
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.setResizable(false);
		mainFrame.setTitle(res.getString("com.cg.jvc.title"));
		mainFrame.setLocationRelativeTo(null);

		picLabel = new JLabel(" ");
		create_vcode();
		picLabel.setIcon(new ImageIcon(vCode.getBuffImg()));
		button_submit = new JButton(res.getString("com.cg.jvc.submit"));
		button_submit.setPreferredSize(new Dimension(90, 28));
		button_reload = new JButton(res.getString("com.cg.jvc.reload"));
		button_reload.setPreferredSize(new Dimension(90, 28));
		button_cancel = new JButton(res.getString("com.cg.jvc.cancel"));
		button_cancel.setPreferredSize(new Dimension(90, 28));
		textfield = new JTextField("");
		textfield.setPreferredSize(new Dimension(90, 28));

		// Format the text from field.
		((AbstractDocument) textfield.getDocument()).setDocumentFilter(new UppercaseDocumentFilter());

		mainFrame.getContentPane().setLayout(new FlowLayout());
		mainFrame.getContentPane().add(picLabel);

		// the position of UI's button
		Random random = new Random();
		// Picks one of the 24 orderings at random, so the field and buttons change places between
		// showings.
		int place = arrange[random.nextInt(arrange.length)];
		int index = 1000;
		for (int i = 0; i < 4; i++) {
			// Reads the ordering one decimal digit at a time, most significant first. For 2143 the
			// divisors 1000, 100, 10 and 1 give 2, 1, 4, 3, which adds submit, text field, cancel,
			// reload.
			switch ((place / index) % 10) {
			case 1:
				mainFrame.getContentPane().add(textfield);
				break;
			case 2:
				mainFrame.getContentPane().add(button_submit);
				break;
			case 3:
				mainFrame.getContentPane().add(button_reload);
				break;
			case 4:
				mainFrame.getContentPane().add(button_cancel);
				break;
			default:
				break;
			}
			index = index / 10;
		}

		button_submit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_check_action(e);
			}
		});
		button_reload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_reload_action(e);
			}
		});
		button_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_cancel_action(e);
			}
		});

		mainFrame.setVisible(true);
	}

	/**
	 * Replaces the code and image but keeps the lock held, so the user can try again without
	 * ending run().
	 */
	static void button_reload_action(java.awt.event.ActionEvent evt) {
		create_vcode();
		picLabel.setIcon(new ImageIcon(vCode.getBuffImg()));
		mainFrame.update(picLabel.getGraphics());
	}

	static int button_cancel_action(java.awt.event.ActionEvent evt) {
		mainFrame.dispose();

		ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
		lockValid.unlock();
		return 0;
	}

	static int button_check_action(java.awt.event.ActionEvent evt) {
		// The comparison ignores case. A wrong answer also closes the window rather than allowing
		// another try. The 1 or 2 returned is dropped by the action listener; run() reports only
		// ErrorCode.
		if (vCode.getCode().equalsIgnoreCase(textfield.getText())) {
			mainFrame.dispose();

			ErrorCode = 0;
			lockValid.unlock();
			return 1;
		} else {
			mainFrame.dispose();

			ErrorCode = CGP11Crypt.CG_RTN_BAD_CAPTCHA;
			lockValid.unlock();
			return 2;
		}
	}
}
