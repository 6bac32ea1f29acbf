/*
 * Runs a scheduler thread with one-second resolution. It reads name=definition entries from a
 * properties file, turns each into a CronCommand, and each second asks every command whether that
 * time matches its six fields. The run loop polls the clock every 300 ms, reloads the file when
 * its modification time advances, and evaluates each second between the last checked one and now.
 * Matching commands go to a CrontabRunner when one was supplied; otherwise they are started as
 * external processes. refresh, doCheck and addSchedule share the instance lock, so the command
 * list is not rebuilt while it is being walked.
 */
package com.syrinex.m1.vela.util;

import com.rentavo.m1.util.Log4jConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 설정파일에 등록된 스케줄에 따라 매초 해당하는 명령을 실행합니다. <br>
 * 설정파일이 변경되면 다시 읽어 들입니다.<br>
 * <pre>
 *  설정파일 형식)
 *  이름=초 분 시 일(1-31) 월(1-12) 요일(0-6) 명령
 *  요일: 0:일요일
 *  각 필드는 *, 숫자, 쉼표로 구분한 목록, 범위(a-b), 간격(별표/숫자)을 사용할 수 있습니다.
 * </pre>
*/

@SuppressWarnings("unused")
public class Crontab extends Thread
{
    /**
     * Callback that receives a matched command's text and the matching time in epoch seconds; its
     * return value becomes the result of CronCommand.run and checkRun.
     */
    public static interface CrontabRunner
    {
        public int run(String command, long timeInSeconds);
    }

    /**
     * Holds valid parsed entries only; it is cleared and refilled on each reload and walked by
     * doCheck under the instance lock.
     */
    ArrayList<CronCommand> commands = new ArrayList<CronCommand>();
    String propFile="m1crontab.properties";

    Properties props = new Properties();
    /**
     * Modification time of the file at its last successful load; starting at 0 makes the first
     * existing file newer, so it is read.
     */
    long lastModified = 0;
    /**
     * Last epoch second evaluated by run; 0 marks that no second has been checked yet.
     */
    long lastCheck = 0;
    Calendar calendar = Calendar.getInstance();
    /**
     * Read once per 300 ms pass; setting it true ends run after the current pass.
     */
    public boolean bStop = false;
    private CrontabRunner crunner = null;
    

    /**
     * Daemon status lets the JVM exit while this thread is still looping.
     */
    public Crontab(String props, CrontabRunner runner)
    {
        super();
        setDaemon(true);
        this.propFile = props;
        this.crunner = runner;
    }

    /**
     * Without a runner, matched commands are executed as operating-system processes.
     */
    public Crontab(String props)
    {
        super();
        setDaemon(true);
        this.propFile = props;
    }

    /**
     * The path comes from the M1_HOME environment variable, then the M1_HOME system property; if
     * both are absent the prefix is empty, so on Unix the path becomes /lib/m1crontab.properties.
     */
    public Crontab()
    {
        super();
        setDaemon(true);
        String m1home = System.getenv("M1_HOME");
        if (m1home == null || m1home.equals(""))
        {
            m1home = System.getProperty("M1_HOME", "").toString();
        }
        this.propFile = m1home + File.separator + "lib" + File.separator + Crontab.crontab;
    }
    
