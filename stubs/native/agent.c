/*
 * Stand-in of the native monitoring agent. The JVM loads it with -agentpath:<this library>[=<file>] and then
 * finds in it the natives of WSHelper and CommandAgent. It records one line a call, the call's name and its
 * arguments separated by tabs, to <file> or to stdout. A GPS request is a number that startGpsRequest gives
 * the calling thread; the other GPS calls record the number they return, end or get.
 */
#include <jni.h>
#include <stdio.h>

static FILE *out;
static int lastRequest;
static __thread int request;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    out = options && *options ? fopen(options, "w") : stdout;
    return out ? JNI_OK : JNI_ERR;
}

static void record(const char *name, int number) {
    fprintf(out, "%s\t%d\n", name, number);
    fflush(out);
}

static void recordStrings(JNIEnv *env, const char *name, jstring a, jstring b, jstring c) {
    jstring args[3] = {a, b, c};
    const char *s[3];
    for (int i = 0; i < 3; i++) {
        s[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "null";
    }
    fprintf(out, "%s\t%s\t%s\t%s\n", name, s[0], s[1], s[2]);
    fflush(out);
    for (int i = 0; i < 3; i++) {
        if (args[i]) (*env)->ReleaseStringUTFChars(env, args[i], s[i]);
    }
}

#define WSHELPER_NATIVE(name) \
    JNIEXPORT void JNICALL Java_com_welnomex_webservice_WSHelper_##name( \
            JNIEnv *env, jclass cls, jstring a, jstring b, jstring c) { \
        recordStrings(env, #name, a, b, c); \
    }

WSHELPER_NATIVE(clientRequest)
WSHELPER_NATIVE(clientResponse)
WSHELPER_NATIVE(clientFault)
WSHELPER_NATIVE(providerRequest)
WSHELPER_NATIVE(providerResponse)
WSHELPER_NATIVE(providerFault)

JNIEXPORT void JNICALL Java_com_welnomex_command_CommandAgent_startGpsRequest(JNIEnv *env, jclass cls) {
    request = __sync_add_and_fetch(&lastRequest, 1);
    record("startGpsRequest", request);
}

JNIEXPORT void JNICALL Java_com_welnomex_command_CommandAgent_endGpsRequest(JNIEnv *env, jclass cls) {
    record("endGpsRequest", request);
    request = 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_welnomex_command_CommandAgent_getNativeGpsToken(JNIEnv *env, jclass cls) {
    jbyte bytes[4] = {request >> 24, request >> 16, request >> 8, request};
    jbyteArray token = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, token, 0, 4, bytes);
    record("getNativeGpsToken", request);
    return token;
}

JNIEXPORT void JNICALL Java_com_welnomex_command_CommandAgent_connectGpsRequest(JNIEnv *env, jclass cls, jint token) {
    record("connectGpsRequest", token);
}

JNIEXPORT void JNICALL Java_com_welnomex_command_CommandAgent_completeGpsRequest(JNIEnv *env, jclass cls, jint token) {
    record("completeGpsRequest", token);
}
