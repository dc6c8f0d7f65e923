/*
 * Turns the sound features in the blackboard into RGB frames, one call to getNextFrame per frame,
 * in three steps: read the features, update the noise dots, then draw. Each frame draws note
 * levels as colored rings around the center with a fading edge, then blends short-lived noise dots
 * over it. The noise-dot array passed to the constructor may be shared with other renderers; each
 * frame copies it into a private array before drawing.
 */
package ch.tachyon.sonics.snd2img;

import java.util.Random;

/**
 * Frame buffer RGB composite.
 */
public class FrameRenderer {

	/**
	 * Bytes per pixel: red, green and blue, stored row by row.
	 */
	private static final int PDIM = 3;

	static final int NB_NOISE = 150;

	private static final double NOISE_RADIUS = 0.01; // proportional to 'dim'

	private final SoundFeaturesBlackboard blackboard;
	private final int width;
	private final int height;
	/**
	 * One buffer is reused for every frame, so each caller gets the same array back and it is
	 * overwritten by the next call.
	 */
	private byte[] frameBuffer;
	private NoiseDot[] commonNoiseDots;
	private NoiseDot[] myNoiseDots;

	private double beatLevelLow;
	private double beatLevelMid;
	private double beatLevelHigh;
	private double noiseRed;
	private double noiseGreen;
	private double noiseBlue;
	private double[] notesLevel = new double[SoundFeaturesBlackboard.RANGE_DIVISIONS];
	private double[] notesLevelLow = new double[SoundFeaturesBlackboard.RANGE_DIVISIONS];
	private double[] notesLevelMid = new double[SoundFeaturesBlackboard.RANGE_DIVISIONS];
	private double[] notesLevelHigh = new double[SoundFeaturesBlackboard.RANGE_DIVISIONS];

	private final Random rnd = new Random(0);

	public FrameRenderer(SoundFeaturesBlackboard blackboard, VideoResolutionType resolution) {
		this(blackboard, resolution, new NoiseDot[NB_NOISE]);
	}

