/*
 * Stand-in for the makers' native libraries (card readers, smart cards, PKCS#11 tokens, the
 * certificate store), which are not here. Every native of a JNI class com.miterio.crypto.<CLASS>
 * only hands its call on to the static method of the same name of the Java class
 * stubs.jni.<CLASS> (the calling object first, then the arguments) and returns what it returns.
 *
 * A C file sets CLASS and includes this header; then one line per native:
 *     NATIVE(ret, Name, args...)            e.g. NATIVE(I, DetectCard, S)
 *     NATIVE_X(ret, JniName, Name, args...) when the JNI name differs from the Java name:
 *         underscores (GPKI_SignData -> GPKI_1SignData) or overloads (long name
 *         XDecodeObject__I_3BI).
 * Type letters: I int, J long, Z boolean, S String, B byte[], SA String[], SAA String[][],
 * V void (return only).
 */
#include <jni.h>
#include <stddef.h>

#define CT_I jint
#define CT_J jlong
#define CT_Z jboolean
#define CT_S jobject
#define CT_B jobject
#define CT_SA jobject
#define CT_SAA jobject
#define CT_V void

#define SG_I "I"
#define SG_J "J"
#define SG_Z "Z"
#define SG_S "Ljava/lang/String;"
#define SG_B "[B"
#define SG_SA "[Ljava/lang/String;"
#define SG_SAA "[[Ljava/lang/String;"
#define SG_V "V"

#define CALL_I Int
#define CALL_J Long
#define CALL_Z Boolean
#define CALL_S Object
#define CALL_B Object
#define CALL_SA Object
#define CALL_SAA Object
#define CALL_V Void

#define ZERO_I 0
#define ZERO_J 0
#define ZERO_Z 0
#define ZERO_S NULL
#define ZERO_B NULL
#define ZERO_SA NULL
#define ZERO_SAA NULL
#define ZERO_V (void)0

#define RET_I return
#define RET_J return
#define RET_Z return
#define RET_S return
#define RET_B return
#define RET_SA return
#define RET_SAA return
#define RET_V

#define CAT(a, b) CAT_(a, b)
#define CAT_(a, b) a##b
#define STR(a) STR_(a)
#define STR_(a) #a

#define NARG(...) NARG_(_, ##__VA_ARGS__, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0)
#define NARG_(_, a1, a2, a3, a4, a5, a6, a7, a8, a9, n, ...) n

#define P_0()
#define P_1(t1) , CT_##t1 a1
#define P_2(t1, t2) P_1(t1), CT_##t2 a2
#define P_3(t1, t2, t3) P_2(t1, t2), CT_##t3 a3
#define P_4(t1, t2, t3, t4) P_3(t1, t2, t3), CT_##t4 a4
#define P_5(t1, t2, t3, t4, t5) P_4(t1, t2, t3, t4), CT_##t5 a5
#define P_6(t1, t2, t3, t4, t5, t6) P_5(t1, t2, t3, t4, t5), CT_##t6 a6
#define P_7(t1, t2, t3, t4, t5, t6, t7) P_6(t1, t2, t3, t4, t5, t6), CT_##t7 a7
#define P_8(t1, t2, t3, t4, t5, t6, t7, t8) P_7(t1, t2, t3, t4, t5, t6, t7), CT_##t8 a8
#define P_9(t1, t2, t3, t4, t5, t6, t7, t8, t9) P_8(t1, t2, t3, t4, t5, t6, t7, t8), CT_##t9 a9

#define A_0()
#define A_1(t1) , a1
#define A_2(t1, t2) , a1, a2
#define A_3(t1, t2, t3) , a1, a2, a3
#define A_4(t1, t2, t3, t4) , a1, a2, a3, a4
#define A_5(t1, t2, t3, t4, t5) , a1, a2, a3, a4, a5
#define A_6(t1, t2, t3, t4, t5, t6) , a1, a2, a3, a4, a5, a6
#define A_7(t1, t2, t3, t4, t5, t6, t7) , a1, a2, a3, a4, a5, a6, a7
#define A_8(t1, t2, t3, t4, t5, t6, t7, t8) , a1, a2, a3, a4, a5, a6, a7, a8
#define A_9(t1, t2, t3, t4, t5, t6, t7, t8, t9) , a1, a2, a3, a4, a5, a6, a7, a8, a9

#define S_0()
#define S_1(t1) SG_##t1
#define S_2(t1, t2) S_1(t1) SG_##t2
#define S_3(t1, t2, t3) S_2(t1, t2) SG_##t3
#define S_4(t1, t2, t3, t4) S_3(t1, t2, t3) SG_##t4
#define S_5(t1, t2, t3, t4, t5) S_4(t1, t2, t3, t4) SG_##t5
#define S_6(t1, t2, t3, t4, t5, t6) S_5(t1, t2, t3, t4, t5) SG_##t6
#define S_7(t1, t2, t3, t4, t5, t6, t7) S_6(t1, t2, t3, t4, t5, t6) SG_##t7
#define S_8(t1, t2, t3, t4, t5, t6, t7, t8) S_7(t1, t2, t3, t4, t5, t6, t7) SG_##t8
#define S_9(t1, t2, t3, t4, t5, t6, t7, t8, t9) S_8(t1, t2, t3, t4, t5, t6, t7, t8) SG_##t9

#define PARAMS(...) CAT(P_, NARG(__VA_ARGS__))(__VA_ARGS__)
#define ARGS(...) CAT(A_, NARG(__VA_ARGS__))(__VA_ARGS__)
#define SIGS(...) CAT(S_, NARG(__VA_ARGS__))(__VA_ARGS__)

/* The stand-in's static method; a missing one leaves its Java error pending for the caller. */
static jmethodID stub_method(JNIEnv *env, const char *cls, const char *name, const char *sig,
                             jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

#define NATIVE_X(R, JNAME, NAME, ...) \
    JNIEXPORT CT_##R JNICALL CAT(Java_com_miterio_crypto_, CAT(CLASS, _##JNAME))( \
        JNIEnv *env, jobject self PARAMS(__VA_ARGS__)) { \
        jclass c; \
        jmethodID m = stub_method(env, "stubs/jni/" STR(CLASS), #NAME, \
            "(Ljava/lang/Object;" SIGS(__VA_ARGS__) ")" SG_##R, &c); \
        RET_##R (m == NULL ? ZERO_##R \
            : (*env)->CAT(CallStatic, CAT(CALL_##R, Method))(env, c, m, self ARGS(__VA_ARGS__))); \
    }
#define NATIVE(R, NAME, ...) NATIVE_X(R, NAME, NAME, ##__VA_ARGS__)
