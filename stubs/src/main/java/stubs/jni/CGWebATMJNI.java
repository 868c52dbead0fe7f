package stubs.jni;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the natives of com.miterio.crypto.CGWebATMJNI (the WebATM library, libCGWebATMJNI):
 * PC/SC card readers with a WebATM chip card in them, described by the card file
 * stubs/jni/webatm-card.properties. The readers and the card's presence are plain answers; the card checks
 * its PIN (three wrong tries lock it), keeps its transaction serial number and computes each TAC
 * as HMAC-SHA1 of that number and the transaction data under its TAC key. Every method takes the
 * calling CGWebATMJNI object first and sets its ErrorCode (0 on success) and isAdv fields.
 */
public final class CGWebATMJNI {
    static final int ERROR = 5001, INVALID_PARAM = 5005, BAD_INITCODE = 5907;
    static final int INVALID_STATUS = 13, ISO7816_ERROR = 21, FILE_NOT_FOUND = 22;
    static final int PIN_ERROR = 30, PIN_LOCK = 31, PIN_WRONGLENGTH = 32, PIN_WRONGFORMAT = 33;
    /** PC/SC SCARD_E_UNKNOWN_READER */
    static final int SCARD_E_UNKNOWN_READER = 0x80100009;

    private static final Properties card = new Properties();
    private static List<String> readers, pinpads;
    private static String pin;
    private static int wrongPins;
    private static long tsn;
    private static String connected, selectedEF;

    static {
        try (InputStream in = CGWebATMJNI.class.getResourceAsStream("webatm-card.properties")) {
            card.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        readers = Arrays.asList(card.getProperty("readers").split(";"));
        pinpads = Arrays.asList(card.getProperty("pinpad.readers").split(";"));
        pin = card.getProperty("pin");
        tsn = Long.parseLong(card.getProperty("tsn"));
    }

    private static <T> T done(Object self, int code, T result) {
        Native.error(self, code);
        return result;
    }

    private static int done(Object self, int code) {
        return Native.error(self, code);
    }

    public static String[] GetReaderList(Object self) {
        return done(self, 0, readers.toArray(new String[0]));
    }

    public static int ConnectCard(Object self, String reader) {
        if (!readers.contains(reader))
            return done(self, SCARD_E_UNKNOWN_READER);
        connected = reader;
        return done(self, 0);
    }

    public static int DisconnectCard(Object self) {
        connected = null;
        selectedEF = null;
        return done(self, 0);
    }

    public static int GetCardStatus(Object self) {
        return done(self, connected == null ? INVALID_STATUS : 0);
    }

    public static int setAdvReader(Object self, int mode) {
        return done(self, 0);
    }

    /** Whether a PIN-pad reader is in use: the one named by either argument, else the connected one. */
    public static boolean isAdvReaderJNI(Object self, String a, String b) {
        String reader = readers.contains(a) ? a : readers.contains(b) ? b : connected;
        if (reader == null)
            return done(self, INVALID_STATUS, false);
        boolean adv = pinpads.contains(reader);
        Native.set(self, "isAdv", adv ? 1 : 0);
        return done(self, 0, adv);
    }

    public static int DetectAdvReader(Object self, String reader, String card, int flags, int timeout) {
        String r = readers.contains(reader) ? reader : connected != null ? connected : readers.get(0);
        Native.set(self, "isAdv", pinpads.contains(r) ? 1 : 0);
        return done(self, 0);
    }

    public static String GenRandom(Object self) {
        if (connected == null)
            return done(self, INVALID_STATUS, null);
        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        return done(self, 0, Pki.hex(r));
    }

    /** An empty PIN is keyed in on the PIN-pad reader: the stand-in takes it from stubs.webatm.padpin. */
    private static int checkPin(String given) {
        if (connected == null)
            return INVALID_STATUS;
        if (given == null || given.length() == 0) {
            if (!pinpads.contains(connected))
                return PIN_WRONGLENGTH;
            given = System.getProperty("stubs.webatm.padpin", card.getProperty("pad.pin"));
        }
        if (given.length() < 6 || given.length() > 12)
            return PIN_WRONGLENGTH;
        if (wrongPins >= 3)
            return PIN_LOCK;
        if (!given.equals(pin))
            return ++wrongPins >= 3 ? PIN_LOCK : PIN_ERROR;
        wrongPins = 0;
        return 0;
    }

    public static int VerifyPIN(Object self, String given) {
        return done(self, checkPin(given));
    }

    public static int ChangePIN(Object self, String oldPin, String newPin) {
        int rc = checkPin(oldPin);
        if (rc == 0 && (newPin.length() < 6 || newPin.length() > 12))
            rc = PIN_WRONGLENGTH;
        else if (rc == 0 && !newPin.matches("[0-9]+"))
            rc = PIN_WRONGFORMAT;
        else if (rc == 0)
            pin = newPin;
        return done(self, rc);
    }

    /** The card checks the PIN, counts the transaction and signs "TSN + data" with its TAC key. */
    public static String GetTAC(Object self, String givenPin, String data, int padFlag) {
        int rc = checkPin(givenPin);
        if (rc != 0)
            return done(self, rc, null);
        if (data == null || data.length() == 0)
            return done(self, INVALID_PARAM, null);
        try {
            tsn++;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Pki.unhex(card.getProperty("tac.key")), "HmacSHA1"));
            return done(self, 0, Pki.hex(mac.doFinal((tsn() + data).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return done(self, ERROR, null);
        }
    }

    private static String tsn() {
        return String.format("%08d", tsn);
    }

    public static String GetTSN(Object self) {
        return done(self, 0, tsn());
    }

    public static String GetSN(Object self) {
        if (connected == null)
            return done(self, INVALID_STATUS, null);
        return done(self, 0, card.getProperty("sn"));
    }

    public static String GetAccount(Object self, int index) {
        if (connected == null)
            return done(self, INVALID_STATUS, null);
        String[] accounts = card.getProperty("accounts").split(";");
        if (index < 0 || index >= accounts.length)
            return done(self, INVALID_PARAM, null);
        return done(self, 0, accounts[index]);
    }

    public static int SelectEF(Object self, String ef) {
        if (connected == null)
            return done(self, INVALID_STATUS);
        if (ef == null || card.getProperty("ef." + ef + ".1") == null)
            return done(self, FILE_NOT_FOUND);
        selectedEF = ef;
        return done(self, 0);
    }

    /** Record n of the selected EF, in hex, cut to maxLen bytes when maxLen > 0. */
    public static String ReadRecord(Object self, int n, int maxLen) {
        if (selectedEF == null)
            return done(self, FILE_NOT_FOUND, null);
        String rec = card.getProperty("ef." + selectedEF + "." + n);
        if (rec == null)
            return done(self, ISO7816_ERROR, null);
        if (maxLen > 0 && rec.length() > 2 * maxLen)
            rec = rec.substring(0, 2 * maxLen);
        return done(self, 0, rec);
    }

    /** The library's own check of the page it runs in: the stand-in knows no page, so it refuses. */
    public static int checkURL(Object self) {
        return done(self, BAD_INITCODE);
    }

    private CGWebATMJNI() {
    }
}
