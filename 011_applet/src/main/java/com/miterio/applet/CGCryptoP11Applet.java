/*
 * Exposes an applet whose public methods put a native PKCS#11 wrapper (CGP11Crypt) and a few
 * dialogs in front of callers, for token detection, login, certificate choice, signing,
 * certificate requests and key MACs. init extracts and loads the JNI library, copies a PKCS#11
 * module into the temp directory, and builds the helper objects that later methods share. Results
 * travel as int codes: some methods return the code, and others return null on failure and leave
 * the code readable through GetErrorCode. The Auto* methods run library init, slot choice, session
 * open and login before their work, then log out, close the session and finalize. installDLL must
 * run before P11Init, because P11Init resolves library names against the directory that installDLL
 * records.
 */
package com.miterio.applet;

import com.miterio.cert.CertUI;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.jvc.ValidateCodeTest;
import com.miterio.ui.CGDynamicPasswordUI;
import com.miterio.ui.CGReaderListUI;
import com.miterio.usb.DetectCardAndToken;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Random;

public class CGCryptoP11Applet extends Applet{

	public static final String APPLET_VERSION="1.1.15.420";
	private static final long serialVersionUID=0L;
	/**
	 * Cleared when installJNI hits an AccessControlException. init then skips building every
	 * helper, so those fields stay null.
	 */
	private boolean accessFlag=true;
	
	protected String selectedLabel ="";
	/**
	 * Index chosen in the certificate dialog. It stays -1 until a dialog selection happens, and
	 * P11ReadCertificate reuses it when its dialog bit is set.
	 */
	protected int selectedIndex =-1;
	/**
	 * Used both as the jnilib resource name and as the temp-file prefix. installJNI deletes every
	 * temp entry whose name starts with this.
	 */
	private static final String FileName = "libCGP11CryptJNI";
	/**
	 * Empty until installDLL stores java.io.tmpdir here. P11Init joins library names onto it.
	 */
	private String homeDir="";
	
	private CGP11Crypt cgp11jni;	//jni類別產生實體
	private ValidateCodeTest validatecodetest;
	private DetectCardAndToken detect;	
	private CGReaderListUI cgreaderui;
	private CGDynamicPasswordUI passDlg;
	private CertUI cu;
	/**
	 * Last code given to C_SetLanguage, default "0". DetectReplug forwards it to TokenTouch.
	 */
	private String Language="0";
	public int codepage=0;
	
	/**
	 * The extracted JNI file, which is marked for deletion when the JVM exits.
	 */
	File tmplib;

	public void destroy() {
		super.destroy();
	}

