/*
 * Stand-in for libhiacs.so, the native library of the access-control device and its DSP service,
 * which can't be had off the device. It implements every native method of
 * com.dalsabex.common.HiAcs so that an app's calls run: open and start calls mark their device or
 * channel, the matching close, stop and cancel calls clear it, and setters take their value. The
 * TTS, JPEG, preview and face events are made from the call's own data and posted through
 * HiAcs.postEventFromNative, during the call, while that message's callback is on. Nothing reaches
 * hardware; the error event is never produced here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Message codes, equal to HiAcs's ACS_MSG_* values. */
#define ACS_MSG_TTS 2
#define ACS_MSG_JPEG 4
#define ACS_MSG_FACE 8
#define ACS_MSG_PREVIEW 16

/* Devices and channels are numbered 0 to MAX_ID - 1. */
#define MAX_ID 32

/* Bits of Context.flags for what is started without an id. */
enum { FLAG_INIT, FLAG_LOOPBACK, FLAG_AUDIO_PLAY, FLAG_TALKBACK, FLAG_QR_SCAN };

/* UsageType.CONVERT: the text becomes an audio frame that is handed back, not played. */
#define USAGE_CONVERT 0
/* 8-bit samples made for each byte of text. */
#define TTS_SAMPLES_PER_BYTE 80

#define HIACS(name) JNICALL Java_com_dalsabex_common_HiAcs_##name

typedef struct {
    jobject weakThis;   /* the WeakReference handed to native_setup */
    jclass clazz;       /* HiAcs, whose postEventFromNative takes the events */
    jmethodID post;
    unsigned int callbacks;   /* message codes whose callback is on */
    unsigned int flags;
    unsigned int capt, jpeg, previewCb, osd, dec;
    unsigned int enc[MAX_ID], surface[MAX_ID], surfaceData[MAX_ID], crop[MAX_ID];
    int pictures;       /* JPEG pictures taken, numbers the files */
} Context;

static jfieldID contextField(JNIEnv *env, jobject thiz)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
}

static Context *getContext(JNIEnv *env, jobject thiz)
{
    return (Context *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
}

/* The entry for id in a table indexed by device, or NULL when id is out of range. */
static unsigned int *row(unsigned int *table, int id)
{
    return (id >= 0 && id < MAX_ID) ? &table[id] : NULL;
}

static int isMarked(const unsigned int *set, int id)
{
    return set != NULL && id >= 0 && id < MAX_ID && (*set & (1u << id));
}

static jboolean mark(unsigned int *set, int id)
{
    if (set == NULL || id < 0 || id >= MAX_ID) {
        return JNI_FALSE;
    }
    *set |= 1u << id;
    return JNI_TRUE;
}

static jboolean unmark(unsigned int *set, int id)
{
    if (!isMarked(set, id)) {
        return JNI_FALSE;
    }
    *set &= ~(1u << id);
    return JNI_TRUE;
}

static void post(JNIEnv *env, Context *ctx, int what, int arg1, jobject obj)
{
    if (ctx->callbacks & what) {
        (*env)->CallStaticVoidMethod(env, ctx->clazz, ctx->post, ctx->weakThis, what, arg1, 0, obj);
    }
}

/* One face box for each open capture device, side by side. */
static void postFaces(JNIEnv *env, Context *ctx)
{
    jclass rectClass = (*env)->FindClass(env, "android/graphics/RectF");
    jmethodID init = (*env)->GetMethodID(env, rectClass, "<init>", "(FFFF)V");
    jobjectArray faces = (*env)->NewObjectArray(env, __builtin_popcount(ctx->capt), rectClass, NULL);
    for (int dev = 0, i = 0; dev < MAX_ID; dev++) {
        if (isMarked(&ctx->capt, dev)) {
            float left = dev * 200.0f + 40.0f;
            jobject face = (*env)->NewObject(env, rectClass, init, left, 60.0f, left + 120.0f, 200.0f);
            (*env)->SetObjectArrayElement(env, faces, i++, face);
        }
    }
    post(env, ctx, ACS_MSG_FACE, 0, faces);
}

JNIEXPORT jboolean HIACS(native_1setup)(JNIEnv *env, jobject thiz, jobject weakThis)
{
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    Context *ctx = calloc(1, sizeof(Context));
    if (ctx == NULL) {
        return JNI_FALSE;
    }
    ctx->post = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
                                          "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    if (ctx->post == NULL) {
        free(ctx);
        return JNI_FALSE;
    }
    ctx->clazz = (*env)->NewGlobalRef(env, clazz);
    ctx->weakThis = (*env)->NewGlobalRef(env, weakThis);
    (*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong) (intptr_t) ctx);
    return JNI_TRUE;
}

