<#-- DESede 암호화: key1 은 키, key2 는 IV. data 는 Base64, hash 는 data 의 MD5 -->
<#assign c = m1.cipher("partner-key", "iv-15-ab", "카드번호 1234")>
data=${c.data}
hash=${c.hash}
