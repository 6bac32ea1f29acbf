// Stand-in for Aspose.BarCode's com.aspose.barcode.BarCodeBuilder (commercial, not available): draws the barcode
// with ZXing (symbology 16 = EAN-13, else Code128), the caption above it, and saves the image (format from the file suffix).
package com.aspose.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

public class BarCodeBuilder {
	long symbology = 4;
	String codeText = "";
	Caption captionAbove;

	public void setSymbology(long symbology) {
		this.symbology = symbology;
	}

	public void setCodeText(String codeText) {
		this.codeText = codeText;
	}

	public void setCaptionAbove(Caption caption) {
		this.captionAbove = caption;
	}

	public void save(String path) throws Exception {
		BarcodeFormat fmt = symbology == 16 ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
		BufferedImage code = MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(codeText, fmt, 300, 100));
		int top = captionAbove == null || captionAbove.text.isEmpty() ? 0 : 24;
		BufferedImage img = new BufferedImage(code.getWidth(), code.getHeight() + top, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.drawImage(code, 0, top, null);
		if (top > 0) {
			g.setColor(Color.BLACK);
			g.drawString(captionAbove.text, 10, 18);
		}
		g.dispose();
		String suffix = path.substring(path.lastIndexOf('.') + 1);
		if (!ImageIO.write(img, suffix, new File(path)))
			ImageIO.write(img, "png", new File(path));
	}
}
