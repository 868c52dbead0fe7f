package com.miterio.ui;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * PIN dialog of the WebATM and token applets: runPassDlg asks for the PIN, runCHPassDlg for the
 * old PIN and the new one. With bKeypad the dialog also shows a digit pad, so the PIN can be
 * clicked instead of typed; with bShuffle the pad's digits take a new random place each time the
 * dialog opens. Like CGPasswordUI, it blocks the calling thread, which must not be the EDT, until
 * OK or Cancel; the lock and locale are static and shared.
 */
public class CGDynamicPasswordUI
{
	class PassAction implements PrivilegedAction<Void> {
		private final boolean change;
		PassAction(boolean change) { this.change = change; }
		public Void run()
		{
			Create(change);
			return null;
		}
	}

	JFrame mainframe = null;

	private JPasswordField[] jpws = null;
	private JPasswordField target = null;
	private JButton Jbtn_YES = null;
	private JButton Jbtn_NO = null;
	private boolean bKeypad;
	private boolean bShuffle;
	private boolean bNumberOnly = false;
	private int ErrorCode = -1;
	private String[] pins = null;

	private static Lock lock = null;
	private static Locale locale = null;
	private static ResourceBundle res = null;

	public CGDynamicPasswordUI(boolean bKeypad, boolean bShuffle)
	{
		this.bKeypad = bKeypad;
		this.bShuffle = bShuffle;
	}

	/** Only digits can then be typed or pasted into the PIN fields. */
	public void setNumberOnly()
	{
		bNumberOnly = true;
	}

	/** 0 after OK, 5070 after Cancel, -1 before the first answer. */
	public int GetErrorCode() { return ErrorCode; }

	public int setLanguage(String slan)
	{
		if (slan.equalsIgnoreCase("jp"))
			locale = new Locale("ja", "JP");
		else if (slan.equalsIgnoreCase("big5"))
			locale = new Locale("zh", "TW");
		else if (slan.equalsIgnoreCase("gb"))
			locale = new Locale("zh", "CN");
		else
			locale = new Locale("en", "US");
		return 0;
	}

	/** Returns the PIN, or null after Cancel. */
	public String runPassDlg()
	{
		String[] result = run(false);
		return (result == null) ? null : result[0];
	}

	/** Returns {old PIN, new PIN}, or null after Cancel. */
	public String[] runCHPassDlg()
	{
		return run(true);
	}

	private String[] run(final boolean change)
	{
		// Create takes this lock on the EDT; only the button handler, also on the EDT, releases it.
		lock = new ReentrantLock();
		if (locale != null)
			res = ResourceBundle.getBundle("locale", locale);
		else {
			try {
				res = ResourceBundle.getBundle("locale");
			} catch (Exception excp) {
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);
			}
		}
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					AccessController.doPrivileged(new PassAction(change));
				}
			});
		}
		catch (Exception excp)
		{
			excp.printStackTrace();
			// The window did not open, so nothing will release the lock: no answer.
			return null;
		}
		// wait until the dialog releases the lock
		lock.lock();
		lock.unlock();
		return pins;
	}

	private void Create(boolean change)
	{
		lock.lock();
		pins = null;
		mainframe = new JFrame();
		Container contentPane = mainframe.getContentPane();
		contentPane.setLayout(null);
		mainframe.setTitle(res.getString(change ? "com.cg.ui.title_chpin" : "com.cg.ui.title"));
		mainframe.setResizable(false);
		// Only OK and Cancel end the prompt, so closing the window must not leave the lock held.
		mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		String[] keys = change ? new String[] { "com.cg.ui.oldpin", "com.cg.ui.newpin" }
				: new String[] { "com.cg.ui.pin" };
		jpws = new JPasswordField[keys.length];
		int y = 10;
		for (int i = 0; i < keys.length; i++, y += 30)
		{
			JLabel label = new JLabel(res.getString(keys[i]));
			label.setFont(new Font("Serif", Font.BOLD, 14));
			label.setBounds(20, y, 110, 20);
			contentPane.add(label);
			final JPasswordField jpw = new JPasswordField(12);
			jpw.setEchoChar('*');
			jpw.setBounds(130, y, 120, 20);
			if (bNumberOnly)
				((AbstractDocument) jpw.getDocument()).setDocumentFilter(new DigitFilter());
			jpw.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) { target = jpw; }
			});
			contentPane.add(jpw);
			jpws[i] = jpw;
		}
		target = jpws[0];

		y += 5;

		if (bKeypad)
		{
			// ten digit keys and a clear key in a 3-by-4 grid
			List<String> digits = new ArrayList<String>();
			for (int d = 0; d < 10; d++)
				digits.add(Integer.toString(d));
			if (bShuffle)
				Collections.shuffle(digits);
			digits.add(res.getString("com.cg.ui.clear"));
			for (int i = 0; i < digits.size(); i++)
			{
				final String key = digits.get(i);
				final boolean clear = (i == 10);
				JButton btn = new JButton(key);
				btn.setFocusable(false);
				btn.setBounds(50 + (i % 3) * 60, y + (i / 3) * 30, clear ? 110 : 50, 25);
				btn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						target.setText(clear ? "" : new String(target.getPassword()) + key);
					}
				});
				contentPane.add(btn);
			}
			y += 4 * 30 + 5;
		}

		ButtonHandler hbtHandler = new ButtonHandler();
		Jbtn_YES = new JButton(res.getString("com.cg.ui.ok"));
		Jbtn_YES.setBounds(40, y, 90, 25);
		Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES);
		Jbtn_NO = new JButton(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setBounds(150, y, 90, 25);
		Jbtn_NO.addActionListener(hbtHandler);
		contentPane.add(Jbtn_NO);

		mainframe.setSize(280, y + 70);
		mainframe.setLocationRelativeTo(null);
		mainframe.setAlwaysOnTop(true);
		mainframe.setVisible(true);
	}

	private class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == Jbtn_YES)
			{
				// one PIN, or the old and the new one
				pins = new String[jpws.length];
				for (int i = 0; i < pins.length; i++)
					pins[i] = new String(jpws[i].getPassword());
				mainframe.dispose();
				ErrorCode = 0;
				lock.unlock();
			}
			else if (ae.getSource() == Jbtn_NO)
			{
				mainframe.dispose();
				pins = null;
				ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
				lock.unlock();
			}
		}
	}

	/** Lets only digits into the field. */
	private static class DigitFilter extends DocumentFilter
	{
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			if (text == null || text.matches("[0-9]*"))
				super.insertString(fb, offset, text, attr);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			if (text == null || text.matches("[0-9]*"))
				super.replace(fb, offset, length, text, attrs);
		}
	}
}
