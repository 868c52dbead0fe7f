/*
 * Masks typed console input by redrawing the prompt every refreshInterval milliseconds until
 * stopMasking is called or the thread is interrupted. It then blanks the prompt's line.
 */
package com.lanmenex.jpki.util;

class MaskingThread extends Thread {

	protected String prompt;
	protected boolean stop;
	protected int refreshInterval = 2;
	
	MaskingThread(String prompt) {
		this.prompt = prompt;
		this.stop = false;
	}
	
	public void run() {
		System.out.print("\r" + prompt);
		System.out.flush();
		while (!stop) {
			try {
				this.sleep(refreshInterval);
			} catch (InterruptedException iex) {
				break;
			}
			
			// Two spaces overwrite any echoed characters, and two backspaces move the cursor back
			// to just after the prompt.
			System.out.print("\r" + prompt + "  ");
			System.out.write((byte) 8);
			System.out.write((byte) 8);
			System.out.flush();
		}
		System.out.print("\r");
		for (int i=0; i<prompt.length(); ++i) {
			System.out.print(" ");
		}
		System.out.print(" \r");
	}
	
	public void stopMasking() {
		this.stop = true;
	}
	
	public void setRefreshInterval(int refreshInterval) {
		// Non-positive values are ignored, so the previous interval stays in place.
		if (refreshInterval > 0) {
			this.refreshInterval = refreshInterval;
		}
	}
	
}
