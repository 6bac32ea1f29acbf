// Stand-in for the M1 platform's com.rentavo.m1.fax.Html2Tiff (not available): renders HTML with the JDK's
// Swing HTML view at fax width and writes a multi-page bilevel TIFF (CCITT T.6) with the JDK's ImageIO.
package com.rentavo.m1.fax;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JEditorPane;

public class Html2Tiff {
	// 팩스 해상도(fine): 폭 1728 점, A4 높이 2287 줄
	static final int WIDTH = 1728, HEIGHT = 2287, MARGIN = 60;

	public static int html2FaxTiff(String htmlPath, String headerFormat, String bottomFormat, String tiffPath, double zoom, int moveX, int moveY) {
		try {
			String html = new String(Files.readAllBytes(new File(htmlPath).toPath()), "UTF-8");
			return html2FaxTiff(html, true, headerFormat, bottomFormat, tiffPath, zoom, moveX, moveY);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int html2FaxTiff(String htmlText, boolean isText, String headerFormat, String bottomFormat, String tiffPath, double zoom, int moveX, int moveY) {
		if (!isText)
			return html2FaxTiff(htmlText, headerFormat, bottomFormat, tiffPath, zoom, moveX, moveY);
		return htmlpages2tiff(new String[] { htmlText }, tiffPath, headerFormat, bottomFormat, (float) zoom, moveX, moveY);
	}

	public static int htmlpages2tiff(String[] htmlPages, String tiffPath, Map options) {
		return htmlpages2tiff(htmlPages, tiffPath, opt(options, "headerFormat", ""), opt(options, "bottomFormat", ""),
				Float.parseFloat(opt(options, "zoom", "1")), Integer.parseInt(opt(options, "movex", "0")),
				Integer.parseInt(opt(options, "movey", "0")));
	}

	static String opt(Map m, String key, String def) {
		Object v = m.get(key);
		return v == null ? def : v.toString();
	}

	/** 각 HTML 은 새 쪽에서 시작하고, 길면 여러 쪽으로 나뉜다. 결과: 쪽 수, 오류면 -1 */
	public static int htmlpages2tiff(String[] htmlPages, String tiffPath, String headerFormat, String bottomFormat, float zoom, int moveX, int moveY) {
		try {
			List<BufferedImage> pages = new ArrayList<BufferedImage>();
			int body = HEIGHT - 2 * MARGIN;
			for (String html : htmlPages) {
				JEditorPane pane = new JEditorPane("text/html", html);
				pane.setBackground(Color.WHITE);
				pane.setSize((int) (WIDTH / zoom), Integer.MAX_VALUE / 4);
				pane.setSize((int) (WIDTH / zoom), pane.getPreferredSize().height);
				int h = (int) (pane.getHeight() * zoom) + moveY;
				for (int y = 0; y == 0 || y < h; y += body) {
					BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
					Graphics2D g = img.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, WIDTH, HEIGHT);
					g.setColor(Color.BLACK);
					g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
					String no = String.valueOf(pages.size() + 1);
					if (headerFormat != null && headerFormat.length() > 0)
						g.drawString(MessageFormat.format(headerFormat, no), MARGIN, MARGIN - 20);
					if (bottomFormat != null && bottomFormat.length() > 0)
						g.drawString(MessageFormat.format(bottomFormat, no), MARGIN, HEIGHT - 20);
					Graphics2D gb = (Graphics2D) g.create(0, MARGIN, WIDTH, body);
					gb.translate(moveX, moveY - y);
					gb.scale(zoom, zoom);
					pane.print(gb);
					gb.dispose();
					g.dispose();
					pages.add(img);
				}
			}
			ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
			File f = new File(tiffPath);
			f.delete();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
				w.setOutput(out);
				ImageWriteParam p = w.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				p.setCompressionType("CCITT T.6");
				w.prepareWriteSequence(null);
				for (BufferedImage img : pages)
					w.writeToSequence(new IIOImage(img, null, null), p);
				w.endWriteSequence();
			} finally {
				w.dispose();
			}
			return pages.size();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
