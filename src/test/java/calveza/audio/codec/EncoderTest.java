/*
 * Tests the format lookup in createEncoder and the open/encode/close order that each encoder
 * enforces. Also tests the byte layout of each format's output. Input comes from tone, and
 * encoders come pre-opened from opened, so encode can be called straight away.
 */
package calveza.audio.codec;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encoder と各フォーマットのエンコーダ（ネイティブライブラリ audiocodecs 経由）のテストです。 */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
	/** 16kHz の 1kHz 正弦波 */
	private static short[] tone(int samples) {
		short[] pcm = new short[samples];
		// One period spans 16 samples; at i = 4 the angle is π/2, so the sample is 8000.
		for (int i = 0; i < samples; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 16000));
		return pcm;
	}

	/**
	 * The format must be one that createEncoder recognises, because a null result would fail at
	 * open.
	 */
	private static Encoder opened(String format) throws EncoderException {
		Encoder encoder = Encoder.createEncoder(format);
		encoder.open();
		return encoder;
	}

	/**
	 * Mixed-case names map to their classes, while an unknown name yields null rather than an
	 * exception.
	 */
	@Test public void createEncoderIgnoresCaseAndRejectsUnknownNames() {
		assertTrue(Encoder.createEncoder("G722") instanceof G722Encoder);
		assertTrue(Encoder.createEncoder("SpeeX") instanceof SpeexEncoder);
		assertTrue(Encoder.createEncoder("OPUS") instanceof OpusAudioEncoder);
		assertNull(Encoder.createEncoder("mp3"));
	}

	@Test public void lifeCycleRejectsCallsOutOfOrder() throws EncoderException {
		Encoder encoder = Encoder.createEncoder("g722");
		// Before open, both encode and close throw; a second open, or close after close, throws
		// too.
		assertThrows(IllegalStateException.class, () -> encoder.encode(tone(320)));
		assertThrows(IllegalStateException.class, encoder::close);
		encoder.open();
		assertThrows(IllegalStateException.class, encoder::open);
		assertFalse(encoder.isClosed());
		encoder.close();
		assertTrue(encoder.isClosed());
		assertThrows(IllegalStateException.class, encoder::close);
	}

	@Test public void g722EncodesTwoSamplesPerByteAndKeepsItsState() throws EncoderException {
		Encoder encoder = opened("g722");
		byte[] first = encoder.encode(tone(320));
		// With 320 samples in and 160 bytes out, G.722 packs two samples per byte.
		assertEquals(160, first.length);
		// Silence from a fresh encoder differs from the tone, showing that the output depends on
		// the input.
		assertFalse(Arrays.equals(first, opened("g722").encode(new short[320])));
		// ADPCM の状態が引き継がれるため、同じ入力でも1回目とは異なる
		assertFalse(Arrays.equals(first, encoder.encode(tone(320))));
	}

	@Test public void speexWritesFrameCountAndByteCount() throws EncoderException {
		Encoder encoder = opened("speex");
		// The 640 samples yield a first int of 2, consistent with 320 samples per frame.
		ByteBuffer out = ByteBuffer.wrap(encoder.encode(tone(640)));
		assertEquals(2, out.getInt());
		// The left operand is evaluated before getInt, so this checks that the second int equals
		// the byte count after both header ints.
		assertEquals(out.remaining() - 4, out.getInt());
		assertTrue(out.remaining() > 0);
		// 319 samples are not a whole number of 320-sample frames and are rejected.
		assertThrows(EncoderException.class, () -> encoder.encode(tone(319)));
	}

	@Test public void opusWritesPacketLengthAndFinalRange() throws EncoderException {
		Encoder encoder = opened("opus");
		ByteBuffer out = ByteBuffer.wrap(encoder.encode(tone(320)));
		// The first int gives the number of bytes after the 8-byte header, and the second, the
		// final range, must be nonzero.
		assertEquals(out.remaining() - 8, out.getInt());
		assertNotEquals(0, out.getInt());
		assertTrue(out.remaining() > 0);
		// An input of 100 samples is refused with EncoderException rather than being padded.
		assertThrows(EncoderException.class, () -> encoder.encode(tone(100)));
	}
}
