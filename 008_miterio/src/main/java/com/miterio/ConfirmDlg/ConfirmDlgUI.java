/*
 * Shows a fixed-layout confirmation window on the Swing event thread and blocks the calling thread
 * until the window closes, then returns a result code. Run builds the window through
 * invokeAndWait, and Create takes a private lock on the event thread before showing it, so the
 * caller's wait on that lock ends only when a close path releases it. A one-second Swing timer
 * releases it on timeout with 5073, or with 0 once the lock passed to setLock can be acquired.
 * setLock must be called before Run, and locale and res are static, so they are shared by every
 * instance.
 */
package com.miterio.ConfirmDlg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ConfirmDlgUI {

	private JFrame mainframe = null;
	private JLabel hint = null;
	private JButton Jbtn_YES = null;
	private ButtonHandler hbtHandler = null;
	private int ErrorCode = -1;
	private Lock lock = null;
	/**
	 * Owned elsewhere; the timer only probes it with tryLock and releases it straight away on
	 * success.
	 */
	private Lock OutSideLock = null;
	private static Locale locale = null;
	private static ResourceBundle res = null;
	/**
	 * The countdown, which the timer decrements directly.
	 */
	private int Time = 30;
	private JLabel CountDownLabel;
	private Timer timer;

	public ConfirmDlgUI(int time) {
		Time = time;
	}

	public int GetErrorCode() {
		return ErrorCode;
	}

	/**
	 * Matching ignores case, so "JP" gives ja_JP, "Big5" zh_TW and "GB" zh_CN, and anything else
	 * gives en_US; the choice is applied at the next Run.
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

	public void setLock(Lock lock) {
		OutSideLock = lock;
	}

	public int Run() {
		lock = new ReentrantLock();
		if (locale != null)
			res = ResourceBundle.getBundle("locale", locale);
		else {
			// With no language set, the default-locale bundle is tried first; if that throws,
			// en_US is forced and kept in the static locale.
			try {
				res = ResourceBundle.getBundle("locale");
			} catch (Exception e) {
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);
			}
		}
		try {
			// invokeAndWait returns only after Create has run, so the event thread already holds
			// lock when the next lock() is reached; otherwise the caller could take it first and
			// return at once.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Create();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Blocks until the dialog releases the lock held since Create().
		lock.lock();
		// The lock serves only as a signal, so it is released at once; ErrorCode was written
		// before the event thread unlocked, which makes the new value visible here.
		lock.unlock();
		return ErrorCode;
	}

	private void Create() {
		// Taken on the event thread, and every release below runs in an event-thread callback,
		// since only the owning thread may unlock a ReentrantLock.
		lock.lock();
		mainframe = new JFrame();
		hint = new JLabel();
		Jbtn_YES = new JButton();
		hbtHandler = new ButtonHandler();
		// Offsets added to every absolute position; for example, the first label lands at x
		// 20+50=70, y 0+15+30=45.
		int StartXpoint = 50;
		int StartYpoint = 30;
		Container contentPane = mainframe.getContentPane();
		mainframe.setTitle("");
		mainframe.setSize(490, 230);
		mainframe.setResizable(false);
		// The close button does nothing, so the window can only close through a path that also
		// sets ErrorCode and releases lock.
		mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		contentPane.setLayout(null);
		hint.setText("請在 ");
		hint.setLocation(20 + StartXpoint, 0 + 15 + StartYpoint);
		hint.setSize(30, 20);
		hint.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(hint);

		JLabel CRlabel_DS = new JLabel("二代讀卡機");
		CRlabel_DS.setLocation(55 + StartXpoint, 0 + 15 + StartYpoint);
		CRlabel_DS.setSize(70, 20);
		CRlabel_DS.setForeground(Color.blue);
		CRlabel_DS.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(CRlabel_DS);

		JLabel CRlabel_OP = new JLabel("操作：");
		CRlabel_OP.setLocation(130 + StartXpoint, 0 + 15 + StartYpoint);
		CRlabel_OP.setSize(40, 20);
		CRlabel_OP.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(CRlabel_OP);

		JLabel label1_1 = new JLabel("按");
		label1_1.setLocation(20 + StartXpoint, 30 + 15 + StartYpoint);
		label1_1.setSize(20, 20);
		label1_1.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label1_1);

		JLabel label1_2 = new JLabel("確認");
		label1_2.setLocation(35 + StartXpoint, 30 + 15 + StartYpoint);
		label1_2.setSize(30, 20);
		label1_2.setForeground(Color.red);
		label1_2.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label1_2);

		JLabel label1_3 = new JLabel("鍵繼續進行交易(多次)");
		label1_3.setLocation(65 + StartXpoint, 30 + 15 + StartYpoint);
		label1_3.setSize(140, 20);
		label1_3.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label1_3);

		JLabel label2_1 = new JLabel("並依照字幕顯示需要按讀卡機上數字鍵輸入密碼並按");
		label2_1.setLocation(20 + StartXpoint, 50 + 15 + StartYpoint);
		label2_1.setSize(300, 20);
		label2_1.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label2_1);

		JLabel label2_2 = new JLabel("確認");
		label2_2.setLocation(325 + StartXpoint, 50 + 15 + StartYpoint);
		label2_2.setSize(30, 20);
		label2_2.setForeground(Color.red);
		label2_2.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label2_2);

		JLabel label2_3 = new JLabel("鍵");
		label2_3.setLocation(355 + StartXpoint, 50 + 15 + StartYpoint);
		label2_3.setSize(30, 20);
		label2_3.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label2_3);

		JLabel label3_1 = new JLabel("按");
		label3_1.setLocation(20 + StartXpoint, 70 + 15 + StartYpoint);
		label3_1.setSize(20, 20);
		label3_1.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label3_1);

		JLabel label3_2 = new JLabel("確認");
		label3_2.setLocation(35 + StartXpoint, 70 + 15 + StartYpoint);
		label3_2.setSize(30, 20);
		label3_2.setForeground(Color.red);
		label3_2.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label3_2);

		JLabel label3_3 = new JLabel("鍵放棄交易");
		label3_3.setLocation(65 + StartXpoint, 70 + 15 + StartYpoint);
		label3_3.setSize(100, 20);
		label3_3.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(label3_3);

		CountDownLabel = new JLabel("您需要在 " + Time + "秒的時間內完成交易確認，否則交易將取消。");
		CountDownLabel.setLocation(20 + StartXpoint, 100 + 15 + StartYpoint);
		CountDownLabel.setSize(330, 20);
		CountDownLabel.setForeground(Color.red);
		CountDownLabel.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(CountDownLabel);

		// An empty label used only for its one-pixel grey frame around the text, placed at (40,25)
		// with a size of 410 by 160.
		JLabel borderLabel = new JLabel();
		borderLabel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
		borderLabel.setLocation(0 + StartXpoint - 10, 0 + StartYpoint - 5);
		borderLabel.setSize(410, 160);
		contentPane.add(borderLabel);

		mainframe.setLocationRelativeTo(null);
		
		// Counts down once per second; closes on timeout or when the outside lock becomes free.
		timer = new Timer(1000, new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent e) {
		    	// The pre-decrement means that with Time 3 the ticks show 2, 1 and 0.
		    	CountDownLabel.setText("您需要在 " + --Time + "秒的時間內完成交易確認，否則交易將取消。");
		        // Checked before the outside lock, so the last tick times out even if that lock is
		        // free; with Time 1 the first tick already returns 5073.
		        if (Time <= 0) {
		            timer.stop();
		            mainframe.dispose();
		            ErrorCode = 5073;
					lock.unlock();
		        }
		        else if (OutSideLock.tryLock()) {
		            timer.stop();
		            mainframe.dispose();
		            ErrorCode = 0;
		            OutSideLock.unlock();
					lock.unlock();
		        }
		    }
		});
		timer.start();
		mainframe.setVisible(true);
		mainframe.setAlwaysOnTop(true);
	}

	/**
	 * Closes with 0 only for events from Jbtn_YES; action events arrive on the event thread, which
	 * owns lock.
	 */
	private class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == Jbtn_YES) {
				mainframe.dispose();
				ErrorCode = 0;
				lock.unlock();

			}
		}
	}
}
