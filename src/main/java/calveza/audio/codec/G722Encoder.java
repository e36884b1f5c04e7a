/*
 * Encodes 16-bit PCM samples to G.722 through native calls. onOpen obtains a native handle and
 * onClose releases it. Each onEncode copies the samples into direct buffers that are reused
 * between calls and asks the native side to fill an output buffer. The returned array is always
 * half the sample count in bytes.
 */
package calveza.audio.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * G.722形式の音声データエンコーダです。<br />
 * jni経由でネイティブライブラリを呼び出します。
 */
public class G722Encoder extends Encoder {
	/** エンコーダ内部情報インスタンス */
	private long nativeHandle;
	/** 圧縮対象データの格納場所 */
	private ByteBuffer inputBytes = null;
	/** 圧縮対象データ格納場所へのshort単位のビュー */
	private ShortBuffer inputShorts = null;
	/** 圧縮後のデータ格納場所 */
	private ByteBuffer outputBytes = null;
	/** {@inheritDoc} ここでネイティブコード側のエンコーダインスタンスを生成します。 */
	@Override protected void onOpen() throws EncoderException {
		// A handle of zero from the native side is the only failure signal, and it turns into an
		// EncoderException.
		nativeHandle = open0();
		if (nativeHandle == 0) {
			throw new EncoderException("G.722エンコーダの作成に失敗しました");
		}
	}
	/** {@inheritDoc} */
	@Override protected byte[] onEncode(short[] encodeSrc, int offset, int length)
																		throws EncoderException {
	    // Output size is half the sample count, rounded down: 320 samples give 160 bytes, and 321
	    // samples also give 160.
	    int requestLen = length / 2;
		// Direct buffers are reallocated only when the sample count changes. Little-endian order
		// is set before the short view is created, so each sample is stored low byte first.
		if (inputBytes == null || inputBytes.capacity() != length << 1) {
			inputBytes = ByteBuffer.allocateDirect(length << 1);
			inputBytes.order(ByteOrder.LITTLE_ENDIAN);
			inputShorts = inputBytes.asShortBuffer();
		}
		if (outputBytes == null || outputBytes.capacity() != requestLen) {
			outputBytes = ByteBuffer.allocateDirect(requestLen);
		}
		// 先頭へ戻して、変換元データをバッファに設定 
		inputShorts.rewind();
		outputBytes.rewind();
		inputShorts.put(encodeSrc, offset, length);
		// エンコード処理の実施 		
		if (encode0(nativeHandle, inputBytes, outputBytes) != 0) {
			// Any nonzero native status counts as a failure.
			throw new EncoderException("G.722エンコードに失敗しました");
		}
		// エンコードされたデータ情報を格納したByteBufferから配列を生成して返却 
		byte[] ret = new byte[requestLen];
		outputBytes.get(ret);
		return ret;
  	}
	/** {@inheritDoc} ネイティブコード側のエンコーダインスタンスを破棄します。 */
	@Override protected void onClose() {
		close0(nativeHandle);
	}
	/* ネイティブコード呼び出し */
	private native long open0();
	private native int encode0(long nativeHandle, ByteBuffer input, ByteBuffer output);
	private native void close0(long nativeHandle);
}
