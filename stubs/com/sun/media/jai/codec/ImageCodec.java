// Stand-in for Sun JAI's com.sun.media.jai.codec.ImageCodec (JAI is not on any registry here): hands decoding on to
// the JDK's ImageIO reader of the named format (e.g. "tiff"); null if there is none.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageCodec {
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) throws IOException {
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName(name);
		if (!it.hasNext())
			return null;
		ImageReader reader = it.next();
		reader.setInput(ImageIO.createImageInputStream(src));
		return new ImageDecoder() {
			public int getNumPages() throws IOException {
				return reader.getNumImages(true);
			}

			public RenderedImage decodeAsRenderedImage(int page) throws IOException {
				return reader.read(page);
			}
		};
	}
}
