/*
 * Reads messages from a file queue in batches, turns each into bound SQL parameters through
 * FreeMarker templates, and writes them to the database in one transaction before committing the
 * queue read. init must succeed first: it loads the session, doaccept and doresult templates, runs
 * the session template once to get the batch size, both SQL texts and the queue name, and opens
 * the queue. Each doTask call runs doTaskAcptRslt, which reads up to countFetchToDo messages,
 * sends each by its header code prefix into an accept, ack or result batch, runs the batches, then
 * commits the database and the queue. If a duplicate-key error hits a batch, doTask replays it one
 * message per call so that the duplicate can be dropped alone. The read buffer, header parser,
 * data model, runtime context and batch list are reused on every call, so one call must finish
 * before the next begins.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;
import com.rentavo.m1vela.ftl.obj.TObjSQL;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <pre>
 * 파일큐에서 읽은 전문을 읽은 순서대로 템플릿으로 매핑하여 DB에 일괄 반영하는 태스크.
 * </pre>
 */
public class VelaDBXWithOrder extends AbstractTask {
    /**
     * Reusable 60 KB read buffer; it is refilled with spaces before every read, so bytes past a
     * shorter message read as blanks, not leftovers from the last one.
     */
    byte[] rbuf = new byte[60 * 1024];

    String procNameAcpt = "";
    String procNameRslt = "";
    /**
     * Stays null until the session step of init completes; doTaskAcptRslt reads from it without a
     * check, so init must have succeeded first.
     */
    IPCFileQueue fq = null;

    /**
     * Root data model handed to every template; it is cleared and refilled with TASKNAME and m1
     * before each process call, so keys set for one message never reach the next.
     */
    Map mapRootModel = RootModel.create();
    /**
     * Exposed to templates as "m1"; templates leave results in its stack (return, errorMsg,
     * ignore, values) and its session map (countFetch, sqlAccept, sqlResult, fileq).
     */
    RuntimeContext ctxRuntime = new RuntimeContext();
    /**
     * Template output goes here unless the root logger is at DEBUG, when sysOut is used instead.
     */
    Writer nullOut = new OutputStreamWriter(new DevNullOutput());
    Writer sysOut = new OutputStreamWriter(System.out);

    Template tmplSession = null;
    Template tmplDoAccept = null;
    Template tmplDoResult = null;

    /**
     * Largest number of messages taken in one queue transaction; 1 unless the session template
     * sets countFetch.
     */
    int countFetch = 1;
    /**
     * Read from configuration with a default of 1000; the code shown only tests it for being above
     * zero before sending a connection-failure alert.
     */
    int queryThreshold;


    /**
     * Set by the session template; one prepared text serves both F_ACK and F_RSLT messages.
     */
    String sqlResult = "";
    /**
     * Set by the session template; when empty, no accept statement is prepared and F_REQ messages
     * are counted but not written.
     */
    String sqlAccept = "";
    /**
     * An empty or blank value turns validateConnection off.
     */
    String queryValidate = "";
    /**
     * Legacy setting: when non-empty, it replaces dataSourceName and logs a warning.
     */
    String tagDB = "";
    String databaseCharset = "";

    /**
     * Single header parser reused for each message; fromMessage overwrites it from the start of
     * rbuf.
     */
    MSG_FWXHEADER hdr = new MSG_FWXHEADER();
    /**
     * Batch size of the current pass: equal to countFetch except during diagnostic mode, when it
     * is 1.
     */
    int countFetchToDo = 1;

    /**
     * Vendor SQL error code that is treated as a duplicate-key violation; 1 unless configured.
     */
    int errorCodeSqlDupIndex = 1;
    /**
     * Returned by doTaskAcptRslt when a multi-message batch hits the duplicate code, telling
     * doTask to replay one message at a time.
     */
    static final int RETRY_SQLEXCEPTION = -1001;

    long totAcpt = 0;

