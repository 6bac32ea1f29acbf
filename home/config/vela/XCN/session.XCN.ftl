<#-- VelaXCenter XCN: 라우터 작업(XCN_MAP, XCN_OLD)만 띄우는 프로세스. DB 캐시 없음 -->
