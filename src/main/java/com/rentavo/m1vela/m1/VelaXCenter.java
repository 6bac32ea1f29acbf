/*
 * Runs a process that starts an embedded web server and runs a template-driven session setup. It
 * then keeps a shared property cache in step with database queries and pushes ratio settings into
 * shared LiveStat slots. main drives startup in a fixed order: IPC wait, optional stdout/stderr
 * redirection, web server, session template, Crontab and MonitorThread, tasks, then an endless
 * ten-second poll of the queries listed under xcenter.dbcache. Each poll hashes query results with
 * checkPropertyByQuery, reloads changed sets through updatePropertyByQuery, then saves the cache
 * and calls updateRatioDef. A VelaXCenter instance serves as the shutdown hook that stops the
 * Crontab, the monitor and the tasks.
 */
package com.rentavo.m1vela.m1;

import com.syrinex.m1.vela.KBVelaWebServer;
import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.process.TaskManager;
import com.syrinex.m1.vela.util.Crontab;
import com.rentavo.m1.frwx.xconn.select.TypeCache;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.ipc.LiveStat;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extends Thread so that an instance can be registered as the JVM shutdown hook; its run method is
 * the shutdown path.
 */
public class VelaXCenter extends Thread {
    /**
     * Created in main from the config tag; the static query and ratio methods log through it, so
     * main must have set it before they are called.
     */
    static Logger logger = null;
    /**
     * Public so the shutdown hook can reach it; stays null until main has passed the session step.
     */
    public static Crontab ct = null;
    static MonitorThread mt = null;
    static String crontab = "m1crontab.properties";
    /**
     * Refreshed at the end of every updateRatioDef pass, after the ratio slots are written.
     */
    static TypeCache tCache = new TypeCache();

    /**
     * Daemon thread, named after the config tag, that re-runs the domonitor template once per
     * second until bStop is set or a run fails.
     */
    static class MonitorThread extends Thread {
        String configTag = "unknown";
        /**
         * Set by the shutdown hook, followed by interrupt to cut short a pending sleep; checked
         * once per loop.
         */
        boolean bStop = false;

        MonitorThread(String configTag) {
            super(configTag);
            this.setDaemon(true);
            this.configTag = configTag;
        }