	// copies the bundled PKCS#11 library into the temp directory
	private void installDLL() {
		// Only one module is listed. The loop below copies each listed name with the same suffix.
		String[] filename = { "libMegaPKCS11"};
		// Setting homeDir here is what later lets P11Init accept a library name.
		homeDir=System.getProperty("java.io.tmpdir");
		String fileext = "dylib";
		for (int indx = 0; indx < filename.length; indx++) {
			URL inputUrl = null;
			InputStream in = null;
			File outputFile = null;
			OutputStream out = null;
			try {
				// The resource is looked up at the classpath root. A missing one is skipped
				// without output or error.
				inputUrl = getClass().getResource("/" + filename[indx] + "." + fileext);
				if (inputUrl != null) {				
					in = inputUrl.openStream();
					// Any existing file with this name is overwritten on each init.
					outputFile = new File(homeDir + "/" + filename[indx] + "." + fileext);
					out = new FileOutputStream(outputFile);
					byte[] bytes = new byte[8192];
					int len;
					for (len = in.read(bytes); len != -1; len = in.read(bytes))
						out.write(bytes, 0, len);	
					System.out.println("##### PKCS11 install to : "+ homeDir + "/" + filename[indx] + "." + fileext+" ######");																		
					out.close();
					in.close();						
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
		
	// removes old copies of the JNI library from the temp directory, then extracts and loads a fresh one
	private void installJNI(boolean passedIp) {		
			try{				
				InputStream inputStream = getClass().getResource("/"+FileName+".jnilib").openStream();
				OutputStream outputStream = null;
				String tempDir =System.getProperty("java.io.tmpdir");
				File dir = new File(tempDir);				
				File file=null;				
				// dir.list() gives entry names only, so each match is rebuilt into a File under
				// tempDir before deleting. A false result from delete is ignored.
				String[] list = dir.list();				
				for(int i=0;i<list.length;i++){
					if(list[i].startsWith(FileName)){
						file = new File(tempDir, list[i]);						
						file.delete();
					}			
				}				
				// createTempFile inserts a generated part between prefix and suffix, so each run
				// gets a new name that the prefix scan above will match next time.
				tmplib=File.createTempFile(FileName, ".jnilib");
				outputStream =new FileOutputStream(tmplib);
				
				byte[] buffer =new byte[8192];
				int read = inputStream.read(buffer);
				while(read!=-1){
					 outputStream.write(buffer, 0 ,read);
					 read=inputStream.read(buffer);
				}
				outputStream.close();
				inputStream.close();
				tmplib.deleteOnExit();				
				System.out.println(new File(tmplib.getPath()));															
				// System.load needs the absolute path of the extracted file. init calls this
				// method before constructing the helpers.
				System.load(tmplib.getPath());
			}
			catch(AccessControlException e){				
				e.printStackTrace();
				accessFlag=false;				
			}
			catch(IOException e1){
				e1.printStackTrace();
			}				
		
		}

	
	public void init() {		
		super.init();
		installJNI(true);//安裝JNI
		if(accessFlag){							
			cgp11jni = new CGP11Crypt();
			validatecodetest = new ValidateCodeTest();
			detect = new DetectCardAndToken();			
			cgreaderui = new CGReaderListUI();
			cu= new CertUI();
			passDlg = new CGDynamicPasswordUI(true,false);					
		}
		// installDLL runs inside doPrivileged so the copy is checked against the applet's own
		// permissions rather than the whole call stack. It runs even when accessFlag was cleared.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				installDLL();
				return null;
			}
		});
	}
	
	

	public void start() {
		super.start();
	}

	public void stop() {
		super.stop();
	}	
	
	public String GetAppletVersion() {
		return APPLET_VERSION;
	}
	public String GetJNIVersion(){							
		return cgp11jni.GetVersion(); 		
	}
	public int C_SetResponse(int response){				
		return cgp11jni.C_SetResponse(response);
	}	
	public int ValidCode(){
		return validatecodetest.run(); 				
	}
	/**
	 * Runs up to two checks chosen by bits of type and stores the final code with SetErrorCode.
	 * Bit 0x8000 runs the validation check first, and any nonzero result returns at once. If any
	 * bit of 0x30000 is set, the native layer looks for a token by a fixed name. Example: type
	 * 0x10000 where DetectToken fails goes to run_detect in mode 1. When both 0x10000 and 0x20000
	 * are set, mode 1 wins because it is tested first.
	 */
	public int DetectReplug(String ip,String reader,String cardtype,int type,int flag){
		 int _rtn=0;
		 if((type& 0x8000)>0){
			 _rtn=validatecodetest.run();			 
			 if(_rtn!=0){
				 cgp11jni.SetErrorCode(_rtn);
				 return _rtn;
			 }
		 }
		  if(_rtn==0){
			if((type & 0x30000)>0){
				_rtn=cgp11jni.DetectToken("K7Token");				
				System.out.println("Detect K7Token");
				if(_rtn==0){		
					// Only the low byte of flag reaches TokenTouch. The reader name is then
					// replaced by the fixed token name, which is what run_detect receives if a
					// fallback follows.
					_rtn=cgp11jni.TokenTouch(reader, Language, flag&0xff, 0X0004);	
						reader="K7Token";
						// 0 and 5090 do not return here. 5090 is nonzero, so it still falls into
						// the run_detect branch below.
						if(_rtn!=0&&_rtn!=5090){			
							    cgp11jni.SetErrorCode(_rtn);
								return _rtn;
						}					
				}						 
				 if(_rtn!=0){
				  if((type & 0x10000) >0){			 	    	
					_rtn=detect.run_detect(reader,"",1,flag);					
				  } else if((type & 0x20000) >0){
					_rtn=detect.run_detect(reader,"",2,flag);					
				  } else {
				        _rtn = 0;			     
				  }
				}
			}
		  }
		// Stored so callers can read the outcome through GetErrorCode.
		cgp11jni.SetErrorCode(_rtn);
		return _rtn;
	}	
	public int GetErrorCode(){					
		return cgp11jni.GetErrorCode();				
	}
	
	/**
	 * Forwards the code to all five helpers and keeps it for DetectReplug. Always returns 0, and
	 * needs init to have built the helpers.
	 */
	public int C_SetLanguage(String iLang){			
		validatecodetest.setLanguage(iLang);
		detect.setLanguage(iLang);
		passDlg.setLanguage(iLang);
		cgreaderui.setLanguage(iLang);
		cu.setLanguage(iLang);
		this.Language = iLang;
		return 0;
	}
	public void SetCodePage(int cp){				
		this.codepage = cp;
		cgp11jni.SetCodePage(cp);
	}
	
	public String CryptEncode(String input, String code_type) {				
		// The input is always encoded as UTF-8 before the native call, whatever code_type says.
		return cgp11jni.CryptEncode(String2Bytes(input,"UTF-8"), code_type);
	}
	/**
	 * Falls back to the platform default charset when the named charset is unsupported. "UTF-8" is
	 * always supported, so that path only applies to other names.
	 */
	private byte[] String2Bytes(String Src, String code){
		byte[] tmp;
		try{
			tmp = Src.getBytes(code);
		}catch (UnsupportedEncodingException e){
			tmp = Src.getBytes();
		}
		return tmp;
	}	
	
	public String GetServerAuth(){
		return cgp11jni.GetServerAuth();
	}

	public int VerifyServerResponse(String data){				
		return cgp11jni.VerifyServerResponse(data);
	}	
	
	/**
	 * Returns null without showing the dialog if fetching the reader list set a nonzero code.
	 * Otherwise the dialog's own code replaces the stored native code, so GetErrorCode reports the
	 * dialog result.
	 */
	public String ReaderListDlg(String title)
	{		
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String reader=null;
		String[] reader_list=null;		
		
		reader_list = cgp11jni.GetReaderList();  
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
			return null;
		
		cgreaderui.SetReaderList(reader_list);
		cgreaderui.Run(title);
		rtn = cgreaderui.GetErrorCode();
		if(rtn!=0)
			reader=null;
		else
			reader=cgreaderui.GetReader();
		cgp11jni.SetErrorCode(rtn);
		
		return reader;
	}
	public int P11SetSlotByReaderName(String reader)
	{
		return cgp11jni.P11SetSlotByReaderName(reader);				
	}
	
	/**
	 * Joins libName onto homeDir and calls the native init only if the result canonicalises inside
	 * homeDir. Example: with homeDir "/tmp", "../etc/x" resolves to "/etc/x", which is rejected
	 * with CG_RTN_ERROR. "m.dylib" becomes "/tmp/m.dylib", which is accepted.
	 */
	public int P11Init(String libName)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String libPath = this.homeDir + "/" + libName;
		if (!isInsideHomeDir(libPath)) {
			cgp11jni.SetErrorCode(rtn);
			return rtn;
		}
		return cgp11jni.P11Init(libPath);

	}

