<#-- 팩스 TIFF: 템플릿을 HTML 로 그려 TIFF 로 (결과는 쪽 수, 음수면 오류). 파일은 임시 폴더에 -->
<#assign tmp = m1.sysprops["java.io.tmpdir"] + "/">
<#assign order = {"no": 15, "name": "Kim", "items": ["paper", "toner"]}>
tmpl2tiff=${m1.tmpl2tiff(order, "doc/order.ftl", tmp + "vela-tmpl.tif")}
transform2tiff=${m1.transform2tiff(order, "doc/order.ftl", tmp + "vela-order.html", tmp + "vela-order.tif")}
<#assign tiff = m1.new("tiff")>
htmls2tiff=${tiff.htmls2tiff(["<h1>PAGE ONE</h1>", "<h1>PAGE TWO</h1>"], tmp + "vela-pages.tif", {"headerFormat": "page {0}", "zoom": 2})}
