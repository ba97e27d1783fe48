/*
 * Stand-in for the native game library cocos2dcpp (the C++ game), which this machine does not have.
 * It implements every native that the Java side declares and logs each call, its name and its
 * arguments, through android.util.Log under the tag "cocos2dcpp", so that a run or a test reads
 * what the game received. It keeps the "id" of the JSON given to ToCsetFbDataMyInfo for both
 * ToCFromGetMyFbid. It makes no billing key.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *myFbid = NULL;

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void logCall(JNIEnv *env, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int size = vsnprintf(NULL, 0, fmt, args) + 1;
    va_end(args);
    char *message = malloc(size);
    va_start(args, fmt);
    vsnprintf(message, size, fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "cocos2dcpp");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
    free(message);
}

static void logInt(JNIEnv *env, const char *name, jint value) {
    logCall(env, "%s(%d)", name, value);
}

static void logStrings(JNIEnv *env, const char *name, jstring a, jstring b, jstring c) {
    char *sa = copyString(env, a);
    char *sb = b == NULL ? NULL : copyString(env, b);
    char *sc = c == NULL ? NULL : copyString(env, c);
    if (sc != NULL) logCall(env, "%s(%s, %s, %s)", name, sa, sb, sc);
    else if (sb != NULL) logCall(env, "%s(%s, %s)", name, sa, sb);
    else logCall(env, "%s(%s)", name, sa);
    free(sa);
    free(sb);
    free(sc);
}

static jstring getMyFbid(JNIEnv *env, const char *name) {
    logCall(env, "%s() = %s", name, myFbid == NULL ? "" : myFbid);
    return (*env)->NewStringUTF(env, myFbid == NULL ? "" : myFbid);
}

/* jp.co.jalmelin.mugenhr.mugenhr */

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_mugenhr_ToCsetFbisLogin(JNIEnv *env, jclass cls, jint islogin) {
    logInt(env, "ToCsetFbisLogin", islogin);
}

JNIEXPORT jstring JNICALL Java_jp_co_jalmelin_mugenhr_mugenhr_ToCFromGetMyFbid(JNIEnv *env, jclass cls) {
    return getMyFbid(env, "ToCFromGetMyFbid");
}

JNIEXPORT jstring JNICALL Java_jp_co_jalmelin_mugenhr_mugenhr_GetIInAppBillingKey(JNIEnv *env, jclass cls) {
    logCall(env, "GetIInAppBillingKey()");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_jp_co_jalmelin_mugenhr_mugenhr_ToCputCoupon(JNIEnv *env, jclass cls, jstring param) {
    logStrings(env, "ToCputCoupon", param, NULL, NULL);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_jp_co_jalmelin_mugenhr_mugenhr_ToCputTermLog(JNIEnv *env, jclass cls,
        jstring mac, jstring os, jstring device) {
    logStrings(env, "ToCputTermLog", mac, os, device);
    return (*env)->NewStringUTF(env, "");
}

/* jp.co.jalmelin.mugenhr.fbapi */

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetFbResponseCode(JNIEnv *env, jclass cls, jint code) {
    logInt(env, "ToCsetFbResponseCode", code);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetFbDataMyInfo(JNIEnv *env, jclass cls, jstring json) {
    logStrings(env, "ToCsetFbDataMyInfo", json, NULL, NULL);

    jclass jsonClass = (*env)->FindClass(env, "org/json/JSONObject");
    jobject object = (*env)->NewObject(env, jsonClass,
            (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V"), json);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring id = (*env)->CallObjectMethod(env, object,
            (*env)->GetMethodID(env, jsonClass, "optString", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "id"));
    free(myFbid);
    myFbid = copyString(env, id);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetFbDataFriendList(JNIEnv *env, jclass cls,
        jstring json, jint type) {
    char *s = copyString(env, json);
    logCall(env, "ToCsetFbDataFriendList(%s, %d)", s, type);
    free(s);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetHeartReceiveData(JNIEnv *env, jclass cls,
        jstring fbid, jstring requestId) {
    logStrings(env, "ToCsetHeartReceiveData", fbid, requestId, NULL);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCputFriendInviteIds(JNIEnv *env, jclass cls, jstring fbids) {
    logStrings(env, "ToCputFriendInviteIds", fbids, NULL, NULL);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetInviteSendData(JNIEnv *env, jclass cls,
        jstring to, jstring requestId) {
    logStrings(env, "ToCsetInviteSendData", to, requestId, NULL);
}

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCsetHeartSendData(JNIEnv *env, jclass cls,
        jstring to, jstring requestId) {
    logStrings(env, "ToCsetHeartSendData", to, requestId, NULL);
}

JNIEXPORT jstring JNICALL Java_jp_co_jalmelin_mugenhr_fbapi_ToCFromGetMyFbid(JNIEnv *env, jclass cls) {
    return getMyFbid(env, "ToCFromGetMyFbid");
}

/* jp.co.jalmelin.mugenhr.IInAppBilling */

JNIEXPORT void JNICALL Java_jp_co_jalmelin_mugenhr_IInAppBilling_ToCsetPurchaseResult(JNIEnv *env, jclass cls,
        jstring productId, jint mode, jint isPurchased) {
    char *s = copyString(env, productId);
    logCall(env, "ToCsetPurchaseResult(%s, %d, %d)", s, mode, isPurchased);
    free(s);
}
