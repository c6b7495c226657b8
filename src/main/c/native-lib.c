/* JNI functions of native-lib: LiveEffectEngine's natives over the engine, and DafService's keys. */
#include <jni.h>
#include <stdlib.h>

#include "engine.h"

JNIEXPORT jboolean JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_create(JNIEnv *env, jclass clazz) {
    return engine_create() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_delete(JNIEnv *env, jclass clazz) {
    engine_delete();
}

JNIEXPORT jboolean JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_isLatencyDetectionSupported(JNIEnv *env, jclass clazz) {
    // The device reports its latency.
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_native_1setDefaultStreamValues(JNIEnv *env, jclass clazz,
        jint sampleRate, jint framesPerBurst) {
    engine_set_stream_values(sampleRate, framesPerBurst);
}

JNIEXPORT void JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_setDelayInMs(JNIEnv *env, jclass clazz, jint delayInMs) {
    engine_set_delay_ms(delayInMs);
}

JNIEXPORT jint JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_getDelayInMs(JNIEnv *env, jclass clazz) {
    return engine_get_delay_ms();
}

JNIEXPORT jdouble JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_getCurrentLatencyMillis(JNIEnv *env, jclass clazz) {
    return engine_latency_ms();
}

JNIEXPORT void JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_setEffectOn(JNIEnv *env, jclass clazz, jboolean isOn) {
    engine_set_effect_on(isOn);
}

JNIEXPORT void JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_setBoost(JNIEnv *env, jclass clazz, jfloat boost) {
    engine_set_boost(boost);
}

/** Copies the samples played since the last call as 16-bit little-endian bytes; answers the byte count. */
JNIEXPORT jint JNICALL
Java_com_belberio_app_daf_LiveEffectEngine_readRecording(JNIEnv *env, jclass clazz, jbyteArray buffer) {
    int max = (*env)->GetArrayLength(env, buffer) / 2;
    int16_t *samples = malloc((max > 0 ? max : 1) * sizeof(int16_t));
    int n = engine_read_recording(samples, max);
    if (n > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
        for (int i = 0; i < n; i++) {
            bytes[2 * i] = (jbyte) (samples[i] & 0xff);
            bytes[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xff);
        }
        (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    }
    free(samples);
    return n * 2;
}

// The app's hidden keys: none is held here, so each is an empty array and no purchase verifies.
static jbyteArray empty(JNIEnv *env) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belberio_app_daf_DafService_dev_1key(JNIEnv *env, jclass clazz) {
    return empty(env);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belberio_app_daf_DafService_ad_1unit_1id(JNIEnv *env, jclass clazz) {
    return empty(env);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belberio_app_daf_DafService_ad_1unit_1id_1banner(JNIEnv *env, jclass clazz) {
    return empty(env);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belberio_app_daf_DafService_ad_1unit_1id_1fullscreen(JNIEnv *env, jclass clazz) {
    return empty(env);
}
