/*
 * Guides the user through pulling out and plugging in a card or token. A small always-on-top Swing
 * window shows a localized hint, a background image and a seconds counter, while a one-second
 * Swing timer polls CGP11Crypt. run_detect runs on the caller's thread and picks the order of
 * phases from an initial check. Each phase starts on the event dispatch thread through
 * invokeAndWait, where detect takes a ReentrantLock, and the caller then blocks on that lock until
 * a timer tick, a timeout or the cancel button releases it. ErrorCode and the two counters are
 * shared between the caller thread and those Swing callbacks.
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

public class DetectCardAndToken {
    private CGP11Crypt cgp11jni = null;
    private JWindow frame = null;
    private JLabel down = null;
    private Timer timer = null;
    private Timer delayTimer = null;
    private JButton cel = null;
    private JLabel hint = null;
    private JLabel bgLabel =null;
    private String CardName = null;
    private String ReaderName = null;
    /**
     * One countdown budget for all insert and remove phases of a run. The timer decrements it each
     * second and never resets it between phases.
     */
    private int ReplugTime = 0;
    /**
     * Second countdown, used only after every phase succeeded. It counts down to 0, and reaching 0
     * ends the run with success.
     */
    private int DelayTime = 0;
    private int dType = 0;
    /**
     * Rebuilt in each Setup. detect locks it on the event dispatch thread, and a timer callback or
     * the cancel button unlocks it there. The caller's lock then unlock pair is only a wait.
     */
    private Lock lock = null;
    /**
     * Holds -1 until a poll tick, a cancel or an invalid usage stores a result. run_detect returns
     * this value.
     */
    private int ErrorCode = -1;
    /**
     * locale and res are static, so one setLanguage call changes the strings of every later run on
     * any instance.
     */
    private static Locale locale = null;
    private static ResourceBundle res = null;


    static final int CARD_USAGE_DETECT_INSERT = 1;
    static final int CARD_USAGE_DETECT_REMOVE = 0;
    static final int CARD_USAGE_DETECT_DELAY = 2;

    static final int CARD_MECH_DETECT_REPLUG = 1;
    static final int CARD_MECH_DETECT_REPLUG2 = 2;

    public DetectCardAndToken() {
        cgp11jni = new CGP11Crypt();
    }

	/**
	 * Matching ignores case: "jp" gives ja_JP, "big5" gives zh_TW, "gb" gives zh_CN, and anything
	 * else gives en_US. The return value is always 0. A null lang throws NullPointerException.
	 */
	public int setLanguage(String lang) {
		if (lang.equalsIgnoreCase("jp")) {
			locale = new Locale("ja", "JP");
		} else if (lang.equalsIgnoreCase("big5")) {
			locale = new Locale("zh", "TW");
		} else if (lang.equalsIgnoreCase("gb")) {
			locale = new Locale("zh", "CN");
		} else {
			locale = new Locale("en", "US");
		}
        return 0;
    }

    /**
     * mechanism packs two values, each stored plus one: the low byte is the countdown and bits 8 to
     * 15 are the delay. For example, 0x0A1E gives ReplugTime 31 and DelayTime 11.
     */
    public int run_detect(String reader, String card, int usage, int mechanism) {
        int rtn1 = CGP11Crypt.CG_RTN_ERROR;
        int rtn2 = CGP11Crypt.CG_RTN_ERROR;
        CardName = card;
        ReaderName = reader;
        ReplugTime = (mechanism & 0xFF) + 1;
        DelayTime  = ((mechanism >> 8) & 0xFF) + 1;
        
        // A low byte of 0 gives ReplugTime 1, which becomes 99999 here. That is about 27 hours of
        // one-second ticks, and the tick code hides any count above 255. A low byte of 255 gives
        // 256, and since 256 & 0xFF is 0 it keeps its value.
        if( (ReplugTime & 0x00FF) == 1)
            ReplugTime = 99999;

        // Setup shows the window and starts the polling timer before the first phase, so the
        // countdown begins here.
        Setup();

        // When both removal checks return 0, the sequence is insert, remove, insert. Otherwise it
        // is remove, then insert. A nonzero ErrorCode after any phase returns at once.
        if (usage == CARD_USAGE_DETECT_INSERT || usage == CARD_USAGE_DETECT_REMOVE) {
            System.out.printf("[77]\n");
            rtn1 = cgp11jni.DetectTokenRemove(reader);
            System.out.printf("[79]\n");
            rtn2 = cgp11jni.DetectCardRemove(reader);

            System.out.println(rtn1);
            System.out.println(rtn2);
            System.out.printf("rtn1=%d, rtn2=%d\n", rtn1, rtn2);
            if (rtn1 == 0 && rtn2 == 0) {
                System.out.println("85");
                dType = CARD_USAGE_DETECT_INSERT;
                invokeInsert();
                System.out.println("88");
                if (ErrorCode != 0)
                    return ErrorCode;
                System.out.println("91");
                dType = CARD_USAGE_DETECT_REMOVE;
                invokeRemove();
                System.out.println("94");
                if (ErrorCode != 0)
                    return ErrorCode;
                System.out.println("97");
                dType = CARD_USAGE_DETECT_INSERT;
                invokeInsert();
                System.out.println("100");
            } else {
                System.out.println("102");
                dType = CARD_USAGE_DETECT_REMOVE;
                invokeRemove();
                System.out.println("105");
                if (ErrorCode != 0)
                    return ErrorCode;
                System.out.println("108");
                dType = CARD_USAGE_DETECT_INSERT;
                invokeInsert();
                System.out.println("111");
            }
        } else if (usage == CARD_USAGE_DETECT_DELAY) {
            System.out.println("114");
            rtn1 = cgp11jni.DetectTokenRemove(reader);
            System.out.println("116");
            rtn2 = cgp11jni.DetectCardRemove(reader);
            System.out.println("118");
            System.out.println(rtn1);
            System.out.println(rtn2);
            // With delay usage, the same check picks either one insert phase or remove then
            // insert.
            if (rtn1 == 0 && rtn2 == 0) {
                dType = CARD_USAGE_DETECT_INSERT;
                System.out.println("123");
                invokeInsert();
                System.out.println("125");
            } else {
                dType = CARD_USAGE_DETECT_REMOVE;
                System.out.println("128");
                invokeRemove();
                System.out.println("130");
                if (ErrorCode != 0)
                    return ErrorCode;
                System.out.println("133");
                dType = CARD_USAGE_DETECT_INSERT;
                invokeInsert();
                System.out.println("136");
            }
        } else {
            // No phase runs for an unknown usage. The nonzero code then skips the delay phase, and
            // the window is torn down.
            ErrorCode = CGP11Crypt.CG_RTN_INVALID_PARAM;
            System.out.println("140");
        }

        // The poll timer has to stop before the delay phase so that its ticks no longer change
        // ErrorCode or release the lock.
        timer.stop();
        System.out.println("145");
        // DelayTime above 1 means the delay byte was nonzero. For example, 0x0A1E gives DelayTime
        // 11, so the window counts 10 down to 0 over 11 seconds.
        if (ErrorCode == 0 && DelayTime > 1) {
            System.out.println("147");
            dType = CARD_USAGE_DETECT_DELAY;
            down.setText("");
            System.out.println("150");
            SetDelayTimer();
            System.out.println("152");
            invokeDelayWait();
            System.out.println("154");
            delayTimer.stop();
        }
        System.out.println("157");
        TearDown();
        return ErrorCode;
    }

    /**
     * SwingUtilities.invokeAndWait throws an Error if it is called on the event dispatch thread.
     * So run_detect must run on another thread, or this catch does not see the failure.
     */
    private void invokeInsert() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    detect(1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // detect took the lock on the event dispatch thread before invokeAndWait returned, so this
        // blocks until a tick or cancel unlocks it. The immediate unlock leaves the lock free for
        // the next phase's detect.
        lock.lock();
        lock.unlock();
    }

    private void invokeRemove() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    detect(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.lock();
        lock.unlock();
    }

    private void invokeDelayWait() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    detect(2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock.lock();
        lock.unlock();
    }

    /**
     * The ResourceBundle base name "locale" is looked up first with any language set by
     * setLanguage.
     */
    private void Setup() {
        lock = new ReentrantLock();
        if (locale != null) {
            res = ResourceBundle.getBundle("locale", locale);
        } else {
        	// With no language chosen, the default bundle is tried. If that lookup throws, en_US
        	// becomes the static locale for later runs too.
        	try {
                res = ResourceBundle.getBundle("locale");
            } catch (Exception e) {
                locale = new Locale("en", "US");
                res = ResourceBundle.getBundle("locale", locale);
            }
        }
        
        frame = new JWindow();
        SetTimer();
        SetUI();
    }

    /**
     * The lock pair waits only if some thread still holds the lock at this point.
     */
    private void TearDown() {
        frame.dispose();
        lock.lock();
        lock.unlock();
    }

    private void SetTimer() {
        // +製造LABEL順數秒
        down = new JLabel("");
        down.setFont(new Font(null, Font.BOLD, 16));
        down.setBounds(180, 40, 100, 100);
        down.setHorizontalAlignment(SwingConstants.RIGHT);
        frame.getContentPane().setLayout(null);
        // The Swing timer fires every 1000 ms on the event dispatch thread, so it shares that
        // thread with detect and the cancel button.
        frame.getContentPane().add(down);
        // +順數計時ACATION
        timer = new Timer(1000,new ActionListener() {
            int rtn1 = CGP11Crypt.CG_RTN_ERROR;
            int rtn2 = CGP11Crypt.CG_RTN_ERROR;
            public void actionPerformed(ActionEvent e) {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The first tick comes one second after start. A ReplugTime of 31 therefore first
                // shows 30 and runs out after 31 ticks.
                ReplugTime--;
                if (ReplugTime  <= 0xFF)
                    down.setText(Integer.toString(ReplugTime));
                frame.toFront();
                frame.repaint();
                if (dType == CARD_USAGE_DETECT_INSERT) {
                    rtn1 = cgp11jni.DetectToken(ReaderName);
                    rtn2 = cgp11jni.DetectCard(ReaderName);
                    System.out.println("Insert");
                    System.out.println(rtn1);
                    System.out.println(rtn2);
                    // Only the card check's result goes into ErrorCode, and the token result is
                    // just printed. A nonzero result keeps the phase waiting for the next tick.
                    ErrorCode = rtn2;
                    if (ErrorCode == 0 && ReplugTime != 0) {
                        rtn1 = CGP11Crypt.CG_RTN_ERROR;
                        rtn2 = CGP11Crypt.CG_RTN_ERROR;
                        lock.unlock();
                    }
                    // On the tick where the count reaches 0, the success branch above is skipped.
                    // A card found on that last tick still ends as CG_RTN_REPLUG_TIMEOUT.
                    if (ReplugTime  == 0) {
                        timer.stop();
                        ErrorCode = CGP11Crypt.CG_RTN_REPLUG_TIMEOUT;
                        frame.dispose();
                        lock.unlock();
                    }
                } else {
                    // Every dType other than insert takes this branch, which polls the removal
                    // checks and uses the same success and timeout rules.
                    rtn1 = cgp11jni.DetectTokenRemove(ReaderName);
                    rtn2 = cgp11jni.DetectCardRemove(ReaderName);
                    System.out.println("!!!remove");
                    System.out.println(rtn1);
                    System.out.println(rtn2);
                    ErrorCode = rtn2;
                    if (ErrorCode == 0 && ReplugTime != 0) {
                        rtn1 = CGP11Crypt.CG_RTN_ERROR;
                        rtn2 = CGP11Crypt.CG_RTN_ERROR;
                        lock.unlock();
                    }
                    if (ReplugTime  == 0) {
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

    private void SetDelayTimer() {
        delayTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // The delay tick only counts and shows seconds. It never polls the card, and at 0
                // it forces ErrorCode to 0 before releasing the waiting caller.
                DelayTime--;
                down.setText(Integer.toString(DelayTime));
                frame.toFront();
                frame.repaint();
                if (DelayTime == 0) {
                    delayTimer.stop();
                    ErrorCode = 0;
                    frame.dispose();
                    lock.unlock();
                } else {
                    System.out.println("time = " + DelayTime);
                }
            }
        });

        delayTimer.start();
    }

    /**
     * The content pane uses absolute positions, so the bounds set here fix every control's place
     * on the window.
     */
    private void SetUI() {
        ImageIcon img_c = new ImageIcon(getClass().getResource("btn_c.JPG"));
        //----設定取消鍵
        cel = new JButton();
        cel.setText(res.getString("com.cg.usb.cancel"));
        frame.getContentPane().setLayout(null);
        cel.setHorizontalTextPosition(SwingConstants.CENTER);
        cel.setVerticalTextPosition(SwingConstants.CENTER);
        cel.setForeground(Color.GRAY);
        cel.setFont(new Font("Arial", Font.BOLD, 12));
        // The button takes its size from the btn_c.JPG icon, which getResource loads from this
        // class's package.
        cel.setPreferredSize(new Dimension(
                img_c.getIconWidth() + 2, img_c.getIconHeight() + 4));
        cel.setBounds(240, 110, img_c.getIconWidth(), img_c.getIconHeight());
        cel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // The press counts only while the button still shows the localized cancel text. It
                // then stops polling, closes the window, stores CG_RTN_OPERATION_CANCELED and
                // releases the waiting caller.
                if (cel.getText().equals(res.getString("com.cg.usb.cancel"))) {
                    timer.stop();
                    frame.dispose();
                    ErrorCode = CGP11Crypt.CG_RTN_OPERATION_CANCELED;
                    lock.unlock();
                }
            }
        });
        frame.getContentPane().add(cel);

        //--- +提示訊息
        hint = new JLabel("");
        frame.getContentPane().setLayout(null);
        hint.setBounds(170, 40, 250, 20);
        frame.getContentPane().add(hint);

        //--- background view
        bgLabel = new JLabel();
        // The background label sits in the layered pane at layer Integer.MIN_VALUE, below the
        // content pane. Making the content pane non-opaque lets the image show behind the
        // controls.
        frame.getLayeredPane().setLayout(null);
        frame.getLayeredPane().add(bgLabel, (new Integer(
                Integer.MIN_VALUE)));
        ((JPanel) frame.getContentPane()).setOpaque(false);

        frame.setVisible(true);
        frame.setAlwaysOnTop(true);
    }

    /**
     * Runs on the event dispatch thread through invokeAndWait. mode uses the CARD_USAGE values:
     * the remove phase shows BSP_2.jpg, while insert and the delay wait show BSP_1.jpg.
     */
    private void detect(int mode) {
        ImageIcon img_bsp = null;
        // The event dispatch thread keeps holding the lock after this method returns. That is what
        // makes the caller's later lock() wait for a tick or for cancel.
        lock.lock();
        if (mode == CARD_USAGE_DETECT_INSERT)
            img_bsp = new ImageIcon(getClass().getResource("BSP_1.jpg"));
        else if (mode == CARD_USAGE_DETECT_REMOVE)
            img_bsp = new ImageIcon(getClass().getResource("BSP_2.jpg"));
        else
            img_bsp = new ImageIcon(getClass().getResource("BSP_1.jpg"));
        bgLabel.setIcon(img_bsp);

        bgLabel.setBounds(0, 0, img_bsp.getIconWidth(), img_bsp.getIconHeight());
        int BGpadding = 50;

        // The window is resized to the new image on every phase, then centred on screen by passing
        // null to setLocationRelativeTo.
        frame.setSize(img_bsp.getIconWidth(), img_bsp.getIconHeight());
        frame.setLocationRelativeTo(null);
        frame.toFront();
        frame.repaint();

        // The hint is the localized prompt followed directly by CardName, with no separator added.
        if (mode == CARD_USAGE_DETECT_INSERT)
            hint.setText(res.getString("com.cg.usb.hintInsert") + CardName);
        else if (mode == CARD_USAGE_DETECT_REMOVE)
            hint.setText(res.getString("com.cg.usb.hintRemove") + CardName);
        else
            hint.setText(res.getString("com.cg.usb.detect") + CardName);
    }
}
