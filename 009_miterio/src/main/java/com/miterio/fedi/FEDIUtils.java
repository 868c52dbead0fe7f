/*
 * Text utilities for FEDI messages, whose segments are tagged UNH, UNT, UNZ or the security tags
 * USH, USA, USC, UST and USR and end with an apostrophe, with '?' escaping a literal one. A
 * message is checked or split first. Placeholder security segments are then inserted after the UNH
 * segment and before UNT, or stripped again. getFEDIReplacededPlainData rewrites the USH, USA and
 * USC contents with real values, getFEDIToBeSignedData cuts out the span to sign, and
 * fillFEDIRawSignature puts the signature into USR. Everything is static and holds no state; most
 * methods work by indexOf and substring.
 */
package com.miterio.fedi;

import com.lanmenex.util.codec.DigestUtils;

import java.util.Hashtable;

public class FEDIUtils {

	/**
	 * Works in two passes. The first counts UNZ segments that have a closing apostrophe. The
	 * second cuts that many pieces, each running from the end of the previous piece through the
	 * apostrophe closing its UNZ segment. Example: A'UNZ+1+X'B'UNZ+1+Y'C gives A'UNZ+1+X' and
	 * B'UNZ+1+Y', and the trailing C is dropped. Returns null, not an empty array, when no UNZ
	 * segment is found.
	 */
	public static String[] parseMultiFEDIMsg(String sFEDIMsg) {
		String[] sMultiMsg = null;
		int iUNZCount = 0;
		String sTmp = sFEDIMsg;

		while (true) {
			int iUNZIndex = sTmp.indexOf("'UNZ+");
			if (iUNZIndex < 0) {
				break;
			}
			int iUNEIndex = sTmp.indexOf('\'', iUNZIndex + 1);
			if (iUNEIndex < 0) {
				break;
			}

			// The kept string starts at the closing apostrophe, so that apostrophe can open the
			// next 'UNZ+ match.
			sTmp = sTmp.substring(iUNEIndex);
			iUNZCount++;
		}

		sTmp = sFEDIMsg;
		if (iUNZCount > 0) {
			sMultiMsg = new String[iUNZCount];
			for (int i = 0; i < iUNZCount; i++) {
				int iUNEIndex = sTmp.indexOf('\'',
						sTmp.indexOf("'UNZ+") + 1);
				sMultiMsg[i] = sTmp.substring(0, iUNEIndex + 1);
				sTmp = sTmp.substring(iUNEIndex + 1);
			}
		}

		return sMultiMsg;
	}

	public static byte[] getFEDICertDigest(byte[] aCert) {
		if (aCert == null) {
			return null;
		}
		// Null input gives null; otherwise the digest comes from DigestUtils.sha over the whole
		// certificate bytes.
		return DigestUtils.sha(aCert);

	}

