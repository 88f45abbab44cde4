/*
 * Stand-in for the game's native library "game" (the Cocos2d-x game is not rebuilt): it implements
 * the native methods that the Java side calls, and each prints one line through Java's System.out
 * naming the call and its arguments, so a run shows what the game was told.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, s);
}

/* A Java string as C text, "null" for null; release with done(). */
static const char *str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void done(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_engine_EngineActive_nativeBuyItem(JNIEnv *env, jobject self,
        jstring key, jstring keyInteger, jstring name) {
    const char *a = str(env, key), *b = str(env, keyInteger), *c = str(env, name);
    char line[512];
    snprintf(line, sizeof line, "game: nativeBuyItem(%s, %s, %s)", a, b, c);
    done(env, key, a); done(env, keyInteger, b); done(env, name, c);
    say(env, line);
    return 0;
}

JNIEXPORT void JNICALL Java_com_engine_EngineActive_nativeOnMMStore(JNIEnv *env, jclass cls,
        jstring orderId, jboolean success, jstring failedRes) {
    const char *a = str(env, orderId), *c = str(env, failedRes);
    char line[512];
    snprintf(line, sizeof line, "game: nativeOnMMStore(%s, %s, %s)", a, success ? "true" : "false", c);
    done(env, orderId, a); done(env, failedRes, c);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_engine_EngineActive_nativeFBFetchSuccess(JNIEnv *env, jobject self) {
    say(env, "game: nativeFBFetchSuccess()");
}

JNIEXPORT void JNICALL Java_com_engine_EngineActive_nativeFBShareSuccess(JNIEnv *env, jobject self) {
    say(env, "game: nativeFBShareSuccess()");
}

JNIEXPORT void JNICALL Java_com_engine_EngineActive_nativeFBInviteSuccess(JNIEnv *env, jobject self, jint count) {
    char line[128];
    snprintf(line, sizeof line, "game: nativeFBInviteSuccess(%d)", (int) count);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_engine_EngineActive_nativeOnVideoAdCompleted(JNIEnv *env, jobject self, jboolean finished) {
    say(env, finished ? "game: nativeOnVideoAdCompleted(true)" : "game: nativeOnVideoAdCompleted(false)");
}

JNIEXPORT void JNICALL Java_com_garvivik_Ad_nativeSetWD1Ad(JNIEnv *env, jclass cls, jint adIndex,
        jbyteArray data, jstring filename, jint length, jstring packet, jstring appUrl) {
    const char *f = str(env, filename), *p = str(env, packet), *u = str(env, appUrl);
    char line[1024];
    snprintf(line, sizeof line, "game: nativeSetWD1Ad(%d, %d bytes, %s, %d, %s, %s)", (int) adIndex,
             data ? (int) (*env)->GetArrayLength(env, data) : 0, f, (int) length, p, u);
    done(env, filename, f); done(env, packet, p); done(env, appUrl, u);
    say(env, line);
}
