package com.rentavo.m1vela.transform;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.rentavo.m1.fax.Html2Tiff;

// 화면이 필요하다: xvfb-run 아래에서 돈다.
public class MultiPageReadTest {

	@Test
	public void showsFirstPageOfTwoPageTiff() throws Exception {
		File tiff = File.createTempFile("mpr", ".tif");
		assertEquals(2, Html2Tiff.htmlpages2tiff(new String[] { "<h1>ONE</h1>", "<h1>TWO</h1>" }, tiff.getPath(), "{0}", "", 1f, 0, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		final BufferedImage[] shown = new BufferedImage[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					MultiPageRead w = new MultiPageRead(tiff.getPath());
					w.pack();
					w.setVisible(true);
					assertTrue(w.isShowing());
					shown[0] = (BufferedImage) ((ImageIcon) ((JLabel) w.panel.getViewport().getView()).getIcon()).getImage();
					w.dispose();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("Number of images in this TIFF: 2"));
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(ImageIO.createImageInputStream(tiff));
		BufferedImage page0 = r.read(0);
		int w = page0.getWidth(), h = page0.getHeight();
		assertArrayEquals(page0.getRGB(0, 0, w, h, null, 0, w), shown[0].getRGB(0, 0, w, h, null, 0, w));
		tiff.delete();
	}
}
