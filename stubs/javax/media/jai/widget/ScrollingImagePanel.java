// Stand-in for Sun JAI's javax.media.jai.widget.ScrollingImagePanel (JAI is not on any registry here): a Swing
// scroll pane of the given size showing the image.
package javax.media.jai.widget;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ScrollingImagePanel extends JScrollPane {
	public ScrollingImagePanel(RenderedImage im, int width, int height) {
		super(new JLabel(new ImageIcon(im instanceof BufferedImage ? (BufferedImage) im
				: new BufferedImage(im.getColorModel(), im.copyData(null), im.getColorModel().isAlphaPremultiplied(), null))));
		setPreferredSize(new Dimension(width, height));
	}
}
