/* SpeexEncoder のネイティブ実装です（libspeex、広帯域 16kHz・320サンプル/フレーム、VBR）。 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

/* ハンドル値が指すエンコーダ状態とビット列 */
typedef struct {
	void *state;
	SpeexBits bits;
} SpeexHandle;

/* VBR品質 q の広帯域エンコーダを生成します。失敗時は Java の例外を投げます。 */
JNIEXPORT jlong JNICALL Java_calveza_audio_codec_SpeexEncoder_openEncoder(JNIEnv *env, jobject self, jfloat q)
{
	SpeexHandle *h = malloc(sizeof(SpeexHandle));
	int vbr = 1;
	if (h == NULL || (h->state = speex_encoder_init(&speex_wb_mode)) == NULL) {
		free(h);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "speex_encoder_init failed");
		return 0;
	}
	speex_encoder_ctl(h->state, SPEEX_SET_VBR, &vbr);
	speex_encoder_ctl(h->state, SPEEX_SET_VBR_QUALITY, &q);
	speex_bits_init(&h->bits);
	return (jlong) (intptr_t) h;
}

/* inData の全ての完全なフレームを順に1つのビット列へ符号化して oData へ書き込み、そのバイト数を返します。 */
JNIEXPORT jint JNICALL Java_calveza_audio_codec_SpeexEncoder_encode(JNIEnv *env, jobject self,
		jlong encoderHandle, jobject inData, jobject oData)
{
	SpeexHandle *h = (SpeexHandle *) (intptr_t) encoderHandle;
	spx_int16_t *in = (*env)->GetDirectBufferAddress(env, inData);
	int frames = (int) ((*env)->GetDirectBufferCapacity(env, inData) / 2 / 320);
	int i;
	speex_bits_reset(&h->bits);
	for (i = 0; i < frames; i++) {
		speex_encode_int(h->state, in + i * 320, &h->bits);
	}
	return speex_bits_write(&h->bits, (*env)->GetDirectBufferAddress(env, oData),
			(int) (*env)->GetDirectBufferCapacity(env, oData));
}

/* エンコーダ状態とビット列を破棄します。 */
JNIEXPORT void JNICALL Java_calveza_audio_codec_SpeexEncoder_closeEncoder(JNIEnv *env, jobject self, jlong encoderHandle)
{
	SpeexHandle *h = (SpeexHandle *) (intptr_t) encoderHandle;
	speex_bits_destroy(&h->bits);
	speex_encoder_destroy(h->state);
	free(h);
}