        @Override
        public void run() {
            Map mapRootModel = RootModel.create();
            RuntimeContext ctxRuntime = new RuntimeContext();
            Writer nullOut = new OutputStreamWriter(new DevNullOutput());
            Writer stdout = new OutputStreamWriter(System.out);
            Template tmplDoMonitor = null;
            Template tmplSession = null;
            VelaTemplates vtmpls = new VelaTemplates(configTag);
            // A template setup failure ends the thread before any monitoring starts.
            if (vtmpls.config() == false) {
                logger.fatal("템플릿 초기화에 실패했습니다.");
                return;
            }
            // The session template is optional here: when present it runs once with its output
            // discarded to prime the runtime context, and any error ends the thread.
            tmplSession = vtmpls.getEventTemplate("session");
            if (tmplSession != null) {
                Writer wout = nullOut;
                try {
                    // Stack and root model are emptied before each run so values from an earlier
                    // run cannot leak into this one; the model holds only the context under the
                    // name m1.
                    ctxRuntime.getMapStack().clear();
                    mapRootModel.clear();
                    mapRootModel.put("m1", ctxRuntime);
                    tmplSession.process(mapRootModel, wout);
                } catch (TemplateException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // LiveStat depends on a native library; if it can't load, lstat stays null and every
            // heartbeat update below is skipped instead of stopping monitoring.
            LiveStat lstat = null;
            try {
                lstat = LiveStat.global();
            } catch (UnsatisfiedLinkError e) {
                lstat = null;
                System.out.println("FATAL JNI Load error. SharedMemory function off");
            } catch (NoClassDefFoundError e) {
                lstat = null;
                System.out.println("FATAL JNI Load error. SharedMemory function off");
            }
            while (this.bStop == false) {
                try {
                    // Fetched anew on each pass, so the template may appear after startup; a
                    // missing file is retried every 60 seconds instead of ending the thread.
                    tmplDoMonitor = vtmpls.getEventTemplate("domonitor");
                    if (tmplDoMonitor == null) {
                        logger.fatal(vtmpls.getAbsolutePath("domonitor") + "가 존재하지 않습니다.");
                        Thread.sleep(60 * 1000);
                        continue;
                    }
                    ctxRuntime.getMapStack().clear();
                    mapRootModel.clear();
                    mapRootModel.put("m1", ctxRuntime);
                    Writer wout = nullOut;
                    tmplDoMonitor.process(mapRootModel, wout);
                    // Reports an update under P:<configTag> after each successful run; the error
                    // paths make the same update before returning.
                    if (lstat != null)
                        lstat.update("P:" + configTag, 1, 1, 0);
                } catch (TemplateException e) {
                    // Any failure of the monitor script ends the thread for good; nothing here
                    // restarts it.
                    if (lstat != null)
                        lstat.update("P:" + configTag, 1, 1, 0);
                    logger.error("세션초기화  처리중 오류(스크립트).", e);
                    return;
                } catch (IOException e) {
                    logger.error("세션초기화  처리중 오류.", e);
                    if (lstat != null)
                        lstat.update("P:" + configTag, 1, 1, 0);
                    return;
                } catch (Exception e) {
                    logger.error("세션초기화  처리중 오류.", e);
                    if (lstat != null)
                        lstat.update("P:" + configTag, 1, 1, 0);
                    return;
                } finally {
                    ctxRuntime.clearStack(); // Exception 발생해도 반드시 반환..
                }
                try {
                    // One-second pause between runs; an interrupt from the shutdown hook only
                    // shortens the wait, after which the bStop check ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs as the JVM shutdown hook: flags and interrupts the crontab and monitor threads if they
     * were started, then stops every task whose name matches the regex .* and prints a report.
     */
    @Override
    public void run() {
        if (ct != null) {
            ct.bStop = true;
            ct.interrupt();
        }
        if (mt != null) {
            mt.bStop = true;
            mt.interrupt();
        }

        TaskManager.stopTasks(".*");
        TaskManager.reportTasks();
        System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
        super.run();
    }

    /**
     * argv : [0] configTag [1] port-number
     * 
     * @param argv
     * @throws InterruptedException
     * @throws IOException
     * @throws TemplateModelException
     */
    public static void main(String[] argv) throws InterruptedException, IOException, TemplateModelException {
        // Registered before anything else starts, so a shutdown at any later stage goes through
        // run().
        Runtime.getRuntime().addShutdownHook(new VelaXCenter());
        // argv[0] selects the config tag (default XCENTER) used for logging, templates and the
        // monitor thread name.
        String configTag = (argv.length > 0) ? argv[0] : "XCENTER";
        Log4jConf.config(configTag);
        logger = Logger.getLogger(configTag);
        try {
            // Polls IPC readiness once per second; on the tenth pass (i == 9) it logs and returns
            // after the sleep without a final check, so startup gives up after about ten seconds.
            for (int i = 0; i < 10 && IPCFunctions.initialized() == false; i++) {
                logger.info(" Wait ... for init..");
                Thread.sleep(1000);
                if (i == 9) {
                    logger.fatal(" IPC initialization error!");
                    return;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing native library is logged, but startup goes on without the IPC wait.
            logger.fatal("FATAL JNI Load error. SharedMemory function off");
        }
        // Redirection is on unless the system property m1.log.std.redirect holds something other
        // than on; afterwards System.out and System.err go to the logger.
        if (System.getProperty("m1.log.std.redirect", "on").equals("on")) {
            System.setErr(new PrintStream(new LoggerOutputStream("STDERR")));
            System.setOut(new PrintStream(new LoggerOutputStream("STDOUT")));
        }

        // A port beginning with 0, such as 0 or 024049, turns the web server off below.
        String serverPort = (argv.length > 1) ? argv[1] : "24049";

        // The port travels as the thread name and is read back with getName as the single server
        // argument.
        Thread web = new Thread(serverPort) {
            @Override
            public void run() {
                String[] params = { this.getName() };
                try {
                    // WebServerType picks the server: kb, or vela by default; any other value
                    // leaves this thread doing nothing.
                    if (System.getProperty("WebServerType", "vela").equals("kb")) {
                        KBVelaWebServer.main(params);
                    } else if (System.getProperty("WebServerType", "vela").equals("vela")) {
                        VelaWebServer.main(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The main thread blocks here, checking every 500 ms, until the chosen server sets its
        // initalized flag; there is no timeout.
        if (serverPort.startsWith("0") == false) {
            web.start();
            if (System.getProperty("WebServerType", "vela").equals("kb")) {
                while (KBVelaWebServer.initalized == false) {
                    logger.info(" wait webserver init....");
                    Thread.sleep(500);
                }
            } else if (System.getProperty("WebServerType", "vela").equals("vela")) {
                while (VelaWebServer.initalized == false) {
                    logger.info(" wait webserver init....");
                    Thread.sleep(500);
                }
            }
        } else {
            logger.info("'WebServer 사용 안함' 설정으로 기동 하지 않음 지정PORT[" + serverPort + "]");
        }

        Template tmplSession = null;
        // LinkedHashMap keeps insertion order; it only ever holds the context under m1.
        Map mapRootModel = new LinkedHashMap();
        RuntimeContext ctxRuntime = new RuntimeContext();
        Writer nullOut = new OutputStreamWriter(new DevNullOutput());
        Writer stdout = new OutputStreamWriter(System.out);

        VelaTemplates vtmpls = new VelaTemplates(configTag);
        if (vtmpls.config() == false) {
            logger.fatal("템플릿 초기화에 실패했습니다.");
            return;
        }
        // Unlike in MonitorThread, the session template is mandatory here, and its absence ends
        // startup.
        tmplSession = vtmpls.getEventTemplate("session");
        if (tmplSession == null) {
            logger.fatal(vtmpls.getAbsolutePath("session") + "가 존재하지 않습니다.");
            return;
        }
        try {
            ctxRuntime.getMapStack().clear();
            mapRootModel.clear();
            mapRootModel.put("m1", ctxRuntime);
            Writer wout = nullOut;
            tmplSession.process(mapRootModel, wout);
            // The session script reports success through a return entry on the map stack; false
            // aborts startup, and the errorMsg entry is logged.
            boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
            if (rm == false) {
                String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
                logger.error("세션초기화  처리오류:" + errmsg + " r=" + rm);
                return;
            }
        } catch (TemplateException e) {
            logger.error("세션초기화  처리중 오류(스크립트).", e);
            return;
        } catch (IOException e) {
            logger.error("세션초기화  처리중 오류.", e);
            return;
        } catch (Exception e) {
            logger.error("세션초기화  처리중 오류.", e);
            return;
        } finally {
            ctxRuntime.clearStack(); // Exception 발생해도 반드시 반환..
        }

        // Background services start only after the session step succeeded, so a failed session
        // leaves ct and mt null for the shutdown hook.
        System.out.println("start crontab service");
        ct = new Crontab();
        ct.logger = logger;
        VelaXCenter.ct.start();
        System.out.println("start monitor service");
        mt = new MonitorThread(configTag);
        mt.start();
        // Loads the shared property cache before tasks run and before the first comparison reads
        // stored hashes from it.
        CachedProperties props = CachedProperties.getInstance();
        props.refresh();

        TaskManager.doTaskMgr(configTag, false);

        // xcenter.dbcache is read from the session map filled by the session template; each entry
        // maps a name set to either plain SQL or a hash with sql and an optional db tag.
        Object o = ctxRuntime.getMapSession().get("xcenter.dbcache");
        // Without a usable definition the main thread never returns and logs every 30 seconds,
        // while the services started above keep running.
        if (o == null || (o instanceof TemplateHashModelEx) == false) {
            for (;;) {
                logger.debug(" DB캐시 설정이  없음." + new java.util.Date());
                Thread.sleep(1000 * 30);
            }
        }
        TemplateHashModelEx thash = (TemplateHashModelEx) o;
        // An empty definition ends main; the services started above keep running.
        if (thash.size() < 1) {
            return;
        }
        TemplateCollectionModel keys = thash.keys();
        TemplateModelIterator itr = keys.iterator();
        // Every ten seconds each name set is compared and, when its hash changed, reloaded.
        // Example: sets A and B, only B changed, no errors: changed = 1, so the file is saved, the
        // change is broadcast and ratios are re-applied.
        for (;;) {
            Thread.sleep(1000 * 10);
            int changed = 0;
            int errorCount = 0;
            for (itr = keys.iterator(); itr.hasNext();) {
                String key = itr.next().toString();
                Object val = thash.get(key);
                String sql = val.toString();
                String dbTag = "";
                // In hash form, sql comes from the sql entry and the tag from the db entry, empty
                // when db is absent; otherwise the whole value is the SQL and the empty tag is
                // used.
                if (val instanceof TemplateHashModelEx) {
                    TemplateHashModelEx hVal = (TemplateHashModelEx) val;
                    sql = hVal.get("sql").toString();
                    dbTag = (hVal.get("db") == null) ? "" : hVal.get("db").toString();
                }
                try {
                    boolean bKey = refreshPropertyByQuery(key, sql, dbTag);
                    if (bKey) {
                        logger.info(" DB캐시 변경됨....(" + key + ")");
                        changed++;
                    }
                } catch (SQLException e) {
                    // The alert goes through alertWithInterval with the config tag, and the error
                    // is counted so the round ends without saving.
                    IPCAlert.alertWithInterval(configTag, "DB캐시 업데이트 중 DB오류 감지 [" + e.getMessage() + "]");
                    errorCount++;
                }
            }
            // One failing set cancels save and broadcast for the whole round, even if other sets
            // were reloaded in memory; the loop simply tries again after ten seconds.
            if (errorCount > 0) {
                logger.error(" DB캐시 변경 확인 중 DB 오류 발생으로 캐시파일 업데이트 및 전파 취소함.");
                continue;
            }
            if (changed > 0) {
                props.save();
                logger.info("캐시파일 저장.완료");

                // Writes the current time in seconds to LiveStat before the ratio update.
                LiveStat.setInt(-1, 11106, 0, (int) (System.currentTimeMillis() / 1000));
                logger.info("DB캐시 업데이트 전체 프로세스에  전파 완료 ");

                // Ratios are re-applied only after a successful save, from the properties just
                // loaded.
                VelaXCenter.updateRatioDef();
            } else {
                logger.info(" DB캐시 변경 없음." + new java.util.Date());
            }
        }
    }

    /**
     * Maps null to the given default; the one-argument form uses an empty string, which is how
     * null columns end up stored in the cache.
     */
    static String nvl(String o, String v) {
        return (o == null) ? v : o;
    }

    static String nvl(String o) {
        return nvl(o, "");
    }

    /**
     * Removes every property whose key starts with nameset. The match is a plain prefix, so
     * clearing rate also removes the keys of a set named rates.
     */
    public static void clearNameSet(String nameset) {
        CachedProperties props = CachedProperties.getInstance();

        // Removal goes through the entry iterator so the property map can be changed while it is
        // walked.
        Iterator<Map.Entry<Object, Object>> itr = props.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Object, Object> e = itr.next();
            String key = e.getKey().toString();

            if (key.startsWith(nameset))
                itr.remove();
        }
    }

    /**
     * Replaces one name set with a fresh query result: each row's first column is the key, and
     * every further column is stored as nameSet.key.COLUMN. Example: nameSet rates and row (X1, 5)
     * with column RATIO give rates.X1.RATIO=5; a null column is stored as an empty string. The
     * set's hash is stored as well; on SQLException the old entries are restored and the exception
     * is rethrown.
     */
    public static void updatePropertyByQuery(String nameSet, String sql, String dbTag) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String key = "";

        CachedProperties props = CachedProperties.getInstance();
        // Used only in the log line; the empty default marks a set that had no stored hash.
        String oldHash = props.getProperty(nameSet + ".hash", "");
        // Snapshot of the set, hash included, taken before clearing so a failed query can put it
        // back.
        Map<Object, Object> saved = new HashMap<Object, Object>();
        for (Map.Entry<Object, Object> e : props.entrySet())
            if (e.getKey().toString().startsWith(nameSet))
                saved.put(e.getKey(), e.getValue());
        // Cleared before querying, so rows removed from the database also disappear from the
        // cache.
        clearNameSet(nameSet);
        try {
            conn = SMSConnectionFactory.getConnectionEx(dbTag);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();

            String newHashStr = "";
            while (rs.next()) {
                key = rs.getString(1);
                // Same chained hash as checkPropertyByQuery, so the stored value matches what the
                // next check computes for unchanged data.
                newHashStr = newHashStr + key + "|";
                for (int c = 2; c <= meta.getColumnCount(); c++) {
                    newHashStr = newHashStr + (("" + rs.getString(c)).hashCode() + "|");
                    props.setProperty(nameSet + "." + key + "." + meta.getColumnName(c), nvl(rs.getString(c)));
                    logger.debug(nameSet + "." + key + "." + meta.getColumnName(c) + "=" + nvl(rs.getString(c)));
                }
                newHashStr = "" + newHashStr.hashCode();
            }
            String hash = "" + newHashStr.hashCode();
            props.setProperty(nameSet + ".hash", hash);
            logger.info("UPDATE CACHE " + nameSet + ".hash=" + hash + " <-- " + oldHash);
            // Resources are closed and nulled on success so the finally block does not close them
            // a second time.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
        } catch (SQLException e) {
            e.printStackTrace();
            // 실패하면 이전 캐시로 되돌리고 호출자가 저장/전파를 취소하게 한다
            clearNameSet(nameSet);
            // Rollback: anything written before the error is dropped and the snapshot is put back,
            // then the caller sees the exception.
            props.putAll(saved);
            throw e;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Runs the query once to compare hashes and, only on a difference, a second time to reload;
     * true means the reload finished without an exception.
     */
    public static boolean refreshPropertyByQuery(String nameSet, String sql, String dbTag) throws SQLException {
        if (checkPropertyByQuery(nameSet, sql, dbTag) == true) {
            updatePropertyByQuery(nameSet, sql, dbTag);
            return true;
        }
        return false;
    }

    /**
     * Computes a chained hash of the query result without touching the cache. For each row, the
     * string so far gets the key and a bar, then each further column's hashCode as text plus a
     * bar, and the whole string is replaced by its own hashCode. Example: a single row with key A
     * and one column x builds A|120|; the final hash is the hashCode of that result's hashCode
     * text. Row order matters, and a null column counts as the text null.
     */
    public static boolean checkPropertyByQuery(String nameSet, String sql, String dbTag) throws SQLException {
        boolean bChanged = false;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String key = "";

        CachedProperties props = CachedProperties.getInstance();
        String newHashStr = "";
        // The default 0 equals the hash of an empty result, since the hashCode of an empty string
        // is 0, so an empty query against a set with no stored hash reports no change.
        String oldHash = props.getProperty(nameSet + ".hash", "0");
        try {
            conn = SMSConnectionFactory.getConnectionEx(dbTag);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();

            while (rs.next()) {
                key = rs.getString(1);
                newHashStr = newHashStr + key + "|";
                for (int c = 2; c <= meta.getColumnCount(); c++) {
                    newHashStr = newHashStr + (("" + rs.getString(c)).hashCode() + "|");
                }
                newHashStr = "" + newHashStr.hashCode();
            }
            String hash = "" + newHashStr.hashCode();
            if (hash.equals(oldHash) == false) {
                logger.info(nameSet + " 설정 변경. " + hash + " != " + oldHash);
                bChanged = true;
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
        } catch (SQLException e) {
            // The failing SQL is logged before rethrowing so the caller can count the error.
            e.printStackTrace();
            logger.error(sql);
            throw e;
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        return bChanged;

    }

    /**
     * Pushes the ratio4i and ratio4x properties into LiveStat slots. Each ratio4i key except
     * ratio4i.hash names a ratio key and an integer slot index. For every queue with an accepted
     * name, the ratio found under ratio4x is written to that slot, or 0 when none exists. Any
     * exception ends the pass and is printed, not thrown.
     */
    public static void updateRatioDef() {
        CachedProperties props = CachedProperties.getInstance();
        Enumeration enn = props.keys();
        logger.debug("[DB캐시]\t 배분비율 변경 시작");
        try {
            // Slot limit: indexes at or above it are logged and skipped.
            int tmax = LiveStat.getInt(0, 11003, 0);
            int idxMax = -1;
            logger.debug("type max=" + tmax);
            for (int ki = 0; enn.hasMoreElements(); ki++) {
                ki++;
                String regKey = (String) enn.nextElement();
                if (regKey.startsWith("ratio4i.") == false) {
                    logger.debug("[DB캐시]\t" + ki + "번" + regKey + " 배분비율 스킵");
                    continue;
                }
                if (regKey.startsWith("ratio4i.hash")) {
                    logger.debug("[DB캐시]\t" + ki + "번" + regKey + " 배분비율 스킵");
                    continue;
                }
                logger.debug("[DB캐시]\t" + ki + "번" + regKey + " 배분비율 시작");
                // The key layout is ratio4i.<type>.<code>.<column>, and tokens 1 and 2 form the
                // ratio key. Example: ratio4i.G.AB1.IDX gives ratioKey G.AB1 and cacheKey #AB1,
                // while ratio4i.P.AB1.IDX gives AB1, because the first two characters are dropped.
                String[] regToks = regKey.split("\\.");
                String ratioKey = regToks[1] + "." + regToks[2];
                String cacheKey = (ratioKey.startsWith("G.") ? "#" : "") + ratioKey.substring(2);
                // The property value must be an integer; a non-number throws
                // NumberFormatException, and the outer catch then ends the pass.
                int idx = Integer.parseInt(props.get(regKey).toString());
                logger.debug("[DB캐시]\t" + ki + "번" + regKey + " IDX=" + idx);
                if (idx >= tmax) {
                    logger.error(ratioKey + " 의 인덱스(" + idx + ") 범위가 최대치" + (tmax) + " 를 초과하였습니다.");
                    continue;
                }
                idxMax = (idx > idxMax) ? idx : idxMax;
                // Only logs a difference from the stored name; the write below happens either way.
                if (cacheKey.equals(LiveStat.getString(-1, 11002, idx)) == false) {
                    logger.info(ratioKey + "[" + idx + "] processing[changed]");
                }
                LiveStat.setString(-1, 11001, idx, cacheKey);
                LiveStat.setInt(-1, 11106, idx, (int) (System.currentTimeMillis() / 1000)); // timestamp
                LiveStat.setInt(-1, 11005, idx, 0); // 기본값 0
                int qs = LiveStat.getInt(0, 10004, 0);
                // Queue count and names come from LiveStat; only names starting with one of the
                // nine listed two-letter prefixes get ratios.
                for (int q = 0; q < qs; q++) {
                    String nm = LiveStat.getString(q, 10005, 0);
                    if (nm.startsWith("LD") == false && nm.startsWith("KT") == false
                            && nm.startsWith("AR") == false && nm.startsWith("SN") == false
                            && nm.startsWith("IB") == false && nm.startsWith("SD") == false
                            && nm.startsWith("SK") == false && nm.startsWith("OS") == false
                            && nm.startsWith("SB") == false) {
                        logger.debug("[DB캐시]\t" + ki + "번" + regKey + " 부적합 큐 이름=" + nm);
                        continue;
                    }
                    // Names are cut to ten characters before ratio4x.<ratioKey>.<name>.RATIO is
                    // built.
                    String sndCntrct = nm;
                    if (sndCntrct.length() > 10)
                        sndCntrct = sndCntrct.substring(0, 10);
                    int ratioVal = 0;
                    String fullKey = "ratio4x." + ratioKey + "." + sndCntrct + ".RATIO";

                    String ratioSval = props.getProperty(fullKey);
                    boolean bSet = false;
                    if (ratioSval != null) {
                        ratioVal = Integer.parseInt(ratioSval);
                        int old = LiveStat.getInt(q, 11004, idx);
                        if (old != ratioVal) {
                            logger.info("RATIO_CHANGED " + nm + "'s " + idx + "th : =" + fullKey + "=" + ratioVal
                            + " <= " + old);
                        }
                        LiveStat.setInt(q, 11005, idx, ratioVal);
                        LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis() / 1000)); // timestamp
                        bSet = true;
                        logger.debug("[DB캐시]\t" + ki + "번" + fullKey + " 비율 =" + ratioSval + " 적용");
                    } else {
                        logger.debug(fullKey + "'s " + idx + "th : =0");
                        LiveStat.setInt(q, 11005, idx, 0);
                        LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis() / 1000)); // timestamp
                        logger.debug("[DB캐시]\t" + ki + "번" + fullKey + " 비율 설정 부재=0 셋팅");
                    }
                    // An alternate key puts LM in place of the third and fourth characters, so
                    // KTAB123 becomes KTLM123. If that key exists, its value overrides the first
                    // one; if only the first existed, that value stays; if neither exists, 0 is
                    // written. Names shorter than four characters throw here and end the pass
                    // through the outer catch.
                    fullKey = "ratio4x." + ratioKey + "." + sndCntrct.substring(0, 2) + "LM" + sndCntrct.substring(4)
                            + ".RATIO";
                    ratioSval = props.getProperty(fullKey);
                    if (ratioSval != null) {
                        ratioVal = Integer.parseInt(ratioSval);
                        int old = LiveStat.getInt(q, 11004, idx);
                        if (old != ratioVal) {
                            logger.info(
                                    "RATIO CHANGED " + nm + "'s " + idx + "th : =" + fullKey + "=" + ratioVal
                                    + " <= " + old);
                        }
                        LiveStat.setInt(q, 11005, idx, ratioVal);
                        LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis() / 1000)); // timestamp
                    } else {
                        if (bSet == false) {
                            logger.debug(nm + "'s " + idx + "th : =0");
                            LiveStat.setInt(q, 11005, idx, 0);
                            LiveStat.setInt(q, 11106, idx, (int) (System.currentTimeMillis() / 1000)); // timestamp
                        }
                    }
                }
            }
            // Slots above the highest index used, up to the limit, are emptied so entries dropped
            // from the configuration stop applying; this is skipped when idxMax is 0 or no index
            // was valid.
            if (idxMax > 0) {
                int qs = LiveStat.getInt(0, 10004, 0);
                for (int q = 0; q < qs; q++) { // 기존 잔존값 청소
                    for (int idx = idxMax + 1; idx < tmax; idx++) {
                        LiveStat.setString(-1, 11001, idx, "");
                        LiveStat.setInt(-1, 11106, idx, 0); // timestamp
                        LiveStat.setInt(-1, 11005, idx, 0); // 기본값 0
                    }
                }
            }

            tCache.refresh();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
