/*
 * Shows a Swing PIN prompt and blocks the calling thread until the user answers. Run loads the
 * "locale" resource bundle, then asks the event dispatch thread to build the window inside a
 * privileged action. Create takes the shared static lock on that thread before the window appears.
 * Run's thread then blocks trying to take the same lock. Enter, OK and Cancel each dispose the
 * window, store the password and ErrorCode, and release the lock, which lets Run return the
 * password. Call setLanguage before Run to pick a locale; it is static, so it carries over to
 * later instances.
 */
package com.miterio.ui;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CGPasswordUI {
	private JFrame mainframe 		= null;
	private JLabel Jlb_PW 			= null;
	private JLabel Jlb_PW2 			= null;
	private JLabel Jlb_icon 		= null;
	private JPasswordField jpw		= null;
	private JButton Jbtn_YES 		= null;
	private JButton Jbtn_NO 		= null;
	private ButtonHandler hbtHandler= null;
	private KeyLis hKL 				= new KeyLis();
	private int ErrorCode 			= -1; 
	private String password 		= null;
	/**
	 * These three are static and so shared by every instance; each Run replaces lock with a fresh
	 * one, and locale keeps its value across calls.
	 */
	private static Lock lock		= null;	
	private static Locale locale	= null;	
	private static ResourceBundle res = null;
	public int GetErrorCode()
	{
		return ErrorCode;
	}
	/**
	 * The match ignores case, so "BIG5" gives zh_TW; any other text, including "", gives en_US,
	 * and a null lang throws NullPointerException. It always returns 0.
	 */
	public int setLanguage(String lang)
	{
		if(lang.equalsIgnoreCase("jp"))
			locale = new Locale("ja","JP");
		else if(lang.equalsIgnoreCase("big5"))
			locale = new Locale("zh","TW");		
		else if(lang.equalsIgnoreCase("gb"))
			locale = new Locale("zh","CN");		
		else
			locale = new Locale("en","US");	
		return 0;
	}

	public String Run()	
	{
		/* 執行序鎖 */			
		lock = new ReentrantLock(); 
		// No catch surrounds this lookup, so if no "locale" bundle can be found at all, Run throws
		// MissingResourceException.
		if(locale != null)
		{
			res = ResourceBundle.getBundle("locale", locale);	
		}
		else
		{
			try{
				res = ResourceBundle.getBundle("locale");	
			}
			catch (Exception e)
			{
				// Storing en_US in the static locale means later Run calls take the first branch
				// and skip the default-locale attempt.
				locale = new Locale("en","US");
				res = ResourceBundle.getBundle("locale", locale);	
			}
		}
		
	//啟動執行緒函式	
		try {
			// invokeAndWait returns only after Create has finished on the event thread, so that
			// thread already holds the lock before Run tries to take it. Without this order Run
			// could take the lock first and return null at once.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					AccessController.doPrivileged(new PassAction());
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The window did not open, so nothing will release the lock: no answer.
			return null;
		}
	//等待執行序解鎖
		lock.lock();
		// The lock call above blocks until a handler on the event thread releases the lock that
		// Create took; this unlock just gives it back so it is left free.
		lock.unlock(); 		
		return password;
	}

	public String getPass() {
		return password;
	}

	/**
	 * Runs on the event dispatch thread. A ReentrantLock must be released by the thread that owns
	 * it, and the key and button handlers also run on this thread, so they are able to unlock it.
	 */
	private void Create() {
		lock.lock();
	//等待鎖定
		mainframe 		= new JFrame();
		Jlb_icon 		= new JLabel();
		Jlb_PW 			= new JLabel();
		Jlb_PW2	 		= new JLabel();
		jpw 			= new JPasswordField(16);
		Jbtn_YES 		= new JButton();
		Jbtn_NO 		= new JButton();
		hbtHandler 		= new ButtonHandler();
		
		Container contentPane = mainframe.getContentPane();
		mainframe.setTitle(res.getString("com.cg.ui.title"));
		mainframe.setSize(380, 190);
		mainframe.setLocation(300, 200);
		mainframe.setResizable(false);
		// Closing from the title bar neither disposes the window nor releases the lock, so only
		// Enter, OK or Cancel end Run's wait.
		mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Centring on the screen replaces the position given by setLocation above.
		mainframe.setLocationRelativeTo(null);
		// With no layout manager, each component below needs its own explicit location and size.
		contentPane.setLayout(null);
		
		Jlb_icon.setLocation(20, 10);
		Jlb_icon.setSize(80, 80);
		contentPane.add(Jlb_icon);
		
		Jlb_PW.setText(res.getString("com.cg.ui.pin"));
		Jlb_PW.setLocation(100, 30);
		Jlb_PW.setSize(120, 20);
		Jlb_PW.setFont(new Font("新細明體", Font.PLAIN, 14));
		contentPane.add(Jlb_PW);
		
		jpw.setLocation(20, 90);
		jpw.setSize(200,20);
		jpw.setEchoChar('*');
		jpw.setText("");	
		// Clearing the field and the result before showing the window keeps a previous answer from
		// being returned.
		password = null;
		jpw.addKeyListener(hKL);	
		contentPane.add(jpw);
		// Enter also fires this action event, but ButtonHandler only acts on the two buttons, so
		// for Enter only KeyLis stores the answer.
		jpw.addActionListener(hbtHandler);
				
		Jbtn_YES.setText(res.getString("com.cg.ui.ok"));
		Jbtn_YES.setLocation(240, 50);
		Jbtn_YES.setSize(110, 16);
		Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES);
		
		Jbtn_NO.setText(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setLocation(240, 100);
		Jbtn_NO.setSize(110, 16);
		Jbtn_NO.addActionListener(hbtHandler);
		contentPane.add(Jbtn_NO);
		jpw.grabFocus();
		jpw.requestFocusInWindow();
		mainframe.setAlwaysOnTop(true);		
		mainframe.setVisible(true);
	}
	private class KeyLis implements KeyListener {
		public void keyTyped(KeyEvent e) { }
		public void keyReleased(KeyEvent e) { }
		/**
		 * Enter accepts the PIN just as OK does; every other key is ignored here.
		 */
		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode()==KeyEvent.VK_ENTER ) 
			{
				mainframe.dispose();
				// The char array from getPassword is copied into a String, which is what Run
				// returns.
				password = new String(jpw.getPassword());
	 			ErrorCode = 0;
				lock.unlock();	
			}			
		}
	
	} 
	private class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			// The result fields are written before unlock, so Run's thread sees them once its own
			// lock call succeeds.
			if (e.getSource() == Jbtn_YES) {
				mainframe.dispose();
				password = new String(jpw.getPassword());
				ErrorCode = 0;
				lock.unlock();
			} else if (e.getSource() == Jbtn_NO) {
				mainframe.dispose();
				password = null;
				// ErrorCode stays -1 until the window is answered.
				ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
				lock.unlock();
			}
		}
	}
	/**
	 * Void allows only null as a return value, so run returns null once Create has built the
	 * window.
	 */
	class PassAction implements PrivilegedAction<Void>
	{
		public Void run()
		{
			Create();
			return null;
		}	
	}
}
