/*
 * Runs a ConfirmDlgUI on its own thread, so other threads can poll getErrorCode.
 */
package com.miterio.ConfirmDlg;

import java.util.concurrent.locks.Lock;

public class ConfirmDlgUIThread implements Runnable {

	private static int Time = 30;
	private static Lock OutSideLock = null;
	private ConfirmDlgUI UI = null;
	/**
	 * Reads 5001 until run() returns.
	 */
	private volatile int ErrorCode = 5001;

	public ConfirmDlgUIThread(Lock lock, int time) {
		// Time is static, so a non-positive time reuses the last positive value from any instance,
		// which starts at 30.
		if (time > 0)
			Time = time;
		OutSideLock = lock;
		UI = new ConfirmDlgUI(Time);
		UI.setLock(lock);
	}

	public void run() {
		ErrorCode = UI.Run();
	}

	public int getErrorCode() {
		return ErrorCode;
	}
}
