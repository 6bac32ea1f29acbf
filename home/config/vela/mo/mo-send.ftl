<#-- "1588" MO 수신: 샘플 캠페인(home/sql/mo1588.sql)의 거래들이 보낸 응답을 MO 전문으로 만들어 파일큐 MO_1588 에 넣는다 -->
<#assign rc = m1.loadffdef(m1.sysenv.M1_HOME + "/config/ffd/mo.ffd")>
<#assign now = m1.now("yyyyMMddHHmmss")>
<#assign fq = m1.new("fileq")>
<#-- 수신번호(대표8+그룹4), 휴대폰, 응답: 01 예, 02 번외, 05 발송초과, 06 중복, 07 절차없음, 08 만료, 09 마스터없음 -->
<#list [["158816880001", "01011110001", "1"], ["158816880001", "01011110001", "hello"], ["158816880001", "01011110005", "1"],
	["158816880001", "01011110002", "1"], ["158816880002", "01011110007", "1"], ["158816880003", "01011110008", "1"],
	["159900000001", "01011110001", "1"]] as mo>
<#assign bs = m1.new("bytes", m1.sizeof("MO"))>
<#assign rc = m1.flatten({"HDR": {"SEQLOCAL": "MO" + now + mo?index, "SNDR": "MO1588", "FTRNCD": "F_REQ", "YMDHMSCRT": now, "CTNTLEN": 2199},
	"REQ": {"SEQLOCAL": "MO" + now + mo?index, "TELNORCV": mo[0], "TELNOSND": mo[1], "TELNORPLY": mo[1], "YMDHMSREQ": now,
	"YMDHMSRCV": now, "CODEMSGTYPE": "S", "MSGCTNT": mo[2]}}, "MO", bs)>
${mo[1]} -> ${mo[0]} "${mo[2]}": ${fq.write1("MO_1588", 0, bs)?c}
</#list>
<#-- KBF 번호(16613338)로 온 MMS 응답: 첨부 파일을 mmsPath4Web 으로 복사, KBF 결과 전문을 MO_KBF 에 -->
<#assign bs = m1.new("bytes", m1.sizeof("MOMMS"))>
<#assign rc = m1.flatten({"HDR": {"SEQLOCAL": "MM" + now, "SNDR": "MO1588", "FTRNCD": "F_REQ", "YMDHMSCRT": now, "CTNTLEN": 2568},
	"REQ": {"SEQLOCAL": "MM" + now, "TELNORCV": "16613338", "TELNOSND": "01011110009", "TELNORPLY": "01011110009", "YMDHMSREQ": now,
	"YMDHMSRCV": now, "CODEMSGTYPE": "M", "MSGCTNT": "receipt"}, "MMSBASEPATH": m1.sysenv.M1_HOME + "/mms/", "MMSFILE1": "receipt.txt"}, "MOMMS", bs)>
01011110009 -> 16613338 MMS: ${fq.write1("MO_1588", 0, bs)?c}
count=${fq.count("MO_1588")}
