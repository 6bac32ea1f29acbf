/*
 * Reads a file line by line for templates. open closes any earlier stream, opens the path and
 * allocates a line buffer of the given size (2048 by default). readLine fills that shared buffer
 * and returns a ByteSequence over the bytes read, and close closes the stream. open must run
 * before readLine.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class TObjFileReader extends TObject {
    /**
     * Stream of the current file. It stays null until open.
     */
    FileInputStream fis = null;
    /**
     * Line buffer reused by every readLine. Its length caps the bytes kept per line.
     */
    byte[] bsLine = null;

    public TObjFileReader(RuntimeContext ctx) {
        super(ctx);

        put("open",     new MthdOpen());
        put("close",    new MthdClose());
        put("readLine", new MthdReadLine());
    }

    /**
     * Closes a previous stream before replacing it, and allocates a fresh buffer each time.
     */
    int open(String path,int maxLineBytes ) throws IOException {
        if(fis != null) {
            fis.close();
        }
        bsLine = new byte[maxLineBytes];
        fis = new FileInputStream(path);
        return 0;
    }
    int close() throws IOException{
        if(fis != null)
            fis.close();
        return 0;
    }

    /**
     * Reads one byte at a time. CR or LF ends a line once at least one byte is stored, so empty
     * lines and CRLF pairs are skipped: -1 followed by i++ brings i back to 0. Bytes beyond
     * buf.length are dropped, leaving the line cut to the buffer size. At end of file it returns
     * the bytes gathered so far, so 0 means nothing left. For example, "\r\nab" returns 2.
     */
    int readLine(byte[] buf) throws IOException{

        byte[] b = new byte[1];
        int i=0;
        while(fis.read(b) > 0 ) {
            if( b[0] == '\r' || b[0] == '\n' ) {
                if( i > 0 ) return i;
                else i = -1;
            }
            else if( i < buf.length ) {
                buf[i] = b[0];
            }
            else {
                // Skips i++ so the count stays at buf.length while the rest of the long line is
                // consumed.
                continue;
            }
            i++;
        }
        return i;
    }
    class MthdOpen implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            if(args.size() < 1) {
                throw new TemplateModelException("FileReader:open method needs  1 or 2 paramerters(path,[max-line-bytes]) ");
            }
            String fpath = args.get(0).toString();
            int length = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 2048;

            int r =0;
            try {
                open(fpath,length);
            } catch (IOException e) {
                e.printStackTrace();
                throw new TemplateModelException(e);
            }
            return new SimpleNumber(r);
        }
    }
    class MthdClose implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            int r =0 ;
            try {
                close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new TemplateModelException(e);
            }
            return new SimpleNumber(r);
        }
    }

    /**
     * Because empty lines are skipped, an empty sequence only signals end of file.
     */
    class MthdReadLine implements TemplateMethodModelEx{
        public Object exec(List args) throws TemplateModelException {
            int r = 0;
            try {
                r = readLine(bsLine);
            } catch (IOException e) {
                e.printStackTrace();
                throw new TemplateModelException(e);
            }
            return new ByteSequence(bsLine,0,r < 0 ? 0 : r);
        }
    }

    /**
     * Prints up to 100 lines from a fixed local path, stopping at the first empty read.
     */
    public static void main(String[] args) {
        TObjFileReader tfr = new TObjFileReader(new RuntimeContext());
        try {
            tfr.open("/Users/sampleuser/work/sample/a.txt",2048);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buf = new byte[2048];
        int r = 0;
        try {
            for(int i=0; i < 100; i++) {
                if((r = tfr.readLine(buf)) > 0)
                    System.out.println(i + "\tth:" + new String(buf, 0, r));
                else
                    break;
            }
            tfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
