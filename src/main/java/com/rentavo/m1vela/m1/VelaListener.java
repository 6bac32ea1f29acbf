/*
 * Starts the listener process. It takes the config tag and port from the arguments (defaults lsnr1
 * and 8800), sets up logging, and stores the port as the EAIListener property that the task's init
 * reads. It then installs itself as a shutdown hook, optionally sends standard streams to loggers,
 * and waits two seconds for ActiveShareService. Finally it runs one task thread, chosen by
 * m1.ListenerClass, and joins it.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.as.ActiveShareService;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.LoggerOutputStream;

import java.io.PrintStream;

public class VelaListener extends Thread {
    /**
     * 시스템 종료신호로 들어오는 종료 훅
     */
    @Override
    public void run() {
    	System.out.println("SHUTDOWN BY SYSTEM SIGNAL");
        // With no Runnable target, Thread.run does nothing, so the hook only prints its message.
        super.run();
    }
	public static void main(String[] args) {
		String configTag = "lsnr1";
        int port = 8800;        
        if( args.length > 0 ) configTag = args[0];
        if( args.length > 1 ) port = Integer.parseInt(args[1]);

        Log4jConf.config(configTag);
        ClassProperties.global.setProperty("com.rentavo.m1.eai.process.EAIListener["+configTag+"].port", ("" + port));

        Runtime.getRuntime().addShutdownHook(new VelaListener());
		if( System.getProperty("m1.log.std.redirect", "on").equals("on") ){
			System.setErr(new PrintStream( new LoggerOutputStream("STDERR") ));
			System.setOut(new PrintStream( new LoggerOutputStream("STDOUT") ));
		}

		ActiveShareService.getInstance();		
		try {//아래의 스레드가 액티브셰어서비스를 사용하기 위한 예열시간을 주기 위해서 강제로 기다린다. 
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		Thread thr = null;
		String hClsNm = System.getProperty("m1.ListenerClass");
		
        // Only the exact VelaListenTaskWithSend class name selects it. Any other value, or none,
        // runs VelaListenTask.
        if( null != hClsNm && hClsNm.equals( VelaListenTaskWithSend.class.getName() ) ) {
            thr = new Thread( new VelaListenTaskWithSend(configTag) );
        }else{
            thr = new Thread( new VelaListenTask(configTag) );
        }		
		thr.start();
		try{
			thr.join();
		}catch(InterruptedException e){ e.printStackTrace();	}
	}
	
	public static void stopWindowsService(){
		System.out.println("SHUTDOWN BY SERVICE CONTROL");
	}

}
