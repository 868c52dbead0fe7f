/*
 * Shows a Swing window that lists certificates and blocks the calling thread until the user
 * confirms or cancels a choice. run loads the localized strings and images and builds the window
 * on the event thread through createCertUI. It then waits on a ReentrantLock that the event thread
 * took while building the window, and the OK and Cancel handlers release that lock. Each data row
 * holds six display fields and, at index 6, a label; the main table shows only the first four
 * fields. After run returns, GetErrorCode, GetSelectedLabel and GetSelectedIndex report the
 * outcome.
 */
package com.miterio.cert;

import com.miterio.crypto.CGP11Crypt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class CertUI {

	/**
	 * Static, like the other static fields below, so the window and its shared data are common to
	 * every instance, and each run replaces them.
	 */
	private static JFrame frame = null;				// 建立一個主窗體
	private JButton tmpButton = null;				// 建立了一個按鈕
	private static ImageIcon background = null;		// 窗體背景
	private static ImageIcon set = null;			// 按鈕圖檔
	private static ImageIcon viewCert = null;		// 檢視憑證按鈕
	private static ImageIcon viewText = null;		// 檢視檔案按鈕
	private static ImageIcon cert_icon = null;		// 憑證圖示
	static JLabel bgLabel = null;					// 背景圖示
	private JLabel Text=null;
	private MyTable table = null;					// 顯示憑證屬性欄位
	private MyTextArea ta=null;						// 顯示檔案內容
	private static Border  emptyBorder=BorderFactory.createEmptyBorder(0,0,0,0);	// 空邊框
	
	// 憑證欄位名稱
	private static String columnNames[]= null ;		// 憑證主體、有效期間起始日、有效期間終止日、憑證頒發者
	private static String columnNamesAll[] = null ;	// 憑證主體、有效期間起始日、有效期間終止日、憑證頒發者、電子郵件、憑證序號
	
	/**
	 * Rows as passed to run: indices 0 to 5 are subject, validity start, validity end, issuer,
	 * mail and serial number, shown in the detail views, and index 6 is the string returned by
	 * GetSelectedLabel.
	 */
	private static Object[][] CertdataAll=null;	// 儲存憑證屬性
	private String textAll ="";			// 儲存憑證本文
	
	/**
	 * Used only for the main window's text area; the full-text windows opened later use the
	 * default font.
	 */
	private int dataFontSize = 10;
	private String dataFont = "Arial";
		
	private String selectedLabel = "";	// 外部呼叫的字串
	/**
	 * Stays -1, and selectedLabel stays empty, until OK succeeds with a selected row.
	 */
	private int  iSelectedIndex = -1; 
	
	/**
	 * Starts at -1; OK sets 0 and Cancel sets CGP11Crypt.CG_RTN_OPERATION_CANCELED, while OK with
	 * no row selected sets CGP11Crypt.CG_RTN_ERROR and leaves the window open.
	 */
	private int ErrorCode=-1;
	
	/**
	 * Created fresh in each run; the event thread locks it while building the window, and the OK
	 * or Cancel handler, also on the event thread, unlocks it, which lets the blocked caller
	 * proceed.
	 */
	private Lock  lock = null;			// 鎖鑰

	/**
	 * Static, so a language chosen by setLanguage, or the en_US fallback chosen in run, applies to
	 * later runs of any instance.
	 */
	private static Locale locale = null;
	private static ResourceBundle res = null;
	
	public int GetErrorCode()
	{
		return ErrorCode;
	}
	
	/**
	 * Maps jp, big5 and gb, ignoring case, to ja_JP, zh_TW and zh_CN, and any other value to
	 * en_US; it takes effect at the next run, which loads the bundle. Always returns 0.
	 */
	public int setLanguage(String systemLanguage)
	{
		if(systemLanguage.equalsIgnoreCase("jp"))
		{
			locale = new Locale("ja", "JP");
		}
		else if(systemLanguage.equalsIgnoreCase("big5"))
		{
			locale = new Locale("zh", "TW");
		}
		else if(systemLanguage.equalsIgnoreCase("gb"))
		{
			locale = new Locale("zh", "CN");
		}
		else
		{
			locale = new Locale("en", "US");
		}
		
		return 0;
	}
	
	/**
	 * Null or empty text is ignored and the earlier text is kept; run applies the same rule, so
	 * text set here survives a run called with empty text.
	 */
	public void SetDisplayMessage(String textAll)
	{
		if(textAll != null && textAll.length()>0)
		{
			this.textAll = textAll;
		}
	}
	
	/**
	 * Each argument is applied only when usable: a null or empty font name, or a size of zero or
	 * less, keeps the current value, Arial 10 by default.
	 */
	public void SetDisplayMessageFont(String font_text, int font_size)
	{
		if(font_text != null && font_text.length()>0)
		{
			this.dataFont = font_text;
		}
		
		if(font_size > 0 )
		{
			dataFontSize = font_size;
		}
	}
	
	/**
	 * Must be called off the event thread, because it waits for the event thread with
	 * invokeAndWait and then blocks until the user answers.
	 */
	public void run(String textAll, Object[][] data)
	{
		// With no language set, the default locale's bundle is tried, and en_US is used if that
		// lookup throws; the fallback is stored in the static locale, so later runs go straight to
		// it.
		if(locale != null)
		{
			res = ResourceBundle.getBundle("locale", locale);
		}
		else
		{
			try
			{
				res = ResourceBundle.getBundle("locale");
			}
			catch(Exception e)
			{
				locale = new Locale("en", "US");	//英文
				res = ResourceBundle.getBundle("locale", locale);
			}
		}
		
		// Kept by reference; the table, both detail views and OK all index into this same array.
		CertdataAll = data;
		if(textAll != null && textAll.length()>0)
		{
			this.textAll = textAll;
		}
		
		// 憑證欄位名稱
		columnNamesAll = new String[] { res.getString("com.cg.cert.subject"),
										   res.getString("com.cg.cert.notbefore"),
										   res.getString("com.cg.cert.notafter"),
										   res.getString("com.cg.cert.issuer"),
										   res.getString("com.cg.cert.mail"),
										   res.getString("com.cg.cert.sn")
										};	
		
		columnNames = new String[] { res.getString("com.cg.cert.subject"),
									    res.getString("com.cg.cert.notbefore"),
									    res.getString("com.cg.cert.notafter"),
									    res.getString("com.cg.cert.issuer")
									};					//憑證欄位名稱
		
		background = new ImageIcon(getClass().getResource("module.JPG"));	// 窗體背景
		set =new ImageIcon(getClass().getResource("m_button_1.JPG"));		// 按鈕圖示
		viewCert =new ImageIcon(getClass().getResource("m_button_2.JPG"));	// 檢視憑證圖示
		viewText =new ImageIcon(getClass().getResource("viewdata.JPG"));
		cert_icon=new ImageIcon(getClass().getResource("cert_s.JPG"));		// 憑證圖示

		// Must exist before the window is built, because createCertUI locks it as its first step.
		lock= new ReentrantLock();
		try
		{
			// invokeAndWait returns once createCertUI has finished on the event thread, so by then
			// that thread owns the lock.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createCertUI();												// 這時，窗口會完全建立
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// The window did not open, so nothing will release the lock: no answer.
			ErrorCode=-1;
			return;
		}
		// 等待使用者按下確定或取消後解鎖
		lock.lock();
		// Reached only after the lock call above succeeds, which happens once OK with a selected
		// row or Cancel unlocks on the event thread; releasing at once leaves the lock free,
		// because it serves only as a signal.
		lock.unlock();
		
	}

	/**
	 * Runs on the event thread from run and takes the lock first, keeping it until OK or Cancel
	 * releases it.
	 */
	public void createCertUI()
	{
		lock.lock();
		
		frame = new JFrame(res.getString("com.cg.cert.SelectCert"));			// 憑證，主窗體
		// Closing from the title bar does nothing, so only OK or Cancel can dispose the window and
		// unlock; otherwise the caller of run would stay blocked.
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		bgLabel = new JLabel(background);						// 拿到背景圖示
		frame.getLayeredPane().setLayout(null);					// 窗體分層
		// Placed on the lowest possible layer so every component draws above it; the content pane
		// is made transparent next so the image shows through.
		frame.getLayeredPane().add(bgLabel, new Integer(Integer.MIN_VALUE));	// 將背景設置到最底層
		bgLabel.setBounds(0, 0, background.getIconWidth(), background.getIconHeight());
	
		((JPanel)frame.getContentPane()).setOpaque(false);
		// Sized to the background image plus 20 pixels of height; every component inside uses
		// absolute positions.
		frame.setSize(background.getIconWidth(), background.getIconHeight()+20);	// 設置主窗體大小
		frame.setLocationRelativeTo(null);		//窗口居中
		frame.setResizable(false);

		ta=new MyTextArea(textAll);
		ta.setFont(new Font(dataFont,Font.PLAIN, dataFontSize));
		ta.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		ta.setLineWrap(true);		//自動換行
		JScrollPane pane = new JScrollPane(ta);
		frame.getContentPane().setLayout(null);
		pane.setBounds(115, 40,310, 100);
		frame.getContentPane().add(pane);
		
		// Each caption comes from the bundle and also selects the button's behaviour in addButton,
		// so a caption that is not an Action constant name makes that call throw.
		addButton(viewCert, res.getString("com.cg.cert.viewcert"), 10, 260);	//檢視憑證按鈕
		addButton(set, res.getString("com.cg.cert.ok"), 250, 260);				//確定
		addButton(set, res.getString("com.cg.cert.cancel"), 350, 260);			//取消
		addButton(viewText, res.getString("com.cg.cert.viewtext"), 200, 5);		//檢視全文

		// 建立憑證表格
		addCertTable(CertdataAll);
		
		// 選擇憑證欄位名稱
		addLabel(res.getString("com.cg.cert.select"), 25,  138, 60, 13);
		// 憑證本文
		addLabel(res.getString("com.cg.cert.text"), 124, 12, 60, 13);
		frame.setVisible(true);
	}
	

	/**
	 * Constant names are the button captions in several languages; choose matches a caption by
	 * exact name through valueOf, which throws IllegalArgumentException for any other text.
	 */
	public enum Action{
		檢視憑證, 確定, 取消, 檢視全文,
		检视凭证, 确定, 检视全文,
		ViewCert, OK, Cancel, ViewText,
		証明書の表示, 決定, キャンセル, この記事を見る;
		public static Action choose(String action){
			return Action.valueOf(action);
		}
	}
	
	private void addButton(ImageIcon icon, String text, int x, int y) {
		tmpButton = new JButton(); 				// 顯示一個按鈕
		tmpButton.setIcon(icon); 				// 將背景圖示作為按鈕的圖示
		tmpButton.setText(text);
		
		frame.getContentPane().setLayout(null);
		// The button takes exactly the size of its icon.
		tmpButton.setBounds(x, y, icon.getIconWidth(),
				icon.getIconHeight());

		// Centres the text over the button image.
		tmpButton.setHorizontalTextPosition(SwingConstants.CENTER);
		tmpButton.setVerticalTextPosition(SwingConstants.CENTER);

		tmpButton.setBorder(this.emptyBorder);				// 加載空邊框
		frame.getContentPane().add(tmpButton);

		// Dispatch uses the unpadded bundle caption; the view-text branch pads its caption only
		// after this match.
		switch (Action.choose(text)) {
			case 檢視憑證:
			case 检视凭证:
			case ViewCert:
			case 証明書の表示:
				tmpButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					// Row indices map straight to CertdataAll because no row sorter is set, so the
					// view row, model row and data row agree.
					int fila = table.getSelectedRow();
					
					String CertdataReal[] = new String[] { res.getString("com.cg.cert.subject"),
																		res.getString("com.cg.cert.notbefore"),
																		res.getString("com.cg.cert.notafter"),
																		res.getString("com.cg.cert.issuer"),
																		res.getString("com.cg.cert.mail"),
																		res.getString("com.cg.cert.sn")
																};							//憑證欄位名稱實際資料
					 
					String columnNamesReal[]= new String[] { res.getString("com.cg.cert.column"), res.getString("com.cg.cert.data")};	//憑證實際資料欄位名稱
					// Six rows of two columns, pairing each caption with the value at the same
					// index of the selected data row; the cast requires those values to be
					// strings.
					String CertdataReal2[][]= new String[6][2];
					
					if(fila !=-1) {
						for(int i=0; i<6; i++) {
							CertdataReal2[i][0] = CertdataReal[i];
							CertdataReal2[i][1] = (String)CertdataAll[fila][i];
						}
						
						JFrame f = new JFrame(res.getString("com.cg.cert.certinfo"));
						f.setSize(300, 160);											// 設置主窗體大小
						f.setLocationRelativeTo(null);									//窗口居中
						f.setResizable(false);
						
						DefaultTableModel modelo =new DefaultTableModel(CertdataReal2, columnNamesReal);
						MyTable table = new MyTable(modelo);
						JScrollPane pane = new JScrollPane(table);
						f.getContentPane().setLayout(null);
						pane.setBounds(0, 0,300, 160);
						f.getContentPane().add(pane);
						f.setVisible(true);
					}
					else
						JOptionPane.showMessageDialog(frame,res.getString("com.cg.cert.query"));
					}
				});
				break;
			case 確定:
			case 确定:
			case OK:
			case 決定:
				tmpButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						button_ok_action(e);
					}
				});
				break;
			case 取消:
			case Cancel:
			case キャンセル:
				tmpButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						button_cancel_action(e);
					}
				});
				break;
			case 檢視全文:
			case 检视全文:
			case ViewText:
			case この記事を見る:
				// Five leading spaces are added after the switch has matched the plain caption,
				// because padded text would match no constant.
				tmpButton.setText("     "+res.getString("com.cg.cert.viewtext"));
				tmpButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
					JFrame f = new JFrame(res.getString("com.cg.cert.text"));         		//憑證本文
					f.setSize(600, 400);											// 設置主窗體大小
					f.setLocationRelativeTo(null);									//窗口居中
					f.setResizable(false);
					// Shows textAll as it stands at click time, in a larger 600 by 400 window.
					MyTextArea ta=new MyTextArea(textAll);
					ta.setLineWrap(true);											//自動換行
					JScrollPane pane = new JScrollPane(ta);
					f.getContentPane().setLayout(null);
					pane.setBounds(0, 0, 590, 390);
					f.getContentPane().add(pane);
					f.setVisible(true);
					}
				});
				break;
		}	// switch (Action.choose(text))

		// Cleared so the field holds no button between calls; the listeners never read it.
		tmpButton = null;
	}
	
	// 點選取消 
	int button_cancel_action(ActionEvent e) 
	{
			// Cancel always ends the wait: it disposes the window, records the cancel code, and
			// unlocks on the event thread, which holds the lock from createCertUI. Returns -1.
			frame.dispose();									// 關閉窗體
			ErrorCode=CGP11Crypt.CG_RTN_OPERATION_CANCELED;
			lock.unlock();										// 解鎖
			return -1;
	}
	
	// 點選確定
	int button_ok_action(ActionEvent e) 
	{	
			// With no row selected, only the error code is set and the lock is kept, so the window
			// stays open and run keeps waiting. Otherwise index 6 of the data row becomes the
			// label; for example, row 2 gives CertdataAll[2][6] and index 2.
			int row=-1;
			//判斷使用者哪一行的資料被點選
			row = table.getSelectedRow();							
			if(row == -1)
			{
				ErrorCode=CGP11Crypt.CG_RTN_ERROR;
				return -1;
			}
			else
			{
				selectedLabel = (String)CertdataAll[row][6];
				iSelectedIndex = row;
				frame.dispose();									// 關閉窗體
				ErrorCode=0;
				lock.unlock();										// 解鎖
				return 0;
			}
	}
	
	// 建立憑證表格
	private void addCertTable(Object[][] data)
	{
		// The model shows only the four columns named in columnNames, so index 4 onward of each
		// row is hidden in this table.
		DefaultTableModel model =new DefaultTableModel(data, columnNames);
		table = new MyTable(model);
		MyTableRenderer rendererLeft = new MyTableRenderer();	// 格式
		// Only column 0 uses the custom renderer, which puts the certificate icon beside the text.
		table.getColumnModel().getColumn(0).setCellRenderer(rendererLeft);
		// Selecting row 0 up front requires data to hold at least one row.
		table.setRowSelectionInterval(0, 0);
		
		// Only mouseClicked acts: a double click opens the same detail view as the
		// view-certificate button.
		table.addMouseListener(new MouseListener() {
			long firs = 0;
			long secon = 0;
			boolean clic = false;
			JFrame f = null;
			
			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2)
				{	
					int fila =-1;
					fila=table.getSelectedRow();
					
					String CertdataReal[] = new String[] { res.getString("com.cg.cert.subject"),
																		res.getString("com.cg.cert.notbefore"),
																		res.getString("com.cg.cert.notafter"),
																		res.getString("com.cg.cert.issuer"),
																		res.getString("com.cg.cert.mail"),
																		res.getString("com.cg.cert.sn")
																};		//憑證欄位名稱實際資料
					
					String columnNamesReal[]= new String[] { res.getString("com.cg.cert.column"), res.getString("com.cg.cert.data")};	//憑證實際資料欄位名稱
					String CertdataReal2[][]= new String[6][2];				
					
					if(fila !=-1) {
						for(int i=0; i<6; i++) {
							CertdataReal2[i][0] = CertdataReal[i];
							// The table row is used directly as the index into CertdataAll, as in OK.
							CertdataReal2[i][1] = (String)CertdataAll[fila][i];	 
						}
						
						f = new JFrame(res.getString("com.cg.cert.certinfo"));
						f.setSize(300, 160);											// 設置主窗體大小
						f.setLocationRelativeTo(null);									//窗口居中
						f.setResizable(false);
						
						DefaultTableModel modelo =new DefaultTableModel(CertdataReal2, columnNamesReal);
						MyTable table = new MyTable(modelo);
						JScrollPane pane = new JScrollPane(table);
						f.getContentPane().setLayout(null);
						pane.setBounds(0, 0,300, 160);
						f.getContentPane().add(pane);
						f.setVisible(true);
					}		
				}			
			}	
		});	
		JScrollPane pane = new JScrollPane(table);
		frame.getContentPane().setLayout(null);
		pane.setBounds(20, 170, 405, 75);
		frame.getContentPane().add(pane);
	}
	
	// 加入文字標籤
	private void addLabel(String text,int x,int y,int width,int height) {
		// Reuses the Text field, so after the build it refers only to the last label added.
		Text = new JLabel(text); 
		frame.getContentPane().setLayout(null);
		Text.setBounds(x, y, width, height);
		Text.setOpaque(false);
		frame.getContentPane().add(Text);
	}
	 
	/**
	 * Read-only table: every cell reports itself not editable, while rows can still be selected.
	 */
	class MyTable extends JTable
	{
		public MyTable(DefaultTableModel model)
		{
			super(model);
		}
		public boolean isCellEditable(int row, int col) 
		{
			return false;
		}	
	}

	class MyTextArea extends JTextArea implements MouseListener
	{	
		private JPopupMenu pop = null;
		private JMenuItem copy = null;
		private JMenuItem view = null;
		
		public MyTextArea(String text)
		{
			super(text);
			Init(text);
		}
		
		/**
		 * Overriding isEditable keeps the area read-only while still allowing the selection that
		 * the copy item needs.
		 */
		public boolean isEditable(){
			return false;
		}
		
		/**
		 * text is captured as final, so the view item reopens the text given at construction, not
		 * whatever the area shows later.
		 */
		public void Init(final String text)
		{
			addMouseListener(this);
	
			pop = new JPopupMenu();
			pop.setBorder(new BevelBorder(BevelBorder.RAISED));
			pop.setBackground(Color.GRAY);
			pop.add(copy = new JMenuItem(res.getString("com.cg.cert.copy")));  //複製
			pop.add(view = new JMenuItem(res.getString("com.cg.cert.view")));  //顯示全文
			
			// The accelerators are set on items that belong to the popup menu.
			copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,Event.CTRL_MASK));
			view.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,Event.CTRL_MASK));		
			
			copy.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					action(e,text);
				}
			});
			
			view.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					action(e,text);
				}
			});
			
			add(pop);
		}
		
		/**
		 * Picks the item by comparing the action command with each item's caption, which is a
		 * JMenuItem's default command; copy requires a non-empty selection and places it on the
		 * system clipboard.
		 */
		public void action(ActionEvent e,String text){
			String Command = e.getActionCommand();
			if(Command.equals(copy.getText())){
				int ncol=0;
				int selectedStart = getSelectionStart();
				int selectedEnd = getSelectionEnd();
				if(selectedStart != selectedEnd)
				{
					copy();
					JOptionPane.showMessageDialog(frame,res.getString("com.cg.cert.copyok"));
				}
				else
				{
					JOptionPane.showMessageDialog(frame,res.getString("com.cg.cert.selecttext"));
				}
			}
			else if(Command.equals(view.getText())){
				JFrame f = new JFrame(res.getString("com.cg.cert.text"));					//憑證本文
				f.setSize(600, 400);											// 設置主窗體大小
				f.setLocationRelativeTo(null);									//窗口居中
				f.setResizable(false);	
				
				// The nested window again uses MyTextArea, so it offers the same popup.
				MyTextArea ta=new MyTextArea(text);
				ta.setText(text);
				ta.setLineWrap(true);											//自動換行
				JScrollPane pane = new JScrollPane(ta);
				f.getContentPane().setLayout(null);
				pane.setBounds(0, 0, 590, 390);
				f.getContentPane().add(pane);
			
				f.setVisible(true);		
			}
		}
		
		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}	
		public void mouseExited(MouseEvent e){}
		public void mousePressed(MouseEvent e){
			// Only the right button shows the popup, at the position of the press.
			if(e.getButton()==MouseEvent.BUTTON3){                                 // 判斷右鍵 
				copy.setEnabled(true);
				pop.show(this,e.getX(),e.getY());
			}
		}
		public void mouseReleased(MouseEvent e){}
	}
	
	class MyTableRenderer extends DefaultTableCellRenderer 
	{     
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) 
		{
			// Takes the default label, drops its focus border and sets cert_icon, so each cell of
			// column 0 shows the icon beside the value text.
			JLabel l = (JLabel)super.
					getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
			l.setIcon(null);
			l.setBorder(null);
			l.setIcon(cert_icon);
			return l;
		}      
	}	

	/**
	 * Empty until OK succeeds; after that, the string at index 6 of the chosen row.
	 */
	public String GetSelectedLabel()
	{
		return selectedLabel;
	}
	
	public int GetSelectedIndex()
	{
		return iSelectedIndex;
	}
}
