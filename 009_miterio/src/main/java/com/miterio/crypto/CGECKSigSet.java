/*
 * Defines fixed string constants for element names, integer message codes with matching name
 * strings, and ID strings, while each instance holds the settings for one signature. Callers fill
 * an instance through its setters and read the values back through matching getters; the class
 * only stores values and does no checking or XML work itself. Values set as pairs, such as the
 * parent of the signatures with its ID, are replaced together. Nothing is synchronized, so an
 * instance shared between threads needs outside locking.
 */
package com.miterio.crypto;

public class CGECKSigSet
{
  /**
   * These are compile-time constants, so other classes that use them keep the old value until they
   * are recompiled.
   */
  public static final String strTagECheckInfo = "ECheckInfo";
  public static final String strTagPrevEndrsSig = "PrevEndrsSig";
  public static final String strTagTrnsfCheck = "TrnsfCheck";
  public static final String strTagDepCheck = "DepCheck";
  public static final String strTagTrnBckCheck = "TrnBckCheck";
  public static final String strTagCnclCheck = "CnclCheck";
  public static final String strTagWdlCheck = "WdlCheck";
  public static final String strTagDiscntCheck = "DiscntCheck";
  public static final String strTagCnclDiscntCheck = "CnclDiscntCheck";

  public static final String strTxSig = "TxSig";
  /**
   * Each _APPENDNODE string sits beside the tag with the same prefix and is linked to it only by
   * name; five of them, from PayingBkSig to VisaBkSig, share the value SignedCheck.
   */
  public static final String strTxSig_APPENDNODE = "TxInfo";
  public static final String strRqBkSig  = "RqBkSig";
  public static final String strRsBkSig  = "RsBkSig";
  public static final String strRqTCHSig = "RqTCHSig";
  public static final String strRsTCHSig = "RsTCHSig";
  
  public static final String strPayingBkSig  = "PayingBkSig";
  public static final String strPayingBkSig_APPENDNODE = "SignedCheck";  
  public static final String strDrwrSig  = "DrwrSig";
  public static final String strDrwrSigInfo  = "DrwrSigInfo";
  public static final String strDrwrSigInfo_APPENDNODE  = "SignedCheck";
  public static final String strAcptBkSig  = "AcptBkSig";
  public static final String strAcptBkSig_APPENDNODE  = "SignedCheck";
  public static final String strGrntBkSig = "GrntBkSig";
  public static final String strGrntBkSig_APPENDNODE = "SignedCheck";  
  public static final String strVisaBkSig = "VisaBkSig";
  public static final String strVisaBkSig_APPENDNODE = "SignedCheck";  
  
  public static final String strTrnsfSig = "TrnsfSig";
  public static final String strDepSig = "DepSig";
  public static final String strTrnBckSig = "TrnBckSig";
  public static final String strCnclSig = "CnclSig";
  public static final String strWdlBkSig = "WdlBkSig";
  public static final String strDiscntSig = "DiscntSig";
  public static final String strCnclDiscntSig = "CnclDiscntSig";
  
  public static final String strRtnBkDSgn = "RtnBkDSgn";
  public static final String strRtnCkMemoInfo = "RtnCkMemoInfo";
  public static final String strRtnCkMemo = "RtnCkMemo";
  /**
   * Same text as strRtnCkMemo but a separate constant, so changing one leaves the other as it was.
   */
  public static final String strRtnBkDSgn_APPENDNODE = "RtnCkMemo";
  public static final String strRtnTCHDSgn = "RtnTCHDSgn";
  public static final String strRtnCkMemoChg = "RtnCkMemoChg";
  public static final String strRtnTCHDSgn_APPENDNODE = "RtnCkMemoChg";  
  
  public static final String strChgFlds = "ChgFlds";
  
  /**
   * Message codes take the values 1 to 9 and 16 to 22, none repeated; each has a string constant
   * below with the same suffix, but nothing here maps one to the other.
   */
  public static final int FSECK_MSG_DepECheckRq =1;
  public static final int FSECK_MSG_ECheckEndrsRq1 =2;
  public static final int FSECK_MSG_ECheckEndrsRq2 =3;
  public static final int FSECK_MSG_ECheckTxRq =4;
  public static final int FSECK_MSG_ECheckSvcRq =5;
  public static final int FSECK_MSG_ECheckInqRq1 =6;
  public static final int FSECK_MSG_ECheckInqRq2 =7;
  public static final int FSECK_MSG_ECheckNtcRs =8;
  public static final int FSECK_MSG_ECheckNtcRq =9;
  public static final int FSECK_MSG_DepECheckRs =16;
  public static final int FSECK_MSG_ECheckEndrsRs1 =17;
  public static final int FSECK_MSG_ECheckEndrsRs2 =18;
  public static final int FSECK_MSG_ECheckTxRs =19;
  public static final int FSECK_MSG_ECheckSvcRs =20;
  public static final int FSECK_MSG_ECheckInqRs1 =21;
  public static final int FSECK_MSG_ECheckInqRs2 =22;  
  
