/*
 * Counts result rows from a query the caller supplies into in-memory counters, one entry per key,
 * and writes them out with an insert statement the caller also supplies. A template calls scan one
 * or more times, and each call adds rows into htStats. Then it calls insert, which batch-writes
 * every entry held. exec runs any other single statement. htStats, totNow and processed are fields
 * that nothing here resets, so later scans on the same object add to the same counters and share
 * the same row cap. Each method opens and closes its own auto-commit connection.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.util.TimeTool;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TObjStatDays extends TObject {
  /**
   * Scanning stops once htStats holds this many keys, and the same figure presizes the table.
   */
  static final int maxSize=15000000; /*최대 집계 키 수*/
  /**
   * Compared with totNow, which adds up across every scan on this object rather than per call.
   */
  static final int maxRows=1000000000; /*최대 스캔 행 수*/

  /**
   * The template names differ from the Java ones: exec calls execute and insert calls insertStats.
   */
  public TObjStatDays(RuntimeContext ctx) {
    super(ctx);
    put("scan", new MthdScan());
    put("exec", new MthdExecute());
    put("insert", new MthdInsert());
  }
  /**
   * scanDays fills this table and insertStats reads it; it holds one entry per distinct
   * combination of the eight descriptive fields.
   */
  Hashtable<String, BizStat> htStats = new Hashtable<String, BizStat>(maxSize);
  /**
   * cntReq always equals the sum of the other four counters, because each scanned row raises
   * cntReq and exactly one of them.
   */
  static class BizStat {
    public String statDst = "";    // 통계구분
    public String statInterval = "";  // 주기코드
    public String dday = "";  // 분배일
    public String statTarget = ""; // 업무식별자
    public String msgDst = ""; // 메시지구분
    public String group1 = "";
    public String group2 = "";
    public String group3 = "";
    public int cntReq = 0 ; // 요청건수
    public int cntOk = 0; // 성공건수
    public int cntFail = 0; // 실패건수
    public int cntWait = 0; // 진행건수
    public int cntDrop = 0; // 버림건수

    /**
     * Joins the eight fields with dots in a fixed order; e.g. statDst BZ, statInterval D and all
     * others empty give "BZ.D......".
     */
    public String key() {
      return statDst + "." + this.statInterval
          + "." + this.dday + "." + this.statTarget
          + "." + this.msgDst + "." + this.group1
          + "." + this.group2 + "." + this.group3;
    }
  }
  /**
   * Both are raised once per scanned row; totNow drives the row cap, the progress reports and
   * scanDays' return value.
   */
  long processed = 0;
  long totNow = 0;
  long finalCheck = System.currentTimeMillis();
  long startCheck = System.currentTimeMillis();
  /**
   * tps is totNow divided by the seconds since startCheck; resetting finalCheck makes the next
   * "for" figure cover only the time since this report.
   */
  void printNow(String tag) {
    long t = System.currentTimeMillis();
    System.out.println(tag+"일. "+totNow+"건 처리 "+" for "+(t-finalCheck)+"ms unique="+htStats.size()+" 총경과 "+(t-startCheck)+ " tps=" + totNow / ((t-startCheck)/(float)1000.0)+" free=" + Runtime.getRuntime().freeMemory());
    finalCheck = t;
  }
  /**
   * Turns a null column into an empty string so the trim and equals calls that follow cannot
   * throw.
   */
  static String nvl(String v) {
    return v == null ? "" : v;
  }
  static void init() {
  }

  /**
   * Returns the `from` days before today as quoted strings joined by commas, most recent first,
   * each the first eight characters of TimeTool.ymdhms; a `from` of zero or less gives an empty
   * string.
   */
  @SuppressWarnings("deprecation")
  public String previousDays(int from) { //이전일 목록
    java.util.Calendar cal = java.util.Calendar.getInstance();
    String days = "";
    for (int i=1;i<=from;i++) {
      // The calendar steps back before the first value is formatted, so today is never included.
      cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
      days += "'" + TimeTool.ymdhms(cal.getTimeInMillis()).substring(0, 8) + "'" + ((i==from) ? "" : ",");
    }
    return days;
  }