	// the library must resolve to a file inside the install directory
	private boolean isInsideHomeDir(String path) {
		try {
			// If installDLL never ran, homeDir is empty and the base becomes the root directory,
			// which any absolute path lies under.
			File base = new File(homeDir.length() == 0 ? "/" : homeDir).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as "/tmpx/lib" from matching base
			// "/tmp". The root path already ends with one.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			// getCanonicalPath resolves ".." and symbolic links before the prefix test.
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public int P11SetCurrentSlot(int slot)
	{
		return cgp11jni.P11SetCurrentSlot(slot);				
	}
	public int P11SessionOpen()
	{
		return cgp11jni.P11SessionOpen();
	}
	
	public int P11Login(String pin) {
		return cgp11jni.P11Login(pin);
	}	

	/**
	 * A null or empty PIN opens the password dialog. A nonzero dialog code is stored and returned
	 * without a login attempt.
	 */
	public int C_P11Login(String PIN)
	{		
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String recvpin=null;
		try{
			if (PIN == null || (PIN!=null && PIN.length()==0)) 
			{
			    recvpin=passDlg.runPassDlg();
				rtn = passDlg.GetErrorCode();		
				cgp11jni.SetErrorCode(rtn);
				if(rtn!=0)					
					return rtn;
				rtn = cgp11jni.C_P11Login(recvpin);
			}
			else
			{	
				rtn = cgp11jni.C_P11Login(PIN);
			}
			
			// PIN not initialized yet: initialize it and log in again
			if(rtn == 0x2368)
			{			
				// Only after P11InitPin succeeds is the dialog shown again and the login retried
				// once. Otherwise the init code is returned.
				rtn = cgp11jni.P11InitPin();				
				if(rtn==0){					
					recvpin = passDlg.runPassDlg();
					rtn = passDlg.GetErrorCode();
					cgp11jni.SetErrorCode(rtn);
					if(rtn==0){						
						rtn = cgp11jni.C_P11Login(recvpin);
					}						
				}
			}
		}catch (IOException e) {			
			e.printStackTrace();
		}		
		return rtn;
	}

	/**
	 * If either PIN is null or empty, the change dialog supplies both: pins[0] as the old PIN and
	 * pins[1] as the new one. The dialog's code is returned without a native change when it is
	 * nonzero or no array comes back.
	 */
	public int C_P11ChangePin(String oldpin,String newpin){
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String pins[]=null;
		if(oldpin==null||(oldpin!=null&&oldpin.length()==0)||newpin==null||(newpin!=null&&newpin.length()==0) ){
			pins= passDlg.runCHPassDlg();
			rtn=passDlg.GetErrorCode();
			cgp11jni.SetErrorCode(rtn);
			if(rtn!=0||pins==null)					
				return rtn;
			rtn=cgp11jni.C_P11ChangePin(pins[0], pins[1]);
		}else{
			rtn=cgp11jni.C_P11ChangePin(oldpin, newpin);
		}
		return rtn;
	}
		
	public int P11Logout()
	{		
		return cgp11jni.P11Logout();
	}

	public int P11SessionClose()
	{
		return cgp11jni.P11SessionClose();
	}
	
	public int P11Final()
	{
		return cgp11jni.P11Final();
	}
	
	public String P11GenerateCertRequest(String publabel, String pubid, String prilabel, String priid, int keysize, String subject)
	{
		// The last two native options are fixed at 0, unlike C_P11GenerateCertRequest, which
		// passes them through.
		return cgp11jni.P11GenerateCertRequest(publabel, pubid, prilabel, priid, keysize, subject,0,0);
	}
	
	public int P11AcceptCert(String label, int devid)
	{
		return cgp11jni.P11AcceptCert(label,devid);
	}
	
	public int P11WriteX509Cert(String label,String fileName,String pin){
		return cgp11jni.P11WriteX509Cert(label, fileName, pin);
	}
		
	public String CryptCertGetSubject(String cert,int codetype)
	{
		return cgp11jni.CryptCertGetSubject(cert,codetype);
	}
	public String CryptCertGetSerialNumber(String cert,int codetype)
	{
		return cgp11jni.CryptCertGetSerialNumber(cert,codetype);
	}
	public String CryptCertGetNotBefore(String cert,int codetype)
	{
		return cgp11jni.CryptCertGetNotBefore(cert,codetype);
	}
	public String CryptCertGetNotAfter(String cert,int codetype)
	{
		return cgp11jni.CryptCertGetNotAfter(cert,codetype);
	}
	public String CryptCertGetIssuer(String cert,int codetype)
	{
		return cgp11jni.CryptCertGetIssuer(cert,codetype);
	}
	/**
	 * Loads the certificates matching label and id, then picks one. If flag bit 0x0001 is set,
	 * CertUI shows the list and the chosen index is kept. Otherwise the newest certificate is
	 * selected. Without the dialog, the returned code is the 0 from GetCertObjectArray.
	 */
	public int C_P11SelectCert(String label, String id, int flag, int flag2)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		int indx=0;
		String[][]  certobj = cgp11jni.GetCertObjectArray(label,id,flag,flag2);
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return rtn;
		}

		indx=cgp11jni.GetCertCountInToken();
		if((flag&0x0001)>0){
			indx=0;
			cu.run("",certobj);
			rtn=cu.GetErrorCode();
			System.out.println("CertUI rtn = "+rtn);			
			cgp11jni.SetErrorCode(rtn);
			if(rtn!=0)
			{
				return rtn;
			}
			selectedIndex= cu.GetSelectedIndex();
			cgp11jni.SetSelectedCertIndex(selectedIndex);		
		}
		else if((flag&0x0002)>0){
			cgp11jni.SetSelectedCertIndex(cgp11jni.GetNewestCert());			
		}else {
			cgp11jni.SetSelectedCertIndex(cgp11jni.GetNewestCert());
		}
		return rtn;
	}
	
