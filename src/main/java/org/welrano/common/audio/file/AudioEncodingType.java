/*
 * Converts between raw sample bytes and float samples for each supported layout: signed and
 * unsigned 8-bit integers, 16-, 24- and 32-bit integers in both byte orders, and IEEE float and
 * double in both byte orders. Integer decoders divide by 2^(bits-1), so full scale maps to about
 * -1.0..1.0. Integer encoders first scale and clamp the caller's float array in place through
 * mulAndCrop, then split each value into bytes. Each constant carries its sample width, and decode
 * and encode read or write samples * getBytesPerSample() bytes and samples floats, all starting at
 * index zero.
 */
package org.welrano.common.audio.file;

public enum AudioEncodingType {
	ENC_8BIT_S(1) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			// k walks the byte buffer while i walks the float output; with one byte per sample,
			// -128 decodes to -1.0 and 127 to about 0.992.
			for (int i = 0, k = 0; i < samples; i++) {
				output[i] = buffer[k++] / 128.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			// Overwrites source with the scaled, clamped values before casting: 1.0 becomes 128
			// and is clipped to 127, and -1.5 becomes -192 and is clipped to -128. Callers that
			// still need the original floats must pass a copy.
			mulAndCrop(source, 128.0f, -128.0f, 127.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) source[i];
			}
		}
	},
	ENC_8BIT_U(1) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// Adding 128 and narrowing to byte flips the top bit, turning offset binary into
				// signed. Stored 0x80 gives 0 and 0.0, stored 0xFF gives 127 and about 0.992, and
				// stored 0x00 gives -128 and -1.0.
				output[i] = ((byte)(buffer[k++] + 128)) / 128.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			mulAndCrop(source, 128.0f, -128.0f, 127.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				// This reverses the decode shift: 127 plus 128 is 255, which narrows to byte 0xFF,
				// and -128 plus 128 gives 0x00.
				output[k++] = (byte) (((byte) source[i]) + 128);
			}
		}
	},
	ENC_16BIT_LE(2) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// Java evaluates the left operand first, so the first k++ reads the low byte. That
				// byte is masked to stay unsigned, while the high byte keeps its sign. Bytes 0x00,
				// 0x80 give -32768 and -1.0; bytes 0xFF, 0x7F give 32767.
				output[i] = (buffer[k++] & 0xff | (buffer[k++] << 8)) / 32768.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			// Clamping to 32767 keeps 1.0 from wrapping to -32768: 1.0 scales to 32768, is clamped
			// to 32767 and is written as 0xFF, then 0x7F.
			mulAndCrop(source, 32768.0f, -32768.0f, 32767.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] & 0xff);
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
			}
		}
	},
	ENC_16BIT_BE(2) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// The sign rule is the same as in the little-endian case with the order swapped:
				// the first byte read is the signed high byte.
				output[i] = ((buffer[k++] << 8) | (buffer[k++] & 0xff)) / 32768.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			mulAndCrop(source, 32768.0f, -32768.0f, 32767.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
				output[k++] = (byte) ((int) source[i] & 0xff);
			}
		}
	},
	ENC_24BIT_LE(3) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// Only the third, most significant byte is left unmasked, so its sign extends
				// through the int. Bytes 0x00, 0x00, 0x80 give -8388608 and -1.0.
				output[i] = (buffer[k++] & 0xff | ((buffer[k++] & 0xff) << 8) | (buffer[k++] << 16)) / 8388608.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			// The later >> 16 & 0xff keeps only bits 16 to 23, so this clamp to the 24-bit range
			// is what stops large values from wrapping.
			mulAndCrop(source, 8388608.0f, -8388608.0f, 8388607.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] & 0xff);
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 16 & 0xff);
			}
		}
	},
	ENC_24BIT_BE(3) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				output[i] = ((buffer[k++] << 16) | ((buffer[k++] & 0xff) << 8) | (buffer[k++] & 0xff)) / 8388608.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			mulAndCrop(source, 8388608.0f, -8388608.0f, 8388607.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] >> 16 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
				output[k++] = (byte) ((int) source[i] & 0xff);
			}
		}
	},
	ENC_32BIT_LE(4) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// The top byte shifted by 24 lands directly in the sign bit, so no sign extension
				// is needed. The int is converted to float for the division, so differences in the
				// lowest bits can round away.
				output[i] = (buffer[k++] & 0xff | ((buffer[k++] & 0xff) << 8) | ((buffer[k++] & 0xff) << 16) | (buffer[k++] << 24))
						/ 2147483648.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			// The upper bound 2147483648.0f does not fit in an int, but Java's float-to-int cast
			// saturates, so 1.0 is written as 0x7FFFFFFF.
			mulAndCrop(source, 2147483648.0f, -2147483648.0f, 2147483648.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] & 0xff);
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 16 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 24 & 0xff);
			}
		}
	},
	ENC_32BIT_BE(4) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				output[i] = ((buffer[k++] << 24) | ((buffer[k++] & 0xff) << 16) | ((buffer[k++] & 0xff) << 8) | (buffer[k++] & 0xff))
						/ 2147483648.0f;
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			mulAndCrop(source, 2147483648.0f, -2147483648.0f, 2147483648.0f, samples);
			for (int i = 0, k = 0; i < samples; i++) {
				output[k++] = (byte) ((int) source[i] >> 24 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 16 & 0xff);
				output[k++] = (byte) ((int) source[i] >> 8 & 0xff);
				output[k++] = (byte) ((int) source[i] & 0xff);
			}
		}
	},
	ENC_FLOAT_LE(4) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// This reassembles the IEEE 754 bit pattern in little-endian order and
				// reinterprets it without scaling, so values outside -1.0..1.0 pass through
				// unchanged.
				int x = buffer[k++] & 0xff | ((buffer[k++] & 0xff) << 8) | ((buffer[k++] & 0xff) << 16) | (buffer[k++] << 24);
				output[i] = Float.intBitsToFloat(x);
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// Float formats skip mulAndCrop, so source is left unmodified and out-of-range
				// samples are stored as they are.
				int x = Float.floatToIntBits(source[i]);
				output[k++] = (byte) (x & 0xff);
				output[k++] = (byte) ((x >> 8) & 0xff);
				output[k++] = (byte) ((x >> 16) & 0xff);
				output[k++] = (byte) ((x >> 24) & 0xff);
			}
		}
	},
	ENC_FLOAT_BE(4) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				int x = (buffer[k++] << 24) | ((buffer[k++] & 0xff) << 16) | ((buffer[k++] & 0xff) << 8) | (buffer[k++] & 0xff);
				output[i] = Float.intBitsToFloat(x);
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				int x = Float.floatToIntBits(source[i]);
				output[k++] = (byte) ((x >> 24) & 0xff);
				output[k++] = (byte) ((x >> 16) & 0xff);
				output[k++] = (byte) ((x >> 8) & 0xff);
				output[k++] = (byte) (x & 0xff);
			}
		}
	},
	ENC_DOUBLE_LE(8) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// Bytes are widened to long before shifting because an int shift takes its
				// distance mod 32, which would break the shifts by 32 or more. The top byte needs
				// no mask, since shifting by 56 keeps only its eight bits.
				long y = (buffer[k++] & 0xffL) | ((buffer[k++] & 0xffL) << 8) | ((buffer[k++] & 0xffL) << 16)
						| ((buffer[k++] & 0xffL) << 24) | ((buffer[k++] & 0xffL) << 32) | ((buffer[k++] & 0xffL) << 40)
						| ((buffer[k++] & 0xffL) << 48) | (((long) buffer[k++]) << 56);
				// Narrowing to float rounds to the nearest float, so any precision beyond a float
				// is lost on decode.
				output[i] = (float) Double.longBitsToDouble(y);
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				// The float widens exactly to double, so each stored double equals its float
				// sample.
				long y = Double.doubleToLongBits(source[i]);
				output[k++] = (byte) (y & 0xffL);
				output[k++] = (byte) ((y >> 8) & 0xffL);
				output[k++] = (byte) ((y >> 16) & 0xffL);
				output[k++] = (byte) ((y >> 24) & 0xffL);
				output[k++] = (byte) ((y >> 32) & 0xffL);
				output[k++] = (byte) ((y >> 40) & 0xffL);
				output[k++] = (byte) ((y >> 48) & 0xffL);
				output[k++] = (byte) ((y >> 56) & 0xffL);
			}
		}
	},
	ENC_DOUBLE_BE(8) {
		@Override
		public void decode(byte[] buffer, float[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				long y = (((long) buffer[k++]) << 56) | ((buffer[k++] & 0xffL) << 48) | ((buffer[k++] & 0xffL) << 40)
						| ((buffer[k++] & 0xffL) << 32) | ((buffer[k++] & 0xffL) << 24) | ((buffer[k++] & 0xffL) << 16)
						| ((buffer[k++] & 0xffL) << 8) | (buffer[k++] & 0xffL);
				output[i] = (float) Double.longBitsToDouble(y);
			}
		}

		@Override
		public void encode(float[] source, byte[] output, int samples) {
			for (int i = 0, k = 0; i < samples; i++) {
				long y = Double.doubleToLongBits(source[i]);
				output[k++] = (byte) ((y >> 56) & 0xffL);
				output[k++] = (byte) ((y >> 48) & 0xffL);
				output[k++] = (byte) ((y >> 40) & 0xffL);
				output[k++] = (byte) ((y >> 32) & 0xffL);
				output[k++] = (byte) ((y >> 24) & 0xffL);
				output[k++] = (byte) ((y >> 16) & 0xffL);
				output[k++] = (byte) ((y >> 8) & 0xffL);
				output[k++] = (byte) (y & 0xffL);
			}
		}
	};

	/**
	 * This is the width of one encoded sample in bytes, from 1 to 8. Byte buffers passed to decode
	 * and encode need at least samples times this many entries.
	 */
	private final int bytesPerSample;

	AudioEncodingType(int bytesPerSample) {
		this.bytesPerSample = bytesPerSample;
	}

	public int getBytesPerSample() {
		return bytesPerSample;
	}

	public abstract void decode(byte[] buffer, float[] output, int samples);

	public abstract void encode(float[] source, byte[] output, int samples);

	/**
	 * Scales the first len entries of source by mult and clips them to [min, max], writing the
	 * results back into the same array. For example, mult 32768 turns 0.5 into 16384, and turns
	 * 2.0 into 65536, which is then clipped to 32767.
	 */
	private static void mulAndCrop(float[] source, final float mult, final float min, final float max, int len) {
		for (int i = 0; i < len; i++) {
			float s = source[i] * mult;
			source[i] = s < min ? min : s > max ? max : s;
		}
	}
}
