/*
 * Shows a PIN prompt window on the Swing event thread, blocks the calling thread until OK or
 * Cancel is pressed, then returns the typed text. Run loads the resource bundle for the language
 * chosen through setLanguage and runs Create on the event thread inside a privileged action. It
 * then waits on a lock that Create acquired on that thread. The button handler, also on the event
 * thread, records the answer and the result code and releases that lock, so Run can continue. Run
 * must not be called on the event thread, because invokeAndWait refuses to run there.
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class CGPasswordUI 
{
	/**
	 * Runs Create with the permissions of this code rather than those of its callers on the stack.
	 */
	class PassAction implements PrivilegedAction<Void>  {
        @Override
        public Void run() 
        {
        	Create();
            return null;
        }
    }
	
    JFrame mainframe = null;
    
    private JLabel Jlb_PW = null ;
    private JPasswordField jpw =null;
    private  JButton Jbtn_YES = null;
    private  JButton Jbtn_NO = null;
    private ButtonHandler hbtHandler=null;
    /**
     * Stays -1 until a button is pressed; becomes 0 after OK and the cancel code after Cancel.
     */
    private  int ErrorCode = -1;
	private  String password = null;

	/**
	 * These are static, so every instance shares one lock, locale and bundle; Run replaces the
	 * lock on each call.
	 */
	private static Lock lock = null;
	private static Locale locale = null;
	private static ResourceBundle res = null;

    public int GetErrorCode(){return ErrorCode;}
  	/**
  	 * Maps "jp", "big5" and "gb", ignoring case, to Japanese, Traditional Chinese and Simplified
  	 * Chinese, and anything else to US English. slan must not be null, the result goes into the
  	 * shared static locale, and the method always returns 0.
  	 */
  	public int setLanguage(String slan){
        Locale locale ;
        if(slan.equalsIgnoreCase("jp"))
            locale= new Locale("ja", "JP");
        else if(slan.equalsIgnoreCase("big5"))
        	locale = new Locale("zh",  "TW");
        else if(slan.equalsIgnoreCase("gb"))
        	locale = new Locale("zh",  "CN");            
        else
        	locale = new Locale("en", "US");
        
        // store the Locale for later use
        CGPasswordUI.locale= locale;
        return 0;
    }    
    
  	public String Run()
  	{
		lock = new ReentrantLock();
		
		// Without a prior setLanguage the default bundle is tried, and if that lookup throws, the
		// US English bundle is loaded instead.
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
            		AccessController.doPrivileged(new PassAction());            		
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
    	// The lock only signals that a button was pressed, so it is released as soon as it is
    	// obtained.
    	lock.unlock();
    	
		return password;
  	}    
 
  	public String getPass()
  	{
  	return password;
  	}
  	
  	private void Create()
  	{
  		// Taken on the event thread, so only the button handler, which runs on that same thread,
  		// can release it, as ReentrantLock requires.
  		lock.lock();
  		
 		mainframe = new JFrame();
		Container contentPane;
		Jlb_PW = new JLabel();
	    jpw = new JPasswordField(16);
	    Jbtn_YES = new JButton();
	    Jbtn_NO = new JButton();
	    hbtHandler=new ButtonHandler();
		
      	contentPane = mainframe.getContentPane();
        mainframe.setTitle(res.getString("com.cg.ui.title"));
        mainframe.setSize(200,90);
        // The centring call below overrides this position.
        mainframe.setLocation(300, 200);
        mainframe.setResizable(false);
        // Closing the window does nothing, so Run returns only after OK or Cancel.
        mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        // center on screen
        mainframe.setLocationRelativeTo(null); 
                
        // With a null layout, each component is placed by its own location and size.
        contentPane.setLayout(null);
        //======PIN
        Jlb_PW.setText(res.getString("com.cg.ui.pin"));
        Jlb_PW.setLocation(20,10);
        Jlb_PW.setSize(80,20);
        Jlb_PW.setFont(new Font("Serif", Font.BOLD, 16));
        contentPane.add(Jlb_PW);
        jpw.setLocation(90,10);
        jpw.setSize(100,20);
        jpw.setEchoChar('*');
        jpw.setText("");
        // Clears any answer left from an earlier prompt.
        password=null;
        contentPane.add(jpw); 
        // Pressing Enter in the field sends an event whose source is the field, which neither
        // branch of the handler matches.
        jpw.addActionListener(hbtHandler);
        //===OK
        Jbtn_YES.setText(res.getString("com.cg.ui.ok"));
        Jbtn_YES.setLocation(10,40);
        Jbtn_YES.setSize(80,20);
        Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES); 	
		//===Cancel
		Jbtn_NO.setText(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setLocation(100,40);
		Jbtn_NO.setSize(80,20);
        Jbtn_NO.addActionListener( hbtHandler);
		contentPane.add(Jbtn_NO);
		mainframe.setAlwaysOnTop(true);
		mainframe.setVisible(true);
  	}

  	private class ButtonHandler implements ActionListener 
	{
	 	public void actionPerformed(ActionEvent ae)
	 	{
			if(ae.getSource()==Jbtn_YES)
			{
				mainframe.dispose();
				// The typed characters are read from the field's char array into a new String.
				password = new String(jpw.getPassword());
				ErrorCode=0;
				lock.unlock();
			}
			else if(ae.getSource()==Jbtn_NO)
			{
				mainframe.dispose();
				password = null;
				ErrorCode=CGP11Crypt.CG_RTN_OPERATION_CANCELED;
				lock.unlock();
			}	    
	 	}
	}  	  	
}
