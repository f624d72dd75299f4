/*
 * Stand-in for libHETAwaveCommonReceive, the native audio-code decoder behind
 * com.dortemex.hetawave.HETAwaveReceive (no package serves it). It keeps the receiver's state from
 * HETAinit to HETADestroy, takes each block of samples and reports progress, and hears whether a
 * loud tone (the "pin") came in; it decodes no code, so a session ends at its timeout.
 * build-android.sh builds it with gcc into target/native, the tests' java.library.path.
 */
#include <jni.h>

#define WINDOW 2048     /* samples taken at once in queue mode */
#define PIN_LEVEL 8192  /* peak that counts as a tone */

static struct {
    int ready;   /* HETAinit done, HETADestroy not yet */
    int queued;  /* samples waiting in queue mode */
    int pin;     /* a tone was heard this session */
} st;

JNIEXPORT void JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_HETAinit(JNIEnv *env, jobject self, jobject context)
{
    st.ready = 1;
    st.queued = 0;
    st.pin = 0;
}

JNIEXPORT void JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_HETADestroy(JNIEnv *env, jobject self)
{
    st.ready = 0;
}

JNIEXPORT void JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_HETAReset(JNIEnv *env, jobject self)
{
    st.queued = 0;
    st.pin = 0;
}

/* The code of frame 0, 1 or 2: none is ever decoded, so it is empty. */
JNIEXPORT jstring JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_getHETAcodeFrame(JNIEnv *env, jobject self, jint offset)
{
    return (*env)->NewStringUTF(env, "");
}

/* -2 when not initialised; in queue mode -1 until a whole window has come; else 0 (no code yet). */
JNIEXPORT jint JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_HETAwaveReceiveData(JNIEnv *env, jobject self, jshortArray buf, jint size, jboolean queueMode)
{
    if (!st.ready) return -2;
    jint n = (*env)->GetArrayLength(env, buf);
    if (size < n) n = size;
    jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
    for (jint i = 0; i < n; i++) {
        if (s[i] >= PIN_LEVEL || s[i] <= -PIN_LEVEL) st.pin = 1;
    }
    (*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
    if (queueMode) {
        st.queued += n;
        if (st.queued < WINDOW) return -1;
        st.queued %= WINDOW;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_dortemex_hetawave_HETAwaveReceive_isHETApin(JNIEnv *env, jobject self)
{
    return st.pin ? JNI_TRUE : JNI_FALSE;
}