	public FrameRenderer(SoundFeaturesBlackboard blackboard, VideoResolutionType resolution, NoiseDot[] noiseDots) {
		this.blackboard = blackboard;
		this.width = resolution.getWidth();
		this.height = resolution.getHeight();
		this.frameBuffer = new byte[width * height * PDIM];
		this.commonNoiseDots = noiseDots;
		this.myNoiseDots = new NoiseDot[NB_NOISE];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The order matters: renderFrame uses the levels that the first two steps leave in the fields.
	 */
	public byte[] getNextFrame() {
		this.pickSoundFeatures();
		this.processNoiseDots();
		return this.renderFrame();
	}

	/**
	 * Each blackboard read also decays the stored value, so this must run once per frame.
	 */
	void pickSoundFeatures() {
		this.beatLevelLow = this.blackboard.readBeatLevel(SoundFeaturesBlackboard.LOW_INDEX);
		this.beatLevelMid = this.blackboard.readBeatLevel(SoundFeaturesBlackboard.MID_INDEX);
		this.beatLevelHigh = this.blackboard.readBeatLevel(SoundFeaturesBlackboard.HIGH_INDEX);
		this.beatLevelHigh *= 0.75;
		for (int i = 0; i < this.notesLevel.length; ++i) {
			this.notesLevel[i] = this.blackboard.readSinesNote(i);
			this.notesLevelLow[i] = this.blackboard.readSinesNoteLow(i);
			this.notesLevelMid[i] = this.blackboard.readSinesNoteMid(i);
			this.notesLevelHigh[i] = this.blackboard.readSinesNoteHigh(i);
			// Squaring sharpens the note peaks; for example, 0.5 becomes 0.25 while 1 stays 1.
			this.notesLevelLow[i] *= this.notesLevelLow[i];
			this.notesLevelMid[i] *= this.notesLevelMid[i];
			this.notesLevelHigh[i] *= this.notesLevelHigh[i];
		}
		this.noiseRed = this.blackboard.readNoiseRed();
		this.noiseGreen = this.blackboard.readNoiseGreen();
		this.noiseBlue = this.blackboard.readNoiseBlue();
	}

	/**
	 * noiseLevel is the root mean square of the three noise channels. Dividing each channel by it
	 * keeps only their relative color. For example, with all three at 0.3 the level is 0.3, so
	 * each channel becomes 1. The level is then scaled by 1.7 and squared (0.26) and mapped from
	 * the 0.2 to 0.8 range onto 0 to 1 (0.1), which gives 15 active dots out of 150.
	 */
	void processNoiseDots() {
		double noiseLevel = Math.sqrt((this.noiseRed * this.noiseRed + this.noiseGreen * this.noiseGreen
				+ this.noiseBlue * this.noiseBlue) / 3.0);
		this.noiseRed = crop(this.noiseRed / noiseLevel);
		this.noiseGreen = crop(this.noiseGreen / noiseLevel);
		this.noiseBlue = crop(this.noiseBlue / noiseLevel);
		noiseLevel *= 1.7;
		noiseLevel *= noiseLevel;
		if (noiseLevel > 0.8) {
			noiseLevel = 1;
		} else if (noiseLevel < 0.2) {
			noiseLevel = 0;
		} else {
			noiseLevel = (noiseLevel - 0.2) / 0.6;
		}
		final int dim = (this.width + this.height) / 2;
		final int nbNoise = (int) (noiseLevel * NB_NOISE);
		for (int i = 0; i < NB_NOISE; ++i) {
			// Only slots below nbNoise get a new dot, and only when the slot is empty or its dot
			// has faded out.
			if (i < nbNoise && (this.commonNoiseDots[i] == null || this.commonNoiseDots[i].alpha <= 0)) {
				int px = this.rnd.nextInt(this.width);
				int py = this.rnd.nextInt(this.height);
				// Later slots get bigger dots. For a 640x480 frame, dim is 560, so slot 149 gets
				// radius 5 and slots up to 26 get radius 0, which is a single pixel.
				int radius = (int) (NOISE_RADIUS * dim * i / NB_NOISE);
				if (this.commonNoiseDots[i] == null) {
					// A first dot starts with an alpha between 0 and 2, while a replacement starts
					// between 1 and 2. Values above 1 are cropped when drawn, so the dot stays
					// fully opaque for its first frames.
					this.commonNoiseDots[i] = new NoiseDot(px, py, radius, rnd.nextDouble() * 2);
				} else {
					this.commonNoiseDots[i] = new NoiseDot(px, py, radius, rnd.nextDouble() + 1);
				}
			}
			if (this.commonNoiseDots[i] != null && this.commonNoiseDots[i].alpha > 0) {
				this.commonNoiseDots[i].decay();
			}
			if (this.commonNoiseDots[i] != null) {
				// Drawing uses these copies, so the shared dots can change after this point
				// without affecting this frame.
				this.myNoiseDots[i] = this.commonNoiseDots[i].clone();
			} else {
				this.myNoiseDots[i] = null;
			}
		}
	}

	byte[] renderFrame() {
		final double centerX = this.width / 2.0;
		final double centerY = this.height / 2.0;
		// Brightness stays full up to 40% of the larger side from the center and falls linearly to
		// zero at 50%. For 640x480 that is 256 to 320 pixels, so a point at 288 is drawn at half
		// brightness.
		final double attenuationStart = Math.max(this.width, this.height) * 0.4;
		final double attenuationStop = Math.max(this.width, this.height) * 0.5;
		// For 640x480 maxDist is about 391.9.
		final double maxDist = Math.sqrt(centerX * centerY * 2);
		for (int y = 0; y < this.height; ++y) {
			for (int x = 0; x < this.width; ++x) {
				final double cx = x - centerX;
				final double cy = y - centerY;
				double distance = Math.sqrt(cx * cx + cy * cy);
				double attenuation = 1;
				if (distance > attenuationStart) {
					if (distance < attenuationStop) {
						attenuation = (attenuationStop - distance) / (attenuationStop - attenuationStart);
					} else {
						attenuation = 0;
					}
				}
				// Maps the distance to a note index from 0 to 48 at maxDist. pickLevel wraps the
				// index modulo 24, so the note rings repeat twice from the center outwards.
				distance = distance * SoundFeaturesBlackboard.RANGE_DIVISIONS * 2 / maxDist;
				final double noteLevelLow = pickInterpolatedLevel(this.notesLevelLow, distance);
				final double noteLevelMid = pickInterpolatedLevel(this.notesLevelMid, distance);
				final double noteLevelHigh = pickInterpolatedLevel(this.notesLevelHigh, distance);
				final double beatBoost = 0.7;
				final double bLevelLow = this.beatLevelLow * beatBoost;
				final double bLevelMid = this.beatLevelMid * beatBoost;
				final double bLevelHigh = this.beatLevelHigh * beatBoost;
				double red = noteLevelLow + bLevelLow;
				double green = noteLevelMid + bLevelMid;
				double blue = noteLevelHigh + bLevelHigh;
				double saturation = 0;
				// Whatever any channel has above 1 is added to all three channels, which pushes
				// strong colors towards white. For example, red 1.4, green 0.3 and blue 0.2 become
				// 1, 0.7 and 0.6.
				if (red > 1) {
					saturation += red - 1;
					red = 1;
				}
				if (green > 1) {
					saturation += green - 1;
					green = 1;
				}
				if (blue > 1) {
					saturation += blue - 1;
					blue = 1;
				}
				red = crop(red + saturation);
				green = crop(green + saturation);
				blue = crop(blue + saturation);
				red *= attenuation;
				green *= attenuation;
				blue *= attenuation;
				// A value of 255 is stored as byte -1; compose reads it back with & 0xFF.
				final byte valueRed = (byte) (red * 255);
				final byte valueGreen = (byte) (green * 255);
				final byte valueBlue = (byte) (blue * 255);
				final int offset = (y * this.width + x) * PDIM;
				this.frameBuffer[offset + 0] = valueRed;
				this.frameBuffer[offset + 1] = valueGreen;
				this.frameBuffer[offset + 2] = valueBlue;
			}
		}
		for (int i = 0; i < NB_NOISE; ++i) {
			if (this.myNoiseDots[i] != null && this.myNoiseDots[i].alpha > 0) {
				final int px = this.myNoiseDots[i].px;
				final int py = this.myNoiseDots[i].py;
				final int radius = this.myNoiseDots[i].radius;
				final double cx = px - centerX;
				final double cy = py - centerY;
				// Each dot uses the edge fade of its center for the whole dot.
				double distance = Math.sqrt(cx * cx + cy * cy);
				double attenuation = 1;
				if (distance > attenuationStart) {
					if (distance < attenuationStop) {
						attenuation = (attenuationStop - distance) / (attenuationStop - attenuationStart);
					} else {
						attenuation = 0;
					}
				}
				for (int y = py - radius; y <= py + radius; ++y) {
					for (int x = px - radius; x <= px + radius; ++x) {
						if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
							final int dx = x - px;
							final int dy = y - py;
							distance = Math.sqrt(dx * dx + dy * dy);
							// The dot fades from the center outwards; with radius 0 the only pixel
							// is drawn at full strength.
							final double attenuationC = crop(1 - distance / (radius + 1));
							compose(x, y, this.noiseRed, this.noiseGreen, this.noiseBlue,
									attenuation * attenuationC * crop(this.myNoiseDots[i].alpha));
						}
					}
				}
			}
		}
		return this.frameBuffer;
	}