JNIEXPORT void HIACS(native_1release)(JNIEnv *env, jobject thiz)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) {
        return;
    }
    (*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
    (*env)->DeleteGlobalRef(env, ctx->weakThis);
    (*env)->DeleteGlobalRef(env, ctx->clazz);
    free(ctx);
}

static jboolean startFlag(JNIEnv *env, jobject thiz, int flag)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(&ctx->flags, flag);
}

static jboolean stopFlag(JNIEnv *env, jobject thiz, int flag)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->flags, flag);
}

JNIEXPORT jboolean HIACS(initAcs)(JNIEnv *env, jobject thiz, jobject param)
{
    return param != NULL && startFlag(env, thiz, FLAG_INIT);
}

JNIEXPORT jboolean HIACS(deInitAcs)(JNIEnv *env, jobject thiz)
{
    return stopFlag(env, thiz, FLAG_INIT);
}

JNIEXPORT void HIACS(native_1setCallback)(JNIEnv *env, jobject thiz, jint msgType, jboolean enable)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) {
        return;
    }
    if (!enable) {
        ctx->callbacks &= ~msgType;
        return;
    }
    ctx->callbacks |= msgType;
    if (msgType == ACS_MSG_FACE && ctx->capt != 0) {
        postFaces(env, ctx);
    }
}

/* Setters: the device takes the value. */
static jboolean set(JNIEnv *env, jobject thiz)
{
    return getContext(env, thiz) != NULL;
}

JNIEXPORT jboolean HIACS(setWlLight)(JNIEnv *env, jobject thiz, jint level)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(setIrLight)(JNIEnv *env, jobject thiz, jint level)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(openCapt)(JNIEnv *env, jobject thiz, jint devId)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL || !mark(&ctx->capt, devId)) {
        return JNI_FALSE;
    }
    if (ctx->callbacks & ACS_MSG_FACE) {
        postFaces(env, ctx);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean HIACS(closeCapt)(JNIEnv *env, jobject thiz, jint devId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->capt, devId);
}

JNIEXPORT jboolean HIACS(native_1setCaptRotate)(JNIEnv *env, jobject thiz, jint devId, jint rotateMode)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(setPreviewSurface)(JNIEnv *env, jobject thiz, jint voDev, jint voChn,
                                            jint refreshRate, jint insertFrame, jobject surface)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(row(ctx->surface, voDev), voChn);
}

JNIEXPORT jboolean HIACS(cancelPreviewSurface)(JNIEnv *env, jobject thiz, jint voDev, jint voChn)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(row(ctx->surface, voDev), voChn);
}

JNIEXPORT jboolean HIACS(setSurfaceCaptData)(JNIEnv *env, jobject thiz, jint devId, jint voDev, jint voChn)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(row(ctx->surfaceData, voDev), voChn);
}

JNIEXPORT jboolean HIACS(setSurfaceVdecData)(JNIEnv *env, jobject thiz, jint devId, jint voDev, jint voChn)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(row(ctx->surfaceData, voDev), voChn);
}

JNIEXPORT jboolean HIACS(cancelSurfaceData)(JNIEnv *env, jobject thiz, jint voDev, jint voChn)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(row(ctx->surfaceData, voDev), voChn);
}

JNIEXPORT jboolean HIACS(native_1setSurfaceRotate)(JNIEnv *env, jobject thiz, jint voDev, jint voChn,
                                                   jint rotateMode)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(native_1setSurfaceMirror)(JNIEnv *env, jobject thiz, jint voDev, jint voChn,
                                                   jint mirrorMode)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(setSurfaceCrop)(JNIEnv *env, jobject thiz, jint voDev, jint voChn,
                                         jint cropX, jint cropY, jint cropW, jint cropH)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(row(ctx->crop, voDev), voChn);
}

JNIEXPORT jboolean HIACS(cancelSurfaceCrop)(JNIEnv *env, jobject thiz, jint voDev, jint voChn)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(row(ctx->crop, voDev), voChn);
}

JNIEXPORT jboolean HIACS(startLoopBack)(JNIEnv *env, jobject thiz)
{
    return startFlag(env, thiz, FLAG_LOOPBACK);
}

JNIEXPORT jboolean HIACS(stopLoopBack)(JNIEnv *env, jobject thiz)
{
    return stopFlag(env, thiz, FLAG_LOOPBACK);
}

