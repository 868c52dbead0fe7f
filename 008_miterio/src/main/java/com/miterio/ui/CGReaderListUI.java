/*
 * Shows a Swing window with a drop-down list of reader names and blocks the calling thread until
 * the user picks one or cancels. SetReaderList must supply the names before each Run, because Run
 * clears the list once the window exists. Run loads the "locale" bundle and has the event dispatch
 * thread build the window under a privileged action. Create takes the shared static lock there.
 * Run's thread then blocks on that lock until OK or Cancel stores ErrorCode and releases it. A
 * non-empty TopMostReader moves matching names to the top of the list. After OK, GetReader returns
 * the chosen name.
 */
package com.miterio.ui;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CGReaderListUI {
	private JFrame		mainframe 		= null; 
	private JComboBox		combo 			= null;	
	private JLabel 		hint			= null;
	private JButton 	Jbtn_YES 		= null;
	private JButton 	Jbtn_NO 		= null;
	private ButtonHandler hbtHandler 	= null;
	private int ErrorCode				= -1;
	/**
	 * Only OK assigns this, and Cancel leaves it alone, so after a Cancel GetReader still returns
	 * the name from an earlier OK, or null.
	 */
	private String selectedReader 		= null;
	private String ReaderList[]			= null;
	private static Lock lock			= null;	
	private static Locale locale		= null;	
	private static ResourceBundle res	= null;
	/**
	 * The cast needs an array whose runtime type is String[]; a plain Object[] throws
	 * ClassCastException even when it holds only strings. The array itself is kept, not a copy.
	 */
	public void SetReaderList(Object[] list)
	{
		ReaderList = (String[]) list;
	}
	public String GetReader() {
		return selectedReader;
	}
	
	public int GetErrorCode()
	{
		return ErrorCode;
	}
	/**
	 * Same mapping as the password window: the match ignores case, unknown text gives en_US, and
	 * because locale is static the choice affects both classes' later runs only through this
	 * class's own field.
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
	
	/**
	 * Returns 0 on OK, CG_RTN_OPERATION_CANCELED on Cancel, and CG_RTN_INVALID_PARAM without showing
	 * a window when the list is null or empty, -1 when the window cannot be created. ErrorCode is not
	 * reset between calls.
	 */
	public int Run(String TopMostReader)
	{
		/* 執行序鎖 */			
		lock = new ReentrantLock(); 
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
				locale = new Locale("en","US");
				res = ResourceBundle.getBundle("locale", locale);	

			}
		}	

		// This check comes before invokeAndWait, so a missing or empty list never opens a window
		// or takes the lock.
		if(ReaderList == null || ReaderList.length < 1) 
		{ 
			ErrorCode = CGP11Crypt.CG_RTN_INVALID_PARAM;
			return ErrorCode;
	    }
			
	//啟動執行緒函式	
		try 
		{
			// Create fills the combo box from ReaderList during this call, which is why the list
			// can be cleared once the call returns.
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run()
				{
					AccessController.doPrivileged(new CGReaderListUI.ReaderAction(TopMostReader));
				}				
			});
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			// The window did not open, so nothing will release the lock: no answer.
			ReaderList = null;
			ErrorCode = -1;
			return ErrorCode;
		}
	//清除readerList	
		ReaderList = null;
	//等待執行緒解放
		lock.lock();
		lock.unlock();
		// Because ReaderList was cleared above, a second Run with no new SetReaderList returns
		// CG_RTN_INVALID_PARAM.
		return ErrorCode;		
	}
	/**
	 * Runs on the event dispatch thread, which owns the lock from here until a button handler on
	 * the same thread releases it.
	 */
	private void Create(String TopMostReader) 
	{
		lock.lock();
	//等待鎖定
		mainframe 		= new JFrame();
		hint 			= new JLabel();
		Jbtn_YES 		= new JButton();
		Jbtn_NO 		= new JButton();
		hbtHandler 		= new ButtonHandler();
		 
		Container contentPane = mainframe.getContentPane();
		mainframe.setTitle(res.getString("com.cg.ui.title_readerlist"));
		mainframe.setSize(230 ,132);
		mainframe.setLocation(300, 200);
		mainframe.setResizable(false);
		// Closing from the title bar does not release the lock, so only OK or Cancel let Run
		// return.
		mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		contentPane.setLayout(null);
		
		// Example: with list A, B, C and TopMostReader "b", the combo becomes A, then B A, then B
		// A C. When several names match, each goes to index 0, so the last match ends up first.
		if(TopMostReader != null && TopMostReader.length() >  0) {
			combo = new JComboBox();
			for(int i = 0; i < ReaderList.length; i++)
			{
				// A null element in ReaderList throws NullPointerException here; the comparison
				// ignores case.
				if(ReaderList[i].equalsIgnoreCase(TopMostReader))
					combo.insertItemAt(ReaderList[i], 0); 
				else
					combo.addItem(ReaderList[i]);
			}
		}
		else			
			combo = new JComboBox(ReaderList);
		combo.setLocation(20, 40);
		combo.setSize(190,30);
		contentPane.add(combo);
	
		hint.setText(res.getString("com.cg.ui.hint_readerlist"));
		hint.setLocation(20, 10);
		hint.setSize(190,20);
		hint.setFont(new Font("Serif", Font.BOLD, 13));
		contentPane.add(hint);
		
		Jbtn_YES.setText(res.getString("com.cg.ui.ok"));
		Jbtn_YES.setLocation(12, 80);
		Jbtn_YES.setSize(90, 20);
		Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES);
		
		Jbtn_NO.setText(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setLocation(132, 80);
		Jbtn_NO.setSize(90, 20);
		Jbtn_NO.addActionListener(hbtHandler);
		contentPane.add(Jbtn_NO);
		mainframe.setAlwaysOnTop(true);	
		mainframe.setVisible(true);
	}
	private class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			if (e.getSource() == Jbtn_YES) {
				mainframe.dispose();
				// The combo box holds only the strings from ReaderList, so the cast cannot fail,
				// though the result is null if nothing is selected.
				selectedReader = (String)combo.getSelectedItem();
				ErrorCode = 0;
				lock.unlock();
			} 
			else if (e.getSource() == Jbtn_NO) {
				mainframe.dispose();
				// selectedReader is left as it was, so ErrorCode is the only sign of a cancel.
				ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
				lock.unlock();
			}
		}
	}
	/**
	 * Carries TopMostReader into the privileged action, because PrivilegedAction.run takes no
	 * arguments.
	 */
	class ReaderAction implements PrivilegedAction<Void>
	{
		private String TopReader;
		public ReaderAction(String tr)
		{
			TopReader = tr;
		}
		public Void run()
		{
			Create(TopReader);
			return null;
		}	
	}
}
