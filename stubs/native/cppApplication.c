/*
 * Stand-in for the maker's native library cppApplication: the JNI functions that
 * PreprocessingAudio and OndeviceHighball declare.
 * - getMelspectrogramFromJNI: a real log-mel spectrogram (Hann window, radix-2 FFT, triangular
 *   mel filters) of one 30-s epoch, MEL_FRAMES x MEL_BANDS values, frame-major.
 * - The model functions stand for a model that no package serves: the "feature extractor" and
 *   the "classifier" compute plain statistics of their inputs, in the sizes the SDK reads.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MEL_FRAMES 256
#define MEL_BANDS 100
#define FEATURE_SIZE 8
#define SEQ_LEN 20
#define OS_SEGMENTS 5

static int model_loaded = 0;

static void fft(float *re, float *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double ang = -2.0 * M_PI / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                float wr = (float) cos(ang * k), wi = (float) sin(ang * k);
                float ur = re[i + k], ui = im[i + k];
                float vr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                float vi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k] = ur + vr; im[i + k] = ui + vi;
                re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
            }
        }
    }
}

static double hz_to_mel(double hz) { return 2595.0 * log10(1.0 + hz / 700.0); }
static double mel_to_hz(double mel) { return 700.0 * (pow(10.0, mel / 2595.0) - 1.0); }

static void log_mel(const float *audio, int n, float *out) {
    double sample_rate = n / 30.0;
    int hop = n / MEL_FRAMES;
    int size = 1;
    while (size < hop) size <<= 1;
    float *re = malloc(sizeof(float) * size), *im = malloc(sizeof(float) * size);
    double *power = malloc(sizeof(double) * (size / 2 + 1));
    double edges[MEL_BANDS + 2];
    double top = hz_to_mel(sample_rate / 2);
    for (int b = 0; b < MEL_BANDS + 2; b++) edges[b] = mel_to_hz(top * b / (MEL_BANDS + 1)) * size / sample_rate;
    for (int t = 0; t < MEL_FRAMES; t++) {
        for (int i = 0; i < size; i++) {
            int at = t * hop + i;
            float window = 0.5f - 0.5f * (float) cos(2.0 * M_PI * i / (size - 1));
            re[i] = at < n ? audio[at] * window : 0.0f;
            im[i] = 0.0f;
        }
        fft(re, im, size);
        for (int k = 0; k <= size / 2; k++) power[k] = (double) re[k] * re[k] + (double) im[k] * im[k];
        for (int b = 0; b < MEL_BANDS; b++) {
            double energy = 0.0;
            for (int k = (int) edges[b]; k <= (int) edges[b + 2] + 1 && k <= size / 2; k++) {
                double weight = k < edges[b + 1]
                    ? (k - edges[b]) / (edges[b + 1] - edges[b])
                    : (edges[b + 2] - k) / (edges[b + 2] - edges[b + 1]);
                if (weight > 0) energy += weight * power[k];
            }
            out[t * MEL_BANDS + b] = (float) log10(energy + 1e-10);
        }
    }
    free(re); free(im); free(power);
}

JNIEXPORT jfloatArray JNICALL
Java_ai_asleep_asleepsdk_recorder_PreprocessingAudio_getMelspectrogramFromJNI(JNIEnv *env, jobject self, jfloatArray input) {
    jsize n = (*env)->GetArrayLength(env, input);
    if (n < MEL_FRAMES) return (*env)->NewFloatArray(env, 0);
    float *audio = (*env)->GetFloatArrayElements(env, input, NULL);
    float *mel = malloc(sizeof(float) * MEL_FRAMES * MEL_BANDS);
    log_mel(audio, n, mel);
    (*env)->ReleaseFloatArrayElements(env, input, audio, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, MEL_FRAMES * MEL_BANDS);
    (*env)->SetFloatArrayRegion(env, result, 0, MEL_FRAMES * MEL_BANDS, mel);
    free(mel);
    return result;
}

JNIEXPORT jintArray JNICALL
Java_ai_asleep_asleepsdk_recorder_PreprocessingAudio_getMelSizeFromJNI(JNIEnv *env, jobject self) {
    jint size[2] = {MEL_FRAMES, MEL_BANDS};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_initModelFromJNI(JNIEnv *env, jobject self,
        jbyteArray backbone, jbyteArray backboneKey, jbyteArray head, jbyteArray headKey) {
    model_loaded = (*env)->GetArrayLength(env, backbone) > 0 && (*env)->GetArrayLength(env, backboneKey) > 0 &&
                   (*env)->GetArrayLength(env, head) > 0 && (*env)->GetArrayLength(env, headKey) > 0;
    return model_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_closeModelFromJNI(JNIEnv *env, jobject self) {
    model_loaded = 0;
}

JNIEXPORT jint JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_getFeatureSizeFromJNI(JNIEnv *env, jobject self) {
    return FEATURE_SIZE;
}

JNIEXPORT jint JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_getSeqLenFromJNI(JNIEnv *env, jobject self) {
    return SEQ_LEN;
}

/* Per epoch: the mean log-mel of FEATURE_SIZE band groups (single stream), then the same means
 * over OS_SEGMENTS stretches of time (other stream). Output: all single-stream features first. */
