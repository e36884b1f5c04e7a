/*
 * Encodes 16-bit PCM to Speex through native calls at VBR quality 8 and puts an 8-byte header in
 * front of each result. onOpen creates the native encoder and onClose frees its handle. onEncode
 * copies the samples into direct buffers that are reused while the sample count stays the same. It
 * then runs the native encode and prepends a frame count and the encoded length.
 */
package calveza.audio.codec;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Speex（PCM16bits => Speex）のエンコーダ実装クラスです。<br />
 * JNIの関数を利用してSpeexエンコーダの生成および処理を行います。	
 */
public class SpeexEncoder extends Encoder {
	private static final String logTag = SpeexEncoder.class.getSimpleName();
	
	/** ネイティブコード：エンコーダ初期化（VBR) ※戻り値がエンコーダへのハンドル値*/
	private native long openEncoder( float q );
	
	/** ネイティブコード：エンコード処理
	 * @param encoderHandle  エンコーダへのハンドル値
	 * @param inData ここにPCM16で読み込んだデータ・バッファを格納
	 * @param oData ここにエンコーダ処理後の音声データ格納 */
	private native int encode( long encoderHandle, ByteBuffer inData , ByteBuffer oData );
	
	/** ネイティブコード：エンコード処理終了（エンコーダオブジェクトの削除）
	 * @param encoderHandle  エンコーダへのハンドル値
	 * */
	private native void closeEncoder( long encoderHandle );
	
	/** VBR品質8 */
	public static final float SPEEX_VBR_QUALITY8	= 8.0f;
	
	/** エンコーダへのハンドル値 */
	private long encoderHandle = 0;
	
	/** 圧縮対象データの格納場所 */
	private ByteBuffer inputBytes = null;
	/** 圧縮対象データ格納場所へのshort単位のビュー */
	private ShortBuffer inputShorts = null;
	/** 圧縮後のデータ格納場所 */
	private ByteBuffer outputBytes = null;
	
	@Override protected void onOpen() throws EncoderException {
		try {
			// Only an exception from the native call becomes an EncoderException; the returned
			// handle is stored as it is.
			encoderHandle = openEncoder( SPEEX_VBR_QUALITY8 );
		} catch (Exception ex) {
			Log.e(logTag, "SpeexEncoder#onOpen() error. cause:" + ex.getMessage());			
			throw new EncoderException("Speexエンコーダの生成に失敗しました。");
		}
	}

	@Override protected byte[] onEncode(short[] encodeSrc, int offset, int length) throws EncoderException {
		// The input buffer is little-endian, with two bytes per sample. The short view is
		// recreated with it so that it sees the new storage.
		if (inputBytes == null || inputBytes.capacity() != length << 1) {
			inputBytes = ByteBuffer.allocateDirect(length << 1);
			inputBytes.order(ByteOrder.LITTLE_ENDIAN);
			inputShorts = inputBytes.asShortBuffer();
		}
		// The output room equals the input byte size, twice the sample count.
		if (outputBytes == null || outputBytes.capacity() != length << 1) {
			outputBytes = ByteBuffer.allocateDirect(length << 1);
		}
		// 先頭へ戻して、変換元データをバッファに設定 
		inputShorts.rewind();
		outputBytes.rewind();
		inputShorts.put(encodeSrc, offset, length);
		// エンコード処理の実施
		int ret = 0;
		Exception error = null;
		try {
			ret = encode( encoderHandle, inputBytes , outputBytes );
		} catch (Exception ex) {
			error = ex;
			Log.e(logTag, "SpeexEncoder#onEncode() error. cause:" + ex.getMessage());			
		}		
		// A ret of zero or less, or any caught exception, leads to an EncoderException.
		if( ret > 0 && error == null ){
			// エンコードされたデータ情報を格納したByteBufferから配列を生成して返却 			
			byte[] outBytes = new byte[ret+8];
			
			// The count assumes 320 samples per frame and rounds down: 640 samples give 2, 700
			// also give 2, and fewer than 320 give 0.
			int frameCount = length/320;				// フレーム数
		
			// いったんバイナリ情報を配列に置き換え
			byte[] byteValue = new byte[4];
			int paramNo = 0;
			{
				// Bytes 0-3 carry the frame count in big-endian order and bytes 4-7 the encoded
				// length. With 2 frames and ret 90 the header is 00 00 00 02 00 00 00 5A and the
				// array is 98 bytes.
				byteValue[0] = (byte) ((frameCount >>> 24) & 0xFF);
				byteValue[1] = (byte) ((frameCount >>> 16) & 0xFF);
				byteValue[2] = (byte) ((frameCount >>>  8) & 0xFF);
				byteValue[3] = (byte) ((frameCount       ) & 0xFF);
				// 変数値エリア設定
				System.arraycopy( byteValue,0, outBytes,paramNo, byteValue.length);
				paramNo += byteValue.length;
			}
			{
				byteValue[0] = (byte) ((ret >>> 24) & 0xFF);
				byteValue[1] = (byte) ((ret >>> 16) & 0xFF);
				byteValue[2] = (byte) ((ret >>>  8) & 0xFF);
				byteValue[3] = (byte) ((ret       ) & 0xFF);
				// 変数値エリア設定
				System.arraycopy( byteValue,0, outBytes,paramNo, byteValue.length);
				paramNo += byteValue.length;
			}
			
			// The payload is copied after the 8 header bytes, from the start of the rewound output
			// buffer.
			outputBytes.get(outBytes,8,ret);
			return outBytes;
		}else {
			throw new EncoderException("Speexエンコードに失敗しました。");
		}
	}

	/**
	 * Releases the native encoder through the handle stored by onOpen.
	 */
	@Override protected void onClose() {
		// エンコーダ終了処理
		closeEncoder( encoderHandle );
	}
	
}
