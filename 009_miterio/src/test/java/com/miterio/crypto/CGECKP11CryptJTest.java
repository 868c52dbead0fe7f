/*
 * Signs the CHECK document with each e-cheque signature method of CGECKP11CryptJ and verifies each
 * signature against a store from the token session. Most signed results are fed into the next
 * call. Every XNew method returns signed XML or null, and signed() turns a null into a failure
 * that shows getECheckErrorMessage. The second test also rebuilds the document with string edits,
 * moving an earlier transfer signature into an endorsement before signing again.
 */
package com.miterio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** CGECKP11CryptJ with the token: each e-cheque signature made on a cheque in the order a cheque collects them, then verified. */
class CGECKP11CryptJTest {
    /**
     * Every part the tests sign carries an id attribute. The account number 9 is the value later
     * changed to 8 so that verification fails.
     */
    static final String CHECK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ECheck><ECheckInfo><SignedCheck id=\"signedcheck\">"
                    + "<Check id=\"chk\"><Num>1</Num></Check><Account id=\"acct\"><No>9</No></Account><AcptBkInfo id=\"acptbkinfo\"/>"
                    + "<GrntBkInfo id=\"grntbkinfo\"/><VisaBkInfo id=\"visabkinfo\"/></SignedCheck></ECheckInfo><TxInfo>"
                    + "<TrnsfCheck id=\"trnsf\"/><DepCheck id=\"dep\"/><TrnBckCheck id=\"trnbck\"/><CnclCheck id=\"cncl\"/>"
                    + "<WdlCheck id=\"wdl\"/><DiscntCheck id=\"discnt\"/><CnclDiscntCheck id=\"cncldiscnt\"/></TxInfo>"
                    + "<RtnCkMemoInfo><RtnCkMemo id=\"memo\"/></RtnCkMemoInfo><RtnCkMemoChg><ChgFlds id=\"chg\"/></RtnCkMemoChg></ECheck>";
    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * TokenSession and store handle.
     */
    final TokenSession token = new TokenSession();
    final CGECKP11CryptJ eck = new CGECKP11CryptJ();
    final long k = token.key;
    final long c = token.cert;
    final long store = token.store();

    String signed(String xml) {
        // The message is fetched before the assertion runs, so it shows the error left by the call
        // that produced xml.
        assertNotNull(xml, eck.getECheckErrorMessage());
        return xml;
    }

    @Test
    void chequeSignatures() {
        String x = signed(eck.CGECKP11CryptJ_XNewPayingBkSig(CHECK, k, c, store, 0, 0x80));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyPayingBkSig(store, x, "CN=Stand-in Signer", 3, 0x80, null));
        // Changing the account number after signing must give 7707.
        assertEquals(7707, eck.CGECKP11CryptJ_VerifyPayingBkSig(store, x.replace("<No>9<", "<No>8<"), null, 3, 0, null));
        // Each drawer signature is added to the output of the previous one, so x gathers all
        // three.
        x = signed(eck.CGECKP11CryptJ_XNewDrwrSig(0, x, k, c, 0, 0, 0));
        x = signed(eck.CGECKP11CryptJ_XNewDrwrSig(1, x, k, c, 0, 0, 0));
        x = signed(eck.CGECKP11CryptJ_XNewDrwrSig(2, x, k, c, 0, 0, 0));
        assertEquals(1, eck.CGECKP11CryptJ_CountDrwrSig(1, x));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyDrwrSig(0, 0, store, x, null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyDrwrSig(1, 0, store, x, null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyAllDrwrSigs(store, x, null, 3, 0, null));
        x = signed(eck.CGECKP11CryptJ_XNewAcptBkSig(x, k, c, 0, 0, 0));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyAcptBkSig(store, x, null, 3, 0, null));
        x = signed(eck.CGECKP11CryptJ_XNewGrntBkSig(x, k, c, 0, 0, 0));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyGrntBkSig(store, x, null, 3, 0, null));
        // The visa bank signature takes a key file, the SSXML certificate and the PIN instead of
        // the token's key and certificate handles.
        x = signed(eck.FSECKCryptJ_XNewVisaBkSig(x, TokenSession.file("signer.key"), token.cert("SSXML"), TokenSession.PIN, 0, 0, 0));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyVisaBkSig(store, x, null, 3, 0, null));
        // The return signatures are made on copies and verified directly; x itself is not
        // reassigned.
        assertEquals(0, eck.CGECKP11CryptJ_VerifyRtnBkDSgn(store, signed(eck.CGECKP11CryptJ_XNewRtnBkDSgn(x, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyRtnTCHDSgn(store, signed(eck.CGECKP11CryptJ_XNewRtnTCHDSgn(x, k, c, 0, 0, 0)), null, 3, 0, null));
    }

    @Test
    void transactionSignatures() {
        assertEquals(0, eck.CGECKP11CryptJ_VerifyDepSig(store, signed(eck.CGECKP11CryptJ_XNewDepSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyTrnBckSig(store, signed(eck.CGECKP11CryptJ_XNewTrnBckSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyCnclSig(store, signed(eck.CGECKP11CryptJ_XNewCnclSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyWdlBkSig(store, signed(eck.CGECKP11CryptJ_XNewWdlBkSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyDiscntSig(store, signed(eck.CGECKP11CryptJ_XNewDiscntSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyCnclDiscntSig(store, signed(eck.CGECKP11CryptJ_XNewCnclDiscntSig(CHECK, k, c, 0, 0, 0)), null, 3, 0, null));

        // An endorsement moves the earlier transfer's signature into ECheckInfo; the next transfer signs it too.
        String x = signed(eck.CGECKP11CryptJ_XNewTrnsfSig(CHECK, k, c, 0, 0, 0));
        assertEquals(0, eck.CGECKP11CryptJ_VerifyTrnsfSig(store, x, null, 3, 0, null));
        // With (?s) the dots also match line breaks, and replacing the whole match with $1 leaves
        // only the TxSig element.
        String txSig = x.replaceAll("(?s).*(<TxSig>.*</TxSig>).*", "$1");
        // Removes the TxSig from its place, puts it inside a new PrevEndrsSig after SignedCheck,
        // and adds a second TrnsfCheck with id trnsf2 at the start of TxInfo.
        x = x.replace(txSig, "").replace("</SignedCheck>", "</SignedCheck><PrevEndrsSig id=\"prev\">" + txSig + "</PrevEndrsSig>")
                        .replace("<TxInfo>", "<TxInfo><TrnsfCheck id=\"trnsf2\"/>");
        assertEquals(0, eck.CGECKP11CryptJ_VerifyPrevEndrsSig(store, x, null, 3, 0, null), eck.getECheckErrorMessage());
        x = signed(eck.CGECKP11CryptJ_XNewTrnsfSig(x, k, c, 0, 0, 0));
        // The reference list read back after the second transfer signature is expected to hold
        // three URIs.
        assertEquals(3, eck.getECheckNowReferenceURI().length);
        assertEquals(0, eck.CGECKP11CryptJ_VerifyTrnsfSig(store, x, null, 3, 0, null));

        // The message signature uses its own document whose root has id messagesig, and the same
        // value 1 goes to both the sign and verify calls.
        String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DepECheckRq id=\"messagesig\"><Amt>1</Amt></DepECheckRq>";
        assertEquals(0, eck.CGECKP11CryptJ_VerifyMsgSig(store, 1, signed(eck.CGECKP11CryptJ_XNewMsgSig(msg, 1, k, c, 0, 0, 0)), null, 3, 0, null));
    }
}
