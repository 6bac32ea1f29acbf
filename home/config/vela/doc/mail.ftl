<#-- 메일: SMTP 서버는 설정 mail.smtp.host/mail.smtp.port (m1.properties), 결과는 받는 사람 수 -->
sendMail=${m1.sendMail({"from": "vela@localhost", "to": "kim@localhost, lee@localhost", "subject": "주문 15", "body": "주문이 접수되었습니다."})}