/** 이전일 스캔 */
  @SuppressWarnings("deprecation")
  public long scanDays(String sqlDays, String connName) {
    // Folds each query row into htStats and returns totNow, the row count across all scans so far,
    // or -1 on an SQL error. The query must return the columns read below by name, and also 발송부점코드
    // for BZ rows.
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    String rsltDstCd = "01"; //기본성공리턴
    try {

      conn = SMSConnectionFactory.getConnectionEx(connName);
      conn.setAutoCommit(true);
      stmt = conn.createStatement();

      rs = stmt.executeQuery(sqlDays);
      // Ends at the last row or when either cap is reached.
      while(rs.next() && htStats.size() < maxSize && totNow < maxRows) {
        totNow++;

        BizStat statBiz = new BizStat();
        statBiz.statDst = nvl(rs.getString("통계구분")).trim();
        statBiz.statInterval = nvl(rs.getString("주기코드")).trim();
        statBiz.dday = nvl(rs.getString("분배일")).trim();
        statBiz.msgDst = nvl(rs.getString("메시지구분")).trim();
        statBiz.statTarget = nvl(rs.getString("업무식별자")).trim();
        statBiz.group1 = nvl(rs.getString("그룹값1")).trim();
        statBiz.group2 = nvl(rs.getString("그룹값2")).trim();
        statBiz.group3 = nvl(rs.getString("그룹값3")).trim();

        rsltDstCd = nvl(rs.getString("결과구분")).trim();

        processed++;

        // The first row for a key stores its own object; later rows with that key only raise the
        // stored counters.
        BizStat cs = htStats.get(statBiz.key());
        if (cs==null) {
          htStats.put(statBiz.key(), statBiz);
          cs = statBiz;
        }

        // 기본 업무별 통계 입력
        cs.cntReq ++;
        // "01" counts as success and empty counts as in progress; any other numeric code of 10 or
        // less is dropped, above 10 is failed, and non-numeric is dropped. E.g. "1" parses to 1
        // and is dropped, "99" fails and "E1" is dropped.
        if (rsltDstCd.equals("01")) {
          cs.cntOk ++;
        } else if (rsltDstCd.equals("")){
          cs.cntWait ++;
        } else {
          try {
            int rcd = Integer.parseInt(rsltDstCd);
            if (rcd<=10) {
              cs.cntDrop ++; //결과코드 10 이하는 버림
            } else {
              cs.cntFail ++; //그 외는 실패
            }
          } catch(Exception ex) {
            cs.cntDrop ++;
          }
        }
        //==BZ인 경우 발송부점별 추가 집계
        if (statBiz.statDst.equals("BZ")) {
          // A BZ row is counted a second time under a BR key. That key keeps the row's other
          // fields but takes the sending-branch code as its target, so the per-branch BR counts
          // follow the BZ counts.
          BizStat statBrnch = new BizStat();
          statBrnch.statDst = "BR"; //코드 변경
          statBrnch.statInterval = statBiz.statInterval;
          statBrnch.dday = statBiz.dday;
          statBrnch.msgDst = statBiz.msgDst;
          statBrnch.statTarget = nvl(rs.getString("발송부점코드")).trim();
          statBrnch.group1 = statBiz.group1;
          statBrnch.group2 = statBiz.group2;
          statBrnch.group3 = statBiz.group3;

          BizStat cs1 = htStats.get(statBrnch.key());
          if (cs1==null) {
            htStats.put(statBrnch.key(), statBrnch);
            cs1 = statBrnch;
          }
          // 기본 업무별 통계 입력
          cs1.cntReq ++;
          // Same classification as above, applied to the branch entry.
          if (rsltDstCd.equals("01")) {
            cs1.cntOk ++;
          } else if (rsltDstCd.equals("")){
            cs1.cntWait ++;
          } else {
            try {
              int rcd = Integer.parseInt(rsltDstCd);
              if (rcd<=10) {
                cs1.cntDrop ++; //결과코드 10 이하는 버림
              } else {
                cs1.cntFail ++; //그 외는 실패
              }
            } catch(Exception ex) {
              cs1.cntDrop ++;
            }
          }
        }

        // Progress line every 10,000 rows, counted across all scans.
        if (totNow%10000==0) { //1만건마다 중간보고
          printNow("statDays "+statBiz.statDst+"."+statBiz.dday);
        }
      }

      if (totNow%10000==0)
        printNow("statDays finished "+processed);

      // Closing here and nulling the references means the finally block skips these resources on
      // success.
      rs.close();
      rs = null;
      stmt.close();
      stmt = null;
      conn.close();
      conn = null;
      return totNow;
    } catch (SQLException e) {
      e.printStackTrace();
      return -1;
    } finally {
      // Closes only what an exception left open; any error while closing is printed, not thrown.
      if (stmt!=null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        stmt = null;
      }
      if (rs!=null) {
        try {
          rs.close();
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
        rs = null;
      }
      if (conn!=null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        conn = null;
      }
    }
  }

  /**
   * Writes every entry in htStats in JDBC batches and returns the entry count, or 0 on an SQL
   * error. htStats is not cleared, so a second call writes the same entries again.
   */
  public int insertStats(String sqlInsertDaysStat, String connName) {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {

      conn = SMSConnectionFactory.getConnectionEx(connName);
      conn.setAutoCommit(true);

      // hlpr.getJdbcSql() is what gets prepared, and hlpr.index(name) gives the position each
      // value is bound to.
      SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sqlInsertDaysStat);
      stmt = conn.prepareStatement(hlpr.getJdbcSql());

      long r = 0;

      long batches = 0;
      Iterator<BizStat> itr = htStats.values().iterator();
      while (itr.hasNext()) {
        r++;
        batches++;
        BizStat s = itr.next();

        stmt.setString(hlpr.index("통계구분"), s.statDst);
        stmt.setString(hlpr.index("주기코드"), s.statInterval);
        // dday and statTarget are bound to 기준년월일 and 대상식별자, names that differ from the columns the
        // scan reads.
        stmt.setString(hlpr.index("기준년월일"), s.dday);
        stmt.setString(hlpr.index("대상식별자"), s.statTarget);
        stmt.setString(hlpr.index("메시지구분"), s.msgDst);
        stmt.setString(hlpr.index("그룹값1"), s.group1);
        stmt.setString(hlpr.index("그룹값2"), s.group2);
        stmt.setString(hlpr.index("그룹값3"), s.group3);

        stmt.setLong(hlpr.index("요청건수"), s.cntReq);
        stmt.setLong(hlpr.index("성공건수"), s.cntOk);
        stmt.setLong(hlpr.index("실패건수"), s.cntFail);
        stmt.setLong(hlpr.index("진행건수"), s.cntWait);
        stmt.setLong(hlpr.index("버림건수"), s.cntDrop);
        // Amount is always bound as zero.
        stmt.setLong(hlpr.index("금액"), 0);
        stmt.addBatch();
        // Flushes every 1000 entries; e.g. 2500 entries flush at 1000 and 2000 here, and the last
        // 500 are sent after the loop.
        if (batches%1000 == 0) {
          stmt.executeBatch();
          batches = 0;
        }
        r++;
      }
      if (batches>0) {
        stmt.executeBatch();
        batches = 0;
      }
      stmt.close();
      stmt = null;
      conn.close();
      conn = null;
      return htStats.size();
    } catch (SQLException e) {
      e.printStackTrace();
      return 0;
    } finally {
      if (stmt!=null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        stmt = null;
      }
      if (conn!=null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        conn = null;
      }
    }
  }

  /**
   * Runs one statement on the named connection and returns 0, or -1 on an SQL error; any query
   * result is discarded.
   */
  public int execute(String sql, String connName) {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = SMSConnectionFactory.getConnectionEx(connName);
      conn.setAutoCommit(true);

      stmt = conn.createStatement();
      stmt.execute(sql);
      stmt.close();
      stmt = null;
      conn.close();
      conn = null;
      return 0;
    } catch (SQLException e) {
      e.printStackTrace();
      return -1;
    } finally {
      if (stmt!=null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        stmt = null;
      }
      if (conn!=null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        conn = null;
      }
    }

  }

  /**
   * scan(sql[, datasource]); arguments are read with toString, and a missing datasource passes an
   * empty name to the connection factory.
   */
  class MthdScan implements TemplateMethodModelEx {
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
      if (arguments.size()<1) {
        throw new TemplateModelException("query scan needs 1+ paramerter(sql[,datasource])");
      }
      String sql = arguments.get(0).toString();
      String dsNm = arguments.size()>1 ? arguments.get(1).toString(): "";
      long r = scanDays(sql, dsNm);
      return new SimpleNumber(r);
    }
  }
  /**
   * insert(sql[, datasource]); returns the entry count from insertStats.
   */
  class MthdInsert implements TemplateMethodModelEx {
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
      if (arguments.size()<1) {
        throw new TemplateModelException("query insert needs 1+ paramerter(sql[,datasource])");
      }
      String sql = arguments.get(0).toString();
      String dsNm = arguments.size()>1 ? arguments.get(1).toString(): "";
      long r = insertStats(sql, dsNm);
      return new SimpleNumber(r);
    }
  }
  /**
   * exec(sql[, datasource]); returns 0 or -1 from execute.
   */
  class MthdExecute implements TemplateMethodModelEx {
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
      if (arguments.size()<1) {
        throw new TemplateModelException("method exec needs 1+ paramerter(sql[,datasource])");
      }
      String sql = arguments.get(0).toString();
      String dsNm = arguments.size()>1 ? arguments.get(1).toString(): "";
      long r = execute(sql, dsNm);
      return new SimpleNumber(r);
    }
  }
}
