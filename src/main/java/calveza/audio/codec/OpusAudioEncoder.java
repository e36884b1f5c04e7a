/*
 * Encodes 16-bit mono PCM to Opus through native calls and puts an 8-byte header in front of each
 * packet. onOpen creates the native encoder with fixed settings. onEncode stages the samples in
 * direct buffers that are reused while the sample count stays the same, runs the native encode and
 * reads the encoder's final range value. It then packs the length, the range and the payload into
 * one array. onClose frees the handle.
 */
package calveza.audio.codec;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Opus（PCM16bits => Opus）のエンコーダ実装クラスです。<br />
 * JNIの関数を利用してOpusエンコーダの生成および処理を行います。	
 */
public class OpusAudioEncoder extends Encoder {
	private static final String logTag = OpusAudioEncoder.class.getSimpleName();

	/** エンコーダへのハンドル値 */
	private long encoderHandle = 0L;

	/** 圧縮対象データの格納場所 */
	private ByteBuffer inputBytes = null;
	/** 圧縮対象データ格納場所へのshort単位のビュー */
	private ShortBuffer inputShorts = null;
	/** 圧縮後のデータ格納場所 */
	private ByteBuffer outputBytes = null;

	/** 20ミリ秒のバッファサイズ */
	private final int sizeOf20msBuf = 320;

	// ネイティブ呼出処理定義
	/** エンコーダの内部設定変数値取得
	 * @param handle  ハンドル値 
	 * @param valueId 内部設定変数ID
	 * @return 変数の値 
	 */
	private native int getIntVariable(long handle, int valueId);
	/** エンコーダの内部設定変数値の取得に利用する変数ID */
	private final int OPUS_GET_FINAL_RANGE = 4031;
	/** 
 * Opusエンコーダオブジェクトの生成(パラメタ指定)
 * @param sizeOf20ms 20ミリ秒あたりのサイズ
 * @param bandwidth 帯域幅
 * @param pcmBits PCMのビット数
 * @param bitrate ビットレート
 * @param channels ステレオの場合 : 2 , モノラルの場合 1
 * @return エンコーダへのハンドル値
 */
	private native long openEncoder(int sizeOf20ms, int bandwidth, int pcmBits , int bitrate ,  int channels );

	/** エンコード処理
	 * @param handle  ハンドル値
	 * @param input エンコードする音声データ(Byteデータ)
	 * @param output エンコード後の音声データ格納先
	 * @return エンコードされたデータのサイズ
	 */
	private native int encode(long handle, ByteBuffer input , ByteBuffer output );
	/** エンコード処理終了（エンコーダオブジェクトの削除）
	 * @param handle エンコーダへのハンドル値 
	 */
	private native void closeEncoder(long handle);

	@Override protected void onOpen() throws EncoderException {
		try {
			// Passes 320 as the 20 ms size, 16 PCM bits, a bitrate of 24000 and 1 channel. Only an
			// exception thrown by the native call becomes an EncoderException.
			encoderHandle = openEncoder( sizeOf20msBuf , 1103 , 16 , 24000 , 1 );
		} catch (Exception ex) {
			Log.e(logTag, "SpeexEncoder#onOpen() error. cause:" + ex.getMessage());			
			throw new EncoderException("Opusエンコーダの生成に失敗しました。");
		}
	}

	@Override protected byte[] onEncode(short[] encodeSrc, int offset, int length)
			throws EncoderException {
		// The input buffer holds two bytes per sample and is little-endian. The short view is
		// recreated with it so that it writes into the new storage.
		if (inputBytes == null || inputBytes.capacity() != length << 1) {
			inputBytes = ByteBuffer.allocateDirect(length << 1);
			inputBytes.order(ByteOrder.LITTLE_ENDIAN);
			inputShorts = inputBytes.asShortBuffer();
		}
		// The output buffer gets the same byte size as the input, twice the sample count, so 320
		// samples give 640 bytes of room.
		if (outputBytes == null || outputBytes.capacity() != length << 1) {
			outputBytes = ByteBuffer.allocateDirect(length << 1);
		}
		// 先頭へ戻して、変換元データをバッファに設定
		inputShorts.rewind();
		outputBytes.rewind();
		// After the rewind the put starts at index 0, so each call overwrites the previous
		// samples.
		inputShorts.put(encodeSrc, offset, length);
		// エンコード処理の実施
		int ret = 0;
		int finalRange = 0;
		Exception error = null;
		try {
			ret = encode(encoderHandle, inputBytes, outputBytes);
			// The final range is read right after encode, so the value sent in the header comes
			// from the packet just produced.
			finalRange = getIntVariable(encoderHandle , OPUS_GET_FINAL_RANGE);
		} catch (Exception ex) {
			error = ex;
			Log.e(logTag, "OpusAudioEncoder#onEncode() error. cause:" + ex.getMessage());			
		}
		// A return of zero or less, or any exception from either native call, leads to an
		// EncoderException. The caught exception is only logged.
		if (ret > 0 && error == null) {
			// エンコードされたデータ情報を格納したByteBufferから配列を生成して返却
			byte[] outBytes = new byte[ret+8];
			
			// いったんバイナリ情報を配列に置き換え
			byte[] byteValue = new byte[4];
			int paramNo = 0;
			{
				// Header bytes 0-3 hold the payload length in big-endian order. For example, ret
				// 60 becomes 00 00 00 3C and the array is 68 bytes long.
				byteValue[0] = (byte) ((ret >>> 24) & 0xFF);
				byteValue[1] = (byte) ((ret >>> 16) & 0xFF);
				byteValue[2] = (byte) ((ret >>>  8) & 0xFF);
				byteValue[3] = (byte) ((ret       ) & 0xFF);
				// 変数値エリア設定
				System.arraycopy( byteValue,0, outBytes,paramNo, byteValue.length);
				paramNo += byteValue.length;
			}
			{
				// Bytes 4-7 hold the final range, also big-endian. The unsigned shift keeps the
				// top bits of a negative value intact.
				byteValue[0] = (byte) ((finalRange >>> 24) & 0xFF);
				byteValue[1] = (byte) ((finalRange >>> 16) & 0xFF);
				byteValue[2] = (byte) ((finalRange >>>  8) & 0xFF);
				byteValue[3] = (byte) ((finalRange       ) & 0xFF);
				// 変数値エリア設定
				System.arraycopy( byteValue,0, outBytes,paramNo, byteValue.length);
				paramNo += byteValue.length;
			}
			// エンコードデータ本体を配列に詰め込み
			outputBytes.get(outBytes,8,ret);
			// The array is the header followed by the ret payload bytes, copied from the start of
			// the rewound output buffer.
			return outBytes;
		} else {
			throw new EncoderException("Opusエンコードに失敗しました。");
		}
	}

	@Override protected void onClose() {
		// エンコーダ終了処理
		closeEncoder(encoderHandle);
	}

}
