<#-- 라우터(VelaXCenter XCN) 입력: EAI 전문 앞 -count= 건(기본 5)을 IPC 채널(-q=, 기본 XCN_IN)에 쓴다. 1: 짧은 문구 SMS,
     2: 긴 문구 LMS, 3: ROUTE T:VLM01 (지정 타겟), 4: ROUTE A:VSM01 (그 타겟만), 5: 미등록 발신번호 → XR, 로그 사본만 -->
<#assign rc = m1.loadffdef(m1.sysenv.M1_HOME + "/config/ffd/xcn.ffd")>
<#assign base = {"F1": "", "F2": "", "F3": "", "F4": "", "F5": "", "CTNTLEN": 1182, "SVC": "UMS816", "NAME": "홍길동",
	"CARDNO": "4567030223626122018", "CALLBACK": "0215880000", "RCVPHONE": "01012345678", "ROUTE": ""}>
<#assign rows = [{"SEQ": "XCN00000000000000001"},
	{"SEQ": "XCN00000000000000002", "NAME": "홍길동 외 가족카드 사용자", "SVC": "UMS900"},
	{"SEQ": "XCN00000000000000003", "ROUTE": "T:VLM01"},
	{"SEQ": "XCN00000000000000004", "NAME": "홍길동 외 가족카드 사용자", "ROUTE": "A:VSM01"},
	{"SEQ": "XCN00000000000000005", "CALLBACK": "0299990000"}]>
<#assign q = (m1.commandLine.q)!"XCN_IN">
<#list rows[0..<((m1.commandLine.count)!"5")?number] as r>
<#assign bs = m1.new("bytes", 1282)>
<#assign rc = m1.flatten(base + r, "EAI", bs)>
${r.SEQ} → ${q} ${m1.qwrite(q, bs)}
</#list>