JNIEXPORT jfloatArray JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_runFeatureExtractorFromJNI(JNIEnv *env, jobject self,
        jfloatArray melData, jfloatArray idxData) {
    int epochs = (*env)->GetArrayLength(env, melData) / (MEL_FRAMES * MEL_BANDS);
    if (!model_loaded || epochs == 0) return (*env)->NewFloatArray(env, 0);
    float *mel = (*env)->GetFloatArrayElements(env, melData, NULL);
    int ss_size = epochs * FEATURE_SIZE;
    float *out = calloc(ss_size * (1 + OS_SEGMENTS), sizeof(float));
    int frames_per_segment = MEL_FRAMES / OS_SEGMENTS;
    for (int e = 0; e < epochs; e++) {
        const float *epoch = mel + (size_t) e * MEL_FRAMES * MEL_BANDS;
        for (int t = 0; t < MEL_FRAMES; t++) {
            int segment = t / frames_per_segment < OS_SEGMENTS ? t / frames_per_segment : OS_SEGMENTS - 1;
            for (int b = 0; b < MEL_BANDS; b++) {
                int group = b * FEATURE_SIZE / MEL_BANDS;
                float value = epoch[t * MEL_BANDS + b];
                out[e * FEATURE_SIZE + group] += value;
                out[ss_size + (e * OS_SEGMENTS + segment) * FEATURE_SIZE + group] += value;
            }
        }
        for (int g = 0; g < FEATURE_SIZE; g++) {
            int count = 0;
            for (int b = 0; b < MEL_BANDS; b++) if (b * FEATURE_SIZE / MEL_BANDS == g) count++;
            out[e * FEATURE_SIZE + g] /= (float) (count * MEL_FRAMES);
            for (int s = 0; s < OS_SEGMENTS; s++) {
                int seg_frames = s == OS_SEGMENTS - 1 ? MEL_FRAMES - s * frames_per_segment : frames_per_segment;
                out[ss_size + (e * OS_SEGMENTS + s) * FEATURE_SIZE + g] /= (float) (count * seg_frames);
            }
        }
    }
    (*env)->ReleaseFloatArrayElements(env, melData, mel, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, ss_size * (1 + OS_SEGMENTS));
    (*env)->SetFloatArrayRegion(env, result, 0, ss_size * (1 + OS_SEGMENTS), out);
    free(out);
    return result;
}

/* 9 logits per epoch of the window: 4 sleep stage, 3 OSA, 2 snore, each set to 1 for the class
 * that a plain rule picks. Stage: by the mean level (wake > 2, REM > 0, light > -4, else deep).
 * OSA: by how much the level moves between stretches of time. Snore: low bands well above high. */
JNIEXPORT jfloatArray JNICALL
Java_ai_asleep_asleepsdk_recorder_OndeviceHighball_runClassifierFromJNI(JNIEnv *env, jobject self,
        jfloatArray ssFeatures, jfloatArray osFeatures) {
    int epochs = (*env)->GetArrayLength(env, ssFeatures) / FEATURE_SIZE;
    if (!model_loaded || epochs == 0 || (*env)->GetArrayLength(env, osFeatures) < epochs * OS_SEGMENTS * FEATURE_SIZE)
        return (*env)->NewFloatArray(env, 0);
    float *ss = (*env)->GetFloatArrayElements(env, ssFeatures, NULL);
    float *os = (*env)->GetFloatArrayElements(env, osFeatures, NULL);
    float *out = calloc(epochs * 9, sizeof(float));
    for (int e = 0; e < epochs; e++) {
        float mean = 0.0f;
        for (int g = 0; g < FEATURE_SIZE; g++) mean += ss[e * FEATURE_SIZE + g] / FEATURE_SIZE;
        int stage = mean > 2.0f ? 0 : mean > 0.0f ? 3 : mean > -4.0f ? 1 : 2;
        float spread = 0.0f;
        for (int s = 0; s < OS_SEGMENTS; s++) {
            float level = 0.0f;
            for (int g = 0; g < FEATURE_SIZE; g++) level += os[(e * OS_SEGMENTS + s) * FEATURE_SIZE + g] / FEATURE_SIZE;
            spread += fabsf(level - mean) / OS_SEGMENTS;
        }
        int osa = spread < 0.5f ? 0 : spread < 2.0f ? 1 : 2;
        int snore = ss[e * FEATURE_SIZE] - ss[e * FEATURE_SIZE + FEATURE_SIZE - 1] > 3.0f ? 1 : 0;
        out[e * 9 + stage] = 1.0f;
        out[e * 9 + 4 + osa] = 1.0f;
        out[e * 9 + 7 + snore] = 1.0f;
    }
    (*env)->ReleaseFloatArrayElements(env, ssFeatures, ss, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, osFeatures, os, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, epochs * 9);
    (*env)->SetFloatArrayRegion(env, result, 0, epochs * 9, out);
    free(out);
    return result;
}
