/* Stand-in natives of com.miterio.crypto.CGCAPIJNI (the certificate-store library): each one hands
   its call on to stubs.jni.CGCAPIJNI (see stubs.h). */
#define CLASS CGCAPIJNI
#include "stubs.h"

NATIVE(S, GetNativeVersion)
NATIVE(S, GetUserCertificate, S, S, I, I)
NATIVE(B, CertGetSerialNumber, S, I)
NATIVE(B, CAPIPureSign, S, S, I, I, B, I)
