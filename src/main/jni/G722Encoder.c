/* G722Encoder のネイティブ実装です（spandsp の G.722 エンコーダ、64kbit/s、16kHz 入力）。 */
#include <jni.h>
#include <stdint.h>
#include <spandsp/telephony.h>
#include <spandsp/g722.h>

/* エンコーダを生成し、そのポインタをハンドル値として返します（失敗時は0）。 */
JNIEXPORT jlong JNICALL Java_calveza_audio_codec_G722Encoder_open0(JNIEnv *env, jobject self)
{
	return (jlong) (intptr_t) g722_encode_init(NULL, 64000, 0);
}

/* input の PCM16 を全て符号化して output へ書き込みます。output 全体が書けた場合に0を返します。 */
JNIEXPORT jint JNICALL Java_calveza_audio_codec_G722Encoder_encode0(JNIEnv *env, jobject self,
		jlong handle, jobject input, jobject output)
{
	const int16_t *amp = (*env)->GetDirectBufferAddress(env, input);
	uint8_t *code = (*env)->GetDirectBufferAddress(env, output);
	int samples = (int) ((*env)->GetDirectBufferCapacity(env, input) / 2);
	jlong size = (*env)->GetDirectBufferCapacity(env, output);
	return g722_encode((g722_encode_state_t *) (intptr_t) handle, code, amp, samples) == size ? 0 : -1;
}

/* エンコーダを破棄します。 */
JNIEXPORT void JNICALL Java_calveza_audio_codec_G722Encoder_close0(JNIEnv *env, jobject self, jlong handle)
{
	g722_encode_free((g722_encode_state_t *) (intptr_t) handle);
}