JNIEXPORT jboolean HIACS(native_1startAudioPlay)(JNIEnv *env, jobject thiz, jint playType, jint times,
                                                 jint type, jint rate, jbyteArray data)
{
    return startFlag(env, thiz, FLAG_AUDIO_PLAY);
}

JNIEXPORT jboolean HIACS(stopAudioPlay)(JNIEnv *env, jobject thiz)
{
    return stopFlag(env, thiz, FLAG_AUDIO_PLAY);
}

JNIEXPORT jboolean HIACS(native_1startTalkBack)(JNIEnv *env, jobject thiz, jint type, jint rate)
{
    return startFlag(env, thiz, FLAG_TALKBACK);
}

JNIEXPORT jboolean HIACS(stopTalkBack)(JNIEnv *env, jobject thiz)
{
    return stopFlag(env, thiz, FLAG_TALKBACK);
}

JNIEXPORT jboolean HIACS(setAudioRecordVolume)(JNIEnv *env, jobject thiz, jint volume)
{
    return set(env, thiz);
}

JNIEXPORT jboolean HIACS(setAudioPlayVolume)(JNIEnv *env, jobject thiz, jint volume)
{
    return set(env, thiz);
}

/*
 * CONVERT makes one frame of 8-bit samples, TTS_SAMPLES_PER_BYTE for each byte of text: a square
 * wave whose period follows the byte and whose height follows volume (0 to 100). DIRECT_PLAY plays
 * the text and hands nothing back.
 */
JNIEXPORT jboolean HIACS(native_1startTextToSpeech)(JNIEnv *env, jobject thiz, jint priority, jint usageType,
                                                    jstring customer, jstring txtEnc, jint pitch, jint speed,
                                                    jint volume, jint rdn, jbyteArray txtContents)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL || txtContents == NULL) {
        return JNI_FALSE;
    }
    if (usageType != USAGE_CONVERT) {
        return JNI_TRUE;
    }
    jsize length = (*env)->GetArrayLength(env, txtContents);
    jbyte *text = (*env)->GetByteArrayElements(env, txtContents, NULL);
    jbyte *samples = malloc(length * TTS_SAMPLES_PER_BYTE + 1);
    int height = 127 * (volume < 0 ? 0 : volume > 100 ? 100 : volume) / 100;
    for (jsize i = 0; i < length; i++) {
        int half = 1 + (text[i] & 0x3f) / 2;
        for (int j = 0; j < TTS_SAMPLES_PER_BYTE; j++) {
            samples[i * TTS_SAMPLES_PER_BYTE + j] = (jbyte) (128 + ((j / half) % 2 ? -height : height));
        }
    }
    (*env)->ReleaseByteArrayElements(env, txtContents, text, JNI_ABORT);
    jbyteArray frame = (*env)->NewByteArray(env, length * TTS_SAMPLES_PER_BYTE);
    (*env)->SetByteArrayRegion(env, frame, 0, length * TTS_SAMPLES_PER_BYTE, samples);
    free(samples);
    post(env, ctx, ACS_MSG_TTS, 0, frame);
    return JNI_TRUE;
}

/*
 * Takes frameCnt pictures on channelId from an open device: each is a JPEG holding only a comment
 * segment that names the device, channel and quality, written into saveDir and posted as a frame.
 */
static jboolean capture(JNIEnv *env, jobject thiz, int devId, int channelId, int frameCnt, int quality,
                        jstring saveDir)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL || saveDir == NULL || !isMarked(&ctx->capt, devId) || !mark(&ctx->jpeg, channelId)) {
        return JNI_FALSE;
    }
    const char *dir = (*env)->GetStringUTFChars(env, saveDir, NULL);
    jboolean ok = JNI_TRUE;
    for (int n = 0; n < frameCnt && ok; n++) {
        unsigned char picture[128] = { 0xFF, 0xD8, 0xFF, 0xFE };
        int textLength = snprintf((char *) picture + 6, 100, "dev=%d chn=%d quality=%d", devId, channelId, quality);
        picture[4] = (unsigned char) ((textLength + 2) >> 8);
        picture[5] = (unsigned char) (textLength + 2);
        picture[6 + textLength] = 0xFF;
        picture[7 + textLength] = 0xD9;
        int size = 8 + textLength;

        char path[4096];
        snprintf(path, sizeof(path), "%s/chn%d_%d.jpg", dir, channelId, ++ctx->pictures);
        FILE *file = fopen(path, "wb");
        ok = file != NULL && fwrite(picture, 1, size, file) == (size_t) size;
        if (file != NULL && fclose(file) != 0) {
            ok = JNI_FALSE;
        }
        if (ok) {
            jbyteArray frame = (*env)->NewByteArray(env, size);
            (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *) picture);
            post(env, ctx, ACS_MSG_JPEG, channelId, frame);
        }
    }
    (*env)->ReleaseStringUTFChars(env, saveDir, dir);
    return ok;
}

