package com.miterio.applet;

import com.miterio.crypto.CGCAPIJNI;
import com.miterio.crypto.CGP11Crypt;
import com.miterio.crypto.SignatureMgr;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;

/**
 * Applet that copies its native libraries from class-path resources into java.io.tmpdir, loads
 * them, and passes signing calls on to SignatureMgr.
 */
public class CGXMLLet extends Applet
{
  private static final long serialVersionUID = -5475900973558541806L;
  public  static final String APPLET_VERSION = "1,5,7,614";
	
	/** 
	 *	Applet 並無權限執行 JNI 呼叫
	 */
	public  static final int FS_RTN_ACCESS_DENIED = 26000;  
  
  
	/**
	 * Cleared when a native load is refused by the security manager; after that GetErrorCode
	 * always returns FS_RTN_ACCESS_DENIED.
	 */
	private boolean accessFlag = true;
	private int miError;
	File temporaryDll;
  /**
   * Stays null unless the first library load was allowed; every public call checks this before
   * use.
   */
  SignatureMgr sigmgr;
  
  
	public CGXMLLet ()
	{
	}
	
	public void start ()
	{
		super.start();
	}
	
	public void stop ()
	{
		super.stop();
	}
	
	public void destroy ()
	{
		super.destroy();
	}
	
  /**
   * Deletes every temp-directory entry whose name starts with libraryname. For example, prefix
   * "FSCAPIJNI" matches "FSCAPIJNI12345.dll".
   */
  private void deleteOldJNI(String libraryname)
  {
	  String tempDirectory = System.getProperty("java.io.tmpdir");
	  File tempDir = new File(tempDirectory);
	  String listTemp[] = tempDir.list();
    for(int i=0;i<listTemp.length;i++)
    {
  	  if(listTemp[i].indexOf(libraryname)==0)
  	  {
  	  	tempDir = new File(tempDirectory, listTemp[i]);
  	  	tempDir.delete();
  	  }
  	}
  }
  
  // Old copies are always removed; the flag does not affect this.
  private void installJNI(boolean isDelete,String dllpath, String libraryname)
  {
  	try
    {
      // Runs before createTempFile so the new copy is not deleted along with the old ones.
      deleteOldJNI(libraryname);
      
      InputStream cin = getClass().getResource(dllpath).openStream();
      // The library name is the file prefix, which is what deleteOldJNI matches on.
      temporaryDll = File.createTempFile(libraryname,".dll");
      FileOutputStream cout = new FileOutputStream(temporaryDll);
      byte[] buf = new byte[8192];
      int len = cin.read(buf);
      while (len != -1)
      {
        cout.write(buf, 0, len);
        len = cin.read(buf);
      }
      // The output is closed before System.load so the file is complete when it is loaded.
      cout.close();
      cin.close();

  	  System.load(temporaryDll.getPath());
    }
    catch(AccessControlException e)
    {
   		accessFlag = false;
    }
    catch(IOException e)
    {
  		// An I/O failure leaves accessFlag true, so init still loads the second library and
  		// creates sigmgr.
  		e.printStackTrace();
    }
  }
  
	public void init ()
	{
		super.init();
		installJNI(true, "/com/formosoft/applet/FSCAPIJNI.dll", "FSCAPIJNI");
		// The second library and sigmgr are set up only if loading the first was not denied.
		if(accessFlag)
		{
			installJNI(true, "/com/formosoft/applet/FSP11CryptJNI.dll", "FSP11CryptJNI");
      sigmgr = new SignatureMgr();
		}
	}
  
	/*****************************************************************************
	FSXMLGetAppletVersion
		FUNCTION:  
			Returns the version of this Applet.
	
		INPUTS:	
			None
			
		OUTPUTS:	
			None
			
		RETURN VALUE:  
			The version of this Applet.  The returned version value is 
			formatted in the following manner:
				"Major,Minor,Branch,BuildNumber, e.g. "1,0,3,1125"
	
	 *****************************************************************************/
	public String FSXMLGetAppletVersion ()
	{
		return APPLET_VERSION;
	}
	
	
	/*****************************************************************************
	FSXMLGetCAPIJNIVersion
		FUNCTION:  
			Returns the version of the FSCAPIJNI native library that 
      this Applet uses to perform cryptographic operations.  
	
		INPUTS:	
			None
			
		OUTPUTS:	
			None
			
		RETURN VALUE:  
			The native library version, or "" if the library is not available
      (the error code is then set to FS_RTN_ACCESS_DENIED).
        
	 *****************************************************************************/
	public String FSXMLGetCAPIJNIVersion()
	{
    if(sigmgr == null)
		{
			// Recorded so that GetErrorCode reports the denial for this call.
			miError = FS_RTN_ACCESS_DENIED; 
			return "";
		}
    return CGCAPIJNI.GetNativeVersion();
	}
	
  
  /*****************************************************************************
	FSXMLGetP11JNIVersion
		FUNCTION:  
			Returns the version of the FSP11CryptJNI native library that  
      this Applet uses to perform external cryptographic operations.  
	
		INPUTS:	
			None
			
		OUTPUTS:	
			None
			
		RETURN VALUE:  
			The native library version, or "" if the library is not available
      (the error code is then set to FS_RTN_ACCESS_DENIED).
	
	 *****************************************************************************/
	public String FSXMLGetP11JNIVersion()
	{
    if(sigmgr == null)
		{
			miError = FS_RTN_ACCESS_DENIED; 
			return "";
		}
    return CGP11Crypt.GetNativeVersion();
	}
	
	/**
	 * Returns the code from the last call, or FS_RTN_ACCESS_DENIED whenever a load was denied,
	 * whatever miError holds.
	 */
	public int GetErrorCode()
	{
    if(accessFlag)
    {
      return miError;
    } 
    else
    {
      return FS_RTN_ACCESS_DENIED;
    }
	} 
	
  ////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////// FSXMLCAPI_IFXSign
	////////////////////////////////////////////////////////////////////////////////
  public String FSXMLCAPI_IFXSign(String strXML, String strId, 
    String strSignedIds, String strSubject, int iFlags, int iKeyUsage)
	{    
		if(sigmgr == null)
		{
			miError = FS_RTN_ACCESS_DENIED; 
			return "";
		}
      
		String strSignature = sigmgr.FSXMLCAPI_IFXSign(strXML, strId, strSignedIds, strSubject, iFlags, iKeyUsage);
		// Copied right after the call so GetErrorCode reflects this signing.
		miError = sigmgr.getLastError();
		return strSignature;
	}
}