	public static boolean isFEDIMessage(String sData) {
		if (sData == null || sData.length() < 5) {
			return false;
		}

		// A shape check only: any string of five or more characters containing '+', ':' and an
		// apostrophe passes.
		if (sData.indexOf("+") != -1 && sData.indexOf(":") != -1 && sData.indexOf("'") != -1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Check is the FEDI message need auto inserts the 'USH+94W+' segment.
	 * sData must be FEDI message
	 */
	public static boolean isAutoInsertUSSegment(String sData) {
		if (sData == null || sData.length() < 5) {
			return false;
		}

		// if doesn't have signature part, return true
		if (sData.indexOf("'USH+") == -1) {
			return true;
		}

		return false;
	}

	/**
	 * check is the FEDI message need sign in filter.
	 * 
	 * @param sData:
	 *            FEDI message
	 * @param hsBatchNo :
	 *            list of Batch Number. if message contains Batch Number, sign in filter is needed, return true.
	 *            Otherwise return false
	 * @return true: need; false : doesn't need
	 */
	public static boolean isNeedSignInFilter(String sData, Hashtable hsBatchNo) {
		// The batch number is the text between the first '+' after the 'UNH+ tag and the next
		// apostrophe; for 'UNH+0001+BATCH7' it is BATCH7. Any exception, such as a null message or
		// table or a bad substring range, counts as needing sign-in.
		try {

			int iUNHIndex = sData.indexOf("'UNH+");

			iUNHIndex = iUNHIndex + 5;
			int iTmp = 0;

			iTmp = sData.indexOf("'", iUNHIndex);

			if (hsBatchNo.containsKey(sData.substring(sData.indexOf("+",
					iUNHIndex) + 1, iTmp))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Check is the FEDI message need an ACK.
	 * 
	 * @param sData:
	 *            FEDI message
	 * @param hsBatchNo :
	 *            list of Batch Number and according ACK operation. 
	 *        It uses the part of string <code>ACKREQ=NO</code> to identify batch number which doesn't need. 
	 *        If the entry of the message's Batch Number contains it, return false.
	 * @return false if the entry contains ACKREQ=NO, otherwise true
	 */
	public static boolean isNeedACK(String sData, Hashtable hsBatchNo) {

		try {

			int iUNHIndex = sData.indexOf("'UNH+");
			iUNHIndex = iUNHIndex + 5;
			int iTmp = 0;

			iTmp = sData.indexOf("'", iUNHIndex);

			String stemp = sData.substring(sData.indexOf("+", iUNHIndex) + 1,
					iTmp);
			// A batch number missing from the table gives null here, the indexOf below throws, and
			// the catch answers true. So an ACK is skipped only for a listed batch whose entry
			// contains ACKREQ=NO.
			String sACK = (String) hsBatchNo.get(stemp);

			int iACK = sACK.indexOf("ACKREQ=NO");

			if (iACK < 0) // no ACKREQ=NO in the entry
			{
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Auto remove the FEDI security segments from 'USH+ through the second
	 * 'USA+, and the 'UST+ and 'USR+ segments.
	 */

	public static String doAutoRemoveUSSegment(String sInputFEDI) {
		// 'USH+94W+1+01+0+2+2+1++++1:20050331:155648'USA+1:::6:1'USC+5001089

		int iSubStringStartPos = sInputFEDI.indexOf("'USH+");
		if (iSubStringStartPos < 0)
			return sInputFEDI;

		// Deletion starts after the apostrophe before USH, so that apostrophe stays and still
		// closes the preceding segment.
		iSubStringStartPos++;

		int iSubStringEndPos = sInputFEDI.indexOf("'USA+");
		if (iSubStringEndPos < 0)
			return sInputFEDI;

		// Searching again from just past the first match finds the second 'USA+, which ends the
		// USH to USA block.
		iSubStringEndPos = sInputFEDI.indexOf("'USA+", iSubStringEndPos + 3);
		if (iSubStringEndPos < 0)
			return sInputFEDI;

		iSubStringEndPos = sInputFEDI.indexOf("'", iSubStringEndPos + 2);
		if (iSubStringEndPos < 0)
			return sInputFEDI;
		iSubStringEndPos++; // for '

		// check if have \r, \n after USA
		if (sInputFEDI.charAt(iSubStringEndPos) == '\r'
				|| sInputFEDI.charAt(iSubStringEndPos) == '\n')
			iSubStringEndPos++;
		// A second check lets a CR LF pair after the segment be removed as well.
		if (sInputFEDI.charAt(iSubStringEndPos) == '\r'
				|| sInputFEDI.charAt(iSubStringEndPos) == '\n')
			iSubStringEndPos++;

		// USH-USA segments are skipped, now get position of the UST segment.

		StringBuffer sbTmpString = new StringBuffer(sInputFEDI);
		sbTmpString.delete(iSubStringStartPos, iSubStringEndPos);

		String sTmpFEDI = sbTmpString.toString();

		// The UST to USR block is searched in the string with the USH to USA block already
		// removed, and the USR must come after the UST.
		iSubStringStartPos = sTmpFEDI.indexOf("'UST+");
		iSubStringStartPos++;
		int iUSRPos = sTmpFEDI.indexOf("'USR+", iSubStringStartPos);
		iUSRPos++;
		iSubStringEndPos = sTmpFEDI.indexOf("'", iUSRPos + 2);
		// On this failure the original input is returned, not the string with the USH to USA block
		// already removed.
		if (iSubStringEndPos < 0)
			return sInputFEDI;

		iSubStringEndPos++;

		// check if have \r, \n after USR
		if (sTmpFEDI.charAt(iSubStringEndPos) == '\r'
				|| sTmpFEDI.charAt(iSubStringEndPos) == '\n')
			iSubStringEndPos++;
		if (sTmpFEDI.charAt(iSubStringEndPos) == '\r'
				|| sTmpFEDI.charAt(iSubStringEndPos) == '\n')
			iSubStringEndPos++;

		sbTmpString = new StringBuffer(sTmpFEDI);
		sbTmpString.delete(iSubStringStartPos, iSubStringEndPos);

		return sbTmpString.toString();
	}

	/**
	 * Auto insert dummy FEDI security segments 'USH+94W+...'USA+6:::10:1'
	 * after the UNH segment, and 'UST+01'USR+ ' before the UNT segment.
	 */

	public static String doAutoInsertUSSegment(String sInputFEDI,boolean bSBSCA) {
		String sTmp;
		String sAfterUNH;
		String sOutput, sUSTAndUSR;
		int iPos;
		iPos = sInputFEDI.indexOf("'UNH+");
		iPos += 5;
		sTmp = sInputFEDI.substring(iPos);
		iPos = sTmp.indexOf("'");
		sAfterUNH = sTmp.substring(iPos + 1);
		// The head is everything through the apostrophe ending the UNH segment, located as the
		// start of the remainder.
		sOutput = sInputFEDI.substring(0, sInputFEDI.indexOf(sAfterUNH));

		// The fifth USH element is 2 when bSBSCA is set and 1 otherwise. The remaining values are
		// fixed placeholders, parts of which getFEDIReplacededPlainData later overwrites.
		String USSTGY = "2";
		if (!bSBSCA)
			USSTGY = "1";
		String dummyUS = "USH+94W+1+01+1+" + USSTGY
				+ "+2+2+1++++1:20050331:155648" + "'"
				+ "USA+1:::6:1" + "'"
				+ "USC+50010891+3:::::B00000000007SAMPLEFI:037202090000SAMPLEFI"
				+ "'" + "USA+6:::10:1"
				+ "'";
		sOutput += dummyUS;
		sOutput = sOutput + sAfterUNH;

		iPos = sOutput.indexOf("'UNT+");
		// The cut falls just after the apostrophe before UNT, so the new UST and USR segments sit
		// directly in front of UNT.
		iPos += 1;
		sTmp = sOutput.substring(iPos);
		sOutput = sOutput.substring(0, iPos);
		// USR holds a single space as a placeholder; getFEDIReplacededPlainData trims it and
		// fillFEDIRawSignature overwrites it.
		sUSTAndUSR = "UST+" + "01"
				+ "'";
		sUSTAndUSR += "USR+" + " "
				+ "'";

		sOutput += sUSTAndUSR;
		sOutput += sTmp;

		return sOutput;

	}

	/**
	 * Returns the index of the n-th occurrence of ch counted from the end, by cutting the string
	 * at each last occurrence. Example: a:b:c:d with n=2 cuts at 5, then finds 3. n must not
	 * exceed the number of occurrences, or substring(0, -1) throws.
	 */
	static int getLastOccurIndex(String strInput, String ch, int n) {
		int pos = 0;
		for (int i = 0; i < n; i++) {
			pos = strInput.lastIndexOf(ch);
			strInput = strInput.substring(0, pos);
		}
		return pos;
	}

	/**
	 * Returns the index of the n-th occurrence of ch counted from the start. The search begins at
	 * index 1, so a match at index 0 is never counted. Example: USC+5+3 with + and n=2 finds 3,
	 * then 5.
	 */
	static int getPrefixOccurIndex(String strInput, String ch, int n) {
		int pos = 0;
		for (int i = 0; i < n; i++) {
			pos = strInput.indexOf(ch, pos + 1);
		}

		return pos;
	}

	/**
	 * Keeps everything before the second-last ':' and appends customerID and pinBlock as the last
	 * two components, so ...+1:A:B becomes ...+1:customerID:pinBlock.
	 */
	public static String replaceUSH(String USHinput, String customerID,
			String pinBlock) {
		String USHtmp = customerID + ":" + pinBlock;
		USHtmp = USHinput.substring(0, getLastOccurIndex(USHinput,
				":", 2))
				+ ':' + USHtmp;
		return USHtmp;
	}

	/**
	 * The input segment is not read; a fixed USA segment is returned: 6 when isExt, else 48 when
	 * lenofData exceeds 1024, else 8. With the default of 1024 from the shorter overloads, a
	 * non-extended call gets 8.
	 */
	public static String replaceUSA(String USAinput, boolean isExt,
			int lenofData) {
		String USAtmp = "USA+1:::8:1";
		if (isExt) {
			USAtmp = "USA+1:::6:1";
		} else {
			// data length over 1024
			if (lenofData > 1024)
				USAtmp = "USA+1:::48:1";
		}
		return USAtmp;
	}

	/**
	 * The input segment is not read. In the extended case the template keeps its part from the
	 * second '+', takes customerID as its first element and has its last two ':' components
	 * replaced, giving USC+customerID+3:::::AESUKdata:AESKtypekey. Otherwise the key comes first
	 * and then AESUKdata. A key longer than 35 characters is split after 35 with ':', which
	 * removes the empty component between the key and AESUKdata.
	 */
	public static String replaceUSC(String USCinput, String customerID,
			String AESUKdata, String AESKtypekey, boolean isExt) {
		String USCtmp;
		if (isExt) {
			USCtmp = "USC+50010891+3:::::B00000000007SAMPLEFI:037202090000SAMPLEFI";
			USCtmp = USCtmp.substring(getPrefixOccurIndex(USCtmp,
					"+", 2), USCtmp.length());
			USCtmp = "USC+" + customerID + USCtmp;
			USCtmp = USCtmp.substring(0, getLastOccurIndex(USCtmp,
					":", 2));
			USCtmp = USCtmp + ':' + AESUKdata + ':' + AESKtypekey;
		} else {
			if (AESKtypekey.length() <= 35) {
				USCtmp = "USC+" + customerID
						+ "+3:::::" + AESKtypekey
						+ "::" + AESUKdata;
			} else {
				USCtmp = "USC+"
						+ customerID
						+ "+3:::::"
						+ AESKtypekey.substring(0,
								35)
						+ ":"
						+ AESKtypekey
								.substring(35,
										AESKtypekey.length())
						+ ":" + AESUKdata;
			}
		}
		return USCtmp;
	}

	public static String getFEDIReplacededPlainData(String sInputFEDI,
			String customerID, String pinBlock, String AESUKdata,
			String AESKtypekey, String version, boolean isExt, boolean isNew) {
		return getFEDIReplacededPlainData(sInputFEDI, customerID, pinBlock,
				AESUKdata, AESKtypekey, version, isExt, isNew, false,
				1024);
	}

	public static String getFEDIReplacededPlainData(String sInputFEDI,
			String customerID, String pinBlock, String AESUKdata,
			String AESKtypekey, String version, boolean isExt, boolean isNew,
			boolean isHashFirst) {
		return getFEDIReplacededPlainData(sInputFEDI, customerID, pinBlock,
				AESUKdata, AESKtypekey, version, isExt, isNew, isHashFirst,
				1024);
	}

	public static String getFEDIReplacededPlainData(String sInputFEDI,
			String customerID, String pinBlock, String AESUKdata,
			String AESKtypekey, String version, boolean isExt, boolean isNew,
			boolean isHashFirst, int lenofData) {

		// Each start index points at a segment tag, one past its leading apostrophe, and each end
		// index at its closing apostrophe, so the pieces spliced back between them keep every
		// apostrophe. Segments are searched in the order USH, USA, USC, UST, USR, each after the
		// end of the previous one.
		int USHstartPos = sInputFEDI.indexOf("'USH+") + 1;
		int USHendPos = sInputFEDI.indexOf('\'',
				USHstartPos);
		String USHdata = sInputFEDI.substring(USHstartPos, USHendPos);
		USHdata = FEDIUtils.replaceUSH(USHdata, customerID, pinBlock);

		int USAstartPos = sInputFEDI.indexOf("'USA+",
				USHendPos) + 1;
		int USAendPos = sInputFEDI.indexOf('\'',
				USAstartPos);
		String USAdata = sInputFEDI.substring(USAstartPos, USAendPos);
		USAdata = FEDIUtils.replaceUSA(USAdata, isExt, lenofData);

		int USCstartPos = sInputFEDI.indexOf("'USC+",
				USAendPos) + 1;
		int USCendPos = sInputFEDI.indexOf('\'',
				USCstartPos);
		String USCdata = sInputFEDI.substring(USCstartPos, USCendPos);
		USCdata = FEDIUtils.replaceUSC(USCdata, customerID, AESUKdata,
				AESKtypekey, isExt);

		int USTstartPos = sInputFEDI.indexOf("'UST+",
				USCendPos) + 1;
		int USTendPos = sInputFEDI.indexOf('\'',
				USTstartPos);
		// UST and USR are only trimmed, which turns the placeholder "USR+ " into "USR+".
		String USTdata = sInputFEDI.substring(USTstartPos, USTendPos).trim();

		int USRstartPos = sInputFEDI.indexOf("'USR+",
				USTendPos) + 1;
		int USRendPos = sInputFEDI.indexOf('\'',
				USRstartPos);
		String USRdata = sInputFEDI.substring(USRstartPos, USRendPos).trim();

		return sInputFEDI.substring(0, USHstartPos) + USHdata
				+ sInputFEDI.substring(USHendPos, USAstartPos) + USAdata
				+ sInputFEDI.substring(USAendPos, USCstartPos) + USCdata
				+ sInputFEDI.substring(USCendPos, USTstartPos) + USTdata
				+ sInputFEDI.substring(USTendPos, USRstartPos) + USRdata
				+ sInputFEDI.substring(USRendPos);
	}

	public static String getFEDIToBeSignedData(String sInputFEDI, boolean isExt) {
		// The signed span runs from the USH tag through the apostrophe just before UST, covering
		// all security header segments and everything else up to UST.
		int sigEndPos = sInputFEDI.indexOf("'UST+") + 1;
		int sigStartPos = sInputFEDI.indexOf("'USH+") + 1;
		return sInputFEDI.substring(sigStartPos, sigEndPos);
	}

	public static String fillFEDIRawSignature(String sInputFEDI,
			String sRawSign, boolean isAnnontity) {
		int USRstartPos = sInputFEDI.indexOf("'USR+") + 1;
		int USRendPos = sInputFEDI.indexOf('\'', USRstartPos);

		// Signatures over 256 characters get a ':' after character 256, splitting them into two
		// components; 300 characters become 256, ':', then 44.
		if (sRawSign.length() > 256) {
			sRawSign = sRawSign.substring(0, 256)
					+ ":"
					+ sRawSign.substring(256, sRawSign.length());
		}
		String USRtmp = "USR+" + sRawSign;

		return sInputFEDI.substring(0, USRstartPos) + USRtmp
				+ sInputFEDI.substring(USRendPos);
	}

	public static String fillFEDILineNumber(String sInputFEDI) {
		int lineNum = 1;
		// Counting starts at the N of UNH and then moves from apostrophe to apostrophe. Each
		// apostrophe before the UNT tag that is not escaped by '?' adds one to the initial 1,
		// which stands for UNT itself. Example: 'UNH+1+X'BGM+A'UNT+0+1' counts 3 and becomes
		// ...'UNT+3+1'.
		int UNHstartPos = sInputFEDI.indexOf("'UNH+") + 2;
		int UNHendPos = sInputFEDI.indexOf("'UNT+", UNHstartPos) + 1;
		// These positions bound the first data element of the UNT segment, from after the '+'
		// following its tag up to the next '+'.
		int UNZstartPos = sInputFEDI.indexOf('+', UNHendPos) + 1;
		int UNZendPos = sInputFEDI.indexOf('+', UNZstartPos);

		while (UNHstartPos < UNHendPos) {
			if (UNHstartPos >= 0) {
				if (sInputFEDI.charAt(UNHstartPos) == '\''
						&& sInputFEDI.charAt(UNHstartPos - 1) != '?')
					++lineNum;
				UNHstartPos = sInputFEDI.indexOf('\'', UNHstartPos + 1);
			} else {
				break;
			}
		}
		return sInputFEDI.substring(0, UNZstartPos) + lineNum
				+ sInputFEDI.substring(UNZendPos);
	}
}