JNIEXPORT jboolean HIACS(startJpegCapt)(JNIEnv *env, jobject thiz, jint devId, jint channelId, jint quality,
                                        jint picSize, jstring saveDir)
{
    return capture(env, thiz, devId, channelId, 1, quality, saveDir);
}

JNIEXPORT jboolean HIACS(startContiJpegCapt)(JNIEnv *env, jobject thiz, jint devId, jint channelId,
                                             jint interval, jint frameCnt, jint quality, jint picSize,
                                             jstring saveDir)
{
    return capture(env, thiz, devId, channelId, frameCnt, quality, saveDir);
}

JNIEXPORT jboolean HIACS(stopJpegCapt)(JNIEnv *env, jobject thiz, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->jpeg, channelId);
}

/* One NV21 frame from an open device: a grey ramp from left to right, no colour. */
JNIEXPORT jboolean HIACS(startCameraPreviewCb)(JNIEnv *env, jobject thiz, jint devId, jint width, jint height)
{
    Context *ctx = getContext(env, thiz);
    long long size = (long long) width * height * 3 / 2;
    if (ctx == NULL || width <= 0 || height <= 0 || size > INT32_MAX || !isMarked(&ctx->capt, devId)) {
        return JNI_FALSE;
    }
    mark(&ctx->previewCb, devId);
    if (ctx->callbacks & ACS_MSG_PREVIEW) {
        jbyte *pixels = malloc(size);
        memset(pixels, 128, size);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[(long long) y * width + x] = (jbyte) (255 * x / width);
            }
        }
        jbyteArray frame = (*env)->NewByteArray(env, (jsize) size);
        (*env)->SetByteArrayRegion(env, frame, 0, (jsize) size, pixels);
        free(pixels);
        post(env, ctx, ACS_MSG_PREVIEW, devId, frame);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean HIACS(stopCameraPreviewCb)(JNIEnv *env, jobject thiz, jint devId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->previewCb, devId);
}

JNIEXPORT jboolean HIACS(startQrScan)(JNIEnv *env, jobject thiz)
{
    return startFlag(env, thiz, FLAG_QR_SCAN);
}

JNIEXPORT jboolean HIACS(stopQrScan)(JNIEnv *env, jobject thiz)
{
    return stopFlag(env, thiz, FLAG_QR_SCAN);
}

JNIEXPORT jboolean HIACS(startOsdDisp)(JNIEnv *env, jobject thiz, jint voId, jint channelId, jint x, jint y,
                                       jint color)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(&ctx->osd, channelId);
}

JNIEXPORT jboolean HIACS(stopOsdDisp)(JNIEnv *env, jobject thiz, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->osd, channelId);
}

JNIEXPORT jboolean HIACS(startDecVideo)(JNIEnv *env, jobject thiz, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(&ctx->dec, channelId);
}

JNIEXPORT jboolean HIACS(stopDecVideo)(JNIEnv *env, jobject thiz, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(&ctx->dec, channelId);
}

JNIEXPORT jboolean HIACS(setDecAudioPlay)(JNIEnv *env, jobject thiz, jboolean enable)
{
    return set(env, thiz);
}

JNIEXPORT jint HIACS(sendDecData)(JNIEnv *env, jobject thiz, jint channelId, jbyteArray buffer)
{
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL || buffer == NULL || !isMarked(&ctx->dec, channelId)) {
        return -1;
    }
    return (*env)->GetArrayLength(env, buffer);
}

JNIEXPORT jboolean HIACS(native_1startEncVideo)(JNIEnv *env, jobject thiz, jint devId, jint channelId,
                                                jint packetType, jint streamType, jint videoType,
                                                jint resolution, jint bpsAvgorMax, jint bps, jint fps,
                                                jint iframeInterval, jint profile)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && mark(row(ctx->enc, devId), channelId);
}

JNIEXPORT jboolean HIACS(stopEncVideo)(JNIEnv *env, jobject thiz, jint devId, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && unmark(row(ctx->enc, devId), channelId);
}

/* An I frame can be forced only on a running encoder. */
JNIEXPORT jboolean HIACS(reqForceIFrame)(JNIEnv *env, jobject thiz, jint devId, jint channelId)
{
    Context *ctx = getContext(env, thiz);
    return ctx != NULL && isMarked(row(ctx->enc, devId), channelId);
}
