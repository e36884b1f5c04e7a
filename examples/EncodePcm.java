/*
 * Encodes a raw little-endian 16-bit PCM file with the encoder named by args[0] and writes the
 * output to args[2]. The input is read in 320-sample frames, and each frame's encoded bytes are
 * written in order. The encoder is opened before the loop and closed after it. At the end the
 * program prints the frame and byte counts.
 */
import calveza.audio.codec.Encoder;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/** 16kHz モノラル PCM16（リトルエンディアン）を320サンプルごとにエンコードし、各呼出の結果を順に出力ファイルへ書き込む例です。 */
public class EncodePcm {
	public static void main(String[] args) throws Exception {
		Encoder encoder = Encoder.createEncoder(args[0]);
		if (encoder == null) {
			System.err.println("Unknown format: " + args[0]);
			System.exit(1);
		}
		ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(Paths.get(args[1]))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] frame = new short[320];
		int frames = 0;
		long bytes = 0;
		try (FileOutputStream out = new FileOutputStream(args[2])) {
			encoder.open();
			// Trailing samples that do not fill a whole frame are never encoded; for example, 1000
			// samples give 3 frames and 40 unread samples.
			for (; pcm.remaining() >= frame.length; frames++) {
				pcm.get(frame);
				byte[] encoded = encoder.encode(frame);
				out.write(encoded);
				bytes += encoded.length;
			}
			encoder.close();
		}
		System.out.println(frames + " frames, " + bytes + " bytes written to " + args[2]);
	}
}
