/*
 * The app's native-mpd-lib: com.evdelin.media.util.Mpd's applyGainToWavLpcm, as GainWriter calls
 * it. Scales little-endian signed PCM samples (bytes per sample 1 to 4; 1 is unsigned as WAV has
 * it) in place by the ReplayGain gain, the gain held within [minLevel, maxLevel] dB; with limit
 * set, never above 1/peak; samples saturate at full scale.
 * The no-gain sentinel (-999 dB) leaves the samples as they are.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>

JNIEXPORT void JNICALL Java_com_evdelin_media_util_Mpd_applyGainToWavLpcm(JNIEnv *env, jobject self,
        jint bytesPerSample, jbyteArray buffer, jint length, jfloat gainDb, jfloat peak, jboolean limit,
        jfloat minLevel, jfloat maxLevel) {
    if (gainDb == -999.0f || bytesPerSample < 1 || bytesPerSample > 4) {
        return;
    }
    double g = gainDb < minLevel ? minLevel : (gainDb > maxLevel ? maxLevel : gainDb);
    double scale = pow(10.0, g / 20.0);
    if (limit && peak > 0 && scale > 1.0 / peak) {
        scale = 1.0 / peak;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    int bits = bytesPerSample * 8;
    int64_t max = ((int64_t) 1 << (bits - 1)) - 1, min = -max - 1;
    for (jint i = 0; i + bytesPerSample <= length; i += bytesPerSample) {
        int64_t v = 0;
        for (int k = 0; k < bytesPerSample; k++) v |= (int64_t) (uint8_t) b[i + k] << (8 * k);
        if (bytesPerSample == 1) v -= 128;
        else if (v & ((int64_t) 1 << (bits - 1))) v -= (int64_t) 1 << bits;
        double s = v * scale;
        v = s > max ? max : (s < min ? min : (int64_t) llround(s));
        if (bytesPerSample == 1) v += 128;
        for (int k = 0; k < bytesPerSample; k++) b[i + k] = (jbyte) (v >> (8 * k));
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}