    /**
     * Reloads only when the file exists and its timestamp is newer than the stored one, so calling
     * this every second usually costs just a file stat. props is cleared before loading, but
     * commands is cleared only after a successful load. An IOException while reading therefore
     * leaves the old schedule in place, and with lastModified unchanged the load is retried on the
     * next call. Entries are added in Properties key order, which is hash order rather than file
     * order.
     */
    public synchronized void refresh(String propfilePath)
    {
        try
        {
            File f = new File(propfilePath);
            if (f.exists() == true && this.lastModified < f.lastModified())
            {
            	logger.info("설정변경 감지 ..." + propfilePath);
                this.props.clear();
                FileInputStream pf = new FileInputStream(f);
                this.props.load(pf);
                this.lastModified = f.lastModified();
                pf.close();
                Enumeration en = this.props.keys();
                this.commands.clear();
                while (en.hasMoreElements())
                {
                    String key = en.nextElement().toString();
                    addSchedule(key, this.props.getProperty(key));
                }
            }
            else if (f.exists() == false)
            {
                // Printed on every call while the file is absent, which from run means once per
                // second.
                System.out.println(f.getAbsolutePath() + " 가 존재하지 않습니다.");
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void refresh()
    {
    	refresh(propFile);
    }

    /**
     * Each command decides on its own whether this second matches. Runner calls happen while the
     * lock is held, so a slow runner delays reloads and later seconds.
     */
    public synchronized void doCheck(long timeInSeconds)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInSeconds * 1000);
        Iterator<CronCommand> itr = this.commands.iterator();
        while (itr.hasNext())
        {
            CronCommand cc = itr.next();
            cc.checkRun(timeInSeconds);
        }
        return;
    }

    /**
     * Returns the new list size, or -1 when the definition has fewer than seven fields or a field
     * does not parse; rejected entries are only logged.
     */
    public synchronized int addSchedule(String name, String def)
    {
        CronCommand cc = new CronCommand(name, def, this.crunner);
        if (cc.isValid)
        {
            this.commands.add(cc);
            logger.info("추가 " + def);
            return this.commands.size();
        }
        logger.info("무시" + def);
        return -1;
    }

    public void run()
    {
        while (this.bStop == false)
        {
            this.calendar.setTimeInMillis(System.currentTimeMillis());
            long curCheck = this.calendar.getTimeInMillis() / 1000;
            // On the first pass only the current second is checked and the file is not reloaded;
            // the first refresh happens when the second changes, unless the caller loaded the file
            // beforehand.
            if (this.lastCheck == 0)
            {
                this.lastCheck = this.calendar.getTimeInMillis() / 1000;
                this.doCheck(this.lastCheck);
            }
            else if (this.lastCheck != curCheck)
            {
                // Seconds are walked one by one from lastCheck+1 to curCheck, so a pass delayed
                // past several seconds still fires entries for each of them: lastCheck 100 and
                // curCheck 103 checks 101, 102 and 103. If the clock moves backwards the loop is
                // empty and lastCheck simply drops to the earlier second.
                this.refresh();
                for (long i = this.lastCheck + 1; i <= curCheck; i++)
                {
                    this.doCheck(i);
                }
                this.lastCheck = curCheck;
            }
            
            try
            {
                // At 300 ms each second is seen about three times, and lastCheck keeps any second
                // from being evaluated twice.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static class CronCommand
    {
        final int SECONDS = 0;
        final int MINUTES = 1;
        final int HOURS = 2;
        final int DAYS_MONTH = 3;
        final int MONTHS = 4;
        final int DAYS_WEEK = 5;
        final int COMMAND = 6;

        int[][] intervals = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } };
        String command = "";
        String def = "";
        boolean isValid = false;
        Calendar calCheck = Calendar.getInstance();
        String name = "NONAME";
		CrontabRunner runner=null;
        
        public String normalizePeriod(String src)
        {
            /*
             * src 가 11-13 형식이면 11,12,13 형식의 문자열을 반환합니다. 
             */
            if( src.indexOf("-")<0 ) return src;
            String[] fromTo = src.trim().split("\\-");
            int start = Integer.parseInt(fromTo[0].trim());
            int end = Integer.parseInt(fromTo[1].trim());
            String n = "";
            for(int i=start;i<=end;i++)
            {
                n = n+i+(i==end?"":",");
            }
            return n;
        }
        public String getName() {return name;	}

        CronCommand(String name, String def)
        {
        	this(name,def,null);
        }

        CronCommand(String name, String def, CrontabRunner runner)
        {
        	this.runner = runner;
            this.name = name;
            this.def = def;
            try
            {
                String[] toks = def.split("\\s+", 7);

                for (int i = 0; i < toks.length && i < 6; i++)
                {
                    String norm = normalizePeriod(toks[i]);
					String[] vals = norm.split(",");
                    intervals[i] = new int[vals.length];
                    for (int v = 0; v < vals.length; v++)
                    {
                        if (vals[v].startsWith("*/") && vals[v].length() > 2)
                        {
                            intervals[i][v] = -1 * (Integer.parseInt(vals[v].substring(2)));
                        }
                        else
                        {
                            intervals[i][v] = vals[v].equals("*") ? -1 : (Integer.parseInt(vals[v]));
                        }
                    }
                }
                // Without a seventh token there is no command, so the entry is invalid even if all
                // six fields parsed.
                if (toks.length > 6)
                {
                    this.command = toks[6];
                    this.isValid = true;
                }
                else
                    this.isValid = false;
            }
            catch (Exception ex)
            {
                this.isValid = false;
                ex.printStackTrace();
            }
        }

        /**
         * 월,일,요일,시,분,초 를 바탕으로 현재시간과 비교하여 명령을 실행한다.
         * 단 한 조건이라도 불일치시 실행하지 않는다.
         */
        public int checkRun(long timeInSeconds)
        {
            // Returns 0 when the time does not match, otherwise whatever run returns.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeInSeconds * 1000);
            if (check(timeInSeconds))
            {
                return run(timeInSeconds);
            }
            return 0;
        }

        /**
         * 러너가 있으면 러너에게 명령을 넘기고, 없으면 명령을 프로세스로 실행한다.
         */
        public int run(long timeInSeconds)
        {
            try
            {
                // A runner's return value is passed through unchanged, and no process is started.
                if(runner!=null) {
                    return runner.run(this.command, timeInSeconds);
                }
                logger.info("RUN.... "+ def);
                // Runtime.exec(String) splits the command on whitespace and starts it directly
                // without a shell, so pipes or redirections arrive as plain arguments.
                Process process = Runtime.getRuntime().exec(this.command);
                // Stdin is closed and both output streams are read to the end on daemon threads so
                // the child cannot block on a full pipe. The process is not waited for, so 0 means
                // only that it started.
                process.getOutputStream().close();
                drain(process.getInputStream());
                drain(process.getErrorStream());
                return 0;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Reads and discards the stream on its own daemon thread until end of stream or an error,
         * then closes it; as daemons, these readers do not hold the JVM open.
         */
        private static void drain(final InputStream in)
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        byte[] buf = new byte[1024];
                        while (in.read(buf) >= 0) { }
                    }
                    catch (IOException e) { }
                    finally
                    {
                        try { in.close(); } catch (IOException e) { }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /**
         * 월,일,요일,시,분,초 를 바탕으로 현재시간과 비교한다.
         * 단 한 조건이라도 불일치시 false 를 반환한다.
         */
        boolean check(long timeInSeconds)
        {
            /*
             *	INTERVALS[4] MONTH
             *	INTERVALS[3] DAY_OF_MONTH
             *	INTERVALS[5] DAY_OF_WEEK
             *	INTERVALS[2] HOURS
             *	INTERVALS[1] MINUTES
             *	INTERVALS[0] SECONDS 
             * */

            this.calCheck.setTimeInMillis(timeInSeconds * 1000);
            // Fields are tested as month, day of month, day of week, hour, minute, second, and the
            // first field with no matching entry returns false, so day of month and day of week
            // must both match.
            boolean matchesAnyOne = false;
            matchesAnyOne = false;
            for (int i = 0; i < intervals[MONTHS].length; i++)
            {
                // Calendar.MONTH counts from 0, so adding 1 lines it up with the file's 1-12
                // values.
                if (intervals[MONTHS][i] == -1 || intervals[MONTHS][i] == calCheck.get(Calendar.MONTH) + 1)
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;
            matchesAnyOne = false;
            for (int i = 0; i < this.intervals[DAYS_MONTH].length; i++)
            {
                if (this.intervals[DAYS_MONTH][i] < -1
                        && calCheck.get(Calendar.DAY_OF_MONTH) % (this.intervals[DAYS_MONTH][i] * -1) == 0
                        && calCheck.get(Calendar.HOUR_OF_DAY) == 0)
                {
                    matchesAnyOne = true;
                    break;
                }
                else if (this.intervals[DAYS_MONTH][i] == -1 || this.intervals[DAYS_MONTH][i] == calCheck.get(Calendar.DAY_OF_MONTH))
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;

            matchesAnyOne = false;
            for (int i = 0; i < this.intervals[DAYS_WEEK].length; i++)
            {
                // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 maps it to the file's 0 for
                // Sunday.
                if (this.intervals[DAYS_WEEK][i] == -1 || this.intervals[DAYS_WEEK][i] == calCheck.get(Calendar.DAY_OF_WEEK) - 1)
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;

            matchesAnyOne = false;
            for (int i = 0; i < this.intervals[HOURS].length; i++)
            {
                if (this.intervals[HOURS][i] < -1
                        && calCheck.get(Calendar.HOUR_OF_DAY) % (this.intervals[HOURS][i] * -1) == 0
                        && calCheck.get(Calendar.MINUTE) == 0)
                {
                    matchesAnyOne = true;
                    break;
                }
                else if (this.intervals[HOURS][i] == -1 || this.intervals[HOURS][i] == calCheck.get(Calendar.HOUR_OF_DAY))
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;

            matchesAnyOne = false;
            for (int i = 0; i < this.intervals[MINUTES].length; i++)
            {
                if (this.intervals[MINUTES][i] < -1 && calCheck.get(Calendar.MINUTE) % (this.intervals[MINUTES][i] * -1) == 0
                        && calCheck.get(Calendar.SECOND) == 0)
                {
                    return true;
                }
                else if (this.intervals[MINUTES][i] == -1 || this.intervals[MINUTES][i] == calCheck.get(Calendar.MINUTE))
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;

            matchesAnyOne = false;
            for (int i = 0; i < this.intervals[SECONDS].length; i++)
            {
                if (this.intervals[SECONDS][i] < -1 && calCheck.get(Calendar.SECOND) % (this.intervals[SECONDS][i] * -1) == 0)
                    return true;
                else if (this.intervals[SECONDS][i] == -1 || this.intervals[SECONDS][i] == calCheck.get(Calendar.SECOND))
                {
                    matchesAnyOne = true;
                    break;
                }
            }
            if (matchesAnyOne == false)
                return false;
            return true;
        }
    }

    /**
     * File name appended to M1_HOME/lib by the no-argument constructor.
     */
    static String crontab="m1crontab.properties";
	/**
	 * Assigned only in main, before any schedule is loaded, because refresh, addSchedule and
	 * CronCommand.run log through it.
	 */
	public static Logger logger = null;
    public static void main(String[] args) {

        // In RUN mode, main loads args[2] if given (otherwise the default path) and lists the
        // entries. When args[1] names an entry, it runs that entry once and returns without
        // starting the scheduler thread.
        if(args.length >0 && args[0].toUpperCase().equals("RUN"))
        {
            logger = Logger.getLogger("M1CRONTAB");
            Crontab ct = new Crontab();

            if( args.length > 2 ) { ct.refresh(args[2]); }
            else ct.refresh();
            
            
            for(int i=0;i<ct.commands.size();i++)
            {
                CronCommand cc = ct.commands.get(i);
                System.out.println("등록정보 "+ cc.getName()+"="+cc.def);
            }
            if( args.length <=1 ) return;

            String tKey=args[1];

            CronCommand target = null;
            for(int i=0;i<ct.commands.size();i++)
            {
                CronCommand cc = ct.commands.get(i);
                if(cc.getName().equals(tKey))
                {
                    target = cc;
                    break;
                }
            }
            if( target == null )
            {
                System.out.println( tKey+" 에 대한 설정내용이 없습니다.");
                return;
            }
            System.out.println( tKey+" 를 실행합니다. \n명령="+target.def);
            target.run(System.currentTimeMillis());
            return;
        }
        
        // Any other first argument serves as both the log4j configuration and logger name and the
        // properties path; with no arguments, M1CRONTAB and the default path are used.
        Log4jConf.config(args.length>0?args[0]:"M1CRONTAB");
    	logger = Logger.getLogger(args.length>0?args[0]:"M1CRONTAB");
    	Crontab ct;
    	
    	if( args.length > 0 )
    		ct = new Crontab(args[0]);
    	else 
    		ct = new Crontab();
    		
    	ct.start();
        try
        {
            // join keeps main alive, because the scheduler is a daemon thread and would otherwise
            // end when main returns.
            ct.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
