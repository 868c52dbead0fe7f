/*
 * Shows a borderless wait window and closes it when this SwingWorker finishes. The window holds a
 * message and can also show an indeterminate progress bar and an elapsed-seconds count. init picks
 * the resource bundle and registers a listener that stops the timer and disposes the window once
 * the worker's state becomes DONE. It then builds and shows the window, and only after that calls
 * execute. When the timer is used, it fires every second on the event thread, increments
 * time_count and rewrites the label as message, count and second message. init returns this, so it
 * can be called right after construction.
 */
package com.miterio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Wait user interface, swing worker
 */

public class CGWaitUI extends SwingWorker<Object, Void> 
{

	/**
	 * Set only when init gets a non-empty language code.
	 */
	private Locale locale = null;
	private ResourceBundle res = null;
	private JWindow dialog = new JWindow();
	private JLabel label = new JLabel("");
	private Timer timer = null;

	/**
	 * Seconds elapsed, shown in the label; it starts at 0, so the first text shows 0.
	 */
	private int time_count = 0;
	@Override
	protected Object doInBackground() throws Exception {
		return null;
	}


	public CGWaitUI init(String slan,final boolean useTimer, boolean isIndeterminate)
	{
		// Uses the same code mapping as setLanguage: jp, big5, gb, else US English. A null or
		// empty code falls back to the default bundle, and to US English if that lookup throws.
		if ((slan != null) && (slan.length() > 0))
		{
			if (slan.equalsIgnoreCase("jp"))
				locale = new Locale("ja", "JP");
			else if (slan.equalsIgnoreCase("big5"))
				locale = new Locale("zh", "TW");
			else if (slan.equalsIgnoreCase("gb"))
				locale = new Locale("zh", "CN");
			else
				locale = new Locale("en", "US");
			
			res = ResourceBundle.getBundle("locale", locale);
		}
		else {
			try {
				res = ResourceBundle.getBundle("locale");
			} catch (Exception excp) {
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);
			}
		}
		
		addPropertyChangeListener(new PropertyChangeListener(){
			   public void propertyChange(PropertyChangeEvent evt) {
				    // SwingWorker delivers its property changes on the event thread, so the window
				    // is disposed there.
				    if (evt.getPropertyName().equals("state") && 
				    		SwingWorker.StateValue.DONE == evt.getNewValue()){
				    	
				    	// timer exists only when useTimer is true, so this check keeps a null
				    	// timer from being stopped.
				    	if (useTimer)			    		
				    		timer.stop()	;
				    	
				    	dialog.dispose();
				    }
			   }
		});
		if (useTimer)
		{
			timer = new Timer(1000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e)
				{
					time_count++;
					
					if (useTimer)	
						label.setText("  " + res.getString("com.cg.ui.wait_message") + " " + Integer.toString(time_count) + " " + res.getString("com.cg.ui.wait_message2"));
					else
						label.setText("  " + res.getString("com.cg.ui.wait_message"));				
						
					dialog.toFront();
					dialog.repaint();
				}
			});
		}
				    	
		if (useTimer)	
			label.setText("  " + res.getString("com.cg.ui.wait_message") + " " + Integer.toString(time_count) + " " + res.getString("com.cg.ui.wait_message2"));
		else
			label.setText("  " + res.getString("com.cg.ui.wait_message"));
		
		if (dialog.isAlwaysOnTopSupported()) {
			try {
				// Runs as a privileged action and only where the platform supports it; a
				// permission failure is printed and the window stays an ordinary one.
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						dialog.setAlwaysOnTop(true);
						return null;
					}
				});
			} catch (AccessControlException excp) {
				excp.printStackTrace();
				// Throws AccessControlException if the caller does not have security permission to set the always-on-top window.
			}
		}
		
		// create the content panel with its layout and background color
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(new Color(209,238,238));

		JProgressBar progressBar = new JProgressBar();
		// With the bar, the label moves to the top edge and the bar fills the centre.
		if (isIndeterminate) 
		{
			// use an indeterminate progress bar
			progressBar.setIndeterminate(true);
			content.add(progressBar, BorderLayout.CENTER);	
			content.add(label, BorderLayout.PAGE_START);
		}
		else 
		{
			content.add(label, BorderLayout.CENTER);			
		}
		
		// The window takes the label's preferred size plus margins: a 200 by 16 label gives a 250
		// by 46 window.
		Dimension size = label.getPreferredSize();
		size.setSize(size.getWidth() + 50, size.getHeight() + 30);
		dialog.setSize(size);

		//Add the content pane to the dialog
		dialog.add(content);
        
        // center on screen
        dialog.setLocationRelativeTo(null); 

		if (useTimer)
			timer.start();
		dialog.setVisible(true);
		// Started only once the window and the timer exist: DONE, which closes them, follows as
		// soon as doInBackground returns.
		execute();
		return this;
	}
}
