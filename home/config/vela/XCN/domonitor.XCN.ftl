<#-- VelaXCenter XCN 모니터 (1초마다): 할 일 없음 -->
