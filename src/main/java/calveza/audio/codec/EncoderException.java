package calveza.audio.codec;

/**
 * エンコード中に発生した内部例外を表す例外クラスです。
 */
public class EncoderException extends Exception {
	/** @param message 例外内容メッセージ */
	public EncoderException(String message) { super(message); }
}
