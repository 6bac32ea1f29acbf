<#-- 고정길이 전문: 정의 파일을 읽고, 반복부가 있는 전문을 펼쳤다가 다시 파싱한다 -->
loadffdef=${m1.loadffdef(m1.sysenv.M1_HOME + "/config/ffd/sample.ffd")}
sizeof=${m1.sizeof("ORDER")} defs=${m1.defs?keys?join(",")}
<#assign order = {"HDR": {"TRNCD": "ORDR", "SEQNO": 42}, "CNT": 2,
	"ITEMS": [{"CODE": "A01", "QTY": 1}, {"CODE": "B02", "QTY": 2}],
	"TAGS": [{"CODE": "C03", "QTY": 3}, {"CODE": "D04", "QTY": 4}], "MEMO": "END"}>
<#assign bs = m1.new("bytes", m1.sizeof("ORDER", "HEADER"))>
flatten=${m1.flatten(order, "ORDER", bs)} flattenNext=${m1.flattenNext({"TRNCD": "NEXT", "SEQNO": 7}, "HEADER", bs)}
bytes=${m1.getString(bs)}
<#assign parsed = m1.parse(bs, "ORDER")>
parse=${m1.toJsonString(parsed)}
parseNext=${m1.toJsonString(m1.parseNext(bs, "HEADER"))}
<#assign again = m1.new("bytes", m1.sizeof("ORDER"))>
<#assign rc = m1.flatten(parsed, "ORDER", again)>
roundtrip=${(m1.toJsonString(m1.parse(again, "ORDER")) == m1.toJsonString(parsed))?c}
clearffdef=${m1.clearffdef()}