  public static final String strFSECK_MSG_DepECheckRq = "DepECheckRq";
  public static final String strFSECK_MSG_ECheckEndrsRq1 = "ECheckEndrsRq1";
  public static final String strFSECK_MSG_ECheckEndrsRq2 = "ECheckEndrsRq2";
  public static final String strFSECK_MSG_ECheckTxRq = "ECheckTxRq";
  public static final String strFSECK_MSG_ECheckSvcRq = "ECheckSvcRq";
  public static final String strFSECK_MSG_ECheckInqRq1 = "ECheckInqRq1";
  public static final String strFSECK_MSG_ECheckInqRq2 = "ECheckInqRq2";
  public static final String strFSECK_MSG_ECheckNtcRs = "ECheckNtcRs";
  public static final String strFSECK_MSG_ECheckNtcRq = "ECheckNtcRq";
  public static final String strFSECK_MSG_DepECheckRs = "DepECheckRs";
  public static final String strFSECK_MSG_ECheckEndrsRs1 = "ECheckEndrsRs1";
  public static final String strFSECK_MSG_ECheckEndrsRs2 = "ECheckEndrsRs2";
  public static final String strFSECK_MSG_ECheckTxRs = "ECheckTxRs";
  public static final String strFSECK_MSG_ECheckSvcRs = "ECheckSvcRs";
  public static final String strFSECK_MSG_ECheckInqRs1 = "ECheckInqRs1";
  public static final String strFSECK_MSG_ECheckInqRs2 = "ECheckInqRs2";  

  /**
   * Unlike the constants above, these ID strings are not final, so any class can reassign them and
   * every user sees the new value.
   */
  public static String FSECK_ID_MSG = "messagesig";
  public static String FSECK_ID_SignedCheck = "signedcheck";
  public static String FSECK_ID_Check = "chk";
  public static String FSECK_ID_Account = "acct";
  public static String FSECK_ID_AcptBkInfo = "acptbkinfo";
  public static String FSECK_ID_GrntBkInfo = "grntbkinfo";
  public static String FSECK_ID_VisaBkInfo = "visabkinfo";
  public static String FSECK_ID_PayingBkSig = "paybksig";
  public static String FSECK_ID_DrwrSigInfo = "drwrsiginfo";
  public static String FSECK_ID_DrwrSig = "drwrsig";
  public static String FSECK_ID_PREFIX_COSIGN = "cosign";
  public static String FSECK_ID_PREFIX_COUNTERSIGN = "countersign";
  public static String FSECK_ID_AcptBkSig = "acptbksig";
  public static String FSECK_ID_GrntBkSig = "grntbksig";
  public static String FSECK_ID_VisaBkSig = "visabksig";  
  
  /**
   * The String fields and the array stay null until their setters run, and the getters then return
   * null.
   */
  private String sSelfMsgName;  
  private String sBeAppendTagName;
  private String sParentOfSigs;
  private String sParentIDOfSigs;
  private String sSigRootTagName;
  private String sSigRootTagID;
  private String sSigID;
  /**
   * Stored as given, not copied: later edits to the caller's array, or to the one getReferenceURIs
   * returns, change this instance.
   */
  private String sReferenceURIs[];
  private boolean bEnvelopedSignature = false;
  /**
   * Defaults to 0, which equals FSECK_SIGNTYPE_FIRSTSIGN, so an instance whose type is never set
   * reads as a first sign.
   */
  private int iSignatureType;

  public static final int FSECK_SIGNTYPE_FIRSTSIGN = 0;
  public static final int FSECK_SIGNTYPE_COSIGN = 1;
  public static final int FSECK_SIGNTYPE_COUNTERSIGN = 2;
  
  public void setMsgName(String strMsgName)
  {
    sSelfMsgName = strMsgName;
  }  
  public String getMsgName()
  {
    return sSelfMsgName;
  }
  /**
   * Protected, so only this package or a subclass can set the append tag; the same holds for
   * setParentOfSigs.
   */
  protected void setBeAppendTagName(String strTagName)
  {
    sBeAppendTagName = strTagName;
  }
  /**
   * Name and ID are written together; there is no setter for one alone.
   */
  protected void setParentOfSigs(String strTagName, String sID)
  {
    sParentOfSigs = strTagName;
    sParentIDOfSigs = sID;
  }
  
  public void setSigRoot(String sigRootTagName, String sigRootTagID)
  {
    sSigRootTagName = sigRootTagName;
    sSigRootTagID = sigRootTagID;
  }
  
  /**
   * Replaces both the signature ID and the URI array at once; passing null clears either.
   */
  public void setSigInfo(String sigID, String[] referenceURI)
  {
    sSigID = sigID;
    sReferenceURIs = referenceURI;
  }
  
  public void setEnvelopedSignature(boolean envelopedSignature)
  {
    bEnvelopedSignature = envelopedSignature;
  }
  
  /**
   * Takes any int without checking it against the three FSECK_SIGNTYPE values; 5, for example, is
   * stored and returned unchanged.
   */
  public void setSignaureType(int iSigType)
  {
    iSignatureType = iSigType;
  }  
  
  public boolean isEnvelopedSignature()
  {
    return bEnvelopedSignature;
  }
  
  public int getSignatureType()
  {
    return iSignatureType;
  }
  

  public String getBeAppendTagName()
  {
    return sBeAppendTagName;
  }

  public String getParentNameOfSigs()
  {
    return sParentOfSigs;
  }
  
  public String getParentIDOfSigs()
  {
    return sParentIDOfSigs;
  }
  
  public String getSigRootTagName()
  {
    return sSigRootTagName;
  }
  
  public String getSigRootTagID()
  {
    return sSigRootTagID;
  }
  
  public String getSigID()
  {
    return sSigID;
  }
  
  public String[] getReferenceURIs()
  {
    return sReferenceURIs;
  }
}
