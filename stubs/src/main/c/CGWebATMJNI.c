/* Stand-in natives of com.miterio.crypto.CGWebATMJNI (the WebATM card reader library): each one
   hands its call on to stubs.jni.CGWebATMJNI (see stubs.h). */
#define CLASS CGWebATMJNI
#include "stubs.h"

NATIVE(SA, GetReaderList)
NATIVE(I, ConnectCard, S)
NATIVE(I, DisconnectCard)
NATIVE(I, GetCardStatus)
NATIVE(I, setAdvReader, I)
NATIVE(Z, isAdvReaderJNI, S, S)
NATIVE(I, DetectAdvReader, S, S, I, I)
NATIVE(S, GenRandom)
NATIVE(I, VerifyPIN, S)
NATIVE(I, ChangePIN, S, S)
NATIVE(S, GetTAC, S, S, I)
NATIVE(S, GetTSN)
NATIVE(S, GetSN)
NATIVE(S, GetAccount, I)
NATIVE(I, SelectEF, S)
NATIVE(S, ReadRecord, I, I)
NATIVE(I, checkURL)
