/*
 * Exposes a named file queue to FreeMarker templates through method objects registered in the
 * constructor under names such as "open", "read" and "writeN". One queue opened by open is kept in
 * fqMine, and the handle of its current read transaction in fqTransRead; the read, readNext,
 * readCommit and readRollback methods share both. Reads follow open, then read, any number of
 * readNext, then readCommit or readRollback. Writes reuse fqMine when the queue name matches and
 * otherwise build a new IPCFileQueue by name. In debug mode the write methods print the bytes
 * instead of writing.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

public class TObjFileQ extends TObject {

    /**
     * Queue opened by open. The read methods return -51 while it is null; write1 and writeN use it
     * only when its name equals the requested queue name.
     */
    IPCFileQueue fqMine = null;
    /**
     * Handle returned by the last read. A value above zero means a read transaction is open. It is
     * reset to 0 by readCommit, readRollback and open.
     */
    long fqTransRead = 0;
    /**
     * Each put binds a template-visible name to a method object, so a template calls, for example,
     * obj.read(bs) by key.
     */
    public TObjFileQ(RuntimeContext ctx) {
        super(ctx);
        put("write1", new MthdWrite1());
        put("writeN", new MthdWriteN());
        put("open", new MthdOpen());
        put("read", new MthdRead());
        put("readNext", new MthdReadNext());
        put("readCommit", new MthdReadCommit());
        put("readRollback", new MthdReadRollback());
        put("count", new MthdCount());
    }

    /**
     * Writes one record from a ByteSequence and returns the queue's non-negative write result as a
     * number.
     */
    class MthdWrite1 implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 3) {
                throw new TemplateModelException("write1 method needs  3 paramerters(qname,typenum,byteSequence[,start,length,isOk]) ");
            }
            String qname = args.get(0).toString();
            if(!(args.get(2) instanceof ByteSequence)){
                throw new TemplateModelException("write1 method (2nd paramerter must be ByteSequence object)");
            }
            int tp = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 0;
            ByteSequence bs = (ByteSequence) args.get(2);
            int start = args.size() > 3 ? Integer.parseInt(args.get(3).toString()) : 0;
            // The start argument is relative to the sequence, and by default the length covers the
            // rest of it. For example, with size 10 and start 3 the length is 7 and the write
            // begins at bs.start()+3.
            int length = args.size() > 4 ? Integer.parseInt(args.get(4).toString()) : bs.size() - start;
            // Boolean.parseBoolean turns anything but a case-insensitive "true" into false.
            boolean isOk = args.size() > 5 ? Boolean.parseBoolean(args.get(5).toString()) : true;

            // print debug section
            if(getContext().isDebug()) {
                printDebugSection(qname + ".fileq.write " + start +"," + length);
                System.out.println(new String(bs.getBaseBytes(),start+bs.start(),length));
                return 0 ;
            }
            IPCFileQueue fq = null;

            // 기왕에 쓰던 큐 큐이름이 같으면 이걸 사용하고.
            if(fqMine != null && fqMine.getName().equals(qname)){
                 fq = fqMine;
            }
            // 아니면 새로 커널에서 얻어온다.
            else {
                fq = new IPCFileQueue(qname);
            }
            int r = 0;
            // A negative result from the queue becomes an exception carrying that code.
            if( (r = fq.write(tp,bs.getBaseBytes(),start+bs.start(),length,isOk)) < 0) {
                throw new TemplateModelException("FILEQUEUE("+qname+") WRITE ERROR " + r);
            }
            return new SimpleNumber(r);
        }
    }
    /**
     * Writes every ByteSequence in a list as one buffered transaction. The first record starts it,
     * the later ones continue it, and a final commit closes it; any failure rolls the buffer back
     * in finally.
     */
    class MthdWriteN implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 3) {
                throw new TemplateModelException("writeN method needs  3+ paramerters(qname,typenum[],byteSequence[],isOk[]) ");
            }
            String qname = args.get(0).toString();
            TemplateSequenceModel typelist = null;
            TemplateSequenceModel list = null;
            TemplateSequenceModel oklist = null;
            int tp = 0;

            // typenum이 숫자일수도 Tseq 일수도 있다. 만약 TSeq이면   typelist에 할당한다. 해당하는 list의 숫자를
            if(args.get(1) instanceof TemplateSequenceModel) {
                typelist = (TemplateSequenceModel) args.get(1);
            }
            else {
                tp = Integer.parseInt(args.get(1).toString());
            }
            if(!(args.get(2) instanceof TemplateSequenceModel)){
                throw new TemplateModelException("writeN method (3nd paramerter must be TemplateSequenceModel object)");
            }
            list = (TemplateSequenceModel) args.get(2);
            if(list.size() <= 0){
                throw new TemplateModelException("writeN method (3nd paramerter has 0 element)");
            }
            // Only the first element is type-checked. A non-ByteSequence later in the list fails
            // its cast inside the try below and is rethrown as a TemplateModelException.
            if(!(list.get(0) instanceof ByteSequence)){
                throw new TemplateModelException("writeN method (3nd paramerter's element  must be a ByteSequence object)");
            }
            // The ok flags are optional. A fourth argument that is not a sequence is ignored, so
            // every record gets true.
            if(args.size() >= 4 && args.get(3) instanceof TemplateSequenceModel){
                oklist = (TemplateSequenceModel) args.get(3);
            }
            // print debug section
            if(getContext().isDebug()) {
                // Debug output prints each whole element and writes nothing.
                for(int e = 0; e < list.size(); e++) {
                    ByteSequence bs = (ByteSequence) list.get(e);
                    int start = bs.start();
                    int length = bs.size();
                    boolean isOk = true;
                    printDebugSection(qname + ".fileq.write " + start + "," + length);
                    System.out.println(new String(bs.getBaseBytes(),start,length));
                }
                return new SimpleNumber(0) ;
            }
            IPCFileQueue fq = null;

            // 기왕에 쓰던 큐 큐이름이 같으면 이걸 사용하고.
            if(fqMine != null && fqMine.getName().equals(qname)){
                 fq = fqMine;
            }
            // 아니면 새로 커널에서 얻어온다.
            else {
                fq = new IPCFileQueue(qname);
            }
            int r = 0;
            try {
                for (int e = 0; e < list.size(); e++) {
                    ByteSequence bs = (ByteSequence) list.get(e);
                    int start = bs.start();
                    int length = bs.size();
                    int aType = tp;
                    if (typelist != null) {
                        aType = e < typelist.size() ?  Integer.parseInt(typelist.get(e).toString()) : tp;
                    }
                    boolean isOk = true;
                    if (oklist != null) {
                        // An entry past the end of oklist, or one that is not a boolean, leaves
                        // the record's flag true.
                        Object el = (e < oklist.size()) ? oklist.get(e) : null;
                        if (el != null && el instanceof TemplateBooleanModel) {
                            isOk = ((TemplateBooleanModel) el).getAsBoolean();
                        }
                    }

                    // If the queue already has an open buffered write, as fqMine can from
                    // writeBuf, the records join that transaction instead of starting a new one.
                    if (!fq.isInWriting()) {
                        if ((fq.writeBuf(aType, bs.getBaseBytes(), start, length, isOk)) < 0) {
                            throw new TemplateModelException("FILEQUEUE(" + qname + ") 에 트랜잭션을 시작할 수 없습니다. " + r);
                        }
                    } else {
                        if ((fq.writeBufNext(aType, bs.getBaseBytes(), start, length, isOk)) < 0) {
                            throw new TemplateModelException("FILEQUEUE(" + qname + ") 에 트랜잭션을 계속할 수 없습니다. " + r);
                        }
                    }
                }
                if((r = fq.writeBufCommit() )< 0) {
                    throw new TemplateModelException("FILEQUEUE("+qname+") 에 commit을 할 수 없습니다. " + r);
                }
                // Clearing fq after a successful commit keeps the finally block from rolling the
                // committed data back.
                fq  = null;
            }
            catch(Exception e) {
                e.printStackTrace();
                // Every failure is printed, then rethrown as a TemplateModelException so the
                // template sees one error type.
                throw (e instanceof TemplateModelException) ? (TemplateModelException) e : new TemplateModelException(e);
            }
            finally{
                if(fq != null){
                    fq.writeBufRollback();
                }
            }
            // Returns the commit result.
            return new SimpleNumber(r);
        }
    }

    /**
     * Appends one record with type 0 to fqMine's buffered write without committing. qname appears
     * only in messages and debug output and does not choose the queue.
     */
    class MthdWriteBuf implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 3) {
                throw new TemplateModelException("writeBuf method needs  3 paramerters(qname,typenum,byteSequence[,start,length,isOk]) ");
            }
            String qname = args.get(0).toString();
            if(!(args.get(2) instanceof ByteSequence)){
                throw new TemplateModelException("write1 method (2nd paramerter must be ByteSequence object)");
            }
            int tp = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 0;
            ByteSequence bs = (ByteSequence) args.get(2);
            int start = args.size() > 3 ? Integer.parseInt(args.get(3).toString()) : 0;
            int length = args.size() > 4 ? Integer.parseInt(args.get(4).toString()) : bs.size() - start;
            boolean isOk = args.size() > 5 ? Boolean.parseBoolean(args.get(5).toString()) : true;

            // print debug section
            if(getContext().isDebug()) {
                printDebugSection(qname + ".fileq.write " + start +"," + length);
                System.out.println(new String(bs.getBaseBytes(),start+bs.start(),length));
                return 0 ;
            }
            // open must run first. With fqMine null the next call throws a NullPointerException.
            IPCFileQueue fq = fqMine;

            int r = 0;

            if(!fq.isInWriting()) {
                if ((fq.writeBuf(0, bs.getBaseBytes(), start+bs.start(), length, isOk)) < 0) {
                    throw new TemplateModelException("FILEQUEUE("+qname+") 에 트랜잭션을 시작할 수 없습니다. " + r);
                }
            }
            else {
                if ((fq.writeBufNext(0, bs.getBaseBytes(), start+bs.start(), length, isOk)) < 0) {
                    throw new TemplateModelException("FILEQUEUE("+qname+") 에 트랜잭션을 계속할 수 없습니다. " + r);
                }
            }
            return new SimpleNumber(r);
        }
    }
    /**
     * Counts the records in the named queue through a fresh IPCFileQueue, independent of fqMine
     * and of any open transaction.
     */
    class MthdCount implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 1) {
                throw new TemplateModelException("fileq.count method needs  just 1 paramerter(qname) ");
            }
            String qname = args.get(0).toString();
            IPCFileQueue fq = new IPCFileQueue(qname);
            long r = fq.getCount();
            return new SimpleNumber(r);
        }
    }
    /**
     * Replaces fqMine with a queue for the given name, with registered defaulting to true.
     */
    class MthdOpen implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 1) {
                throw new TemplateModelException("open method needs  1 paramerter(qname[,registered]) ");
            }
            String qname = args.get(0).toString();
            boolean registered = args.size() > 1 ? Boolean.parseBoolean(args.get(1).toString()) : true;

            // A pending read transaction and a buffered write on the old queue are rolled back
            // before the switch, so neither is left open on a queue no longer referenced.
            if(fqMine != null){
                if(fqTransRead > 0L){
                    // if file queue is in reading , rollback it
                    fqMine.readRollback(fqTransRead);
                    fqTransRead = 0L;
                }
                if(fqMine.isInWriting()){
                    // if file queue is in writing , rollback it
                    fqMine.writeBufRollback();
                }
                fqMine = null;
            }
            fqMine = new IPCFileQueue(qname,registered);
            return new SimpleNumber(0);
        }
    }

    /**
     * Starts a read transaction that fills the ByteSequence's backing bytes from bs.start(), up to
     * bs.size() bytes. It returns the byte count, -51 without an open queue, or the queue's own
     * non-positive result.
     */
    class MthdRead implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 1) {
                throw new TemplateModelException("read method needs  1 paramerter(byteSequence) ");
            }
            if(!(args.get(0) instanceof ByteSequence)){
                throw new TemplateModelException("read method (1st paramerter must be ByteSequence object)");
            }
            ByteSequence bs = (ByteSequence) args.get(0);
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            // Overwrites any earlier handle, so a template should commit or roll back before
            // reading again.
            fqTransRead = fqMine.read(bs.getBaseBytes(),bs.start(),bs.size());
            if(fqTransRead > 0L) {
                // The handle is not a length, so the record's size is asked for separately.
                int sz = fqMine.readBytes(fqTransRead);
                return new SimpleNumber(sz);
            }
            else{
                return new SimpleNumber(fqTransRead);
            }
        }
    }

    /**
     * Reads the next record inside the transaction begun by read. Without a positive handle it
     * returns the current handle (0 or a negative code) unread.
     */
    class MthdReadNext implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 1) {
                throw new TemplateModelException("readNext method needs  1 paramerter(byteSequence) ");
            }
            if(!(args.get(0) instanceof ByteSequence)){
                throw new TemplateModelException("readNext method (1st paramerter must be ByteSequence object)");
            }
            ByteSequence bs = (ByteSequence) args.get(0);
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            if(fqTransRead > 0L) {
                long r = fqMine.readNext(fqTransRead,bs.getBaseBytes(),bs.start(),bs.size());
                if(r > 0L) {
                    int sz = fqMine.readBytes(fqTransRead);
                    return new SimpleNumber(sz);
                }
                else{
                    return new SimpleNumber(r);
                }
            }
            else {
                return new SimpleNumber(fqTransRead);
            }
        }
    }

    /**
     * Commits the read transaction. It returns -51 without a queue and -52 without an open
     * transaction.
     */
    class MthdReadCommit implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            if(fqTransRead > 0L) {
                int r = fqMine.readCommit(fqTransRead);
                // Resetting the handle makes a second commit return -52 instead of reusing a
                // finished handle.
                fqTransRead = 0L;
                return new SimpleNumber(r);
            }
            return new SimpleNumber(-52) ;
        }
    }
    /**
     * Undoes the read transaction, with the same -51 and -52 codes as commit. The handle is
     * cleared afterwards.
     */
    class MthdReadRollback implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            if(fqTransRead > 0L) {
                int r = fqMine.readRollback(fqTransRead);
                fqTransRead = 0L;
                return new SimpleNumber(r);
            }
            return new SimpleNumber(-52) ;
        }
    }
    /**
     * Discards fqMine's buffered write. It returns -51 without a queue and -52 when nothing is
     * being written.
     */
    class MthdWriteBufRollback implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            if(fqMine.isInWriting()) {
                int r = fqMine.writeBufRollback();
                return new SimpleNumber(r);
            }
            return new SimpleNumber(-52) ;
        }
    }
    /**
     * Commits fqMine's buffered write, with the same -51 and -52 codes.
     */
    class MthdWriteBufCommit implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(fqMine == null) {
                return new SimpleNumber(-51) ;
            }
            if(fqMine.isInWriting()) {
                int r = fqMine.writeBufCommit();
                return new SimpleNumber(r);
            }
            return new SimpleNumber(-52) ;
        }
    }
}
