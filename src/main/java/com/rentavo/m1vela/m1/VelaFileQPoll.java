/*
 * Moves records from a file queue to an IPC writer queue, turning each record into an output
 * message with a template. The writer-queue writes, the file-queue read and a database connection
 * are committed or rolled back together. init runs the session template once and reads its
 * settings from the session map: fetch count, SQL hooks, queue names and flags. It then opens both
 * queues and may build a speed control from the schedule. doTask is called repeatedly and needs
 * init to have succeeded first. Each call checks the rate limit, the writer queue's state and its
 * free room, then reads up to countFetch records in one read transaction, runs the check-run SQL,
 * and maps each record with the domap template into a marked write.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.util.SpeedControl;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaFileQPoll extends AbstractTask
{

    /**
     * Scratch buffer for one file-queue record. It is filled with spaces before every read, so any
     * bytes past the record's end are blanks rather than leftovers from the previous record.
     */
    byte rbuf[] = new byte[61440];
    String procName = "";

    int posToks[] = new int[6];

    /**
     * When a call finds no usable record, true runs sqlFinish and makes doTask return -300, while
     * false makes it return 0. The session value "finishOnNotFound" overrides this.
     */
    boolean bFinishOnNotFound = true;
    boolean bNoDataOnSelect = true;

    /**
     * sqlForEach runs only on calls where countDoTask is a multiple of sqlForEachInterval. For
     * example, an interval of 3 runs it on the 3rd, 6th and 9th counted calls that reach the
     * mapping stage.
     */
    String sqlForEach = "";
    int    sqlForEachInterval = 1;
    long   countDoTask = 0;
    String sqlFinish = "";
    String sqlCheckRun = "";

    IPCWriter mq = null;
    /**
     * Output buffer for one mapped message, passed to the template as M1_OUTPUT. It is blanked per
     * record, and only its first mappedSize bytes are written to the queue.
     */
    byte[] dataQ = new byte[204800];

    /**
     * init replaces this only when the schedule map has both rate keys; otherwise these defaults
     * stay in force.
     */
    SpeedControl speedCtrl = new SpeedControl(1000,0);

    /**
     * Holds one record taken from the file queue, parsed from the shared header object, together
     * with a private copy of its raw bytes.
     */
    class ReadData {
        String fcode = "";  // FTrnCd
        String msgid = "";  // seqLocal
        /**
         * Example: if hdr.getSize() returns 100 and the content-length field holds "0250", fsize
         * is 350.
         */
        int    fsize = 0;   // header size + content length
        byte[] data  = null;

        @Override
        public String toString() {
            return "FCODE="+fcode+" MSGID="+msgid+" FSize="+fsize+" Tot="+data.length;
        }
    }

    /**
     * One root model is reused for every template run, so it is cleared and refilled before each
     * process call.
     */
    Map                      mapRootModel   = RootModel.create();
    RuntimeContext           ctxRuntime     = new RuntimeContext( );
    /**
     * Template text output is discarded through nullOut; sysOut is used only for the session
     * template when the root logger is at DEBUG.
     */
    Writer                   nullOut = new OutputStreamWriter(new DevNullOutput());
    Writer                   sysOut  = new OutputStreamWriter(System.out);

    Template                 tmplSession = null; // session
    Template                 tmplDoMap = null;     // domap

    /**
     * When non-null, it is exposed to both templates and allows doTask to end the task with -1
     * after the writer queue's counterpart has been inactive for 30 seconds. When it is a Map, it
     * can also supply the rate limit.
     */
    Object                   schedule = null;

    private String velaTask;

    public VelaFileQPoll ( String tag )
    {
        super( tag );
    }


    public VelaFileQPoll( String tag , Object schedule)
    {
        super( tag );
        this.schedule   = schedule;
    }

    /**
     * Running sum of doTask's results on the mapping path. It is bound as countProcessed in the
     * check-run and finish SQL.
     */
    long countProcessed = 0;

    IPCFileQueue      fq = null;
    /**
     * A single header parser is reused; each record's header is parsed from offset 0 of rbuf.
     */
    MSG_FWXHEADER    hdr = new MSG_FWXHEADER();
    ArrayList<ReadData> readdata = new ArrayList<ReadData>();

    @Override
    public void init()
    {

        // The velaTask property, defaulting to the config tag, selects which template set is
        // loaded.
        velaTask = getProperty("velaTask", getConfigTag());
        VelaTemplates vtmpls = new VelaTemplates(velaTask);
        // Each failure here logs FATAL and returns without throwing, leaving later fields unset.
        if( !vtmpls.config()) {
            FATAL( "템플릿 초기화에 실패했습니다.");
            return ;
        }

        tmplSession = vtmpls.getEventTemplate("session") ;
        if (tmplSession == null) {
            FATAL( vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
            return ;
        }

        tmplDoMap = vtmpls.getEventTemplate("domap") ;
        if (tmplDoMap == null) {
            FATAL( vtmpls.getAbsolutePath("domap") + "가 존재하지 않습니다.");
            return ;
        }

        try {

            Writer wout;
            // 최초 한번만 세션 설정 템플릿을 처리한다.
            ctxRuntime.getMapStack().clear();
            mapRootModel.clear();
            mapRootModel.put("TASKNAME", getConfigTag());
            mapRootModel.put("m1",  ctxRuntime);
            if( schedule != null)
                mapRootModel.put("schedule",  schedule ) ;
            wout = (Logger.getRootLogger()!=null && Logger.getRootLogger().getLevel().equals(Level.DEBUG))?sysOut:nullOut;

            tmplSession.process(mapRootModel, wout);

            // The session template reports success through "return" on the map stack; if it sets
            // none, true is assumed.
            Boolean rm = (Boolean) RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
            if( !rm) {
                String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
                ERROR( "세션초기화  처리오류:"+errmsg+" r="+rm);
                return ;
            }

            // The property value becomes the default for the session lookup further down, so a
            // session setting of noDataOnSelect wins over the property.
            bNoDataOnSelect = Boolean.parseBoolean(this.getProperty("noDataOnSelect", "" + this.bNoDataOnSelect));
            // countFetch is both the most records read per call and the number of write slots
            // requested from the queue.
            countFetch  = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
            sqlCheckRun = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlCheckRun", "");


            sqlForEach  = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlForEach", "");
            sqlForEachInterval = (Integer)RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlForEachInterval", sqlForEachInterval);

            sqlFinish = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlFinish", "");
            bFinishOnNotFound = (Boolean)RuntimeContext.getIn(ctxRuntime.getMapSession(), "finishOnNotFound", bFinishOnNotFound);
            bNoDataOnSelect   = (Boolean)RuntimeContext.getIn(ctxRuntime.getMapSession(), "noDataOnSelect", bNoDataOnSelect);
            String qnm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "queue",  "unknownq");
            String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fileq",  "unknownq");


            this.mq = new IPCWriter( qnm);
            this.fq = new IPCFileQueue(fqNm,false);
            this.INFO("FQ:"+fqNm+" 발송시도");

            // The interval key is in seconds and the count key is per interval. For example, 10
            // and 500 give SpeedControl(10000, 500), and the suspension log reports the interval
            // in ms.
            if( this.schedule instanceof Map) {
                Map map = (Map)this.schedule;
                if( map.containsKey("시간격") && map.containsKey("구간건수")) {
                    long itv = Long.parseLong( map.get("시간격").toString());
                    long tpi = Long.parseLong( map.get("구간건수").toString());
                    this.speedCtrl = new SpeedControl(itv*1000, tpi);
                }
            }

            this.moduleName = getConfigTag();

            this.TRACE("sqlForEach="+sqlForEach);
            this.TRACE("sqlFinish="+sqlFinish);

        } catch (TemplateException e) {

            ERROR("세션초기화  처리중 오류(스크립트).", e);
            return;
        } catch (IOException e) {
            ERROR("세션초기화  처리중 오류.", e);
            return;
        } catch (Exception e) {
            ERROR("세션초기화  처리중 오류.", e);
            return;
        }finally {
            // The stack is cleared after the session template whether it succeeded or failed.
            ctxRuntime.clearStack() ;
        }

    }

    @Override
    public void close()
    {
    }

    /**
     * -300 means stop: either the check-run SQL returned 0, or no data was found while
     * finishOnNotFound is set.
     */
    @Override // return -n:오류, 0:데이터 없음, n:처리된 건수
    public int doTask()
    {
        int r = 0;
        long trans = 0 ;

        // SPEED CONTROL 됐으면, 처리할 거 없다.
        if( !this.speedCtrl.underLimit(this.countFetch)) {
            if( this.speedCtrl.getSuspended() == 1L) {
                INFO( "속도제한에 의해, 발송을 일시중지합니다."
                        + " now " + this.speedCtrl.getTpiSum()
                        +"건 + " + this.countFetch
                        + "건/" +  this.speedCtrl.getInterval()
                        + "ms > " +  this.speedCtrl.getTpi());

            }
            return 0;
        }

        // Only calls that pass the rate limit are counted, and this count drives the sqlForEach
        // interval.
        countDoTask ++ ;
        r = this.mq.open(this.mq.getTimeout());
        // -1 and -16 are treated as timeouts and return 0 so the next call retries; other negative
        // codes are returned to the caller.
        if (r == -1 || r == -16) {
            this.TRACE(" 대상 큐 타임아웃."+mq.getName()+" E=" + IPCFunctions.strerror(r));
            return 0;
        }
        if (r < 0) {
            this.TRACE(" 대상 큐를 열  수 없습니다."+mq.getName()+" E=" + IPCFunctions.strerror(r));
            return r;
        }
        this.mq.touch() ;
        // When stat reports 5, leftover write transactions are rolled back before any new writes
        // are made.
        if( this.mq.stat() == 5) {
            this.mq.writeRollbackAll();
            this.TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다."+mq.getName()+" E=" + IPCFunctions.strerror(r));
        }

        // Counter Part가 활성화되지 않았을 때.
        if (! this.mq.counterPartIsAlive() ) {
            // Without a schedule the task keeps polling with 0; with one, 30 seconds of inactivity
            // returns -1.
            if( this.schedule != null && ! this.mq.counterPartIsAlive(30)  ) {
                TRACE(" 대상 큐가 30초 이상 활성화되어 있지 않아 작업을 종료합니다."+mq.getName());
                r = -1;
            }else {
                TRACE(" 대상 큐가 활성화되어 있지 않습니다."+mq.getName());
                r = 0;
            }
            this.mq.close();
            return r;
        }

        // Queue 가 가득 찼을 때.
        r = this.mq.writeWait4N(this.countFetch, this.mq.getTimeout()) ;
        if (r == -1) {
            this.TRACE(" 대상 큐에 여유공간이 없습니다."+mq.getName()+" E=" + IPCFunctions.strerror(r));
            this.mq.close();
            return 0;
        }
        if (r < 0) {
            this.TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다."+mq.getName()+" E=" + IPCFunctions.strerror(r));
            this.mq.close();
            return r;
        }
        // Room for fewer than countFetch writes is treated as not enough and skipped with 0, so a
        // batch is never started that the queue cannot take in full.
        if (r  < this.countFetch && this.countFetch > 0) {
            this.TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다."+mq.getName()+" E=" + IPCFunctions.strerror(r));
            this.mq.close();
            return 0;
        }

        Arrays.fill(rbuf,  (byte)0x20);
        // Opens a read transaction: a positive trans is its handle for readBytes, readNext, commit
        // and rollback; 0 means nothing to read, and a negative value is an access error.
        trans = fq.read(rbuf, 0, rbuf.length);
        int rCnt = 0;
        int eCnt = 0;
        int sz;
        readdata.clear();

        if( trans > 0 ) {
            rCnt++;
            sz = fq.readBytes(trans);
            hdr.fromMessage(rbuf,0);
            ReadData rd = new ReadData();
            rd.fcode = hdr.getFTrnCd().trim();
            rd.msgid = hdr.getSeqLocal();
            rd.data  = new byte[sz];

            try {

                // A record whose content length does not parse is logged and left out of readdata.
                // It still counts toward rCnt, so it is consumed when the read commits.
                rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());
                System.arraycopy(rbuf, 0, rd.data, 0, sz);
                readdata.add(rd);

            }catch(NumberFormatException nex) {

                ERROR(new String(rbuf,0,sz), nex) ;
                eCnt++;
            }
            // Continues the same transaction until countFetch records are read. With countFetch 5,
            // that is one read plus up to four readNext calls.
            while( rCnt < this.countFetch) {

                Arrays.fill(rbuf,  (byte)0x20);
                long rf = fq.readNext(trans, rbuf, 0, rbuf.length);
                if( rf > 0 ) {
                    rCnt++;
                    sz = fq.readBytes(trans);
                    hdr.fromMessage(rbuf,0);
                    ReadData nextRd = new ReadData();
                    nextRd.fcode = hdr.getFTrnCd().trim();
                    nextRd.msgid = hdr.getSeqLocal();
                    nextRd.data  = new byte[sz];

                    try {
                        nextRd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());
                        System.arraycopy(rbuf, 0, nextRd.data, 0, sz);
                        readdata.add(nextRd);
                    }catch(NumberFormatException nex) {
                        ERROR(new String(rbuf,0,sz), nex) ;
                        eCnt++;
                    }

                } else {

                    // 0 ends the batch early with what was read; a negative result rolls back both
                    // queues and is returned.
                    if( rf == 0 ) break;

                    // Transaction Rollback - 전체 트랜잭션을 롤백한다.
                    this.fq.readRollback(trans);
                    this.mq.writeRollbackAll();
                    this.mq.close();
                    FATAL("파일큐 읽기 오류. ="+rf);
                    return (int)rf;
                }
            }

        }else if(trans < 0 ) {

            FATAL("파일큐 접근 오류입니다. ["+trans+"]");
            this.mq.close();
            return (int)trans;

        }

        int selCnt = 0;
        Connection conn = null;

        try {

            conn = SMSConnectionFactory.getConnectionEx();
            conn.setAutoCommit(false);

            // Only a result of exactly 0 stops the task: both queues roll back and the batch stays
            // in the file queue.
            if( doCheckRun(conn, this.sqlCheckRun, countProcessed ) == 0) {
                r = -300;
                conn.close();
                conn = null;
                this.mq.writeRollbackAll();
                if( trans > 0)
                    this.fq.readRollback(trans);
                trans = 0;
                this.mq.close();
                return r;
            }
            // An empty list can also follow a positive trans when every record failed to parse;
            // those records are committed here so they are not read again.
            if( readdata.size()<=0) {
                if( this.bFinishOnNotFound ) {
                    this.doFinish(conn, countProcessed);
                    r = -300 ;
                }else  {
                    r = 0;
                }
                if( trans > 0) {
                    this.fq.readCommit(trans);
                    trans = 0;
                }
                conn.commit();
                conn.close();
                conn = null;
                this.mq.close();
                return r;
            }

            int upCnt = readdata.size();
            this.TRACE("발송할 데이터("+upCnt+") 검출.") ;
            boolean wStat = true;

            int markedIdx = 0;

            for(int rowIdx=0;rowIdx<readdata.size();rowIdx++) {

                Arrays.fill(dataQ, (byte)0x20);
                selCnt ++ ;
                ReadData rd = readdata.get(rowIdx);
                int mappedSize = 0;
                int mappedReturn = 0;
                Writer wout;

                try {
                    ctxRuntime.getMapStack().clear();
                    mapRootModel.clear();
                    mapRootModel.put("TASKNAME", getConfigTag());
                    mapRootModel.put("m1",  ctxRuntime);
                    // The template reads the record through M1_INPUT and writes into dataQ through
                    // M1_OUTPUT. It reports results as mappedSize and return on the stack, each
                    // defaulting to -2.
                    mapRootModel.put("M1_OUTPUT",  new ByteSequence( dataQ, 0, dataQ.length));
                    mapRootModel.put("M1_INPUT",  new ByteSequence( rd.data, 0, rd.data.length));
                    if( this.schedule != null)
                        mapRootModel.put("M1_SCHEDULE",  this.schedule ) ;

                    wout = nullOut;

                    tmplDoMap.process(mapRootModel, wout);
                    mappedSize = (Integer) RuntimeContext.getIn(ctxRuntime.getMapStack(), "mappedSize", -2);
                    mappedReturn = (Integer) RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", -2);

                } catch (TemplateException e) {
                    ERROR(" 처리중 오류(스크립트).", e);
                    // The finally block below rolls back the queues and the connection before this
                    // value is returned.
                    return -3;
                } catch (IOException e) {
                    ERROR(" 처리중 오류(스크립트).", e);
                    return -2;
                } catch (Exception e) {
                    ERROR(" 처리중 오류(스크립트).", e);
                    return -5;
                }finally {
                    ctxRuntime.clearStack() ;
                }


                // A negative return fails the whole batch: wStat false leads to a rollback of
                // everything, including records already written.
                if( mappedReturn < 0) {
                    ERROR("지원하지 않는 입력데이터  ");
                    wStat = false;
                    break;
                }

                if( mappedSize > 0) {

                    // Writes carry marks 0, 1, 2 and so on in batch order. A record with a size of
                    // 0 or less is skipped but still consumed on commit.
                    int wr = mq.writeMarkAt(1, dataQ, 0, mappedSize, markedIdx++);
                    if(wr<0) {

                        this.FATAL("큐["+mq.getName()+"]에 쓰기 실패("+IPCFunctions.strerror(wr)+")");

                        wStat = false;
                        break;
                    }
                } else {
                    ERROR("무시된  입력데이터  ");
                }

            }

            // This receives the number of records mapped, not the number written. It runs before
            // the commit or rollback, so its SQL shares the batch's outcome.
            if( upCnt >= 0  && (countDoTask % this.sqlForEachInterval) == 0 ) {
                this.doForEach(conn, upCnt);
            }

            if( wStat ) {
                // The writer queue commits first, then the file-queue read, then the database.
                this.mq.writeCommitAll();
                this.fq.readCommit(trans);
                trans = 0;
                conn.commit();
            }else {
                this.mq.writeRollbackAll();
                this.fq.readRollback(trans);
                trans = 0;
                conn.rollback();
                // On failure -1 is returned and added to countProcessed.
                upCnt =  -1;
            }

            this.mq.close();
            conn.commit();
            conn.close();
            conn = null;
            countProcessed += upCnt ;
            return upCnt;

        } catch (SQLException e1) {
            // After logging, the finally block rolls back and the method returns 0.
            this.ERROR("처리중 오류\n", e1);
        }finally {

            // On normal returns conn is already null and trans is 0, so only the queue close runs
            // here.
            if (conn != null) {
                try {
                    this.mq.writeRollbackAll();
                    this.mq.close();
                    if( trans > 0)
                        this.fq.readRollback(trans);
                    conn.rollback();
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                conn = null;
            } else if( trans > 0) {
                this.mq.writeRollbackAll();
                this.fq.readRollback(trans);
            }
            this.mq.close();
        }
        return 0;
    }

    /**
     * Idle time needs no work here.
     */
    public int idle(long t)
    {
        return 0;
    }


    /**
     * Runs the configured finish SQL, binding the running total; blank SQL does nothing.
     */
    public int doFinish(Connection conn, long countProcessed)
            throws SQLException
    {
        return this.doSqlOnEvent(conn, this.sqlFinish, countProcessed);
    }

    /**
     * The argument passed in is the current batch size, which is then bound as countProcessed.
     */
    public int doForEach(Connection conn, long countProcessed)
            throws SQLException
    {
        return this.doSqlOnEvent(conn, this.sqlForEach, countProcessed);
    }

    /**
     * Returns the first column of the first row. Blank SQL or an empty result gives 1, which lets
     * doTask continue.
     */
    public int doCheckRun(Connection conn, String sql , long countProcessed)
            throws SQLException
    {
        int  ret = 1;

        if(sql.trim().equals("")) {
            return ret;
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The helper supplies the JDBC form of the SQL, and setLongAll binds the count to the
        // countProcessed name.
        SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);

        try {
            pstmt = conn.prepareStatement(hlpr.getJdbcSql());
            hlpr.setLongAll(pstmt, "countProcessed", countProcessed);
            rs = pstmt.executeQuery();
            if( rs.next())  {
                ret = rs.getInt(1);
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }

        return ret;

    }


    /**
     * Executes a configured statement with countProcessed bound. Blank SQL is skipped, SQL errors
     * go to the caller, and the result is always 0.
     */
    public int doSqlOnEvent(Connection conn, String sql, long countProcessed)
            throws SQLException
    {

        if(sql.trim().equals("")) {
            return 0;
        }

        PreparedStatement pstmt = null;
        SQLSyntaxHelper hlpr = new SQLSyntaxHelper(sql);


        try {
            pstmt = conn.prepareStatement(hlpr.getJdbcSql());
            hlpr.setLongAll(pstmt, "countProcessed", countProcessed);
            pstmt.execute();
            pstmt.close();
            pstmt = null;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }

        }

        return 0;

    }



}
