/*
 * Stand-in for the native licence library "reg" (libreg.so) that com.rentevio.reg.Reg loads.
 * The real library checks a registration code against the licence server; this one answers
 * as for a device that was never registered: no key is accepted and nothing is bypassed.
 */
#include <jni.h>

#define STATE_UNAUTHORIZED (-1)

JNIEXPORT jint JNICALL Java_com_rentevio_reg_Reg_checkEnv(JNIEnv *env, jclass cls, jobject context) {
    return STATE_UNAUTHORIZED;
}

JNIEXPORT jboolean JNICALL Java_com_rentevio_reg_Reg_register(JNIEnv *env, jclass cls, jobject context, jstring regId) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_rentevio_reg_Reg_unregister(JNIEnv *env, jclass cls, jobject context, jstring regId) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_rentevio_reg_Reg_onlineVerify(JNIEnv *env, jclass cls, jobject context) {
    return STATE_UNAUTHORIZED;
}
