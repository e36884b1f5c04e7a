package calveza.audio.codec;

/**
 * 音声データをエンコードするエンコーダの抽象クラスです。<br />
 * 本クラスを利用する場合、処理はまずopenメソッドを呼び出す事から始め、encodeメソッドによるエンコード処理を繰り返す事ができます。
 * 処理終了時にはcloseメソッドを呼び出すことでエンコード処理が終了します。
 */
public abstract class Encoder {
	// ライブラリのロード
	static { System.loadLibrary("audiocodecs"); }
	/** エンコーダの状態（1:初期化直後 / 2:エンコード中 / 3:クローズ済み） */
	private int state = 1;
	/**
	 * エンコード準備処理をおこないます｡<br />
	 * @throws EncoderException エンコード準備処理に失敗した場合
	 */
	public final void open() throws EncoderException {
		if (state != 1) throw new IllegalStateException("Encoder already opened.");
		onOpen();
		state = 2;
	}
	/** {@link #open()}処理の中身を継承先で実装します。 */
	protected abstract void onOpen() throws EncoderException;
	/**
	 * 指定された音声データをエンコードします。
	 * @param encodeSrc エンコードする音声データ
	 * @return エンコードされたデータ
	 */
	public final byte[] encode(short[] encodeSrc) throws EncoderException {
		return encode(encodeSrc, 0, encodeSrc.length);
	}
	/**
	 * 指定された音声データをエンコードします。
	 * @param encodeSrc エンコードする音声データ
	 * @param offset    エンコード対象データ配列の先頭位置
	 * @param length    エンコード対象とするデータ数
	 * @return エンコードされたデータ
	 */
	public final byte[] encode(short[] encodeSrc, int offset, int length)
																		throws EncoderException {
		if (state != 2) throw new IllegalStateException("Encoder is not encording.");
		return onEncode(encodeSrc, offset, length);
	}
	/**
	 * 指定された音声データをエンコードします。<br />
	 * オフセット値、有効データ数の値が指定されるため、先頭要素以外から有効となる指定も対応可能となります。
	 * @param encodeSrc エンコードする音声データ
	 * @param offset    エンコード対象データ配列の先頭位置
	 * @param length    エンコード対象とするデータ数
	 * @return エンコードされたデータ
	 */
	protected abstract byte[] onEncode(short[] encodeSrc, int offset, int length)
																	throws EncoderException;
	/** @return クローズ処理済みの場合trueを返します。 */
	public boolean isClosed() {
		if (state == 3) return true;
		return false;
	}
	/**
	 * エンコード終了処理をおこないます。
	 */
	public final void close() {
		if (state == 3) throw new IllegalStateException("Encoder already closed.");
		if (state == 1) throw new IllegalStateException("Encoder is not opened.");
		onClose();
		state = 3;
	}
	/**
	 * エンコード終了処理の中身を継承先で実装します。<br />
	 * @see #close()
	 */
	protected abstract void onClose();
	/** {@inheritDoc} */
	@Override protected void finalize() throws Throwable {
		try {
			if (state == 2) close();
		} finally {
			super.finalize();
		}
	}
	/**
	 * 指定されたフォーマットのエンコーダを生成して返却します｡
	 * @param formatName エンコードフォーマット名
	 * @return 生成されたエンコーダ（未対応のフォーマットの場合null）
	 */
	public static Encoder createEncoder(String formatName) {
		final String format = formatName.toLowerCase();
		if ("g722".equals(format)) {
			return new G722Encoder();
		} else if ("speex".equals(format)) {
			return new SpeexEncoder();
		} else if ("opus".equals(format)) {
			return new OpusAudioEncoder();
		} else {
			return null;
		}
	}
}
