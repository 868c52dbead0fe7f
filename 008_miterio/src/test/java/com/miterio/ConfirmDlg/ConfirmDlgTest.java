/*
 * Tests the confirm window both through ConfirmDlgUIThread, which answers once a lock held by the
 * caller's work is released, and through ConfirmDlgUI directly, where the lock stays held until
 * the time-out code comes back.
 */
package com.miterio.ConfirmDlg;

import static com.miterio.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

/** The confirm window closes with 0 once its caller's work ends, with 5073 at time-out. */
class ConfirmDlgTest {

	@Test
	void closesWhenTheOutsideLockIsReleased() throws Exception {
		Lock work = new ReentrantLock();
		// The lock is taken before the window starts, so the label can still be found while the
		// work is running.
		work.lock();
		ConfirmDlgUIThread confirm = new ConfirmDlgUIThread(work, 30);
		Thread t = new Thread(confirm);
		t.start();
		assertNotNull(label("您需要在 "));
		work.unlock();
		t.join(10000);
		assertEquals(0, confirm.getErrorCode());
		assertTrue(allClosed());
	}

	@Test
	void eachThreadAnswersForItsOwnWindow() throws Exception {
		Lock done = new ReentrantLock(), busy = new ReentrantLock();
		busy.lock();
		ConfirmDlgUIThread first = new ConfirmDlgUIThread(done, 2);
		// This second window's lock stays held. first.run() runs on the test thread and must still
		// report 0, so each instance keeps its own answer.
		new ConfirmDlgUIThread(busy, 2);
		first.run();
		assertEquals(0, first.getErrorCode());
		// A fresh instance that has not run reports 5001, not the 0 of first.
		assertEquals(5001, new ConfirmDlgUIThread(busy, 2).getErrorCode());
		busy.unlock();
	}

	@Test
	void timesOutWhileTheWorkGoesOn() throws Exception {
		Lock work = new ReentrantLock();
		work.lock();
		ConfirmDlgUI ui = new ConfirmDlgUI(2);
		ui.setLanguage("jp");
		ui.setLock(work);
		assertEquals(5073, ui.Run());
		assertEquals(5073, ui.GetErrorCode());
		work.unlock();
	}
}
