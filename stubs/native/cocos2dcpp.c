/* Stand-in for the native cocos2d-x game library libcocos2dcpp.so (the game's C++ side is not in this project).
   It holds only the JavaCallC callbacks; each prints one line through Java's System.out naming the callback
   and what it got. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_UpdateHotspotListCallback(JNIEnv *env, jclass cls, jobjectArray list) {
    char line[512];
    jsize count = list == NULL ? 0 : (*env)->GetArrayLength(env, list);
    snprintf(line, sizeof line, "JavaCallC.UpdateHotspotListCallback: %d hotspots", (int) count);
    say(env, line);
    for (jsize i = 0; i < count; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, list, i);
        jclass type = (*env)->GetObjectClass(env, info);
        jint index = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, type, "index", "I"));
        jstring name = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, type, "name", "Ljava/lang/String;"));
        const char *text = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(line, sizeof line, "JavaCallC.UpdateHotspotListCallback: index %d name %s", index, text == NULL ? "" : text);
        if (text != NULL) (*env)->ReleaseStringUTFChars(env, name, text);
        say(env, line);
    }
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_hotspotFullCallback(JNIEnv *env, jclass cls) {
    say(env, "JavaCallC.hotspotFullCallback");
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_userQuitHotspotCallback(JNIEnv *env, jclass cls) {
    say(env, "JavaCallC.userQuitHotspotCallback");
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_JoinDoneCallback(JNIEnv *env, jclass cls) {
    say(env, "JavaCallC.JoinDoneCallback");
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_JoinErrorCallback(JNIEnv *env, jclass cls) {
    say(env, "JavaCallC.JoinErrorCallback");
}

JNIEXPORT void JNICALL Java_com_ValleRex_Activity_JavaCallC_MutiGameStartCallback(JNIEnv *env, jclass cls) {
    say(env, "JavaCallC.MutiGameStartCallback");
}
