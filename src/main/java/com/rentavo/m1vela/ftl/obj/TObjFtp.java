/*
 * Uploads one local file to an FTP server using Apache Commons Net. Each setter stores a
 * connection or file setting and returns 0, and all of them should run before transfer. transfer
 * connects, logs in, optionally switches to local passive mode, sets binary type and stores the
 * file under the remote name. It returns 0 when the server accepts the file and -1 otherwise,
 * including on any IOException.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class TObjFtp extends TObject {
    private  String ip;
    /**
     * Default FTP control port.
     */
    private  Integer port = 21;
    private  String user;
    private  String pass;
    private  boolean isPassiveMode = true;
    private  String localFileName;
    private  String remoteFileName;


    public TObjFtp(RuntimeContext ctx) {
        super(ctx);
    }
    public int setIp(String ip){
        this.ip = ip;
        return 0;
    }
    /**
     * A non-numeric value throws NumberFormatException from Integer.parseInt.
     */
    public int setPort(String port){
        this.port = Integer.parseInt(port);
        return 0;
    }
    public int setUser(String user){
        this.user = user;
        return 0;
    }
    public int setPass(String pass){
        this.pass = pass;
        return 0;
    }
    /**
     * Any text other than a case-insensitive "true" turns passive mode off.
     */
    public int setPassive(String passive){
        this.isPassiveMode = Boolean.parseBoolean(passive);
        return 0;
    }
    public int setLocalFileName(String localFileName){
        this.localFileName = localFileName;
        return 0;
    }
    public int setRemoteFileName(String remoteFileName){
        this.remoteFileName = remoteFileName;
        return 0;
    }
    public  int transfer() {
        FTPClient ftpClient = new FTPClient();
        InputStream inputStream = null;

        try {

            // connect and login to the server
            ftpClient.connect(ip, port);
            ftpClient.login(user, pass);

            // use local passive mode if requested
            if (isPassiveMode) {
                ftpClient.enterLocalPassiveMode();
            }

            // Binary type sends the bytes unchanged, without line-ending conversion.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // upload the local file using an InputStream
            File firstLocalFile = new File(localFileName);

            inputStream = new FileInputStream(firstLocalFile);

            // storeFile returns false when the server refuses the upload, which maps to -1.
            boolean done = ftpClient.storeFile(remoteFileName, inputStream);
            if (done) {
                return 0;
            }

            return -1;
        } catch (IOException ex) {
            // The exception is only printed; control then reaches the final return -1.
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    public static void main(String[] args) {
    }

}