    /**
     * setConfig runs here so that the getProperty calls in init read this tag's settings.
     */
    public VelaDBXWithOrder(String tag) {
        super(tag);
        setConfig(tag);
    }

    /**
     * Name of the template set; defaults to the configuration tag.
     */
    private String velaTask;

    /**
     * One queued message: trimmed transaction code, local sequence id, mapped length (fsize) and a
     * full copy of the bytes read; bytes from fsize to the end are the source part handed to the
     * accept template.
     */
    class ReadData {
        String fcode = "";
        String msgid = "";
        int fsize = 0;
        byte[] data = null;

        @Override
        public String toString() {
            // data is assigned before a ReadData is added to the batch, so items in readdata
            // always have it.
            return "FCODE=" + fcode + " MSGID=" + msgid + " FSize=" + fsize + " Tot=" + data.length;
        }
    }

    /**
     * Messages of the current batch in read order; cleared at the start of each doTaskAcptRslt, so
     * on the single-message duplicate path element 0 is the one message.
     */
    ArrayList<VelaDBXWithOrder.ReadData> readdata = new ArrayList<>();
    /**
     * -1 leaves the driver's timeout untouched; only values of 0 or more are applied to the
     * statements.
     */
    int queryTimeoutSecond = -1;

    /**
     * Steps run in order: properties, template loading, then the session script; any failure logs
     * and returns early, leaving fq null.
     */
    public void init() {
        velaTask = getProperty("velaTask", getConfigTag());
        VelaTemplates vtmpls = new VelaTemplates(velaTask);

        tagDB = getProperty("tagDB", tagDB);
        if (!tagDB.equals("")) {
            dataSourceName = tagDB;
            WARN("tagDB설정은 권장되지 않습니다. dataSourceName 설정으로 변경하시기 바랍니다.");
        }

        databaseCharset = getProperty("databaseCharset", databaseCharset);
        queryValidate = getProperty("queryValidate", queryValidate);
        queryTimeoutSecond = getProperty("queryTimeoutSecond", queryTimeoutSecond);

        // Defaults to 1000 when the property is absent, so alerting is on unless it is set to 0 or
        // below.
        queryThreshold = getProperty("queryThreshold", 1000);

        errorCodeSqlDupIndex = getProperty("errorCodeSqlDupIndex", errorCodeSqlDupIndex);


        // Each required template is checked in turn; a missing one logs FATAL with its absolute
        // path and stops init.
        if (!vtmpls.config()) {
            FATAL("템플릿 초기화에 실패했습니다.");
            return;
        }

        tmplSession = vtmpls.getEventTemplate("session");
        if (tmplSession == null) {
            FATAL(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
            return;
        }
        tmplDoResult = vtmpls.getEventTemplate("doresult");
        if (tmplDoResult == null) {
            FATAL(vtmpls.getAbsolutePath("doresult") + "가 존재하지 않습니다.");
            return;
        }
        tmplDoAccept = vtmpls.getEventTemplate("doaccept");
        if (tmplDoAccept == null) {
            FATAL(vtmpls.getAbsolutePath("doaccept") + "가 존재하지 않습니다.");
            return;
        }

        //session start
        try {
            // The stack and model are emptied first so the session script sees only TASKNAME and
            // m1.
            ctxRuntime.getMapStack().clear();//스택도 반드시 해제
            mapRootModel.clear();
            mapRootModel.put("TASKNAME", getConfigTag());
            mapRootModel.put("m1", ctxRuntime);



            // At DEBUG level the session script's output is printed to standard output; otherwise
            // it is discarded.
            Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;

            tmplSession.process(mapRootModel, wout);

            // A missing "return" key counts as success; only an explicit false aborts init,
            // logging errorMsg or "no-message".
            boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);

            if (!rm) {
                String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
                ERROR("세션초기화  처리오류:" + errmsg + " r=" + rm);
                return;
            }

            // Values the session script left in the session map override the defaults; countFetch
            // keeps its current value when absent.
            countFetch = RuntimeContext.getIn(ctxRuntime.getMapSession(), "countFetch", countFetch);
            sqlAccept = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlAccept", "");
            sqlResult = RuntimeContext.getIn(ctxRuntime.getMapSession(), "sqlResult", "");

            // Queue name precedence: session value "fileq", then the "fileq" property, then
            // "unknown".
            String fqNm = RuntimeContext.getIn(ctxRuntime.getMapSession(), "fileq", getProperty("fileq", "unknown"));


            fq = new IPCFileQueue(fqNm);

        } catch (TemplateException e) {
            ERROR("세션초기화  처리중 오류(스크립트).", e);
            return;
        } catch (IOException e) {
            ERROR("세션초기화  처리중 오류.", e);
            return;
        } catch (Exception e) {
            ERROR("세션초기화  처리중 오류.", e);
            return;
        } finally {
            // Runs on every path, including the early returns above, so no stack values survive
            // into the first doTask.
            ctxRuntime.clearStack();//스택도 반드시 해제
        }
        //session end

    }


