/*
 * Converts between packed audio sample bytes and float buffers scaled to about -1..1. Each
 * constant fixes a sample width and a byte order and implements both directions: integer formats
 * divide by 2^(bits-1) when decoding and multiply and clamp through mulAndCrop when encoding,
 * while float formats copy the IEEE bit pattern. Both methods process exactly samples entries, so
 * byte arrays must hold samples * getBytesPerSample() bytes. Integer encode overwrites its float
 * source with the scaled values, so a buffer cannot be reused as normalized input after encoding.
 */
package ch.tachyon.tunnel.audio.file;

/**
 * Enumeration of the supported audio encodings.
 */
public enum AudioEncodingType {

	/**
	 * 8-bit signed.
	 */
	ENC_8BIT_S(1) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// A signed byte over 128: -128 gives -1.0 and 127 gives about 0.992.
				dest[j] = src[k++] / (float)0x80;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			// Clamping to -128..127 turns 1.0 into 127 instead of 128, which would wrap to -128.
			mulAndCrop(src, 0x80, -0x80, 0x7F, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)src[j];
			}
		}
	},

	/**
	 * 8-bit unsigned.
	 */
	ENC_8BIT_U(1) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// Adding 0x80 as a byte moves the unsigned midpoint to zero: byte 0 gives -1.0 and
				// 0x80 gives 0.0.
				dest[j] = (byte)(src[k++] + (byte)0x80) / (float)0x80;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x80, -0x80, 0x7F, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				// Adds the offset back, so -128 becomes 0x00 and 127 becomes 0xFF.
				dest[k++] = (byte)((byte)src[j] + (byte)0x80);
			}
		}
	},

	/**
	 * 16-bit signed little-endian.
	 */
	ENC_16BIT_LE(2) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The low byte comes first and is masked; the short cast restores the sign, so
				// bytes 0x00, 0x80 give -32768 and -1.0.
				dest[j] = (short)((src[k++] & 0xFF) | ((src[k++] & 0xFF) << 8)) / (float)0x8000;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x8000, -0x8000, 0x7FFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The int cast truncates toward zero, so 0.9 steps of scaled value are dropped.
				dest[k++] = (byte)((int)src[j] & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
			}
		}
	},

	/**
	 * 16-bit signed big-endian.
	 */
	ENC_16BIT_BE(2) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The high byte comes first; the short cast keeps the sign whatever the high
				// byte's sign extension left above bit 15.
				dest[j] = (short)(((src[k++] << 8)) | (src[k++] & 0xFF)) / (float)0x8000;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x8000, -0x8000, 0x7FFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
				dest[k++] = (byte)((int)src[j] & 0xFF);
			}
		}
	},

	/**
	 * 24-bit signed little endian
	 */
	ENC_24BIT_LE(3) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The top byte is left unmasked so its sign spreads through the int: bytes 0xFF,
				// 0xFF, 0xFF give -1, that is -1/8388608.
				dest[j] = ((src[k++] & 0xFF) | ((src[k++] & 0xFF) << 8) | (src[k++] << 16)) / (float)0x800000;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x800000, -0x800000, 0x7FFFFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)((int)src[j] & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 16) & 0xFF);
			}
		}
	},

	/**
	 * 24-bit signed big endian
	 */
	ENC_24BIT_BE(3) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// Shift binds tighter than |, so the middle byte is masked before it moves up
				// eight bits.
				dest[j] = ((src[k++] << 16) | (src[k++] & 0xFF) << 8 | (src[k++] & 0xFF)) / (float)0x800000;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x800000, -0x800000, 0x7FFFFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)(((int)src[j] >> 16) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
				dest[k++] = (byte)((int)src[j] & 0xFF);
			}
		}
	},

	/**
	 * 32-bit signed little endian
	 */
	ENC_32BIT_LE(4) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The divisor is the long 2^31 cast to float, so -2^31 decodes to exactly -1.0.
				dest[j] = ((src[k++] & 0xFF) | ((src[k++] & 0xFF) << 8) | ((src[k++] & 0xFF) << 16) | (src[k++] << 24)) / (float)0x80000000l;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			// As a float the upper bound 0x7FFFFFFF rounds to 2^31, and the int cast of that
			// saturates at Integer.MAX_VALUE, so 1.0 still encodes as the largest positive value.
			mulAndCrop(src, 0x80000000l, -0x80000000l, 0x7FFFFFFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)((int)src[j] & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 16) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 24) & 0xFF);
			}
		}
	},

	/**
	 * 32-bit signed big endian
	 */
	ENC_32BIT_BE(4) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[j] = ((src[k++] << 24) | ((src[k++] & 0xFF) << 16) | ((src[k++] & 0xFF) << 8) | (src[k++] & 0xFF)) / (float)0x80000000l;
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			mulAndCrop(src, 0x80000000l, -0x80000000l, 0x7FFFFFFF, samples);
			int k = 0;
			for (int j=0; j<samples; j++) {
				dest[k++] = (byte)(((int)src[j] >> 24) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 16) & 0xFF);
				dest[k++] = (byte)(((int)src[j] >> 8) & 0xFF);
				dest[k++] = (byte)((int)src[j] & 0xFF);
			}
		}
	},

	/**
	 * 32-bit float little endian
	 */
	ENC_FLOAT_LE(4) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// The four bytes are the IEEE bit pattern itself, so no scaling is applied.
				int i = (src[k++] & 0xFF) | ((src[k++] & 0xFF) << 8) | ((src[k++] & 0xFF) << 16) | (src[k++] << 24);
				dest[j] = Float.intBitsToFloat(i);
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// floatToIntBits writes every NaN with one canonical bit pattern.
				int i = Float.floatToIntBits(src[j]);
				dest[k++] = (byte)(i & 0xFF);
				dest[k++] = (byte)((i >> 8) & 0xFF);
				dest[k++] = (byte)((i >> 16) & 0xFF);
				dest[k++] = (byte)((i >> 24) & 0xFF);
			}
		}
	},

	/**
	 * 32-bit float big endian
	 */
	ENC_FLOAT_BE(4) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				int i = (src[k++] << 24) | ((src[k++] & 0xFF) << 16) | ((src[k++] & 0xFF) << 8) | (src[k++] & 0xFF);
				dest[j] = Float.intBitsToFloat(i);
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				int i = Float.floatToIntBits(src[j]);
				dest[k++] = (byte)((i >> 24) & 0xFF);
				dest[k++] = (byte)((i >> 16) & 0xFF);
				dest[k++] = (byte)((i >> 8) & 0xFF);
				dest[k++] = (byte)(i & 0xFF);
			}
		}
	},

	/**
	 * 64-bit float little endian
	 */
	ENC_DOUBLE_LE(8) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// Masking with 0xFFL keeps each byte from sign-extending into the upper bits; only
				// the top byte keeps its sign.
				long i = (src[k++] & 0xFFL) | ((src[k++] & 0xFFL) << 8) | ((src[k++] & 0xFFL) << 16) | ((src[k++] & 0xFFL) << 24)
						| ((src[k++] & 0xFFL) << 32) | ((src[k++] & 0xFFL) << 40) | ((src[k++] & 0xFFL) << 48) | ((long)src[k++] << 56);
				// Narrowing the double to float can lose precision and sends values beyond the
				// float range to infinity.
				dest[j] = (float)Double.longBitsToDouble(i);
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				// Widening a float to double is exact, so each written value equals the source
				// float.
				long i = Double.doubleToLongBits(src[j]);
				dest[k++] = (byte)(i & 0xFF);
				dest[k++] = (byte)((i >> 8) & 0xFF);
				dest[k++] = (byte)((i >> 16) & 0xFF);
				dest[k++] = (byte)((i >> 24) & 0xFF);
				dest[k++] = (byte)((i >> 32) & 0xFF);
				dest[k++] = (byte)((i >> 40) & 0xFF);
				dest[k++] = (byte)((i >> 48) & 0xFF);
				dest[k++] = (byte)((i >> 56) & 0xFF);
			}
		}
	},

	/**
	 * 64-bit float big endian
	 */
	ENC_DOUBLE_BE(8) {
		@Override
		public void decode(byte[] src, float[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				long i = ((long)src[k++] << 56) | ((src[k++] & 0xFFL) << 48) | ((src[k++] & 0xFFL) << 40) | ((src[k++] & 0xFFL) << 32)
						| ((src[k++] & 0xFFL) << 24) | ((src[k++] & 0xFFL) << 16) | ((src[k++] & 0xFFL) << 8) | (src[k++] & 0xFFL);
				dest[j] = (float)Double.longBitsToDouble(i);
			}
		}
		@Override
		public void encode(float[] src, byte[] dest, int samples) {
			int k = 0;
			for (int j=0; j<samples; j++) {
				long i = Double.doubleToLongBits(src[j]);
				dest[k++] = (byte)((i >> 56) & 0xFF);
				dest[k++] = (byte)((i >> 48) & 0xFF);
				dest[k++] = (byte)((i >> 40) & 0xFF);
				dest[k++] = (byte)((i >> 32) & 0xFF);
				dest[k++] = (byte)((i >> 24) & 0xFF);
				dest[k++] = (byte)((i >> 16) & 0xFF);
				dest[k++] = (byte)((i >> 8) & 0xFF);
				dest[k++] = (byte)(i & 0xFF);
			}
		}
	};

	/**
	 * Get the number of bytes per sample.
	 * @return The number of bytes per sample.
	 */
	public int getBytesPerSample() {
		return bytesPerSample;
	}

	/**
	 * Decode sample data.
	 * @param src The source byte data.
	 * @param dest The destination buffer.
	 * @param samples The number of samples to read (per channel).
	 */
	public abstract void decode(byte[] src, float[] dest, int samples);

	/**
	 * Encode sample data.
	 * @param src The source buffer.
	 * @param dest The destination byte data.
	 * @param samples The number of samples to write (per channel).
	 */
	public abstract void encode(float[] src, byte[] dest, int samples);

	/**
	 * @param bytes The number of bytes per sample (number of bits / 8)
	 */
	private AudioEncodingType(int bytes) {
		this.bytesPerSample = bytes;
	}

	/**
	 * Multiply buffer contents with a scalar and crop lower and upper bounds.
	 * @param buffer The float buffer.
	 * @param factor The scalar.
	 * @param lower The lower bound to crop to.
	 * @param upper The upper bound to crop to.
	 * @param samples The number of samples.
	 */
	private static void mulAndCrop(float[] buffer, float factor, float lower, float upper, int samples) {
		// Works in place on the caller's buffer; for example 1.5 times 0x8000 is 49152, clamped to
		// 32767, and NaN fails both comparisons, stays NaN and later casts to 0.
		for (int j=0; j<samples; j++) {
			float value = buffer[j] * factor;
			buffer[j] = value < lower ? lower : (value > upper ? upper : value);
		}
	}

	/**
	 * The number of bytes per sample.
	 */
	private final int bytesPerSample;

}
