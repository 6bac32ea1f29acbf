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

-- DB 폴링 작업 (이슈 9): poll_msg 에서 task(작업 태그 또는 스케줄 그룹)의 대기 행(st '0')을 폴링키로 표시(st '1')해
-- 큐로 보내고 st '2' 로 바꾼다. poll_log 는 sqlPreAccept 의 접수 기록, poll_job 은 sqlForEach/sqlFinish 가 고치는 작업 상태
CREATE SEQUENCE IF NOT EXISTS poll_seq;
CREATE TABLE IF NOT EXISTS poll_msg (msg_id NUMBER(10) PRIMARY KEY, task VARCHAR2(10), phone VARCHAR2(12), msg VARCHAR2(40),
	poll_key NUMBER(20), st CHAR(1) DEFAULT '0');
INSERT INTO poll_msg (msg_id, task, phone, msg) SELECT * FROM (VALUES
	(101, 'DBPOLL', '01000000101', 'poll 1'), (102, 'DBPOLL', '01000000102', 'poll 2'), (103, 'DBPOLL', '01000000103', 'poll 3'),
	(104, 'DBPOLL', '01000000104', 'poll 4'), (105, 'DBPOLL', '01000000105', 'poll 5'),
	(201, 'DBPOLLEX', '01000000201', 'call 1'), (202, 'DBPOLLEX', '01000000202', 'call 2'), (203, 'DBPOLLEX', '01000000203', 'call 3'),
	(301, 'DBPOLLNEW', '01000000301', 'new 1'), (302, 'DBPOLLNEW', '01000000302', 'new 2'), (303, 'DBPOLLNEW', '01000000303', 'new 3'),
	(401, 'DB2Q', '01000000401', 'fileq 1'), (402, 'DB2Q', '01000000402', 'fileq 2'), (403, 'DB2Q', '01000000403', 'fileq 3'),
	(404, 'DB2Q', '01000000404', 'fileq 4'),
	(501, 'CAMP1', '01000000501', 'campaign 1'), (502, 'CAMP1', '01000000502', 'campaign 2'), (503, 'CAMP1', '01000000503', 'campaign 3'))
	WHERE NOT EXISTS (SELECT 1 FROM poll_msg);
CREATE TABLE IF NOT EXISTS poll_log (msg_id NUMBER(10) PRIMARY KEY, task VARCHAR2(10), phone VARCHAR2(12));
CREATE TABLE IF NOT EXISTS poll_job (task VARCHAR2(10) PRIMARY KEY, processed NUMBER(10) DEFAULT 0, st CHAR(1) DEFAULT '0');
INSERT INTO poll_job (task) SELECT * FROM (VALUES ('DBPOLL'), ('DBPOLLEX'), ('DBPOLLNEW'), ('DB2Q')) WHERE NOT EXISTS (SELECT 1 FROM poll_job);
-- VelaDBPollEx 의 {call ...}: 오라클 프로시저 대신 H2 함수. POLL_KEY() 새 폴링키, POLL_SELECT(폴링키) 표시된 행
CREATE ALIAS IF NOT EXISTS POLL_KEY AS $$ long pollKey(java.sql.Connection c) throws java.sql.SQLException {
	java.sql.ResultSet r = c.createStatement().executeQuery("SELECT poll_seq.NEXTVAL FROM dual"); r.next(); return r.getLong(1); } $$;
CREATE ALIAS IF NOT EXISTS POLL_SELECT AS $$ java.sql.ResultSet pollSelect(java.sql.Connection c, long key) throws java.sql.SQLException {
	java.sql.PreparedStatement p = c.prepareStatement("SELECT msg_id, phone, msg FROM poll_msg WHERE poll_key = ? ORDER BY msg_id");
	p.setLong(1, key); return p.executeQuery(); } $$;
-- 스케줄 (VelaDBPoll31): dispatcher 가 발송시각이 된 행을 하나씩 잡아 작업(subTask, F:<태그> 는 파일큐 발송)을 띄운다.
-- 파일큐 발송은 시간격(초)마다 구간건수씩. 작업이 끝나면 st '9', 처리건수
CREATE TABLE IF NOT EXISTS poll_schedule (그룹고유번호 VARCHAR2(10) PRIMARY KEY, dispatcher VARCHAR2(10), 작업 VARCHAR2(20),
	시간격 NUMBER(5), 구간건수 NUMBER(5), 발송시각 TIMESTAMP, poll_key NUMBER(20), st CHAR(1) DEFAULT '0', 처리건수 NUMBER(10) DEFAULT 0);
INSERT INTO poll_schedule (그룹고유번호, dispatcher, 작업, 시간격, 구간건수, 발송시각) SELECT * FROM (VALUES
	('CAMP1', 'SCH31', 'SCHDB', 0, 0, CURRENT_TIMESTAMP), ('CAMP2', 'SCH31', 'F:SCHFQ', 1, 2, CURRENT_TIMESTAMP + INTERVAL '3' SECOND))
	WHERE NOT EXISTS (SELECT 1 FROM poll_schedule);
