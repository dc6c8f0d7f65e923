/*
 * Wraps raw buffers of interleaved 3-byte pixels as images and writes images as uncompressed BMP
 * to a stream. The static block turns off ImageIO's disk cache for every image stream created
 * afterwards.
 */
package ch.tachyon.sonics.snd2img.utils;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtils {

	// Disable the ImageIO disk cache
	static {
		ImageIO.setUseCache(false);
	}

	public static BufferedImage byteArrayToImage(byte[] frameBuffer, int width, int height) {
		DataBuffer buffer = new DataBufferByte(frameBuffer, frameBuffer.length);
		// Pixel stride 3 and row stride width*3 with band offsets 0, 1, 2: the buffer must hold at
		// least width*height*3 bytes, 6,220,800 for 1920x1080, and bytes 0, 1, 2 of each pixel
		// become bands 0, 1, 2 of the image, which for TYPE_3BYTE_BGR are red, green and blue.
		SampleModel sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, 3, width*3, new int[]{0, 1, 2});
		Raster raster = Raster.createRaster(sampleModel, buffer, null);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		image.setData(raster);
		return image;
	}

	public static void saveImage(BufferedImage image, OutputStream destination) throws IOException {
		// Takes the first registered BMP writer; next() throws if none is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("BMP").next();
		ImageWriteParam parameters = writer.getDefaultWriteParam();
		parameters.setCompressionMode(ImageWriteParam.MODE_DISABLED);
		ImageOutputStream output = ImageIO.createImageOutputStream(destination);
		writer.setOutput(output);
		try {
			writer.write(null, new IIOImage(image, null, null), parameters);
		} finally {
			// The writer is released even when writing fails.
			writer.dispose();
			output.close(); // flushes to the destination, which stays open
		}
	}

}
