/* Stand-in for the SDK's native key library libjni.so. Only DmLoader.bytesFromJNI is called from Java: it gives
   the XOR key of every UDP body (XorCipher), the same on every device running this build. */
#include <jni.h>
#include <string.h>

static const char KEY[] = "FightFootball-LAN-key";

JNIEXPORT jbyteArray JNICALL Java_com_brivanix_sdk_jni_DmLoader_bytesFromJNI(JNIEnv *env, jclass cls) {
    jsize length = (jsize) strlen(KEY);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) KEY);
    return bytes;
}
