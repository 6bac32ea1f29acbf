// Stand-in for MarkAny's com.rentavo.markany.EPageSafe (client of the commercial ePageSafe server, not available):
// does the server's work here, stamping a ZXing QR code of the input HTML into the output HTML (a data: image
// before </body>). host and port only name the server in the log. Result 0, -1 on a file error, -2 if the code can't be made.
package com.rentavo.markany;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

public class EPageSafe {
	public static int gen2DBarcode(Logger log, String host, int port, String inputHtml, String outputHtml) {
		String html;
		try {
			html = new String(Files.readAllBytes(new File(inputHtml).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("ePageSafe(" + host + ":" + port + ") read " + inputHtml, e);
			return -1;
		}
		String img;
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(html, BarcodeFormat.QR_CODE, 256, 256,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"))), "png", png);
			img = "<img alt=\"ePageSafe\" src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\">";
		} catch (Exception e) {
			log.error("ePageSafe(" + host + ":" + port + ") 2D barcode of " + inputHtml, e);
			return -2;
		}
		int at = html.toLowerCase().lastIndexOf("</body>");
		String out = at < 0 ? html + img : html.substring(0, at) + img + html.substring(at);
		try {
			Files.write(new File(outputHtml).toPath(), out.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("ePageSafe(" + host + ":" + port + ") write " + outputHtml, e);
			return -1;
		}
		log.info("ePageSafe(" + host + ":" + port + ") " + inputHtml + " -> " + outputHtml);
		return 0;
	}
}
