-- 샘플 스키마 (H2, MODE=Oracle): m1.properties 의 데이터 소스 url 의 INIT 으로 연결마다 실행 (있으면 그대로)
CREATE TABLE IF NOT EXISTS tsumssu28 (msg_id NUMBER(10) PRIMARY KEY, phone VARCHAR2(20), msg VARCHAR2(100), body CLOB, img BLOB);
INSERT INTO tsumssu28 SELECT 1, '01012345678', 'hello', 'clob text', X'474946383961' FROM dual WHERE NOT EXISTS (SELECT 1 FROM tsumssu28);

-- DB 캐시 원본
CREATE TABLE IF NOT EXISTS codes (code VARCHAR2(10) PRIMARY KEY, name VARCHAR2(40));
INSERT INTO codes SELECT * FROM (VALUES ('A', '알파'), ('B', '브라보')) WHERE NOT EXISTS (SELECT 1 FROM codes);

-- 일별 통계 (TObjStatDays): 발송내역을 집계해 일별통계에 넣는다
CREATE TABLE IF NOT EXISTS 발송내역 (통계구분 VARCHAR2(2), 주기코드 VARCHAR2(1), 분배일 VARCHAR2(8), 메시지구분 VARCHAR2(3),
	업무식별자 VARCHAR2(10), 그룹값1 VARCHAR2(10), 그룹값2 VARCHAR2(10), 그룹값3 VARCHAR2(10), 결과구분 VARCHAR2(2), 발송부점코드 VARCHAR2(4));
INSERT INTO 발송내역 SELECT * FROM (VALUES
	('BZ', 'D', '20240101', 'SMS', 'BIZ1', 'G1', '', '', '01', '0001'),
	('BZ', 'D', '20240101', 'SMS', 'BIZ1', 'G1', '', '', '99', '0001'),
	('BZ', 'D', '20240101', 'SMS', 'BIZ1', 'G1', '', '', NULL, '0002'),
	('SV', 'D', '20240101', 'LMS', 'SVC1', '', '', '', '05', NULL)) WHERE NOT EXISTS (SELECT 1 FROM 발송내역);
CREATE TABLE IF NOT EXISTS 일별통계 (통계구분 VARCHAR2(2), 주기코드 VARCHAR2(1), 기준년월일 VARCHAR2(8), 대상식별자 VARCHAR2(10),
	메시지구분 VARCHAR2(3), 그룹값1 VARCHAR2(10), 그룹값2 VARCHAR2(10), 그룹값3 VARCHAR2(10),
	요청건수 NUMBER, 성공건수 NUMBER, 실패건수 NUMBER, 진행건수 NUMBER, 버림건수 NUMBER, 금액 NUMBER);

-- VelaXCenter 샘플: TSK_HELLO 의 활성 여부(queryActivate)와 그 작업이 고치는 DB 캐시 원본(xcenter.dbcache 의 xc)
CREATE TABLE IF NOT EXISTS xc_active (task VARCHAR2(20) PRIMARY KEY, active CHAR(1), checked NUMBER);
INSERT INTO xc_active SELECT 'TSK_HELLO', 'Y', 0 FROM dual WHERE NOT EXISTS (SELECT 1 FROM xc_active);
CREATE TABLE IF NOT EXISTS xc_code (code VARCHAR2(10) PRIMARY KEY, name VARCHAR2(80));
INSERT INTO xc_code SELECT 'HELLO', '-' FROM dual WHERE NOT EXISTS (SELECT 1 FROM xc_code);
