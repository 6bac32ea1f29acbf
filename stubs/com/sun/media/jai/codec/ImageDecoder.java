// Stand-in for Sun JAI's com.sun.media.jai.codec.ImageDecoder (JAI is not on any registry here): the pages of an image file.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {
	int getNumPages() throws IOException;

	RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
