/*
 * Represents one SMS reply conversation record from table tscxvsu64, joined with its group
 * settings from tscxvsu61, and carries it as a fixed 130-byte text record. Five static lookups
 * each open a connection from SMSConnectionFactory, bind caller values into one of the SQL
 * constants, and copy only the first returned row into a new Transaction. They then resolve the
 * Campaign through FlowDefinitionRegistry by group id. groupId stays 0 when no row matches and is
 * reset to 0 on SQLException, so callers can test it to tell a loaded record from an empty one.
 * toMessage and fromMessage map the same twelve fields to and from identical byte offsets.
 */
package com.syrinex.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Transaction extends MSG_FIXEDTEXT
{
	String orgRcptIdfr = "";		/*원거래접수식별자*/
	/**
	 * Read and written both by getStepIdPrev/setStepIdPrev and by
	 * getStepIdLastInbound/setStepIdLastInbound; both pairs touch this one field.
	 */
	long stepIdLastInbound = 0;		/*최근절차일련번호*/
	/**
	 * Also the key used to fetch the Campaign; 0 is what lookups leave here when nothing was found
	 * or the query failed.
	 */
	long groupId = 0;				/*그룹일련번호*/
	String custUniqNo = "";			/*고객고유번호*/
	String phnNo = "";				/*전화번호*/
	String telnoReply = "";			/*대표전화번호*/
	String telnoGroup = "";			/*그룹특별번호*/
	String ymsExpire = "";			/*종료일시*/
	String ymsBegin = "";			/*시작일시*/
	/**
	 * Lookups always append "|$고객고유번호=" and the customer number to the stored content, so this
	 * value is never exactly the database column.
	 */
	String variables = "";			/*변환변수내용*/
	/**
	 * Filled from decode(...,'0','N','Y'), so any stored value other than '0', including null from
	 * an unmatched left join, arrives as "Y".
	 */
	String reviseYn = "N";			/*중복응답허용여부*/
	long reviseMax = 0;				/*중복응답허용회수*/
	Campaign campaign = null;
	long errorMax = 0;				/*허용오류건수*/
	long errorCnt = 0;				/*오류총건수*/
	long sendCount = 0;				/*발송총건수*/
	String errLast = "01";			/*이전오류번호*/
	/**
	 * Only errNew is serialized, at the last two bytes of the record; errLast is kept in memory
	 * alone.
	 */
	String errNew = "01";			/*최근오류번호*/
	long responseCnt = 0;			/*응답건수*/
	
	String ymsCertExpire = "";		/*본인인증만료일시*/
	String certYn = "N";			/*본인인증여부*/
	/**
	 * Default "NO" matches the nvl fallback the queries use when the group row has no ARS code.
	 */
	String certDst = "NO";			/*ARS본인인증코드*/
	String trnCd = "";				/*거래코드*/
	String campaignId = "";			/*캠페인식별자*/
	
	/**
	 * Each bind value is trimmed and right-padded with spaces to the column width (16, 5 and 16),
	 * so callers may pass bare numbers; e.g. "12345" is compared as "12345" plus 11 spaces.
	 * Because the 180-day expiry test is on a t61 column, rows with no matching group row give
	 * null there and are filtered out. Newest start time comes first, which is the row the lookup
	 * reads.
	 */
	public static final String sqlSelectTransaction = 
			"select t64.*,"
			+ "decode(t61.중복응답허용여부,'0','N','Y') 중복응답허용여부,nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, "
			+ "nvl(t61.허용오류건수,0) 허용오류건수,nvl(t61.ARS본인인증코드,'NO') ARS본인인증코드,t61.캠페인식별자 " 
			+ "   from instc.tscxvsu64 t64  left join instc.tscxvsu61 t61 on t64.그룹회사코드 = t61.그룹회사코드 and  t64.그룹일련번호 = t61.그룹일련번호 "
			+ " where to_date(t61.MO만료일시,'yyyymmddHH24MISS') >= sysdate-180 "
			+ " and t64.대표전화번호 = rpad(trim(?),16,' ') and t64.그룹특별번호 = rpad(trim(?),5,' ') "
			+ " and t64.휴대폰번호 = rpad(trim(?),16,' ') order by t64.시작일시  desc  " ;
	
	/**
	 * Matches on the group's ARS phone number in t61 instead of the reply and special numbers in
	 * t64, with the same 180-day expiry filter and newest-first order.
	 */
	public static final String sqlSelectTransactionByARS = 
			"select t64.*,"
			+ "decode(t61.중복응답허용여부,'0','N','Y') 중복응답허용여부,nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, "
			+ "nvl(t61.허용오류건수,0) 허용오류건수,nvl(t61.ARS본인인증코드,'NO') ARS본인인증코드,t61.캠페인식별자 " 
			+ "  from instc.tscxvsu64 t64  left join instc.tscxvsu61 t61 on t64.그룹회사코드 = t61.그룹회사코드 and  t64.그룹일련번호 = t61.그룹일련번호 "
			+ " where to_date(t61.MO만료일시,'yyyymmddHH24MISS') >= sysdate-180 "
			+ " and t61.ARS전화번호 = rpad(trim(?),16,' ') and t64.휴대폰번호 = rpad(trim(?),16,' ') order by t64.시작일시  desc  " ;
	
	/**
	 * Has no expiry filter and no group special number condition, so t64 rows without a group row
	 * are kept and take the nvl/decode defaults.
	 */
	public static final String sqlSelectActiveTransactions = 
			"select t64.*,"
			+ "decode(t61.중복응답허용여부,'0','N','Y') 중복응답허용여부,nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, "
			+ "nvl(t61.허용오류건수,0) 허용오류건수,nvl(t61.ARS본인인증코드,'NO') ARS본인인증코드,t61.캠페인식별자 " 
			+ "  from instc.tscxvsu64 t64  left join instc.tscxvsu61 t61 on t64.그룹회사코드 = t61.그룹회사코드 and  t64.그룹일련번호 = t61.그룹일련번호 "
			+ " where t64.대표전화번호 = rpad(trim(?),16,' ')  "
			+ " and t64.휴대폰번호 = rpad(trim(?),16,' ') order by t64.시작일시  desc  " ;

	/**
	 * Skips the join entirely and supplies fixed literals for the group columns, so every row
	 * reads as revise "Y", counts 0 and ARS code "NO". Only rows with the literal trade code are
	 * returned.
	 */
	public static final String sqlSelectTransactionKBF = 
			"select t64.*,"
			+ "'Y' 중복응답허용여부,0  중복응답허용횟수, "
			+ "0 허용오류건수,'NO' ARS본인인증코드,'' 캠페인식별자 " 
			+ "  from instc.tscxvsu64 t64 "
			+ " where t64.대표전화번호 = rpad(trim(?),16,' ')  "
			+ " and t64.휴대폰번호 = rpad(trim(?),16,' ') "
			+ " and t64.거래코드 = 'CXU0801001' order by t64.시작일시  desc  " ;
	
	/**
	 * Matches by the original receipt identifier, trimmed but not padded, with no expiry filter
	 * and no ordering, so if several rows share the key, the one read first is not defined.
	 */
	public static final String sqlSelectTransactionByKey = 
			"select t64.*,"
			+ "decode(t61.중복응답허용여부,'0','N','Y') 중복응답허용여부,nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, "
			+ "nvl(t61.허용오류건수,0) 허용오류건수,nvl(t61.ARS본인인증코드,'NO') ARS본인인증코드,t61.캠페인식별자 " 
			+ "  from instc.tscxvsu64 t64  left join instc.tscxvsu61 t61 on t64.그룹회사코드 = t61.그룹회사코드 and  t64.그룹일련번호 = t61.그룹일련번호 "
			+ " where 원거래접수식별자 = trim(?)  " ;


	/**
	 * Used by the three-argument lookup to obtain the reply-and-group query text.
	 */
	public static String getSqlSelectTransaction() { return sqlSelectTransaction; }
	
	public Campaign getCampaign()	
	{	return campaign;	}
	public void setCampaign(Campaign cmp)	
	{	this.campaign = cmp;	}
	
	
	public String getCustUniqNo()
	{	return custUniqNo;	}
	public void setCustUniqNo(String custUniqNo)
	{	this.custUniqNo = custUniqNo;	}
	
	public long getGroupId()
	{	return groupId;	}
	public void setGroupId(long groupId)
	{	this.groupId = groupId;	}
	
	public String getOrgRcptIdfr()
	{	return orgRcptIdfr;	}
	public void setOrgRcptIdfr(String orgRcptIdfr)
	{	this.orgRcptIdfr = orgRcptIdfr;	}
	
	public String getPhnNo()
	{	return phnNo;	}
	public void setPhnNo(String phnNo)
	{	this.phnNo = phnNo;	}
	
	public long getStepIdPrev()
	{	return stepIdLastInbound;	}
	public void setStepIdPrev(long stepIdPrev)
	{	this.stepIdLastInbound = stepIdPrev;	}
	
	public String getTelnoGroup()
	{	return telnoGroup;	}
	public void setTelnoGroup(String telnoGroup)
	{	this.telnoGroup = telnoGroup;	}
	
	public String getTelnoReply()
	{	return telnoReply;	}
	public void setTelnoReply(String telnoReply)
	{	this.telnoReply = telnoReply;	}
	public String getVariables()
	{	return variables;	}
	public void setVariables(String variables)
	{	this.variables = variables;	}
	
	public String getYmsBegin()
	{	return ymsBegin;	}
	public void setYmsBegin(String ymsBegin)
	{	this.ymsBegin = ymsBegin;	}
	
	
	public String getYmsExpire()
	{	return ymsExpire;	}
	
	public void setYmsExpire(String ymsExpire)
	{	this.ymsExpire = ymsExpire;	}
	
	public String getCampaignId()
	{	return campaignId;	}
	public String getTrnCd()
	{	return trnCd;	}
	public void setTrnCd( String trnCd)
	{	this.trnCd = trnCd;	}
	
	public String getCertDst()
	{	return certDst;	}
	public void setCertDst( String certDst)
	{	this.certDst = certDst;	}
	

	
	/**
	 * Turns null column values into "" so the later trim() and string concatenation cannot throw
	 * NullPointerException.
	 */
	private static String NVL(String str)
	{
		if (str == null) return "";
		return str;
	}

	/**
	 * Finds the newest record for a reply number, group special number and phone number. It
	 * returns a default Transaction with groupId 0 when nothing matches.
	 */
	public static Transaction lookup(String telnoReply,String telnoGroup,String phnNo)
	{		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		try 
		{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.prepareStatement(getSqlSelectTransaction());
			stmt.setString(1, telnoReply);
			stmt.setString(2, telnoGroup);
			stmt.setString(3, phnNo);
			
			rs = stmt.executeQuery();
			// Only the first row is read; the query's descending start-time order makes it the
			// most recent conversation.
			if ( rs.next())
			{				
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차일련번호");
				trans.groupId = rs.getLong("그룹일련번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				// e.g. stored "a=1" and customer "C01" give "a=1|$고객고유번호=C01"; an empty customer
				// number leaves a trailing "=".
				trans.variables = NVL(rs.getString("변환변수내용")) + "|$고객고유번호=" + trans.custUniqNo;
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류총건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송총건수");
				// Trimming strips the space padding that the queries match against, so these
				// fields hold bare numbers here. lookup(String) and lookupByARS do not trim them.
				trans.telnoGroup = NVL(rs.getString("그룹특별번호")).trim();
				trans.telnoReply = NVL(rs.getString("대표전화번호")).trim();
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증코드"));
				trans.trnCd = NVL(rs.getString("거래코드"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				// Must follow the groupId assignment above, since the registry is queried by that
				// id.
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
				trans.ymsBegin = NVL(rs.getString("시작일시"));	
				
				
			}
			// Closing and nulling each resource here makes the finally block skip it on the normal
			// path. After an exception, finally closes whatever is still open, statement first.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return trans;

		}catch(SQLException e)
		{
			e.printStackTrace();
			// Fields already copied before the failure stay filled; only groupId is forced to 0 to
			// mark the result as not loaded.
			trans.setGroupId(0);
			return trans;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				conn = null;
			}
		}			
	}
	
	/*거래코드 CXU0801001 거래만 조회*/
	public static Transaction lookupKBF(String telnoReply,String phnNo)
	{		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		try 
		{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sqlSelectTransactionKBF);
			stmt.setString(1, telnoReply);
			stmt.setString(2, phnNo);
			
			rs = stmt.executeQuery();
			if ( rs.next())
			{				
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차일련번호");
				trans.groupId = rs.getLong("그룹일련번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("변환변수내용")) + "|$고객고유번호=" + trans.custUniqNo;
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류총건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송총건수");
				trans.telnoGroup = NVL(rs.getString("그룹특별번호")).trim();
				trans.telnoReply = NVL(rs.getString("대표전화번호")).trim();
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증코드"));
				trans.trnCd = NVL(rs.getString("거래코드"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
				trans.ymsBegin = NVL(rs.getString("시작일시"));	
				
				
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return trans;
			
		}catch(SQLException e)
		{
			e.printStackTrace();
			// Same failure marker as the other lookups: partially filled fields remain, groupId
			// becomes 0.
			trans.setGroupId(0);
			return trans;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				conn = null;
			}
		}			
	}

	/**
	 * Loads the record whose original receipt identifier matches. Unlike the phone-based lookups,
	 * it does not trim the reply and group numbers.
	 */
	public static Transaction lookup(String orgRcptIdfr)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		try 
		{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sqlSelectTransactionByKey);
			stmt.setString(1, orgRcptIdfr);
			rs = stmt.executeQuery();
			if ( rs.next())
			{
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차일련번호");
				trans.groupId = rs.getLong("그룹일련번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("변환변수내용")) + "|$고객고유번호=" + trans.custUniqNo;
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류총건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송총건수");
				// Not trimmed here, so any space padding in the column is kept and serialized as
				// is by toMessage.
				trans.telnoGroup = NVL(rs.getString("그룹특별번호"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증코드"));
				trans.trnCd = NVL(rs.getString("거래코드"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));				
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
				trans.ymsBegin = NVL(rs.getString("시작일시"));
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return trans;
		}catch(SQLException e)
		{
			e.printStackTrace();
			// Same failure marker as the other lookups: partially filled fields remain, groupId
			// becomes 0.
			trans.setGroupId(0);
			return trans;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				conn = null;
			}
		}			
	}
	/**
	 * Finds the newest record for a group's ARS phone number and a phone number. The ARS number is
	 * bound first and the phone second, matching the placeholder order in
	 * sqlSelectTransactionByARS.
	 */
	public static Transaction lookupByARS(String telnoARS,String phnNo)
	{		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		try 
		{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sqlSelectTransactionByARS);
			stmt.setString(1, telnoARS);
			stmt.setString(2, phnNo);
			
			rs = stmt.executeQuery();
			if ( rs.next())
			{				
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차일련번호");
				trans.groupId = rs.getLong("그룹일련번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("변환변수내용")) + "|$고객고유번호=" + trans.custUniqNo;
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류총건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송총건수");
				// Left untrimmed, as in lookup(String), so the values may carry the padding the
				// query compared against.
				trans.telnoGroup = NVL(rs.getString("그룹특별번호"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증코드"));
				trans.trnCd = NVL(rs.getString("거래코드"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
				trans.ymsBegin = NVL(rs.getString("시작일시"));	
				
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return trans;

		}catch(SQLException e)
		{
			e.printStackTrace();
			// Same failure marker as the other lookups: partially filled fields remain, groupId
			// becomes 0.
			trans.setGroupId(0);
			return trans;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				conn = null;
			}
		}			
	}

	
	/**
	 * Uses the query without expiry or group special number filters, so any group's record for
	 * this reply and phone number can be returned, newest first.
	 */
	public static Transaction lookup(String telnoReply,String phnNo)
	{		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		try 
		{
			conn = SMSConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sqlSelectActiveTransactions);
			stmt.setString(1, telnoReply);
			stmt.setString(2, phnNo);
			rs = stmt.executeQuery();
			if ( rs.next())
			{				
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차일련번호");
				trans.groupId = rs.getLong("그룹일련번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("변환변수내용")) + "|$고객고유번호=" + trans.custUniqNo;
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류총건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송총건수");
				trans.telnoGroup = NVL(rs.getString("그룹특별번호")).trim();
				trans.telnoReply = NVL(rs.getString("대표전화번호")).trim();
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증코드"));
				trans.trnCd = NVL(rs.getString("거래코드"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
				trans.ymsBegin = NVL(rs.getString("시작일시"));
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			return trans;
		}catch(SQLException e)
		{
			e.printStackTrace();
			// Same failure marker as the other lookups, set directly on the field rather than
			// through setGroupId.
			trans.groupId = 0;
			return trans;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch(SQLException e)
				{
					e.printStackTrace();
				}
				conn = null;
			}
		}			
	}
	
	/**
	 * Equals the sum of the field widths in toMessage: 20+10+10+20+16+16+5+14+14+1+2+2 = 130.
	 */
	@Override
	public int getSize() {
		return 130; 
	}

	/**
	 * Writes twelve fields at fixed offsets from idxStart through the inherited setField, with
	 * numbers turned into decimal text first; e.g. groupId 42 is handed over as "42" for a 10-byte
	 * slot. errorCnt, errorMax, sendCount, responseCnt, trnCd and the certification fields are not
	 * part of the record. It returns true in every case.
	 */
	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		setField( data, idxStart + 0, 20 , (byte) '0', true,orgRcptIdfr.getBytes() ); 
		setField( data, idxStart + 20, 10 , (byte) '0', true,(stepIdLastInbound+"").getBytes() );
		setField( data, idxStart + 30, 10 , (byte) '0', true, (groupId + "").getBytes() );
		setField( data, idxStart + 40, 20 , (byte) '0', true, custUniqNo.getBytes() );
		setField( data, idxStart + 60, 16 , (byte) '0', true, phnNo.getBytes() );
		setField( data, idxStart + 76, 16 , (byte) '0', true, telnoReply.getBytes() );
		setField( data, idxStart + 92, 5 , (byte) '0', true, telnoGroup.getBytes() );
		setField( data, idxStart + 97, 14 , (byte) '0', true, ymsExpire.getBytes() );
		setField( data, idxStart + 111, 14 , (byte) '0', true, ymsBegin.getBytes() );
		setField( data, idxStart + 125, 1 , (byte) '0', true, reviseYn.getBytes() );
		setField( data, idxStart + 126, 2 , (byte) '0', true, (reviseMax + "").getBytes() );
		setField( data, idxStart + 128, 2 , (byte) '0', true, errNew.getBytes() );
		return true;
	}
	@Override
	public void fromMessage(byte[] data, int idxStart) {
		orgRcptIdfr = new String( data, idxStart + 0, 20 );
		// Long.parseLong throws NumberFormatException if the 10-byte slot holds spaces or other
		// non-digit characters.
		stepIdLastInbound = Long.parseLong( new String( data, idxStart + 20, 10 ) );
		groupId = Long.parseLong( new String( data, idxStart + 30, 10 ) );
		custUniqNo =  new String( data, idxStart + 40, 20 );
		phnNo =  new String( data, idxStart + 60, 16 );
		telnoReply = new String( data, idxStart + 76, 16 );
		telnoGroup =  new String( data, idxStart + 92, 5 );
		ymsExpire =  new String( data, idxStart + 97, 14 );
		ymsBegin =  new String( data, idxStart + 111, 14 );
		reviseYn =  new String( data, idxStart + 125, 1 );
		// Only two characters are read here, so only values 0 to 99 can round-trip; non-digits
		// make parseLong throw.
		reviseMax = Long.parseLong( new String( data, idxStart + 126, 2 ) );
		errNew = new String( data, idxStart + 128, 2);
	}


	public String getErrLast()
	{	return errLast;	}
	public void setErrLast(String errLast )
	{	this.errLast = errLast;	}
	
	public String getErrNew()
	{	return errNew;	}
	public void setErrNew(String errNew )
	{	this.errNew = errNew;	}
	
	public long getErrorCnt()
	{	return errorCnt;	}
	public void setErrorCnt(long errorCnt )
	{	this.errorCnt = errorCnt;	}
	
	public long getErrorMax()
	{	return errorMax;	}
	public void setErrorMax(long errorMax )
	{	this.errorMax = errorMax;	}	
	
	public long getReviseMax()
	{	return reviseMax;	}
	public void setReviseMax(long reviseMax )
	{	this.reviseMax = reviseMax;	}	
	
	public String getReviseYn()
	{	return reviseYn;	}
	public void setReviseYn(String reviseYn )
	{	this.reviseYn = reviseYn;	}	
	
	public long getStepIdLastInbound()
	{	return stepIdLastInbound;	}
	public void setStepIdLastInbound( long stepIdLastInbound )
	{	this.stepIdLastInbound = stepIdLastInbound;	}	

	public long getResponseCnt()
	{	return responseCnt;	}
	public void setResponseCnt( long respoCnt )
	{	this.responseCnt = respoCnt;	}		
	
	/**
	 * Filled only by the lookups; it has no setter and is not serialized.
	 */
	public long getSendCount()
	{	return sendCount;	}	

	public String getCertYn()
	{	return certYn;	}
	public void setCertYn( String certYn)
	{	this.certYn = certYn;	}		

	
	public String getYmsCertExpire()
	{	return ymsCertExpire;	}
	public void setYmsCertExpire( String ymsCertExpire)
	{	this.ymsCertExpire = ymsCertExpire;	}		
			
}