    /**
     * Runs queryValidate on a fresh connection without reading rows, to exercise the connection
     * while the queue is empty. Returns 0 when validation is off, when no connection is available
     * or on success, and -1 on any exception; the only caller shown ignores the result.
     */
    public int validateConnection() {
        if (queryValidate.trim().equals(""))
            return 0;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            if (conn == null) {

                ERROR("validate DB연결오류");

                return 0;
            }
            stmt = conn.createStatement();

            rs = stmt.executeQuery(queryValidate);

            // Each resource is closed and set to null here, so the finally block only closes what
            // an exception left open.
            rs.close();
            rs = null;

            stmt.close();

            stmt = null;

            conn.close();
            conn = null;

            return 0;

        } catch (Exception e) {
            ERROR("SQL/Java 오류", e);
            return -1;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e11) {
                    e11.printStackTrace();
                }
                rs = null;
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e11) {
                    e11.printStackTrace();
                }
                stmt = null;
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e11) {
                    e11.printStackTrace();
                }
                conn = null;
            }

        }
    }

    public void close() {
    }



    /**
     * Normal pass: take a full batch.
     */
    public int doTask() {
        countFetchToDo = countFetch;
        int r = doTaskAcptRslt();

        // 중복 오류 시 한 건씩 다시 처리하는 진단모드
        if (r == RETRY_SQLEXCEPTION) {
            // Diagnostic mode replays the rolled-back batch one message per call. Example with
            // countFetch 10 and a duplicate at the 4th message: the first pass rolls back all 10
            // and returns -1001; calls 1 to 3 each commit one message and return 1, call 4 skips
            // the duplicate and returns -301, the loop breaks, and the other 6 wait for later
            // full-size calls.
            countFetchToDo = 1;
            for (int i = 0; i < countFetch; i++) {
                WARN("진단모드 실행 " + (i + 1) + "/" + countFetch);
                r = doTaskAcptRslt();
                // Stops on an empty queue (0), the skipped duplicate (-301) or any other failure;
                // a positive count or a repeated -1001 keeps going.
                if (r <= 0 && r != RETRY_SQLEXCEPTION) {
                    WARN("진단모드 종료 " + (i + 1) + "/" + countFetch);
                    break;
                }

            }
        }

        // Restored so the next doTask starts with the full batch size.
        countFetchToDo = countFetch;
        return r;

    }

    /**
     * Returns the count of messages read after a commit; 0 for an empty queue, no connection, or a
     * non-duplicate SQL or other error with the queue rolled back; -1 for a queue access error; -2
     * to -5 for template or values errors; -301 for a skipped single duplicate; -1001 for a
     * duplicate inside a batch.
     */
    public int doTaskAcptRslt() {

        Arrays.fill(rbuf, (byte) 0x20);

        long r2 = 0;

        // Opens a queue read transaction: a positive value is its handle, 0 means nothing to read,
        // anything else is an error handled at the bottom.
        long trans = fq.read(rbuf, 0, rbuf.length);

        int rCnt = 0;
        int eCnt = 0;


        readdata.clear();

        if (trans > 0) {
            rCnt++;

            // Actual byte count of the message just read; only this many bytes are copied into the
            // ReadData.
            int sz = fq.readBytes(trans);

            hdr.fromMessage(rbuf, 0);

            ReadData rd = new ReadData();
            rd.fcode = hdr.getFTrnCd().trim();
            rd.msgid = hdr.getSeqLocal();
            rd.data = new byte[sz];

            try {
                // Mapped length is the header size plus the numeric content length; for example a
                // 100-byte header with content length "0250" gives 350, and bytes 350 to sz-1
                // become qsource. A non-numeric length logs the message and leaves it out of the
                // batch, but it still counts in rCnt and is removed with the queue commit.
                rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());

                System.arraycopy(rbuf, 0, rd.data, 0, sz);
                readdata.add(rd);
            } catch (NumberFormatException nex) {
                ERROR(new String(rbuf, 0, sz), nex);
                eCnt++;
            }
            // Further messages are read inside the same queue transaction until the batch size is
            // reached.
            while (rCnt < countFetchToDo) {
                Arrays.fill(rbuf, (byte) 0x20);

                r2 = fq.readNext(trans, rbuf, 0, rbuf.length);
                if (r2 > 0) {
                    rCnt++;

                    sz = fq.readBytes(trans);

                    hdr.fromMessage(rbuf, 0);

                    rd = new ReadData();
                    rd.fcode = hdr.getFTrnCd().trim();
                    rd.msgid = hdr.getSeqLocal();
                    rd.data = new byte[sz];

                    try {
                        rd.fsize = hdr.getSize() + Integer.parseInt(hdr.getCtntLen());

                        System.arraycopy(rbuf, 0, rd.data, 0, sz);
                        readdata.add(rd);
                    } catch (NumberFormatException nex) {
                        ERROR(new String(rbuf, 0, sz), nex);
                        eCnt++;
                    }

                } else if (r2 == 0) {
                    break;
                } else {
                    // Any other result rolls back the whole queue read and ends the process.
                    fq.readRollback(trans);
                    FATAL("파일큐 읽기 오류. =" + r2);
                    System.exit(1);

                }
            }


            //DB 접근 시작
            Connection conn = null;
            PreparedStatement callAcpt = null;
            PreparedStatement callAck = null;
            PreparedStatement callRslt = null;

            // Stays true unless the error is a duplicate key; when true, the finally block
            // releases every pooled connection.
            boolean releaseAllOnError = true;
            try {
                conn = getConnection();
                // With no connection, 0 is returned and the finally block rolls back the queue
                // read, so the same messages are read on the next call.
                if (conn == null) {
                    ERROR("DB연결오류");
                    if (queryThreshold > 0) {
                        IPCAlert.alertWithInterval(getConfigTag(),"DB연결 오류");
                    }
                    return 0;
                }

                // Autocommit is off so all three batches and the queue commit form one unit; any
                // failure rolls back every row of the batch.
                conn.setAutoCommit(false);

                SQLSyntaxHelper sqlhAccept = null;
                if (!sqlAccept.equals("")) {
                    sqlhAccept = new SQLSyntaxHelper(sqlAccept, databaseCharset);
                    callAcpt = conn.prepareStatement(sqlhAccept.getJdbcSql());

                    if (queryTimeoutSecond >= 0) {
                        callAcpt.setQueryTimeout(queryTimeoutSecond);
                    }
                }
                // F_ACK and F_RSLT share this SQL text and the doresult template but use separate
                // statements, so each type executes as its own batch.
                SQLSyntaxHelper sqlhResult = new SQLSyntaxHelper(sqlResult, databaseCharset);
                callAck = conn.prepareStatement(sqlhResult.getJdbcSql());
                if (queryTimeoutSecond >= 0) {
                    callAck.setQueryTimeout(queryTimeoutSecond);
                }

                callRslt = conn.prepareStatement(sqlhResult.getJdbcSql());
                if (queryTimeoutSecond >= 0) {
                    callRslt.setQueryTimeout(queryTimeoutSecond);
                }


                Iterator<ReadData> itr = readdata.iterator();



                int acptCnt = 0;
                int ackCnt = 0;
                int rsltCnt = 0;


                // Messages are bound in read order, each added to the batch for its code prefix; a
                // message matching no prefix is only logged.
                while (itr.hasNext()) {
                    ReadData rdi = itr.next();
                    if (rdi.fcode.startsWith("F_REQ")) {
                        acptCnt++;

                        // With no accept SQL, the message is counted and then skipped.
                        if (callAcpt == null) continue;


                        try {
                            ctxRuntime.getMapStack().clear();//스택도 반드시 해제.
                            mapRootModel.clear();
                            mapRootModel.put("TASKNAME", getConfigTag());
                            mapRootModel.put("m1", ctxRuntime);




                            // The accept template sees the mapped part as qmapped/M1_INPUT and the
                            // remaining bytes as qsource/M1_INPUT_SRC.
                            ByteSequence bsmap = new ByteSequence(rdi.data, 0, rdi.fsize);
                            mapRootModel.put("qmapped", bsmap);
                            mapRootModel.put("M1_INPUT", bsmap);//alias
                            mapRootModel.put("dummyValues", sqlhAccept.getDummyValueSet());


                            ByteSequence bssrc = new ByteSequence(rdi.data, rdi.fsize, rdi.data.length - rdi.fsize);
                            mapRootModel.put("qsource", bssrc);
                            mapRootModel.put("M1_INPUT_SRC", bssrc);//alias

                            // Accept template output is always discarded, whatever the log level.
                            Writer wout = nullOut;
                            tmplDoAccept.process(mapRootModel, wout);
                            // An "ignore" flag set by the template skips the message: it is logged
                            // with its raw bytes, not batched, and its count undone, yet it leaves
                            // the queue with the commit.
                            boolean ignore = RuntimeContext.getIn(ctxRuntime.getMapStack(), "ignore", false);
                            if (ignore) {
                                ERROR(" SKIP [" + rdi + "],raw=[" + new String(rdi.data) + "]");
                                acptCnt--;
                                continue;
                            }

                            // The template must leave a "values" hash in the stack; setValueAll
                            // binds its entries to the statement's parameters.
                            Object p = ctxRuntime.getMapStack().get("values");

                            if (p == null) {
                                ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Accept)");
                                // Returning here runs the outer finally, which rolls back the
                                // queue read and the database, so every message of the batch is
                                // read again next call.
                                return -4;
                            }
                            if (!(p instanceof TemplateHashModel)) {
                                ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Accept)");

                                return -5;
                            }
                            TemplateHashModelEx phash = (TemplateHashModelEx) p;

                            TObjSQL.setValueAll(sqlhAccept, callAcpt, phash, true, true);

                        } catch (TemplateException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -3;
                        } catch (IOException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -2;
                        } catch (Exception e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -5;
                        } finally {
                            ctxRuntime.clearStack();
                        }

                        // Parameters were bound before the stack was cleared, so the finally above
                        // does not affect what is batched here.
                        callAcpt.addBatch();

                        TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");

                    } else if (rdi.fcode.startsWith("F_ACK")) {

                        ackCnt++;
                        if (callAck == null) continue;



                        try {
                            ctxRuntime.getMapStack().clear();//스택 반드시 해제
                            mapRootModel.clear();
                            mapRootModel.put("TASKNAME", getConfigTag());
                            mapRootModel.put("m1", ctxRuntime);


                            // Ack messages are mapped whole, with no source part.
                            ByteSequence bs = new ByteSequence(rdi.data, 0, rdi.data.length);
                            mapRootModel.put("qmapped", bs);
                            mapRootModel.put("M1_INPUT", bs);//alias
                            mapRootModel.put("dummyValues", sqlhResult.getDummyValueSet());

                            // Unlike the accept step, result template output reaches standard
                            // output at DEBUG level.
                            Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
                            tmplDoResult.process(mapRootModel, wout);

                            Object p = ctxRuntime.getMapStack().get("values");
                            if (p == null) {
                                ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
                                return -4;
                            }
                            if (!(p instanceof TemplateHashModel)) {
                                ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");

                                return -5;
                            }
                            TemplateHashModelEx phash = (TemplateHashModelEx) p;

                            TObjSQL.setValueAll(sqlhResult, callAck, phash,  true, true);

                        } catch (TemplateException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -3;
                        } catch (IOException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -2;
                        } catch (Exception e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -5;
                        } finally {
                            ctxRuntime.clearStack();
                        }

                        callAck.addBatch();

                        TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");

                    } else if (rdi.fcode.startsWith("F_RSLT")) {

                        rsltCnt++;

                        if (callRslt == null) continue;

                        try {
                            ctxRuntime.getMapStack().clear();//스택도 반드시 해제.
                            mapRootModel.clear();
                            mapRootModel.put("TASKNAME", getConfigTag());
                            mapRootModel.put("m1", ctxRuntime);


                            ByteSequence bs = new ByteSequence(rdi.data, 0, rdi.data.length);
                            mapRootModel.put("qmapped", bs);
                            mapRootModel.put("M1_INPUT", bs);//alias
                            mapRootModel.put("dummyValues", sqlhResult.getDummyValueSet());

                            Writer wout = (Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG)) ? sysOut : nullOut;
                            tmplDoResult.process(mapRootModel, wout);

                            Object p = ctxRuntime.getMapStack().get("values");
                            if (p == null) {
                                ERROR("stack(\"values\") 가 설정되지 않았습니다.(on Result)");
                                return -4;
                            }
                            if (!(p instanceof TemplateHashModel)) {
                                ERROR("stack(\"values\") 가 TemplateHashModel 구현 인스턴스가 아닙니다.(on Result)");

                                return -5;
                            }
                            TemplateHashModelEx phash = (TemplateHashModelEx) p;



                            TObjSQL.setValueAll(sqlhResult, callRslt, phash, true , true);

                        } catch (TemplateException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -3;
                        } catch (IOException e) {
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -2;
                        } catch (Exception e) {//SQL오류뿐만 아니라 Java오류를 발생할 수 있으므로 여기서 Catch한다.
                            ERROR(rdi + " 처리중 오류(스크립트).", e);
                            return -5;
                        } finally {
                            ctxRuntime.clearStack();
                        }

                        callRslt.addBatch();

                        TRACE("Q2DB [" + rdi.fcode + " " + rdi.msgid + "]");
                    } else {
                        // Messages of an unknown type are not written but are still removed from
                        // the queue when the batch commits.
                        ERROR("Q2DB HEADER TYPE ERROR[" + rdi.fcode + " " + rdi.msgid + "]" + new String(rdi.data, 0, rdi.data.length));
                    }

                }

                // Batches run by type, accept first, then ack, then result, so across types rows
                // reach the database in this order rather than in read order.
                if (callAcpt != null && acptCnt > 0) {
                    callAcpt.executeBatch();
                    TRACE("Acpt sql execute:[" + acptCnt + "]");
                }

                if (callAck != null && ackCnt > 0) {
                    callAck.executeBatch();
                    TRACE("Ack sql execute:[" + ackCnt + "]");
                }

                if (callRslt != null && rsltCnt > 0) {
                    callRslt.executeBatch();
                    TRACE("Rslt sql execute:[" + rsltCnt + "]");
                }



                long transOld = trans;

                // The database commits before the queue read is committed; trans is then zeroed so
                // the finally block does not roll the queue back.
                conn.commit();


                if (trans != 0)
                    fq.readCommit(trans);
                trans = 0;
                TRACE("Q2FILE  EXE items=accept " + acptCnt + " ack " + ackCnt + " rslt " + rsltCnt + " error=" + eCnt);

                // Closed and set to null here so the finally block finds nothing left to close or
                // roll back.
                if (callAcpt != null) {
                    callAcpt.close();
                    callAcpt = null;
                }
                if (callAck != null) {
                    callAck.close();
                    callAck = null;
                }
                if (callRslt != null) {
                    callRslt.close();
                    callRslt = null;
                }
                conn.close();
                conn = null;

                // The count includes messages that were read but skipped for a bad length, the
                // ignore flag or an unknown code.
                return rCnt;
            } catch (SQLException e) {
                // For a duplicate key, pooled connections are kept, since the rows are retried
                // rather than the connection being suspect.
                if (e.getErrorCode() == errorCodeSqlDupIndex) {

                    releaseAllOnError = false;
                    ERROR("SQL 오류 무결성 ", e);

                    // In single-message mode the failing message is the duplicate itself: its
                    // queue read is committed so it is dropped, the finally block rolls back the
                    // database, and -301 ends diagnostic mode.
                    if (countFetchToDo == 1) {

                        VelaDBXWithOrder.ReadData rd1 = readdata.get(0);

                        WARN(" countFetch:" + countFetch + "=>countFetchToDo:" + countFetchToDo + " 1인 경우, 중복오류 무시함: " + new String(rd1.data));
                        if (trans != 0)
                            fq.readCommit(trans);
                        trans = 0;
                        return -301;
                    }
                } else {
                    ERROR("SQL 오류 코드=" + e.getErrorCode(), e);
                }

                // Batch failures can carry chained exceptions, so each one in the chain is logged
                // too.
                SQLException esql = e.getNextException();
                while (esql != null) {
                    ERROR("SQL 다음오류", esql);
                    esql = esql.getNextException();
                }


                // A duplicate in a larger batch yields -1001 so doTask retries one by one; any
                // other SQL error yields 0 with the queue rolled back and all connections
                // released.
                return (e.getErrorCode() == errorCodeSqlDupIndex) ? RETRY_SQLEXCEPTION : 0;
            } catch (Exception ex) {
                ERROR("비 SQL오류", ex);
                return 0;
            } finally {

                // Any exit that did not commit still holds the queue transaction; rolling it back
                // leaves the messages in the queue for the next read.
                if (trans != 0) {
                    fq.readRollback(trans);
                    trans = 0;
                }

                if (callAcpt != null) {
                    try {
                        callAcpt.close();
                    } catch (Exception e1) {
                        ERROR("callAcpt close", e1);
                    }
                    callAcpt = null;
                }
                if (callAck != null) {
                    try {
                        callAck.close();
                    } catch (Exception e1) {
                        ERROR("callAck close", e1);
                    }
                    callAck = null;
                }
                if (callRslt != null) {
                    try {
                        callRslt.close();
                    } catch (Exception e1) {
                        ERROR("callRslt close", e1);
                    }
                    callRslt = null;
                }

                // The connection is non-null here only on error paths, since the success path
                // closes and nulls it.
                if (conn != null) {

                    try {
                        conn.rollback();
                        conn.close();
                    } catch (Exception e1) {
                        ERROR("DB 오류", e1);
                    } finally {
                        if(releaseAllOnError) {

                            SMSConnectionFactory.releaseAll();

                            INFO("모든 DB연결 해제.");

                        }
                    }
                    conn = null;
                }
            }
        } else {
            // trans of 0 means the queue was empty, and the idle time is used to validate the
            // connection; any other non-positive value is a queue access error.
            if (trans == 0) {

                TRACE("접수된 건이 없습니다.");

                validateConnection();

                return 0;
            } else {
                FATAL("파일큐 접근 오류입니다. [" + trans + "]");
                return -1;
            }
        }

    }

    /**
     * Returns 0 whatever the idle count; this task does no work while idle.
     */
    @Override
    public int idle(long cntIdle) {
        return 0;
    }
}
