/*
 * Stand-in for the native call engine "onchatvoip" (the library vn.obberex.voip.CallUtil loads),
 * which is not in the tree and can't be had. It carries no audio: it keeps the state of the one
 * call that CallUtil drives, so that the Java side runs.
 *   startCall            a call to address:port starts (replacing any running one); returns "OK"
 *   stopCall             the call ends; returns "OK", or "NO_CALL" when none was running
 *   hasRingbackTone      the media relay host:port to ring back through; 1 while a call runs, else 0
 *   setCalleeAnswered    the callee picked up; 1 while a call runs, else 0
 *   isPeerToPeer         1 when the running call was answered with no media relay given, else 0
 * Built by src/build/prepare.sh into target/native/libonchatvoip.so.
 */
#include <jni.h>

static int call_active = 0;
static int call_answered = 0;
static int relay_set = 0;

JNIEXPORT jstring JNICALL Java_vn_obberex_voip_CallUtil_startCall(JNIEnv *env, jobject self,
        jstring address, jint port, jstring caller, jstring username, jstring password, jint rate,
        jint packetTime, jstring codec, jint localPort, jstring extraParam, jstring authToken,
        jint jitterLevel, jint echoMode, jint callFlags, jint counter) {
    call_active = 1;
    call_answered = 0;
    relay_set = 0;
    return (*env)->NewStringUTF(env, "OK");
}

JNIEXPORT jstring JNICALL Java_vn_obberex_voip_CallUtil_stopCall(JNIEnv *env, jobject self) {
    int was_active = call_active;
    call_active = 0;
    call_answered = 0;
    relay_set = 0;
    return (*env)->NewStringUTF(env, was_active ? "OK" : "NO_CALL");
}

JNIEXPORT jint JNICALL Java_vn_obberex_voip_CallUtil_hasRingbackTone(JNIEnv *env, jobject self,
        jstring host, jint port) {
    if (!call_active) {
        return 0;
    }
    relay_set = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_vn_obberex_voip_CallUtil_setCalleeAnswered(JNIEnv *env, jobject self) {
    if (!call_active) {
        return 0;
    }
    call_answered = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_vn_obberex_voip_CallUtil_isPeerToPeer(JNIEnv *env, jobject self) {
    return (call_active && call_answered && !relay_set) ? 1 : 0;
}
