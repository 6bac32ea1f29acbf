/*
 * Loads one campaign group by its serial number into a holder of public fields and tidies its name
 * and service-time window. `lookup` gets a connection from `SMSConnectionFactory` and runs a
 * single prepared query. That query joins the campaign row with its first-rank approver, the
 * approver's branch and the business identifier's service window. `lookup` copies the first row
 * into a new `Campaign`, then calls `normalize`. On an `SQLException` the trace is printed and the
 * caller still gets the object, holding whatever fields were set before the failure.
 */
package com.syrinex.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Campaign {
	public String groupName = "";	// 그룹캠페인명.
	public long groupID = 0; 		// 그룹일련번호.	
	public String applyDenial = "Y"; // 수신거부적용여부.
	public long targetMasterID = 0;	// 배치대상일련번호.
	public long count = 0; 			// 요청총건수.
	public long scheduleid = 0;

	public String sndEmpno       = ""; // 송신자사원번호 (승인직원번호)
	public String sndBrncno      = ""; // 송신자부점번호
	public String sndTelno       = "";	// 발신처전화번호					  
	public String bizIdfr        = ""; // 업무식별자
	public String validSvcTime   = ""; // 유효서비스시구간내용. "090~220"
	public String scheduleDstCd  = ""; // 일정코드
	public String msgDstCd       = "";	// 메시지구분
	public String rcptYmdhms     = "";	// 등록일시
	public String sendYmdhms     = "";	// 예약발송일시

	/**
	 * Left joins keep the campaign row when no first-rank approval or business row exists. The
	 * joined columns then come back null, and `nvl` turns most of them into "".
	 */
	static final String sqlSelectPolled =
		"select "
		+" t21.*, t12.직원번호, t12.부점코드"
		+" , t16.업무식별자 , t16.유효서비스시구간내용"
		+",  t25.승인직원번호 "
		+" from INSTC.tscxvsu21 t21 "
		+"  left join INSTC.tscxvsu25 t25 on t21.그룹회사코드 = t25.그룹회사코드 and  t21.그룹일련번호 = t25.그룹일련번호 and t25.승인순위 =1"
		+"  left join INSTC.tscxvsu12 t12 on t21.그룹회사코드 = t12.그룹회사코드 and  t25.승인직원번호 = t12.직원번호"
		+"  left join INSTC.tscxvsu16 t16 on t21.그룹회사코드 = t16.그룹회사코드 and  t21.업무식별자  = t16.업무식별자 "
		+" where t21.그룹일련번호 = ? "
		;
	
	/**
	 * Rewrites `validSvcTime` as two six-character halves. For example, "090~220" splits at '~'
	 * into "090" and "220", each right-padded with '0', giving "090000220000". Blank or null
	 * becomes "090000200000". A value with neither separator is kept only trimmed.
	 */
	public void normalize() {
		this.groupName = groupName==null?"":groupName.trim();
		
		this.validSvcTime = validSvcTime==null?"":validSvcTime.trim();
		if( "".equals(validSvcTime) ) {
			this.validSvcTime = "090000200000";
		}
		else {
			int pos = validSvcTime.indexOf("~");
			// '-' is tried only when no '~' is present.
			if( pos < 0 ) pos = validSvcTime.indexOf("-");
			if( pos >=0 ) {
				String from = validSvcTime.substring(0,pos);
				String to = "";
				// When the separator is the last character, `to` stays empty and pads to "000000",
				// so "09~" becomes "090000000000". Halves longer than six characters are kept
				// whole.
				if( pos < validSvcTime.length()-1) {
					to = validSvcTime.substring(pos+1);
				}
				while(from.length()<6) { from += "0"; }
				while(to.length()<6) { to += "0"; }
				this.validSvcTime = from + to;
			}
		}
	}
	
	private static String nvl(String s) { return s==null?"":s;}
	private static String nvl(String s, String defaultv) { return s==null?defaultv:s;}
	
	/**
	 * Always returns a new object. When no row matches `gid`, every field keeps its default and
	 * `groupID` stays 0.
	 */
	public static Campaign lookup(long gid) {
		Campaign cmpgn = new Campaign();
		
		Connection conn 	 = null;
		Statement stmt 		 = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		
		ResultSet rs = null;
		try{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.createStatement();

			// SELECT 
			pstmt = conn.prepareStatement(sqlSelectPolled);
			pstmt.setLong(1, gid);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			// Only the first row is read.
			if(rs.next()) {
				selCnt ++;
				// 폴링대상 캠페인 한개.
				cmpgn.groupID = rs.getLong("그룹일련번호");
				cmpgn.count = rs.getLong("요청총건수");
				cmpgn.targetMasterID = rs.getLong("배치대상일련번호");
				cmpgn.groupName = nvl(rs.getString("그룹캠페인명")).trim();

				cmpgn.sndBrncno = nvl(rs.getString("부점코드")); 			//"부점코드",
				cmpgn.sndEmpno = nvl(rs.getString("승인직원번호")); 		//"승인직원번호",
				cmpgn.sndTelno = nvl(rs.getString("발신처전화번호")); 	//"발신처전화번호",
				cmpgn.scheduleDstCd = nvl(rs.getString("일정코드"),""); 	//"일정코드",
				cmpgn.msgDstCd = nvl(rs.getString("메시지구분"));  		//"메시지구분",
				cmpgn.rcptYmdhms = nvl(rs.getString("등록일시"));
				cmpgn.sendYmdhms = nvl(rs.getString("예약발송일시"));
				// Unlike the neighbouring fields, these two are not passed through `nvl`, so they
				// are null when the column is null.
				cmpgn.applyDenial = rs.getString("수신거부적용여부");  	//"수신거부적용여부",
				cmpgn.bizIdfr = rs.getString("업무식별자");
				// The default covers a null column, and `normalize` covers a blank one, so both
				// end as "090000200000".
				cmpgn.validSvcTime = nvl(rs.getString("유효서비스시구간내용"),"090000200000");
				
				cmpgn.normalize();
			}

			// Each resource is nulled after closing so the finally block skips it; after an
			// exception, the finally block closes whatever is still open.
			rs.close(); 	rs = null;
			pstmt.close(); 	pstmt = null;
			conn.close(); 	conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cstmt != null) {try {cstmt.close();} catch (SQLException e) {e.printStackTrace();}cstmt = null;}
			if (pstmt != null) {try {pstmt.close();} catch (SQLException e) {e.printStackTrace();}pstmt = null;}
			if (stmt != null) {try {stmt.close();} catch (SQLException e) {e.printStackTrace();}stmt = null;}
			if (rs != null) {try {rs.close();} catch (SQLException e) {e.printStackTrace();}rs = null;}
			if (conn != null) {try {conn.close();} catch (SQLException e) {e.printStackTrace();}conn = null;}
		}
		return cmpgn;
	}
}