	public String C_P11Sign(int id, String data, String code_type,int option,int dlgtimeout)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		// The data is encoded with code_type as the charset name. A nonzero native code turns the
		// result into null.
		String output = cgp11jni.P11Sign(id, String2Bytes(data,code_type), option,dlgtimeout);
		rtn=cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}	
		return output;
	}
	
	/**
	 * One int drives several steps. signoption is the type bits for DetectReplug, the flag for
	 * C_P11SelectCert and the option for P11Sign, and ptype is DetectReplug's flag. Example:
	 * signoption 0x10001 means token detection in mode 1 plus the certificate dialog. Each failure
	 * returns null after undoing the steps already begun.
	 */
	public String C_P11AutoSign(String dllname, String pin, String reader, String iCardType,String label, String id, int mechanism, String message, String msg_code_type,int signoption, int dlgtimeout,int uiregtimeout,int ptype)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		System.out.println("Start C_P11AutoSign");
		if((rtn=DetectReplug("",reader,iCardType,signoption,ptype))!=0){			
			return null;
		}
		System.out.println("Detect Replug ok!");
		System.out.println("Start C_P11AutoSign ..");
		if((rtn=P11Init(dllname))!=0){			
			P11Final();
			return null;
		}
		System.out.println("P11Init ok");
		// A non-empty reader selects the slot by name. Otherwise slot 0 is used.
		if(reader!=null&&reader.length()!=0)
		{			
			rtn=P11SetSlotByReaderName(reader);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		else
		{
			rtn=P11SetCurrentSlot(0);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		System.out.println("Set Slot ok");
		rtn=P11SessionOpen();
		if(rtn!=0)
		{			
			P11SessionClose();
			P11Final();
			return null;
		}
		System.out.println("Open Session ok");
		rtn=C_P11Login(pin);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		System.out.println("Login ok");
		rtn = C_P11SelectCert(label, id, signoption, dlgtimeout);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		System.out.println("Select Cert ok");
		String signedmessage = cgp11jni.P11Sign(mechanism, String2Bytes(message,msg_code_type), signoption, uiregtimeout);
		// The signing code is captured before teardown, so the cleanup calls cannot change which
		// value this method returns.
		rtn = cgp11jni.GetErrorCode();
		System.out.println("P11Sign rtn = "+rtn);
		System.out.println("P7 Sig = "+signedmessage);
		P11Logout();
		P11SessionClose();
		P11Final();

		if(rtn!=0)
		{
			return null;
		}
		return signedmessage;
	}
	
	public String C_P11PureSign(String data, String code_type,int mechanism, int dlgtimeout)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String output = cgp11jni.C_P11PureSign(String2Bytes(data,code_type),mechanism, dlgtimeout);
		
		rtn=cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}	
		System.out.println("P1 = "+output);
		return output;
	}
	
	/**
	 * mechanism does triple duty, as DetectReplug's type bits, C_P11SelectCert's flag and the
	 * pure-sign mechanism. type is passed as DetectReplug's flag.
	 */
	public String C_P11AutoPureSign(String dllname, String pin, String reader, String iCardType,String label, String id, String message, String msg_code_type,int mechanism, int dlgtimeout,int uiregtimeout,int type){		
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		System.out.println("Start C_P11AutoPureSign");
		if((rtn=DetectReplug("",reader,iCardType,mechanism,type))!=0){			
			return null;
		}
		
		if((rtn=P11Init(dllname))!=0){
			P11Final();
			return null;
		}
		
		if(reader!=null&&reader.length()!=0)
		{			
			rtn=P11SetSlotByReaderName(reader);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		else
		{
			rtn=P11SetCurrentSlot(0);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		
		rtn=P11SessionOpen();
		if(rtn!=0)
		{			
			P11SessionClose();
			P11Final();
			return null;
		}
		
		rtn=C_P11Login(pin);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		
		rtn = C_P11SelectCert(label, id, mechanism, dlgtimeout);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}		
		String signedmessage = cgp11jni.C_P11PureSign(String2Bytes(message,msg_code_type), mechanism, uiregtimeout);
		rtn=cgp11jni.GetErrorCode();
		P11Logout();
		P11SessionClose();
		P11Final();
		
		if(rtn!=0)
		{
			return null;
		}
		
		return signedmessage;
	}
	
	/**
	 * certtype bits select the certificate as in C_P11SelectCert, and certtypeStr is handed to
	 * CertUI.run. The read uses the dialog index when bit 0x0001 is set, otherwise the newest
	 * certificate.
	 */
	public String P11ReadCertificate(String label, String id, String certtypeStr,int certtype ,int flag)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		int indx=0;
		String[][]  certobj = cgp11jni.GetCertObjectArray(label,id,certtype,flag);
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}

		indx=cgp11jni.GetCertCountInToken();
		if((certtype&0x0001)>0){			
			indx=0;
			cu.run(certtypeStr,certobj);
			rtn=cu.GetErrorCode();			
			cgp11jni.SetErrorCode(rtn);
			if(rtn!=0)
			{
				return null;
			}
			selectedIndex= cu.GetSelectedIndex();
			cgp11jni.SetSelectedCertIndex(selectedIndex);		
		}
		else if((certtype&0x0002)>0){
			cgp11jni.SetSelectedCertIndex(cgp11jni.GetNewestCert());			
		}else {
			cgp11jni.SetSelectedCertIndex(cgp11jni.GetNewestCert());
		}
		
		String cert = cgp11jni.P11ReadCertificate((certtype&0x0001)>0 ? selectedIndex : cgp11jni.GetNewestCert());
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}
		return cert;
	}
	
	public String C_P11XMLIFXSign(String data, String code_type,String id,int optionA,int optionB)
	{		
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		// & binds tighter than |, so the option is (optionB & ~0xf) | digestAlg. Example: optionB
		// 0x25 with digestAlg 3 gives 0x23.
		int digestAlg = cgp11jni.GetHashAlgorithmOfSelectedCert();
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{			
			return null;
		}	
		// low 4 bits of the option carry the certificate's hash algorithm
		String output = cgp11jni.XMLP11J_IFXSign(data, code_type,id,0,optionA, optionB & ~0xf | digestAlg, 0);
		rtn=cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}	
		return output;
	}
	
	/**
	 * mechanismA feeds DetectReplug's type bits and C_P11SelectCert's flag, mechanismB is
	 * C_P11SelectCert's second flag, and devtype is DetectReplug's flag.
	 */
	public String C_XMLP11AutoIFXSign(String dllname, String pin, String reader, String iCardType,String label, String id, String message, String msg_code_type,String IDTagName, int mechanismA,int mechanismB, int signoptionB, int devtype)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		System.out.println("Start C_XMLP11AutoIFXSign");
		if((rtn=DetectReplug("",reader,iCardType,mechanismA,devtype))!=0){			
			return null;
		}
		System.out.println("Detect Replug ok!");
		if((rtn=P11Init(dllname))!=0){			
			P11Final();
			return null;
		}
		System.out.println("P11Init ok!");
		if(reader!=null&&reader.length()!=0)
		{			
			rtn=P11SetSlotByReaderName(reader);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		else
		{
			rtn=P11SetCurrentSlot(0);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		System.out.println("Set Slot ok!");
		
		rtn=P11SessionOpen();
		if(rtn!=0)
		{			
			P11SessionClose();
			P11Final();
			return null;
		}
		System.out.println("OpenSession ok!");
		
		rtn=C_P11Login(pin);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		System.out.println("Login ok!");
		
		rtn = C_P11SelectCert(label, id, mechanismA, mechanismB);		
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		int digestAlg = cgp11jni.GetHashAlgorithmOfSelectedCert();
		rtn=cgp11jni.GetErrorCode();
		System.out.println("GetHashAlgorithmOfSelectedCert rtn = "+rtn);
		if(rtn!=0)			
			return null;
		System.out.println("Hash Algorithm = "+digestAlg);
		// Here optionA is fixed at 0, unlike C_P11XMLIFXSign, and signoptionB's low 4 bits are
		// replaced by the certificate's hash algorithm.
		String signedmessage = cgp11jni.XMLP11J_IFXSign(message,msg_code_type,IDTagName, 0, 0, signoptionB & ~0xf | digestAlg, 0);
		rtn = cgp11jni.GetErrorCode();		
		System.out.println("XMLP11J_IFXSign rtn = "+rtn);
		System.out.println("Sig = "+signedmessage);			
		P11Logout();
		P11SessionClose();
		P11Final();		
		if(rtn!=0)
		{
			return null;
		}
		return signedmessage;
	}
	
	/**
	 * Unlike the signing flows, this runs no DetectReplug before init.
	 */
	public String C_P11AutoGenerateCertRequest(String cardtype,String dllname,String pin,String reader,String publabel, String pubid, String prilabel, String priid, int keysize, String subject,int signoptionB,int devtype)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		char HEX_CHAR[] = new char[] {'0', '1', '2', '3','4', '5', '6', '7',
						                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		if((rtn=P11Init(dllname))!=0){
			P11Final();
			return null;
		}
		
		if(reader!=null&&reader.length()!=0)
		{			
			rtn=P11SetSlotByReaderName(reader);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}
		else
		{
			rtn=P11SetCurrentSlot(0);
			if(rtn!=0)
			{				
				P11Final();
				return null;
			}
		}

		rtn=P11SessionOpen();
		if(rtn!=0)
		{			
			P11SessionClose();
			P11Final();
			return null;
		}
		
		rtn=C_P11Login(pin);
		if(rtn!=0)
		{			
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		
		// missing labels: use one random 36-digit hex string for all labels and ids
		if(publabel.equalsIgnoreCase("")||publabel.isEmpty()||prilabel.equalsIgnoreCase("")||prilabel.isEmpty())
		{
			Random r = new Random();						
			publabel="";
			pubid="";
			prilabel="";
			priid="";
			
			for (int i = 0; i < 36; ++i) 
			{
			    // One nibble is drawn per iteration and appended to all four strings, so the
			    // labels and ids end up identical.
			    int j = r.nextInt(16); 
			    publabel += HEX_CHAR[j];
			    pubid += HEX_CHAR[j];
			    prilabel += HEX_CHAR[j];
			    priid += HEX_CHAR[j];
			}
		}
		
		String req = cgp11jni.P11GenerateCertRequest(publabel, pubid, prilabel, priid, keysize, subject,signoptionB,devtype);
		rtn = cgp11jni.GetErrorCode();
		
		// Only after successful generation, and only for the "JavaCard" type (case-insensitive),
		// is the public-key MAC read. The MAC is only printed here.
		if(rtn==0 && cardtype.equalsIgnoreCase("JavaCard"))
		{
			String mac = cgp11jni.P11ReadRSAPublicKeyMAC(prilabel,signoptionB);
			rtn=cgp11jni.GetErrorCode();
			System.out.println("P11ReadRSAPublicKeyMAC rtn = "+rtn);
			System.out.println("PublicKeyMAC = "+mac);
			if(rtn!=0)			
				return null;			
		}		
		
		// Teardown runs and the request is returned without rechecking the generation code.
		P11Logout();
		P11SessionClose();
		P11Final();
		return req;
	}
	
	public String C_P11AutoMakePubKeyMAC(String cardtype,String dllname,String pin,String pubid,String prilabel)
	{		
		int rtn = CGP11Crypt.CG_RTN_ERROR;		
		// The "JavaCard" type touches no token: it returns GetPubMAC with the code set to 0. The
		// two other accepted types open a session without selecting a slot. Any other type sets
		// CG_RTN_INVALID_PARAM and returns null.
		if(cardtype.equalsIgnoreCase("JavaCard"))
		{			
			cgp11jni.SetErrorCode(0);
			return cgp11jni.GetPubMAC();			
		}
		else if(cardtype.equalsIgnoreCase("iKey")||cardtype.equalsIgnoreCase("eToken"))
		{
		if((rtn=P11Init(dllname))!=0){
			P11Final();
			return null;
		}
		
		if((rtn=P11SessionOpen())!=0){
			P11SessionClose();
			P11Final();
			return null;
		}	
		
		if((rtn=C_P11Login(pin))!=0){
			P11Logout();
			P11SessionClose();
			P11Final();
			return null;
		}
		
		String MAC = cgp11jni.C_P11MakePubKeyMAC(cardtype,pubid,prilabel);
		rtn = cgp11jni.GetErrorCode();
		P11Logout();
		P11SessionClose();
		P11Final();
		if(rtn==0)
			return MAC;
		}
		else
		{
			cgp11jni.SetErrorCode(CGP11Crypt.CG_RTN_INVALID_PARAM);
		}
		return null;
	}
	
	public int C_P11AutoCheckCertMAC(String cardtype,String dllname,String pin, String prilabel,String pubid,String certmac)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		System.out.println("Start C_P11AutoCheckCertMAC ..");
		System.out.println("Token Type = "+cardtype);
		// For "JavaCard" the MAC is only handed to SetCertMAC. C_P11AutoAcceptCert later passes
		// GetCertMAC to P11AcceptCertWithMAC. An empty or null MAC is rejected as an invalid
		// parameter.
		if(cardtype.equalsIgnoreCase("JavaCard"))
		{
			if(certmac==null||certmac.length()==0)
			{
				rtn=CGP11Crypt.CG_RTN_INVALID_PARAM;
				cgp11jni.SetErrorCode(rtn);
				return rtn;
			}
			cgp11jni.SetCertMAC(certmac);
			cgp11jni.SetErrorCode(0);
			return 0;			
		}
		else if(cardtype.equalsIgnoreCase("iKey")||cardtype.equalsIgnoreCase("eToken"))
		{			
			if((rtn=P11Init(dllname))!=0){
				P11Final();
				return rtn;
			}			
			if((rtn=P11SessionOpen())!=0){
				P11SessionClose();
				P11Final();
				return rtn;
			}
			if((rtn=C_P11Login(pin))!=0){
				P11Logout();
				P11SessionClose();
				P11Final();
				return rtn;
			}		
			
			rtn = cgp11jni.C_P11CheckCertMAC(cardtype,prilabel,pubid,certmac);
			P11Logout();
			P11SessionClose();
			P11Final();					
		}
		else
		{
			rtn=CGP11Crypt.CG_RTN_INVALID_PARAM;
			cgp11jni.SetErrorCode(rtn);
		}
		return rtn;
	}
	
	/**
	 * The token is logged in before the type check, so an unknown type still opens and tears down
	 * a session before returning CG_RTN_INVALID_PARAM.
	 */
	public int C_P11AutoAcceptCert(String cardtype,String dllname,String pin,String label,int devtype)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;		
		if((rtn=P11Init(dllname))!=0){
			P11Final();
			return rtn;
		}		
		if((rtn=P11SessionOpen())!=0){
			P11SessionClose();
			P11Final();
			return rtn;
		}
		if((rtn=C_P11Login(pin))!=0){
			P11Logout();
			P11SessionClose();
			P11Final();
			return rtn;
		}
						
		if(cardtype.equalsIgnoreCase("JavaCard"))
		{
			rtn=cgp11jni.P11AcceptCertWithMAC(label, cgp11jni.GetCertMAC(),devtype);
		}
		else if(cardtype.equalsIgnoreCase("iKey")||cardtype.equalsIgnoreCase("eToken"))
		{
			rtn=cgp11jni.P11AcceptCert(label, devtype);			
		}
		else
		{
			rtn=CGP11Crypt.CG_RTN_INVALID_PARAM;
			cgp11jni.SetErrorCode(rtn);
		}
		P11Logout();
		P11SessionClose();
		P11Final();		
		return rtn;
	}
	
	public String CryptCertEncrypt(String cert, String data, int option,int useDB)
	{
		// The data is always encoded as UTF-8.
		return cgp11jni.PKCS7Encrypt(cert, String2Bytes(data,"UTF-8"), option,useDB);
	}
	
	/**
	 * Does no init, session or login of its own, so those must already be done by the caller. It
	 * generates random labels and reads the "JavaCard" public-key MAC as the auto variant does,
	 * but returns null on any nonzero code.
	 */
	public String C_P11GenerateCertRequest(String iType,String publabel,String pubid, String prilabel , String priid, int keysize, String subject,int option,int devtype)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		char HEX_CHAR[] = new char[] {'0', '1', '2', '3','4', '5', '6', '7',
						                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		
		System.out.println("Start C_P11GenerateCertRequest!!");		
		System.out.println("label = "+publabel);
		System.out.println("label size= "+publabel.length());
		System.out.println("id = "+pubid);
		System.out.println("id size= "+pubid.length());
		if(publabel.equalsIgnoreCase("")||publabel.equalsIgnoreCase("")||
				prilabel.isEmpty()||prilabel.isEmpty())
		{
			Random r = new Random();						
			publabel="";
			pubid="";
			prilabel="";
			priid="";
			
			for (int i = 0; i < 36; ++i) 
			{
			    int j = r.nextInt(16); 
			    publabel += HEX_CHAR[j];
			    pubid += HEX_CHAR[j];
			    prilabel += HEX_CHAR[j];
			    priid += HEX_CHAR[j];
			}
			System.out.println("random label = "+publabel);
		}
		
		String req = cgp11jni.P11GenerateCertRequest(publabel, pubid, prilabel, priid, keysize, subject,option,devtype);
		rtn = cgp11jni.GetErrorCode();
		System.out.println("rtn = "+rtn);
		System.out.println("p10 = "+req);
		if(rtn!=0){
			return null;
		}
		
		if(iType.equalsIgnoreCase("JavaCard"))
		{
			String mac = cgp11jni.P11ReadRSAPublicKeyMAC(prilabel,option);
			rtn=cgp11jni.GetErrorCode();
			System.out.println("P11ReadRSAPublicKeyMAC rtn = "+rtn);
			System.out.println("PublicKeyMAC = "+mac);
			if(rtn!=0){
				return null;
			}
		}
		return req;
	}
	
	/**
	 * Same type dispatch as C_P11AutoMakePubKeyMAC, but it works on whatever session the caller
	 * already holds.
	 */
	public String C_P11MakePubKeyMAC(String iType,String pubid,String prilabel){
		int rtn = CGP11Crypt.CG_RTN_ERROR;		
		if(iType.equalsIgnoreCase("JavaCard"))
		{			
			cgp11jni.SetErrorCode(0);
			return cgp11jni.GetPubMAC();			
		}
		else if(iType.equalsIgnoreCase("iKey")||iType.equalsIgnoreCase("eToken"))
		{			
			String MAC = cgp11jni.C_P11MakePubKeyMAC(iType,pubid,prilabel);
			rtn = cgp11jni.GetErrorCode();
			if(rtn==0)
				return MAC;
		}
		else
		{
			cgp11jni.SetErrorCode(CGP11Crypt.CG_RTN_INVALID_PARAM);
		}
		return null;
	}
	
	public int C_P11CheckCertMAC(String iType,String prilabel,String pubid,String certMac){
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		if(iType.equalsIgnoreCase("JavaCard"))
		{
			// Unlike C_P11AutoCheckCertMAC, an empty or null MAC is stored here without a
			// parameter check.
			cgp11jni.SetCertMAC(certMac);
			cgp11jni.SetErrorCode(0);
			return 0;
		}
		else if(iType.equalsIgnoreCase("iKey")||iType.equalsIgnoreCase("eToken"))
		{
			rtn = cgp11jni.C_P11CheckCertMAC(iType, prilabel, pubid, certMac);
		}				
		else
		{
			rtn=CGP11Crypt.CG_RTN_INVALID_PARAM;
			cgp11jni.SetErrorCode(rtn);
		}
		return rtn;
	}
	
	/**
	 * Accepts through P11AcceptCertWithMAC with the stored certificate MAC for "JavaCard", and
	 * through plain P11AcceptCert for the two other accepted types.
	 */
	public int C_P11AcceptCert(String iType,String prilabel,int devtype)
	{		
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		if(iType.equalsIgnoreCase("JavaCard"))
		{
			rtn=cgp11jni.P11AcceptCertWithMAC(prilabel, cgp11jni.GetCertMAC(),devtype);
		}
		else if(iType.equalsIgnoreCase("iKey")||iType.equalsIgnoreCase("eToken"))
		{
			rtn=cgp11jni.P11AcceptCert(prilabel, devtype);			
		}
		else
		{
			rtn=CGP11Crypt.CG_RTN_INVALID_PARAM;
			cgp11jni.SetErrorCode(rtn);
		}
		return rtn;
	}
	
	public String C_P11GetTokenInfo(String infoname)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		System.out.println("Start C_P11GetTokenInfo ..");
		System.out.println("Field = "+infoname);
		// infoname is passed straight to the native lookup. A nonzero code turns the result into
		// null.
		String output = cgp11jni.P11GetTokenInfo(infoname);		
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}
		return output;
	}
	
	public String C_P11ReadCertificate(int option)
	{
		int rtn = CGP11Crypt.CG_RTN_ERROR;
		String output = cgp11jni.C_P11ReadCertificate(option);
		rtn = cgp11jni.GetErrorCode();
		if(rtn!=0)
		{
			return null;
		}
		System.out.println("Cert = "+output);
		return output;
	}
	
	public String C_GenerateUUID()
	{		
		return cgp11jni.C_GenerateUUID();
	}
	
	public String C_P11GetPublicKeyModulus(String prilabel, int option){
		return cgp11jni.C_P11GetPublicKeyModulus(prilabel,option);		
	}
	
	public String P11PureSign(String label,String data, int mechanism){
		// Encodes the data as UTF-8 and returns the native string as is. The caller reads
		// GetErrorCode for the outcome.
		return cgp11jni.P11PureSign(label, String2Bytes(data,"UTF-8"), mechanism);		
	}
	
	public int C_P11GetKeyLength(int modulus_len){
		return cgp11jni.C_P11GetKeyLength(modulus_len);
	}
	
	public String StrToHex(String input){
		return cgp11jni.StrToHex(input);			
	}
	
}
