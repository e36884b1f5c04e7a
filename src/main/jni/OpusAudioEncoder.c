/* OpusAudioEncoder のネイティブ実装です（libopus、VOIP 用途）。 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

/* ハンドル値が指すエンコーダとそのチャンネル数 */
typedef struct {
	OpusEncoder *encoder;
	int channels;
} OpusHandle;

/* 20ミリ秒あたり sizeOf20ms サンプル（×50Hz）、channels チャンネルのエンコーダを生成します。失敗時は Java の例外を投げます。 */
JNIEXPORT jlong JNICALL Java_calveza_audio_codec_OpusAudioEncoder_openEncoder(JNIEnv *env, jobject self,
		jint sizeOf20ms, jint bandwidth, jint pcmBits, jint bitrate, jint channels)
{
	OpusHandle *h = calloc(1, sizeof(OpusHandle));
	int err = h == NULL ? OPUS_ALLOC_FAIL : pcmBits != 16 ? OPUS_BAD_ARG : OPUS_OK;
	if (err == OPUS_OK) {
		h->channels = channels;
		h->encoder = opus_encoder_create(sizeOf20ms * 50, channels, OPUS_APPLICATION_VOIP, &err);
	}
	if (err == OPUS_OK) err = opus_encoder_ctl(h->encoder, OPUS_SET_BANDWIDTH(bandwidth));
	if (err == OPUS_OK) err = opus_encoder_ctl(h->encoder, OPUS_SET_BITRATE(bitrate));
	if (err != OPUS_OK) {
		if (h != NULL) opus_encoder_destroy(h->encoder);
		free(h);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), opus_strerror(err));
		return 0;
	}
	return (jlong) (intptr_t) h;
}

/* src の全サンプルを1つの Opus パケットにして dst へ書き込み、その長さ（失敗時は Opus の負のエラー値）を返します。 */
JNIEXPORT jint JNICALL Java_calveza_audio_codec_OpusAudioEncoder_encode(JNIEnv *env, jobject self,
		jlong handle, jobject src, jobject dst)
{
	OpusHandle *h = (OpusHandle *) (intptr_t) handle;
	int samples = (int) ((*env)->GetDirectBufferCapacity(env, src) / 2);
	return opus_encode(h->encoder, (*env)->GetDirectBufferAddress(env, src), samples / h->channels,
			(*env)->GetDirectBufferAddress(env, dst), (opus_int32) (*env)->GetDirectBufferCapacity(env, dst));
}

/* エンコーダの valueId の値を取得します（4031: OPUS_GET_FINAL_RANGE）。失敗時は Java の例外を投げます。 */
JNIEXPORT jint JNICALL Java_calveza_audio_codec_OpusAudioEncoder_getIntVariable(JNIEnv *env, jobject self,
		jlong handle, jint valueId)
{
	opus_uint32 value = 0;
	int err = opus_encoder_ctl(((OpusHandle *) (intptr_t) handle)->encoder, valueId, &value);
	if (err != OPUS_OK) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), opus_strerror(err));
	}
	return (jint) value;
}

/* エンコーダを破棄します。 */
JNIEXPORT void JNICALL Java_calveza_audio_codec_OpusAudioEncoder_closeEncoder(JNIEnv *env, jobject self, jlong handle)
{
	OpusHandle *h = (OpusHandle *) (intptr_t) handle;
	opus_encoder_destroy(h->encoder);
	free(h);
}
