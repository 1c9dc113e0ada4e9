/*
 * Stand-in for a game's native code: the side that NoodleNewsClientApportableDelegate's static
 * native methods call into. It is not the game; it only prints what each callback received
 * (the creative's JSON and the flag) to stderr, so the bridge can be seen to work.
 */
#include <jni.h>
#include <stdio.h>

static void print_creative(JNIEnv *env, const char *callback, jobject creative, jboolean flag)
{
    const char *json = "null";
    jstring text = NULL;
    if (creative != NULL) {
        jclass cls = (*env)->GetObjectClass(env, creative);
        jmethodID to_string = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
        text = (jstring) (*env)->CallObjectMethod(env, creative, to_string);
        json = (*env)->GetStringUTFChars(env, text, NULL);
    }
    fprintf(stderr, "[NN] NATIVE %s(%s, %s)\n", callback, json, flag ? "true" : "false");
    fflush(stderr);
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, json);
    }
}

JNIEXPORT void JNICALL
Java_com_obvilor_noodlenewsapportable_NoodleNewsClientApportableDelegate_nativeWillShowCreative(
        JNIEnv *env, jclass cls, jobject creative, jboolean isVideo)
{
    print_creative(env, "willShowCreative", creative, isVideo);
}

JNIEXPORT void JNICALL
Java_com_obvilor_noodlenewsapportable_NoodleNewsClientApportableDelegate_nativeDidDismissCreative(
        JNIEnv *env, jclass cls, jobject creative, jboolean positive)
{
    print_creative(env, "didDismissCreative", creative, positive);
}

JNIEXPORT void JNICALL
Java_com_obvilor_noodlenewsapportable_NoodleNewsClientApportableDelegate_nativeWillShowMoreGames(
        JNIEnv *env, jclass cls)
{
    fprintf(stderr, "[NN] NATIVE willShowMoreGames()\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL
Java_com_obvilor_noodlenewsapportable_NoodleNewsClientApportableDelegate_nativeDidDismissMoreGames(
        JNIEnv *env, jclass cls)
{
    fprintf(stderr, "[NN] NATIVE didDismissMoreGames()\n");
    fflush(stderr);
}
