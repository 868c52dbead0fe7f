/*
 * Guides the user through removing and then inserting a named USB token, in a small window with a
 * picture, a hint, a countdown and a cancel button. run_detect builds the window and starts a
 * one-second Swing timer. It then runs each phase by posting detect to the event thread, which
 * takes the lock and swaps the picture and hint, while the calling thread blocks on the same lock.
 * Each timer tick counts down, polls CGP11Crypt for the state it is waiting for, and releases the
 * lock on success or timeout; the cancel button also releases it, and run_detect then moves on.
 * ReplugTime, dType, ErrorCode and the lock are shared between the calling thread and the event
 * thread.
 */
package com.miterio.usb;

import com.miterio.crypto.CGP11Crypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DetectUSB
{
	private CGP11Crypt cgp11jni = null;

	private JWindow frame = null;
	private JLabel down = null;

	private Timer timer = null;

	private JButton cel = null;

	private JLabel hint = null;

	private JLabel bgLabel = null;

	private String TokenName = null;
	/**
	 * One countdown is shared by every phase of a run and is not reset between the remove and
	 * insert phases.
	 */
	private int ReplugTime = 0;
	/**
	 * The phase being waited for; each timer tick reads it to choose DetectToken or
	 * DetectTokenRemove.
	 */
	private int dType = 0;

	// 同步
	private Lock lock = null;

	// 是否有錯誤
	private int ErrorCode = -1;
	
    private static Locale locale = null;
    private static ResourceBundle res = null;

	/**
	 * Per-phase values stored in the dType field.
	 */
	static final int USB_USAGE_DETECT_INSERT = 1;
	static final int USB_USAGE_DETECT_REMOVE = 0;

	/**
	 * Modes accepted by run_detect; a mode of 0 is handled like USB_MECH_DETECT_REPLUG.
	 */
	static final int USB_MECH_DETECT_REPLUG = 1;
	static final int USB_MECH_DETECT_REPLUG2 = 2;

	public DetectUSB()
	{
		cgp11jni = new CGP11Crypt();
	}

	/**
	s: jp / gb / big5, 或英文
	*/
	public int setLanguage(String s)
	{
		// Any other value falls back to en_US. The locale is static, so it applies to the next
		// Setup of every instance.
		if (s.equalsIgnoreCase("jp")) {
			locale = new Locale("ja", "JP");
		} else if (s.equalsIgnoreCase("big5")) {
			locale = new Locale("zh", "TW");
		} else if (s.equalsIgnoreCase("gb")) {
			locale = new Locale("zh", "CN");
		} else {
			locale = new Locale("en", "US");
		}
		
		return 0;
	}

	public int run_detect(String TokenName, int dType, int TimeOut)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		
		this.TokenName = TokenName;
		// One extra second is added because each tick decrements before it checks: with TimeOut 30
		// the first tick shows 30, and the 31st reaches 0 and times out if the token check still
		// fails.
		this.ReplugTime = TimeOut+1;

		Setup();

		// A return of 0 from DetectTokenRemove means the token is absent, which is the same
		// success test the timer uses for the remove phase.
		if (dType == USB_MECH_DETECT_REPLUG || dType == 0)
		{
			// 重插一次:插、移、插
			if (cgp11jni.DetectTokenRemove(this.TokenName) == 0)
			{
				this.dType = USB_USAGE_DETECT_INSERT;
				invokeInsert();
				// A non-zero code here comes from the timeout or cancel path. That path has
				// already stopped the timer and disposed the window, so returning without TearDown
				// leaves nothing running.
				if (ErrorCode != 0) {
					return ErrorCode;
				}
				this.dType = USB_USAGE_DETECT_REMOVE;
				invokeRemove();
				if (ErrorCode != 0) {
					return ErrorCode;
				}
				this.dType = USB_USAGE_DETECT_INSERT;
				invokeInsert();
			}
			else
			{
				this.dType = USB_USAGE_DETECT_REMOVE;
				invokeRemove();
				if (ErrorCode != 0) {
					return ErrorCode;
				}
				this.dType = USB_USAGE_DETECT_INSERT;
				invokeInsert();
			}
		} else if (dType == USB_MECH_DETECT_REPLUG2)
		{
			// 未插入時只等插入,已插入時先移除再插入
			if (cgp11jni.DetectTokenRemove(this.TokenName) == 0)
			{
				this.dType = USB_USAGE_DETECT_INSERT;
				invokeInsert();
			}
			else
			{
				this.dType = USB_USAGE_DETECT_REMOVE;
				invokeRemove();
				if (ErrorCode != 0) {
					return ErrorCode;
				}
				this.dType = USB_USAGE_DETECT_INSERT;
				invokeInsert();
			}
		} else
		{
			ErrorCode = CGP11Crypt.CG_RTN_INVALID_PARAM;
		}

		TearDown();

		return ErrorCode;
	}

	private void invokeInsert()
	{
		try {
			// invokeAndWait cannot be called from the event dispatch thread, so run_detect has to
			// run on some other thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					detect(1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Blocks until the event thread, which took the lock in detect, releases it from a tick or
		// the cancel button. The lock is dropped at once, because it only serves as a wait.
		lock.lock();
		lock.unlock();
	}

	private void invokeRemove()
	{
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					detect(0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		lock.lock();
		lock.unlock();
	}

	private void Setup()
	{
		this.lock = new ReentrantLock();
		
        // If setLanguage was never called, the default bundle is tried first, and en_US is used if
        // that lookup throws.
        if (this.locale != null)
		{
           	res = ResourceBundle.getBundle("locale",this.locale);			
		}
        else
		{
			try
			{
				res = ResourceBundle.getBundle("locale");
			}
			catch(Exception e)
			{
				this.locale = new Locale("en", "US");
            	this.res = ResourceBundle.getBundle("locale", this.locale);
			}
		}

		this.frame = new JWindow();

		SetTimer();
		SetUI();
	}

	private void TearDown()
	{
		this.frame.dispose();
		this.timer.stop();

		// Waits until the event thread no longer holds the lock.
		lock.lock();
		lock.unlock();
	}

	private void SetTimer()
	{
		down = new JLabel("");
		down.setBounds(250, 40, 180, 60);

		this.frame.getContentPane().setLayout(null);
		this.frame.getContentPane().add(down);
		// From Setup onward this fires every second on the event thread, across all phases, until
		// it is stopped.
		this.timer = new Timer(1000, new ActionListener() {
			int rtn = CGP11Crypt.CG_RTN_ERROR;

			public void actionPerformed(ActionEvent e)
			{
				try {
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				ReplugTime--;
				down.setText(Integer.toString(ReplugTime));

				frame.toFront();
				frame.repaint();

				if (dType == USB_USAGE_DETECT_INSERT)
					rtn = cgp11jni.DetectToken(TokenName);
				else
					rtn = cgp11jni.DetectTokenRemove(TokenName);

				ErrorCode = rtn;
				// Success releases the lock but leaves the timer running for any phase that
				// follows.
				if (rtn == 0) // OK!
				{
					rtn=CGP11Crypt.CG_RTN_ERROR;
					lock.unlock();
				}
				else if (ReplugTime == 0)
				{
					// On timeout this path does its own cleanup, because run_detect returns early
					// without TearDown.
					timer.stop();
					ErrorCode = CGP11Crypt.CG_RTN_REPLUG_TIMEOUT; // 逾時
					frame.dispose();
					lock.unlock();
				}
			}
		});

		timer.start();
	}

	/* UI */
	private void SetUI()
	{
		ImageIcon bt_cel = new ImageIcon(getClass().getResource("btn_c.JPG"));
		cel = new JButton(res.getString("com.cg.usb.cancel"));

		frame.getContentPane().setLayout(null);
		cel.setBounds(290, 110, 100, 30);

		frame.getContentPane().add(cel);

		cel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (cel.getText().equals(res.getString("com.cg.usb.cancel")))
				{
					// Cancel ends the whole run with the same cleanup as a timeout but a different
					// code.
					timer.stop();
					frame.dispose();
					ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED; // 使用者取消
					lock.unlock();
				}
			}
		});

		hint = new JLabel("");
		frame.getContentPane().setLayout(null);
		hint.setBounds(10, 10, 180, 20);
		frame.getContentPane().add(hint);

		bgLabel = new JLabel();
		frame.getLayeredPane().setLayout(null);
		// The background label sits on the lowest layer behind the content pane, which is made
		// non-opaque so the picture shows around the controls.
		frame.getLayeredPane().add(bgLabel, new Integer(Integer.MIN_VALUE));

		((JPanel)(frame.getContentPane())).setOpaque(false);

		frame.setVisible(true);
	}

	private void detect(int dType)
	{
		ImageIcon img = null;
		// The lock is taken on the event thread. The calling thread then waits on it until a tick
		// or the cancel button releases it.
		lock.lock();

		if (dType == USB_USAGE_DETECT_INSERT)
		{
			img = new ImageIcon(getClass().getResource("pic_2010b.JPG"));
		} else
		{
			img = new ImageIcon(getClass().getResource("pic_2010c.JPG"));
		}

		bgLabel.setIcon(img);
		bgLabel.setBounds(0, 0, img.getIconWidth(), img.getIconHeight());

		int w = 300;
		int h = 50;

		w = img.getIconWidth();
		h = img.getIconHeight();

		// The window takes the size of the picture, so the fixed-position controls must fit inside
		// it. Passing null centres the window on the screen.
		frame.setSize(w, h);
		frame.setLocationRelativeTo(null);

		frame.toFront();
		frame.repaint();

		if (dType == USB_USAGE_DETECT_INSERT)
			hint.setText(res.getString("com.cg.usb.hintInsert") + this.TokenName);
		else
			hint.setText(res.getString("com.cg.usb.hintRemove") + this.TokenName);

	}
}