	/**
	 * The two weights are square roots, so between two rings they add up to more than 1. At index
	 * 2.5 both are about 0.707, which brightens the area between rings.
	 */
	private double pickInterpolatedLevel(double[] levels, double index) {
		final int index0 = (int) index;
		final int index1 = index0 + 1;
		double w1 = index - index0;
		double w0 = 1 - w1;
		w0 = Math.sqrt(w0);
		w1 = Math.sqrt(w1);
		return pickLevel(levels, index0) * w0 + pickLevel(levels, index1) * w1;
	}

	private double pickLevel(double[] levels, int index) {
		if (index < 0) {
			return 0;
		}
		// Negative indices read as 0, and indices of 24 or more wrap around to the start.
		return levels[index % levels.length];
	}

	private double crop(double value) {
		if (value < 0) {
			return 0;
		}
		if (value > 1) {
			return 1;
		}
		return value;
	}

	/**
	 * Blends the color into the pixel already in the buffer, with alpha from 0 (the pixel stays as
	 * it is) to 1 (the pixel takes the new color).
	 */
	private void compose(final int x, final int y, final double red, final double green, final double blue,
			final double alpha) {
		final int offset = (y * this.width + x) * PDIM;
		int iRed = this.frameBuffer[offset + 0] & 0xFF;
		int iGreen = this.frameBuffer[offset + 1] & 0xFF;
		int iBlue = this.frameBuffer[offset + 2] & 0xFF;
		final double sRed = iRed / 255.0;
		final double sGreen = iGreen / 255.0;
		final double sBlue = iBlue / 255.0;
		final double dRed = sRed * (1 - alpha) + red * alpha;
		final double dGreen = sGreen * (1 - alpha) + green * alpha;
		final double dBlue = sBlue * (1 - alpha) + blue * alpha;
		iRed = crop((int) (dRed * 255));
		iGreen = crop((int) (dGreen * 255));
		iBlue = crop((int) (dBlue * 255));
		this.frameBuffer[offset + 0] = (byte) iRed;
		this.frameBuffer[offset + 1] = (byte) iGreen;
		this.frameBuffer[offset + 2] = (byte) iBlue;
	}

	private int crop(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 255) {
			value = 255;
		}
		return value;
	}

}
