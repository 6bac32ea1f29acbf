// Stand-in for Sun JAI's javax.media.jai.NullOpImage (JAI is not on any registry here): the source image unchanged.
// The tile cache and layout arguments (JAI's TileCache, ImageLayout) are not used.
package javax.media.jai;

import java.awt.image.RenderedImage;

public class NullOpImage extends OpImage {
	public NullOpImage(RenderedImage source, Object cache, int computeType, Object layout) {
		super(source);
	}
}
