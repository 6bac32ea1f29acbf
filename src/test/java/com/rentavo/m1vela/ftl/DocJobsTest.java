package com.rentavo.m1vela.ftl;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.mail.internet.MimeMessage;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.transform.MultiPageRead;

// 문서 작업(팩스 TIFF, 바코드, 메일, DESede, TIFF 보기)을 home/config/vela/doc 의 스크립트로 Vela 를 통해 실행한다
public class DocJobsTest {

	static final String TMP = System.getProperty("java.io.tmpdir") + "/";

	static String run(String script) {
		return VelaTest.script("doc/" + script + ".ftl").trim();
	}

	static List<BufferedImage> pages(String tiff) throws Exception {
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(ImageIO.createImageInputStream(new File(TMP + tiff)));
		List<BufferedImage> l = new ArrayList<BufferedImage>();
		for (int i = 0; i < r.getNumImages(true); i++)
			l.add(r.read(i));
		return l;
	}

	static int[] pixels(BufferedImage i) {
		return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
	}

	static String decode(BufferedImage i) throws Exception {
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(i)))).getText();
	}

	@Test
	public void faxTiffsAndTheViewer() throws Exception {
		assertEquals("tmpl2tiff=1\ntransform2tiff=1\nhtmls2tiff=2", run("tiff"));
		assertTrue(new String(Files.readAllBytes(new File(TMP + "vela-order.html").toPath())).contains("<h1>ORDER 15</h1><p>to Kim</p>"));
		// 같은 HTML, 같은 설정이면 같은 쪽: 본문에 글자가 있다
		int[] page = pixels(pages("vela-order.tif").get(0));
		assertArrayEquals(page, pixels(pages("vela-tmpl.tif").get(0)));
		assertTrue(Arrays.stream(page, 1728 * 100, 1728 * 400).filter(p -> p == 0xff000000).count() > 1000);
		List<BufferedImage> two = pages("vela-pages.tif");
		assertEquals(2, two.size());
		assertFalse(Arrays.equals(pixels(two.get(0)), pixels(two.get(1))));

		// MultiPageRead 는 첫 쪽을 창에 보인다 (xvfb-run)
		BufferedImage[] shown = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				MultiPageRead w = new MultiPageRead(TMP + "vela-pages.tif");
				w.pack();
				w.setVisible(true);
				assertTrue(w.isShowing());
				shown[0] = (BufferedImage) ((ImageIcon) ((JLabel) ((JScrollPane) w.getComponent(0)).getViewport().getView()).getIcon()).getImage();
				w.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertArrayEquals(pixels(two.get(0)), pixels(shown[0]));
	}

	@Test
	public void barcodes() throws Exception {
		assertEquals("code128=0\nean13=0\nbadEan13=-1\ngen2DBarcode=0", run("barcode"));
		assertEquals("VELA-0015", decode(ImageIO.read(new File(TMP + "vela-code128.png"))));
		assertEquals("8801234567893", decode(ImageIO.read(new File(TMP + "vela-ean13.png"))));
		String html = new String(Files.readAllBytes(new File(TMP + "vela-cert-2d.html").toPath()), StandardCharsets.UTF_8);
		String png = html.replaceAll("(?s).*data:image/png;base64,([^\"]+)\".*", "$1");
		assertEquals("<html><body><p>certificate 15</p></body></html>",
				decode(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)))));
	}

	@Test
	public void sendMail() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		int port = smtp.getSmtp().getPort();
		String setting = ClassProperties.global.getProperty("mail.smtp.port");
		try {
			ClassProperties.global.setProperty("mail.smtp.port", "" + port);
			assertEquals("sendMail=2", run("mail"));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(2, got.length);
			assertEquals("주문 15", got[0].getSubject());
			assertEquals("주문이 접수되었습니다.", got[0].getContent().toString().trim());
		} finally {
			smtp.stop();
			ClassProperties.global.setProperty("mail.smtp.port", setting);
		}
		// 맵의 mail.* 키가 설정보다 앞선다: 멈춘 서버로는 보낼 수 없다
		VelaTest.fails(new String[][] { { "m1.sendMail({'from': 'a@localhost', 'to': 'b@localhost', 'mail.smtp.port': " + port + "})",
				"sendMail method exeption ) sendMail: Couldn't connect to host, port: localhost, " + port } });
	}

	@Test
	public void cipher() throws Exception {
		String[] out = run("cipher").split("\n");
		String data = out[0].substring(5), hash = out[1].substring(5);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] k = md5.digest("partner-key".getBytes(StandardCharsets.UTF_8));
		byte[] key = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, key, 16, 8);
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec("iv-15-ab".getBytes()));
		assertEquals("카드번호 1234", new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5.digest(data.getBytes()))), hash);
	}

	@Test
	public void wrongArgumentsAndMissingFiles() throws Exception {
		String[][] cases = {
				{ "m1.tmpl2tiff({}, 'doc/order.ftl')", "tmpl2tiff method needs  3 paramerters" },
				{ "m1.transform2tiff({}, 'doc/order.ftl', 'a.html')", "transform2tiff method needs" },
				{ "m1.new('tiff').htmls2tiff('<p>x</p>', 'a.tif')", "1st paramerter must be a sequence" },
				{ "m1.sendMail('x')", "paramerter must be a Map instance" } };
		VelaTest.fails(cases);
		assertEquals("-1", VelaTest.ftl("${m1.gen2DBarcode('localhost', 7000, '" + TMP + "no-such.html', '" + TMP + "x.html')}"));
		assertEquals("-1", VelaTest.ftl("${m1.new('tiff').htmls2tiff(['<p>x</p>'], '" + TMP + "no-such-dir/x.tif', 'h', 'b', 1, 0, 0)}"));
	}
}
