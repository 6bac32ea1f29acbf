<#-- 편집 가능한 문서와 null 안전 접근 -->
<#assign doc = m1.editable({"name": "kim", "tags": ["a"]}, true)>
<#assign doc = doc.put("age", 30).remove("name")>
<#assign tags = doc.tags.add("b")>
editable=${m1.toJsonString(doc)}
opt=${_nvl(m1.opt(doc).no.such.path, "none")}
_opt=${_nvl(_opt(doc).tags[1], "none")}
$name=${_nvl($doc.age, "none")},${_nvl($nosuch.a.b, "none")}
