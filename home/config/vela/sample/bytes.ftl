<#-- 바이트 버퍼 -->
<#assign bs = m1.new("bytes", 8)>
addString=${m1.addString(bs, "AB")} addBytes=${m1.addBytes(bs, 67)} bytes=${m1.getString(bs)?trim}
toBytes=${m1.toBytes(m1.subbytes(bs, 0, 3))}
getBytes/getString=${m1.getString(m1.getBytes("한글", "UTF-8"), "UTF-8")}
getStringEx=${m1.getStringEx(m1.subbytes(bs, 1, 4), 0, 2, "UTF-8")}
intToString=${m1.intToString(65)}
<#assign rc = m1.arraycopy("XY", 0, bs, 6, 2)>
arraycopy=${m1.getString(bs)}
hexString=${m1.hexString(m1.getBytes("AZ"))}
hexStringToBytes=${m1.getString(m1.hexStringToBytes("415A"))}
leftString=${m1.leftString("가나다", 7, "UTF-8")}
byteLenString=${m1.byteLenString("ABCDE", 3)}
