// Stand-in for Sun JAI's javax.media.jai.OpImage (JAI is not on any registry here): an image computed from a
// source; here a BufferedImage holding a copy of the source's pixels.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public class OpImage extends BufferedImage {
	public static final int OP_COMPUTE_BOUND = 1, OP_IO_BOUND = 2, OP_NETWORK_BOUND = 3;

	protected OpImage(RenderedImage source) {
		super(source.getColorModel(), source.copyData(null), source.getColorModel().isAlphaPremultiplied(), null);
	}
}
