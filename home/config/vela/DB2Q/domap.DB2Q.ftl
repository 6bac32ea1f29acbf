<#-- 행 하나 -> FWX 레코드: 100 바이트 헤더(seqLocal 0(20), sndr 20(10), trnCd 30(10), fTrnCd 40(6), 내용길이 95(5)) + phone(12) msg(40) -->
<#assign body = rs.phone?right_pad(12) + rs.msg?right_pad(40)>
<#assign hdr = rs.msg_id?left_pad(20, "0") + TASKNAME?right_pad(10) + "SMS"?right_pad(10) + "F_REQ"?right_pad(6) + ""?right_pad(49) + body?length?c?left_pad(5, "0")>
<#assign x = m1.stack("mappedSize", m1.addString(target, hdr + body))>
<#assign x = m1.stack("return", 1)>
