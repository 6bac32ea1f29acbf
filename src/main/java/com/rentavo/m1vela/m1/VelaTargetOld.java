/*
 * Applies the same per-thread routing and header rewriting as VelaTarget, but extends IPCTarget
 * instead of wrapping a delegate, and sends output through wrr.writeMark with key index, buffer,
 * start and length. Its two static thread-keyed tables are separate from VelaTarget's, so a thread
 * must register through this class's setters for acceptable, primary, writable and writeMark to
 * see its settings. writeMark adds a second output layout: when maptype is "m1agent", the mapped
 * header and the source body are packed into one space-filled buffer.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTargetEx;
import com.rentavo.m1.frwx.xconn.target.IPCTarget;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.Template;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.io.Writer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class VelaTargetOld extends IPCTarget implements XTargetEx {

    /**
     * Set from properties in init. The value "m1agent" switches writeMark to the combined-buffer
     * layout, and any other value sends the mapped bytes as they are.
     */
    String maptype = "mapped";
    
    /**
     * A distinct type from VelaTarget.TargetContext, carrying the same template, override
     * handlers, root model, runtime context and output writer.
     */
    public static class TargetContext {
      Template tmpl = null;
      VelaTemplateMap dynamicHandlers = null;
      Map mapRootModel = null;
      RuntimeContext ctxRuntime = null;
      Writer out = null;
    }
    /**
     * Maps each thread to its acceptable-target map, either a Map or a TemplateHashModel keyed by
     * target name.
     */
    static Hashtable<Thread,Object> sessionAcceptables 
      = new Hashtable<Thread, Object>();
    static Hashtable<Thread,TargetContext> targetContexts 
      = new Hashtable<Thread, TargetContext>();
    
    /**
     * Registers or, on null, removes the calling thread's map and returns the table size. Above
     * 1000 entries, dead threads are purged before the put.
     */
    static public int setSessionAcceptableTargets(Object map) {
      synchronized (sessionAcceptables) {
        if (map == null) 
          sessionAcceptables.remove(Thread.currentThread());
        else {
          if (sessionAcceptables.size() > 1000) {
            // 짐을 덜어... 
            Iterator<Map.Entry<Thread,Object>> itr = 
              sessionAcceptables.entrySet().iterator();
            while(itr.hasNext()) {
              Map.Entry<Thread,Object> e = itr.next();
              if (! e.getKey().isAlive())
                itr.remove();
            }
          }
          sessionAcceptables.put(Thread.currentThread(), map);
        }
      }
      return sessionAcceptables.size();
    }
    /**
     * Registers or, on null, removes the calling thread's template context, with the same
     * dead-thread purge. A registered context sends writeMark down the template path.
     */
    static public int setTargetContext(TargetContext tctx) {
      synchronized (targetContexts) {
        if (tctx == null) 
          targetContexts.remove(Thread.currentThread());
        else {
          if (targetContexts.size() > 1000) {
            // 짐을 덜어... 
            Iterator<Map.Entry<Thread,TargetContext>> itr = 
              targetContexts.entrySet().iterator();
            while(itr.hasNext()) {
              Map.Entry<Thread,TargetContext> e = itr.next();
              if (! e.getKey().isAlive())
                itr.remove();
            }
          }
          targetContexts.put(Thread.currentThread(), tctx);
        }
      }
      return targetContexts.size();
    }
    
    public boolean acceptable(int keyIndex) {
      // Calls super.writable directly, so only IPCTarget's own check applies here and the
      // overriding method's acceptable-map check is skipped.
      if (! super.writable(null))
        return false;
      Object o = getAcceptableSetting();
      if (o == NOT_ACCEPTABLE)
        return false;
      if (getRatio(0) < 0) 
        return false;
      if (keyIndex != 0 && getRatio(keyIndex) < 0) 
        return false;
      return true;
    }
    /**
     * Same rules as VelaTarget.primary: a positive ratio when there is no setting, "primary" or
     * "primary=..." as true, and otherwise a positive parsed integer, e.g. "2" -> true and "-1" ->
     * false.
     */
    public boolean primary(int keyIndex) {
      Object o = getAcceptableSetting();
      if (o == NO_SETTING)
        if (keyIndex == 0 && getRatio(0) > 0)
          return true;
        else if (keyIndex != 0 && getRatio(keyIndex) > 0)
          return true;
        else
          return false;
      else if (o == NOT_ACCEPTABLE)
        return false;
      else if (o.equals(""))
        return false;
      else if (o.equals("primary") || o.toString().startsWith("primary=")) 
        return true;
      else {
        try {
          return 0 < Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
          return false;
        }
      }
    }
    /**
     * Compared by identity; NOT_ACCEPTABLE is returned only when a non-empty map lacks this
     * target's name.
     */
    static final String NO_SETTING = "NO_SETTING";
    static final String NOT_ACCEPTABLE = "NOT_ACCEPTABLE";
    // Looks up this target's setting in the current thread's acceptable-target map.
    String getAcceptableSetting() {
      Object map = null;
      Object v = null;
      synchronized(sessionAcceptables) {
        map = sessionAcceptables.get(Thread.currentThread());
      }
      if (map == null)
        return NO_SETTING;
      else if (map instanceof Map) {
        if (((Map)map).size() == 0)
          return NO_SETTING;
        v = ((Map)map).get(getName());
        return (v == null) ? NOT_ACCEPTABLE : v.toString();
      }
      else if (map instanceof TemplateHashModel) {
        try {
          v = ((TemplateHashModel)map).get(getName());
          return (v == null) ? NOT_ACCEPTABLE : v.toString();
        } catch (TemplateModelException e) {
          e.printStackTrace();
        }
      }
      return NO_SETTING;
    }
    @Override
    public boolean writable(byte[] msg) {
      if (msg == null)
        return super.writable(msg);
      if (super.writable(msg)) {
        String templateSet = getAcceptableSetting();
        return (templateSet != NOT_ACCEPTABLE); 
      }
      return false;
    }

    /**
     * Same template flow as VelaTarget, without the debugger reload. The final write goes to wrr
     * with the message's selectKeyIndex, so the m1agent layout is never applied on this path.
     * Exceptions are logged and return -1.
     */
    public int writeMarkByTemplate(TargetContext tctx,
          XMessage msg,int timeoutMillis){
      Template tmpl  = tctx.tmpl;
      Map mapRootModel = tctx.mapRootModel;
      RuntimeContext ctxRuntime  = tctx.ctxRuntime;
      Writer nullOut = tctx.out;
      ctxRuntime.getMapStack().clear();
      try {
        int sz = msg.mapLength;
        String msgdst = new String(msg.mapped, 206, 1);
        String bizcode = new String(msg.mapped, 196, 10);
        mapRootModel.put("TARGET_NAME", getName());
        mapRootModel.put("TARGET_MAPPED_LENGTH", sz);
        mapRootModel.put("TARGET_MAPPED_MSGDST", msgdst);
        mapRootModel.put("TARGET_MAPPED_BIZCODE", bizcode);
        if (tctx.dynamicHandlers != null) {
          String k = getName();
          // Override templates are looked up by the first ten characters of the target name.
          k = k.substring(0,(k.length() > 10)?10:k.length());
          Template t = tctx.dynamicHandlers.get(k);
          if (t != null) {
            tmpl = t;
          }
        }
        tmpl.process(mapRootModel, nullOut);
        int sz2 = RuntimeContext.getIn(ctxRuntime.getMapStack(),
            "NEW_MAPPED_LENGTH", sz);
        // A changed length is stored as sz2 - 100 in five zero-padded digits at mapStart+95, e.g.
        // 900 -> "00800".
        if (sz != sz2) {
          System.arraycopy(
              String.format("%05d", sz2 - 100).getBytes(),
              0,
              msg.mapped, msg.mapStart+95, 5 
              );
          msg.mapLength = sz2;
        }
        String mDst = RuntimeContext.getIn(ctxRuntime.getMapStack(),
            "NEW_MAPPED_MSGDST", msgdst);
        byte[] bs = mDst.getBytes();
        System.arraycopy(bs, 0, msg.mapped, 206, 1); // msgdst 1자리만 적용
        bizcode = RuntimeContext.getIn(ctxRuntime.getMapStack(),
            "NEW_MAPPED_BIZCODE", bizcode);
        bs = bizcode.getBytes();
        System.arraycopy(bs, 0, msg.mapped, 196, (bs.length>=10)?10:bs.length); // bizcode.
        String sctrct = RuntimeContext.getIn(ctxRuntime.getMapStack(),
            "NEW_MAPPED_CONTRACT", getName());
        byte[] ctrct = sctrct.getBytes();
        System.arraycopy(ctrct, 0, msg.mapped, 68, (ctrct.length <= 10)?ctrct.length:10); // contract.
        // A template can veto the write by leaving a nonzero "return", which is passed back to the
        // caller.
        int r = RuntimeContext.getIn(ctxRuntime.getMapStack(),
            "return", 0);
        if (r != 0) {
          return r;
        }
        return wrr.writeMark(msg.selectKeyIndex, msg.mapped, msg.mapStart, 
            msg.mapLength, timeoutMillis);
      }
      catch(Exception e) {
        Logger.getRootLogger().error(
          "타겟:"+getName()+" 에서 변환중 오류 ", e);
        return -1;
      }
      finally {
        ctxRuntime.getMapStack().clear();
      }
    }

    /**
     * Returns -1 until wrr exists. Without a template context, the contract is stamped from the
     * target name, and the output layout then follows maptype.
     */
    public int writeMark(XMessage msg,int timeoutMillis){
      if (wrr == null) return -1;
      TargetContext tctx = null;
      synchronized (targetContexts) {
        tctx = targetContexts.get(Thread.currentThread());
      }
      if (tctx != null) {
        return writeMarkByTemplate(tctx,msg,timeoutMillis);
      }
      else {
        if (msg.mapped != null) {
          // the third byte of the target name selects how the contract is stamped
          byte[] ctrct = getName().getBytes();
          // S, L or M in the third name byte is replaced by a fixed code for msgType 0, 1 or 2. A
          // or F is kept, and any other letter is also copied into msgdst and the third bizcode
          // byte.
          if (ctrct[2] == 'S' || ctrct[2] == 'L' || ctrct[2] == 'M') { 
            if (msg.msgType == 0) 
              ctrct[2] = 83;
            else if(msg.msgType == 1) 
              ctrct[2] = 76;
            else if (msg.msgType == 2) 
              ctrct[2] = 77;
          }
          else if (ctrct[2] == 'A' || ctrct[2] == 'F') { // force
          }
          else {
            byte [] bs = {ctrct[2]};
            System.arraycopy(bs, 0, msg.mapped, 206, 1); // msgdst
            System.arraycopy(bs, 0, msg.mapped, 198, 1); // bizcode 3번째 자리
          }
          System.arraycopy(ctrct, 0, msg.mapped, 68, (ctrct.length<=10)?ctrct.length:10); // contract.
        }
      }
      // agt is 6730 space bytes. The mapped header goes at 0 and the source from byte 100 onward
      // goes at 730, so the written length is 730 + srcLength - 100, e.g. srcLength 400 -> 1030.
      // The header must fit in 730 bytes and that source part in 6000, or arraycopy throws.
      if (maptype.equals("m1agent")) {
        byte[] agt = new byte[6730]; // all spaces
        Arrays.fill(agt, (byte)0x20);
        System.arraycopy(msg.mapped, msg.mapStart, agt, 0, msg.mapLength);
        System.arraycopy(msg.src, 100, agt, 730, msg.srcLength-100);
        return wrr.writeMark(msg.selectKeyIndex, 
            agt, 0, 730+(msg.srcLength-100), timeoutMillis);
      }
      else {
        return wrr.writeMark(msg.selectKeyIndex, msg.mapped, msg.mapStart, 
            msg.mapLength, timeoutMillis);
      }
    }
    
    @Override
    public void init(String nameTag){
      super.init(nameTag);
      ClassProperties mprops = new ClassProperties(this, nameTag);
      maptype = mprops.getProperty( "maptype", "mapped" );
    }
    @Override
    public long getRatio(int key) {
      return super.getRatio(key);
    }
    /**
     * "primary=N" yields N as a long, e.g. "primary=7" -> 7. A bare "primary=" or any other
     * setting uses getRatio(keyIndex), and a non-numeric N throws NumberFormatException.
     */
    public long primaryRatio(int keyIndex) {
      Object o = getAcceptableSetting();
      if ( (o instanceof String) 
          && ((String) o).startsWith("primary=")) {
        String so = (String) o;
        if (so.length() > 8) {
          return Long.parseLong(so.substring(8));
        }
        else {
          return getRatio(keyIndex);
        }
      }
      return getRatio(keyIndex);
    }
}
