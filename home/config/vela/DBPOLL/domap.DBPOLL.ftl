<#-- 행 하나 -> 고정길이 레코드: msg_id(20, 0 채움) phone(12) msg(40). values 는 sqlPreAccept 의 값 -->
<#assign x = m1.stack("mappedSize", m1.addString(target, rs.msg_id?left_pad(20, "0") + rs.phone?right_pad(12) + rs.msg?right_pad(40)))>
<#assign x = m1.stack("values", {"msg_id": rs.msg_id, "phone": rs.phone})>
<#assign x = m1.stack("return", 1)>
