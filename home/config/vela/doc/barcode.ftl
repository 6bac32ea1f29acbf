<#-- 바코드: 1차원 바코드 이미지(0, 오류면 -1)와 HTML 에 찍는 2차원 바코드(ePageSafe) -->
<#assign tmp = m1.sysprops["java.io.tmpdir"] + "/">
<#assign bc = m1.new("java:com.rentavo.m1vela.ftl.obj.TObjBarcode")>
code128=${bc.generate("CODE128", "VELA-0015", tmp + "vela-code128.png", "order 15")}
ean13=${bc.generate("EAN13", "880123456789", tmp + "vela-ean13.png")}
badEan13=${bc.generate("EAN13", "12AB", tmp + "vela-bad.png")}
<#assign rc = m1.saveText("<html><body><p>certificate 15</p></body></html>", tmp + "vela-cert.html")>
gen2DBarcode=${m1.gen2DBarcode("localhost", 7000, tmp + "vela-cert.html", tmp + "vela-cert-2d.html")}
