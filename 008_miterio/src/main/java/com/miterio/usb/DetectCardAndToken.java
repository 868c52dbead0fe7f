/*
 * Guides the user through removing and inserting a card or token in a named reader, and blocks the
 * calling thread until each step succeeds, times out or is cancelled. It polls a native crypto
 * wrapper once a second. run_detect decodes the time budget, opens the window, starts the poll
 * timer, then runs a sequence of insert and remove steps chosen from an initial check. Each step
 * shows its image and hint through detect on the event thread, where a shared lock is taken. The
 * poll timer or the Cancel button, also on that thread, releases the lock, so the step's wait
 * returns. ErrorCode carries each step's outcome back to run_detect, and dType tells the timer
 * which check to run.
 */
package com.miterio.usb;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DetectCardAndToken 
{
	/**
	 * Queried from the calling thread for the first check and from the timer on the event thread
	 * afterwards.
	 */
	private CGP11Crypt cgp11jni=null;
	
	private  JWindow frame = null;
    private  JLabel down = null;
    private  Timer timer = null;
    private  Timer delayTimer = null;
    private  JButton cel = null;
    private  JLabel hint = null;
    private JLabel bgLabel = null;
	
	private  String CardName = null;
	private  String ReaderName = null;
	
	/**
	 * A single countdown in seconds shared by every insert and remove step of a run; each timer
	 * tick decrements it.
	 */
	private  int ReplugTime = 0;
	private int DelayTime = 0;
	
	/**
	 * Chooses the timer's check: insert checks for CARD_USAGE_DETECT_INSERT, remove checks for any
	 * other value.
	 */
	private int dType=0;
	
	/**
	 * Created fresh by Setup; the event thread holds it while a step is showing, and the timer or
	 * Cancel releases it.
	 */
	private  Lock lock = null;
	/**
	 * Result of the last finished step: 0 for success, otherwise the error, timeout or cancel
	 * code.
	 */
	private  int ErrorCode = -1;
	private static Locale locale = null;
	private static ResourceBundle res = null;
	
	static final int CARD_USAGE_DETECT_INSERT 	= 1;
	static final int CARD_USAGE_DETECT_REMOVE 	= 0;
	static final int CARD_USAGE_DETECT_DELAY 	= 2;
	
	static final int CARD_MECH_DETECT_REPLUG 	= 1;
	static final int CARD_MECH_DETECT_REPLUG2	= 2;
	 
	 public DetectCardAndToken()
	 {
		 cgp11jni= new CGP11Crypt();
	 }
	 
  	/**
  	 * Writes the static locale, so the choice applies to every instance; slan must not be null,
  	 * and the method always returns 0.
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
        this.locale= locale;
        return 0;
    }	 
	
	/**
	 * Returns ErrorCode: 0 after the whole sequence succeeds, CG_RTN_INVALID_PARAM for an unknown
	 * usage, or the timeout or cancel code that ended a step.
	 */
	public int run_detect(String ReaderName,String CardName,int usage,int mechanism)
	{
		int rtn1=CGP11Crypt.CG_RTN_ERROR;
		int rtn2=CGP11Crypt.CG_RTN_ERROR;
		
		this.CardName = CardName;
		this.ReaderName = ReaderName;
		
		// The low byte of mechanism plus one is the replug countdown and the next byte plus one is
		// the delay, both in one-second ticks. Higher bits are ignored. E.g. 0x0305 gives 6 and 4.
		ReplugTime = (mechanism & 0xff)+1;
		DelayTime= ((mechanism >> 8) & 0xff)+1;

        // a replug time of 0 means practically no timeout
        if((ReplugTime & 0xff)==CARD_MECH_DETECT_REPLUG)
        	ReplugTime = 99999;
		
		// Setup starts the poll timer here, so the replug budget starts running before the first
		// step appears.
		Setup();
		
		// If both remove checks return 0, the steps are insert, remove and insert; otherwise they
		// are remove, then insert.
		if(usage==CARD_USAGE_DETECT_INSERT||usage==CARD_USAGE_DETECT_REMOVE)
        {
         	rtn1= cgp11jni.DetectTokenRemove(ReaderName);
         	rtn2= cgp11jni.DetectCardRemove(ReaderName); 
         	
         	System.out.println(rtn1);
         	System.out.println(rtn2);
        	if(rtn1==0&&rtn2==0)
        	{
        		//insert
        		dType=CARD_USAGE_DETECT_INSERT;
	    		invokeInsert();
	    		// A non-zero code here comes from a timeout or Cancel, whose handlers have already
	    		// stopped the timer and disposed the window.
	    		if(ErrorCode!=0)
	    		{
	    			return ErrorCode;
	    		}
	    		
	    		//remove
        		dType=CARD_USAGE_DETECT_REMOVE;
	    		invokeRemove();
	    		if(ErrorCode!=0)
	    		{
	    			return ErrorCode;
	    		}
        		
	    		//insert
        		dType=CARD_USAGE_DETECT_INSERT;
	    		invokeInsert();
        	}
        	else
        	{
        		//remove
        		dType=CARD_USAGE_DETECT_REMOVE;
	    		invokeRemove();
	    		if(ErrorCode!=0)
	    		{
	    			return ErrorCode;
	    		}

        		//insert
        		dType=CARD_USAGE_DETECT_INSERT;
	    		invokeInsert();
        	}        		            
        }
        else if(usage==CARD_USAGE_DETECT_DELAY)
        {
         	// The delay usage runs one step fewer: insert alone if both remove checks return 0,
         	// otherwise remove then insert.
         	rtn1= cgp11jni.DetectTokenRemove(ReaderName);
         	rtn2= cgp11jni.DetectCardRemove(ReaderName);
         	
         	System.out.println(rtn1);
         	System.out.println(rtn2);
        	if(rtn1==0&&rtn2==0)
        	{
        		//insert
        		dType=CARD_USAGE_DETECT_INSERT;
	    		invokeInsert();
        	}
        	else
        	{
        		//remove
        		dType=CARD_USAGE_DETECT_REMOVE;
	    		invokeRemove();
	    		if(ErrorCode!=0)
	    		{
	    			return ErrorCode;
	    		}
	    		
	    		//insert
        		dType=CARD_USAGE_DETECT_INSERT;
	    		invokeInsert();
        	}        			
        }
        else
        {
        	// No step runs, and the non-zero code also skips the delay.
        	ErrorCode=CGP11Crypt.CG_RTN_INVALID_PARAM;
        }
				
		// Stopped before the delay so its ticks cannot change ErrorCode or release the lock during
		// the delay step.
		timer.stop();
		
		// The delay runs only after success and when mechanism's second byte is non-zero.
		if(ErrorCode==0&&DelayTime>1)
		{
			dType=CARD_USAGE_DETECT_DELAY;
    		down.setText("");
    		// For example, a second byte of 3 gives DelayTime 4, so the label shows 3, 2, 1, 0
    		// over four seconds and the step ends at 0.
    		SetDelayTimer();
    		invokeDelayWait();
        	
        	// Needed when Cancel ends the delay, because the Cancel handler stops only the poll
        	// timer.
        	delayTimer.stop();
		}
		
		TearDown();
		
		return ErrorCode;
	}
	
	/**
	 * Shows the insert step on the event thread, then blocks until the lock taken by detect is
	 * released; an invokeAndWait failure is printed and the wait still happens.
	 */
	private void invokeInsert()
	{
		try 
    	{
    		SwingUtilities.invokeAndWait(new Runnable() 
            {
            	public void run() 
            	{
            		detect(CARD_USAGE_DETECT_INSERT);
                }
            });
    	}
    	catch (Exception excp) 
    	{
    		excp.printStackTrace();
    	}
    	
    	lock.lock();
    	lock.unlock();
	}
	
	private void invokeRemove()
	{
		try 
    	{
    		SwingUtilities.invokeAndWait(new Runnable() 
            {
            	public void run() 
            	{
            		detect(CARD_USAGE_DETECT_REMOVE);
                }
            });
    	}
    	catch (Exception excp) 
    	{
    		excp.printStackTrace();
    	}
    	
    	lock.lock();
    	lock.unlock();
	}
	
	private void invokeDelayWait()
	{
		try 
    	{
    		SwingUtilities.invokeAndWait(new Runnable() 
            {
            	public void run() 
            	{
            		detect(CARD_USAGE_DETECT_DELAY);
                }
            });
    		
    	}
    	catch (Exception excp) 
    	{
    		excp.printStackTrace();
    	}
    	
    	lock.lock();
    	lock.unlock();
	}
	
	/**
	 * Must run before any step, because it creates the lock and the bundle that detect, the timers
	 * and the button use.
	 */
	private void Setup()
	{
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
				
		frame = new JWindow();
		SetTimer();
		SetUI();
	}
	
	/**
	 * After closing the window, waits until the lock is free before returning.
	 */
	private void TearDown()
	{
		frame.dispose();
		
		lock.lock();
		lock.unlock();
	}
	
	private void SetTimer()
	{
    	down = new JLabel("");
    	down.setFont(new java.awt.Font(null, Font.BOLD, 16));
    	down.setBounds(180, 40, 100, 100);
    	down.setHorizontalAlignment(SwingConstants.RIGHT);
    	frame.getContentPane().setLayout(null);
    	frame.getContentPane().add(down);
    	
    	// Fires every second from Setup until run_detect stops it, across all steps; a tick
    	// releases the lock only after a successful check or at the time-out.
    	timer = new Timer(1000, new ActionListener() 
		{
			int rtn1 = CGP11Crypt.CG_RTN_ERROR;
			int rtn2 = CGP11Crypt.CG_RTN_ERROR;
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Thread.sleep(0);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				ReplugTime = ReplugTime - 1;
				// With the 99999 budget, nothing is shown until the count falls to 255, about 27.7
				// hours in.
				if(ReplugTime<=255)    			
				down.setText(Integer.toString(ReplugTime));
				
				frame.toFront();
				frame.repaint();

				if(dType==CARD_USAGE_DETECT_INSERT)
				{
					rtn1= cgp11jni.DetectToken(ReaderName);
					rtn2= cgp11jni.DetectCard(ReaderName); 
					
					System.out.println("Insert");
					System.out.println(rtn1);
		         	System.out.println(rtn2);

					// Only rtn2 decides here, and a zero DetectCard result counts as inserted.
					if(rtn2!=0)
						ErrorCode = CGP11Crypt.CG_RTN_ERROR;
					else
						ErrorCode = 0;

					if(ErrorCode==0&&ReplugTime!=0)// the last tick of the budget is the time-out
					{
						rtn1 = CGP11Crypt.CG_RTN_ERROR;
						rtn2 = CGP11Crypt.CG_RTN_ERROR;
						lock.unlock();
					}

					if(ReplugTime == 0)// timed out
					{ 
						timer.stop();
						ErrorCode = CGP11Crypt.CG_RTN_REPLUG_TIMEOUT;
						frame.dispose();
						lock.unlock();
					}
				}
				else
				{
					rtn1= cgp11jni.DetectTokenRemove(ReaderName);
					rtn2= cgp11jni.DetectCardRemove(ReaderName); 	
					
					System.out.println("!!!remove");
					System.out.println(rtn1);
		         	System.out.println(rtn2);
		          	
					// A zero result from DetectCardRemove ends the step; any other value stays in
					// ErrorCode until the next tick.
					ErrorCode = rtn2;
					
					if(ErrorCode==0&&ReplugTime!=0)
					{
						rtn1 = CGP11Crypt.CG_RTN_ERROR;
						rtn2 = CGP11Crypt.CG_RTN_ERROR;						
						lock.unlock();
					}

					if(ReplugTime==0)// timed out
					{
						timer.stop();
						ErrorCode = CGP11Crypt.CG_RTN_REPLUG_TIMEOUT;
						frame.dispose();
						lock.unlock();
					}
				}
			}
	    });
    	
    	timer.start();
	}
	
	private void SetDelayTimer()
	{
		delayTimer = new Timer(1000, new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Thread.sleep(0);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				DelayTime = DelayTime - 1;
				down.setText(Integer.toString(DelayTime));
				
				frame.toFront();
				frame.repaint();

				if(DelayTime==0)
				{
					delayTimer.stop();
					ErrorCode = 0;
					frame.dispose();
					lock.unlock();
				}
				else
				{
					System.out.println("time = " + DelayTime);
				}
			}
	    });
    	
    	delayTimer.start();
	}
	
	private void SetUI()
	{
		// Only this image's dimensions are used, to size the button.
		ImageIcon cel_c = new ImageIcon(getClass().getResource("btn_c.JPG"));
		cel = new JButton();
		cel.setText(res.getString("com.cg.usb.cancel"));
		frame.getContentPane().setLayout(null);
		cel.setHorizontalTextPosition(JButton.CENTER);
		cel.setVerticalTextPosition(JButton.CENTER);
		cel.setForeground(Color.GRAY);
		cel.setFont(new java.awt.Font("Arial", Font.BOLD, 12));
		cel.setPreferredSize(new Dimension(cel_c.getIconWidth() + 2, cel_c.getIconHeight() + 4));

        
	    cel.setBounds(240, 110, cel_c.getIconWidth(), cel_c.getIconHeight()); // TODO ==> Calculate Cancel Button Button position
	    cel.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent e) 
	 		{
	    		if (cel.getText().equals(res.getString("com.cg.usb.cancel")))
	    		{	    			
					timer.stop();
					frame.dispose();
					ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
					lock.unlock();
	    		}		    			  
	    	}
	    });        

	    frame.getContentPane().add(cel);
        hint = new JLabel("");
        frame.getContentPane().setLayout(null);
        hint.setBounds(170, 40, 250, 20);
        frame.getContentPane().add(hint);

        // background image label in the lowest layer
        bgLabel = new JLabel();
        frame.getLayeredPane().setLayout(null);
        // The lowest layer keeps the background image behind the content pane, and turning off the
        // pane's opacity below lets the image show through.
        frame.getLayeredPane().add(bgLabel, Integer.valueOf(Integer.MIN_VALUE));

        
        ((JPanel)frame.getContentPane()).setOpaque(false);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);
	}	
	
	/**
	 * Runs on the event thread inside invokeAndWait; taking the lock here is what makes the
	 * caller's lock.lock wait.
	 */
	private void detect(int mode)
	{
		ImageIcon bg_logo = null;
		
		lock.lock();
		
		if (mode == CARD_USAGE_DETECT_INSERT)
		{
			// Insert and delay use the first image and remove uses the second; the window takes
			// the image's size and is centred again.
			bg_logo = new ImageIcon(getClass().getResource("BSP_1.jpg"));
		}
		else if (mode == CARD_USAGE_DETECT_REMOVE)
		{
			bg_logo = new ImageIcon(getClass().getResource("BSP_2.jpg"));
		}
		else
		{
			bg_logo = new ImageIcon(getClass().getResource("BSP_1.jpg"));
		}
	    
		bgLabel.setIcon(bg_logo);
		bgLabel.setBounds(0, 0, bg_logo.getIconWidth(), bg_logo.getIconHeight());
		
		frame.setSize(bg_logo.getIconWidth(), bg_logo.getIconHeight()); 
		frame.setLocationRelativeTo(null); 
		frame.toFront();
		
		frame.repaint();
  
		if (mode == CARD_USAGE_DETECT_INSERT)
		{
			// The hint is the bundle message followed directly by the card name.
			hint.setText(res.getString("com.cg.usb.hintInsert") + CardName);
		}
		else if (mode == CARD_USAGE_DETECT_REMOVE)
		{
			hint.setText(res.getString("com.cg.usb.hintRemove") + CardName);
		}
		else
		{
			hint.setText(res.getString("com.cg.usb.detect") + CardName);
		}
	}
}
