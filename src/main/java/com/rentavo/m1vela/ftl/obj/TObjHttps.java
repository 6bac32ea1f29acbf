/*
 * Exposes HTTPS requests to FreeMarker templates as a hash model and keeps the last response for
 * the template to read back. A template looks up post, put, update or get and calls it. It then
 * reads responseData, responseHeader and, for multipart replies, multiparts, images and texts from
 * the same object. Both request methods share the in/out stream fields and the result fields, so
 * each request replaces what the previous one stored. When the ignore-SSL flag is set, getHV
 * builds a trust-all socket factory as a side effect before the connection gets its factory.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.MapForHashModel;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class TObjHttps implements TemplateHashModel {

    /**
     * Body of the last completed response, replaced by each request and returned unchanged by
     * get("responseData").
     */
    ByteSequence responseData = null;

    /**
     * Kept as fields so the finally blocks of httpsPost and httpsGet can close whatever stream a
     * failed request left open, then reset it to null.
     */
    InputStream in = null;
    OutputStream out = null;

    /**
     * Header map of the last response; get("responseHeader") wraps it anew on every access.
     */
    Map<String, List<String>> responseHeader = null;

    /**
     * Filled only by processMultipart: images and texts map part filenames to part hashes, and
     * multiparts lists every part in order.
     */
    SimpleHash images = null;
    SimpleHash texts = null;
    SimpleSequence multiparts = null;

    /**
     * Stays null until getHV runs; if SSLContext setup fails it stays null and the default factory
     * is used even with the ignore flag.
     */
    private SSLSocketFactory trustAllFactory = null;

    /**
     * Template method shared by post, put and update; instances differ only in the HTTP verb.
     */
    class MethodPost implements TemplateMethodModelEx {
        String method = "POST";

        private MethodPost(String httpMethod) {
            method = httpMethod;
        }

        @Override
        public Object exec(List args) throws TemplateModelException {
            // Arguments are the URL, the body ByteSequence, an optional start offset, an optional
            // length and an optional header hash; any sixth argument turns on ignoreSSL.
            if (args.size() < 2) throw new TemplateModelException("post method needs   1+ paramerters(targetURL,bs,+) ");

            if (!(args.get(0) instanceof SimpleScalar) || !(args.get(1) instanceof ByteSequence))
                throw new TemplateModelException("post method has  SimpleScalar param and ByteSequence param ");

            String targetURL = args.get(0).toString();
            ByteSequence bs = (ByteSequence) args.get(1);
            // By default the sequence is sent from start() for getPosition() bytes; for example,
            // args (url, bs, "4", "10") send 10 bytes of the base array beginning at index 4, with
            // offset and length parsed from the trimmed argument text.
            int s = bs.start();
            int sz = bs.getPosition();

            MapForHashModel headMap = null;

            if (args.size() >= 3)
                s = Integer.parseInt(args.get(2).toString().trim());

            if (args.size() >= 4)
                sz = Integer.parseInt(args.get(3).toString().trim());

            if (args.size() >= 5) {
                if (!(args.get(4) instanceof TemplateHashModelEx))
                    throw new TemplateModelException("5th parameter must be HashMap ");

                headMap = new MapForHashModel((TemplateHashModelEx) args.get(4));
            }

            int ret = 0;

            // Only the argument count matters here: the sixth argument's value is never read, so
            // passing false still enables ignoreSSL.
            if (args.size() <= 5)
                ret = httpsPost(method, targetURL, bs.getBaseBytes(), s, sz, headMap, false);
            else
                ret = httpsPost(method, targetURL, bs.getBaseBytes(), s, sz, headMap, true);

            // Holds the HTTP status or a negative error code from httpsPost; the body is read
            // afterwards through responseData.
            return ret;
        }
    }

    /**
     * DoUpdate is a second PUT instance, so "update" and "put" behave the same.
     */
    TemplateMethodModelEx DoPost = new MethodPost("POST");
    TemplateMethodModelEx DoPut = new MethodPost("PUT");
    TemplateMethodModelEx DoUpdate = new MethodPost("PUT");

    TemplateMethodModelEx DoGet = new TemplateMethodModelEx() {
        @Override
        public Object exec(List args) throws TemplateModelException {
            // Arguments are the URL and an optional header hash; any third argument enables
            // ignoreSSL, whatever its value.
            if (args.size() < 1) throw new TemplateModelException("get method needs   1+ paramerters(targetURL[, content header map]) ");

            String targetURL = args.get(0).toString();
            MapForHashModel headMap = null;

            if (args.size() >= 2) {
                if (!(args.get(1) instanceof TemplateHashModelEx))
                    throw new TemplateModelException("2nd parameter must be HashMap ");

                headMap = new MapForHashModel((TemplateHashModelEx) args.get(1));
            }

            if (args.size() >= 3)
                return httpsGet(targetURL, headMap, true);
            else
                return httpsGet(targetURL, headMap, false);
        }
    };

    /**
     * Sorts parsed parts into texts (content type starting text/plain) and images (starting
     * image/jpeg), keyed by filename, while other types appear only in multiparts. A later part
     * with the same filename replaces an earlier one.
     */
    int processMultipart() throws MessagingException, IOException {
        // Must run first, because the loop below reads the multiparts sequence that this call
        // rebuilds.
        processMultipartAll();

        images = new SimpleHash();
        texts = new SimpleHash();

        for (int i = 0; i < multiparts.size(); i++) {
            try {
                SimpleHash part = (SimpleHash) multiparts.get(i);
                // Parts without a filename or content type cannot be keyed, so they stay only in
                // multiparts.
                if (part.get("filename") == null || part.get("contentType") == null)
                    continue;
                if (part.get("contentType").toString().startsWith("text/plain"))
                    texts.put(part.get("filename").toString(), part);
                else if (part.get("contentType").toString().startsWith("image/jpeg"))
                    images.put(part.get("filename").toString(), part);
            } catch (TemplateModelException e) {
                // A failing part is logged and skipped, and the remaining parts are still sorted.
                e.printStackTrace();
            }

        }

        return 0;
    }

    /**
     * Parses responseData as a MIME multipart body and stores one hash per part with contentType,
     * data and filename. Returns -1 without touching multiparts when there is no response body.
     */
    int processMultipartAll() throws MessagingException, IOException {
        if (responseData == null || responseData.getBaseBytes() == null) return -1;

        multiparts = new SimpleSequence();

        ByteArrayDataSource datasource = new ByteArrayDataSource(responseData.getBaseBytes(), "multipart/form-data");
        MimeMultipart multipart = new MimeMultipart(datasource);
        int count = multipart.getCount();

        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            InputStream is = bodyPart.getInputStream();
            ByteArrayOutputStream ibo = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int n;
            // Copies each part's decoded content in 1024-byte chunks, so every part gets its own
            // byte array wrapped as a ByteSequence.
            while ((n = is.read(buf)) != -1)
                ibo.write(buf, 0, n);
            byte[] ibs = ibo.toByteArray();
            ByteSequence bss = new ByteSequence(ibs, 0, ibs.length);

            SimpleHash part = new SimpleHash();
            part.put("contentType", bodyPart.getContentType());
            part.put("data", bss);
            part.put("filename", bodyPart.getFileName());

            multiparts.add(part);
        }

        return 0;
    }

    /**
     * Sends payload[start, start+length) with the given method and stores the response. Returns
     * the HTTP status, or 0 when the URL is not HTTPS (no request is made), -1 for a malformed
     * URL, -2 for an I/O failure and -3 when multipart parsing fails.
     */
    public int httpsPost(String method, String url, byte[] payload, int start, int length, Map headMap, boolean ignoreSSL) {
        int ret = 0;

        // Cleared up front so that a non-multipart reply does not leave images or texts from an
        // earlier request visible.
        images = null;
        texts = null;

        try {
            URL urlConn = new URL(url);

            if (urlConn.getProtocol().toUpperCase().startsWith("HTTPS")) {
                HttpsURLConnection https;
                https = (HttpsURLConnection) urlConn.openConnection();

                // getHV must be called before setSSLSocketFactory, because getHV is what creates
                // trustAllFactory.
                if (ignoreSSL)
                    https.setHostnameVerifier(getHV());
                https.setSSLSocketFactory(ignoreSSL && trustAllFactory != null ? trustAllFactory : HttpsURLConnection.getDefaultSSLSocketFactory());

                // Uses a 2 s connect timeout and a 30 s read timeout; a time-out header entry
                // below may replace the read timeout.
                https.setConnectTimeout(2000);
                https.setReadTimeout(30000);
                https.setDoOutput(true);
                https.setRequestMethod(method);

                if (headMap != null) {
                    Iterator<Map.Entry> itr = headMap.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry e = itr.next();
                        // The time-out key is used as a read timeout in milliseconds when its
                        // value is all digits, so "5000" gives 5 s. Every other entry is sent as a
                        // request header and replaces any earlier value for that name.
                        if (e.getKey().equals("time-out")) {
                            String time = e.getValue().toString();
                            boolean flag = Pattern.matches("^[0-9]*$", time);
                            if (flag)
                                https.setReadTimeout(Integer.parseInt(time));
                        } else
                            https.setRequestProperty(e.getKey().toString(), e.getValue().toString());
                    }
                }

                https.setUseCaches(false);
                // Added after the caller's headers, so a caller-supplied Connection header gets
                // keep-alive as an extra value instead of being overwritten.
                https.addRequestProperty("Connection", "keep-alive");

                // The body must be written before getResponseCode, since asking for the status
                // sends the request and the output stream can no longer be obtained after that.
                out = https.getOutputStream();
                out.write(payload, start, length);
                out.flush();
                out.close();

                // getErrorStream returns null unless the server reported an error with a body, and
                // the fallback then reads the normal body; either way the reply ends up in
                // responseData.
                ret = https.getResponseCode();
                in = https.getErrorStream();
                if (in == null)
                    in = https.getInputStream();

                int rBytes = 0;
                byte[] bs = new byte[1024];
                ByteArrayOutputStream bot = new ByteArrayOutputStream(1024);

                // Reads in 1024-byte chunks and stops when read returns a non-positive count.
                while (in != null && (rBytes = in.read(bs)) > 0)
                    bot.write(bs, 0, rBytes);

                in.close();
                responseData = new ByteSequence(bot.toByteArray(), 0, bot.size());

                // Headers and content type are read before disconnect, while the connection is
                // still open.
                responseHeader = https.getHeaderFields();
                String ctype = https.getContentType();

                https.disconnect();

                // Any content type containing MULTIPART, in any case, triggers parsing of the body
                // just stored.
                if (ctype != null && ctype.toUpperCase().indexOf("MULTIPART") >= 0)
                    processMultipart();

            }
        } catch (MalformedURLException e) {
            ret = -1;
            e.printStackTrace();
        } catch (IOException e) {
            ret = -2;
            e.printStackTrace();
        } catch (MessagingException e) {
            ret = -3;

            e.printStackTrace();
        } finally {
            // Closes streams left open by an exception and nulls the fields so the next request
            // starts without them.
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Same flow and return codes as httpsPost, but without a request body. Images and texts are
     * not cleared here, so they keep the last multipart result unless this reply is multipart too.
     */
    public int httpsGet(String url, Map headMap, boolean ignoreSSL) {
        int ret = 0;

        try {
            URL urlConn = new URL(url);

            if (urlConn.getProtocol().toUpperCase().startsWith("HTTPS")) {
                HttpsURLConnection https;
                https = (HttpsURLConnection) urlConn.openConnection();

                if (ignoreSSL)
                    https.setHostnameVerifier(getHV());
                https.setSSLSocketFactory(ignoreSSL && trustAllFactory != null ? trustAllFactory : HttpsURLConnection.getDefaultSSLSocketFactory());

                https.setConnectTimeout(2000);
                https.setReadTimeout(30000);
                // GET sends no body, so output is disabled and the connection is opened
                // explicitly.
                https.setDoOutput(false);
                https.setRequestMethod("GET");

                if (headMap != null) {
                    Iterator<Map.Entry> itr = headMap.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry e = itr.next();
                        if (e.getKey().equals("time-out")) {
                            String time = e.getValue().toString();
                            boolean flag = Pattern.matches("^[0-9]*$", time);
                            if (flag)
                                https.setReadTimeout(Integer.parseInt(time));
                        } else
                            https.setRequestProperty(e.getKey().toString(), e.getValue().toString());
                    }
                }

                https.setUseCaches(false);
                https.addRequestProperty("Connection", "keep-alive");
                https.connect();

                ret = https.getResponseCode();
                // getInputStream() throws for error codes, so read the error stream instead
                in = ret >= 400 ? https.getErrorStream() : https.getInputStream();

                int rBytes = 0;
                byte[] bs = new byte[1024];
                ByteArrayOutputStream bot = new ByteArrayOutputStream(1024);

                while (in != null && (rBytes = in.read(bs)) > 0)
                    bot.write(bs, 0, rBytes);

                // The body is stored even for error statuses; when there is no stream at all,
                // responseData becomes an empty sequence.
                responseData = new ByteSequence(bot.toByteArray(), 0, bot.size());
                responseHeader = https.getHeaderFields();
                String ctype = https.getContentType();

                https.disconnect();

                if (ctype != null && ctype.toUpperCase().indexOf("MULTIPART") >= 0)
                    processMultipart();
            }
        } catch (MalformedURLException e) {
            ret = -1;
            e.printStackTrace();
        } catch (IOException e) {
            ret = -2;
            e.printStackTrace();
        } catch (MessagingException e) {
            ret = -3;

            e.printStackTrace();
        } finally {
            // httpsGet never opens out; this block only closes one left in the shared field.
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    /**
     * Returns a verifier that accepts every hostname. As a side effect it sets trustAllFactory to
     * a factory whose trust manager accepts any certificate chain.
     */
    HostnameVerifier getHV() {
        // Create a trust manager
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {

                    }

                    // The empty check methods mean that no certificate is ever rejected.
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {

                    }
                }
        };

        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // Create the all-trusting socket factory
        try {
            // A new context and factory are built on every ignoreSSL request, replacing the
            // previous trustAllFactory.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, null);
            trustAllFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hv;
    }

    /**
     * Method names return the callable models, and result names return what the last request
     * stored, which is null before any request or when no multipart data was parsed. Unknown names
     * return null.
     */
    @Override
    public TemplateModel get(String name) throws TemplateModelException {

        if (name.equals("post"))
            return DoPost;
        else if (name.equals("put"))
            return DoPut;
        else if (name.equals("update"))
            return DoUpdate;
        else if (name.equals("get"))
            return DoGet;
        else if (name.equals("responseHeader"))
            return new VelaObjectWrapper().wrap(responseHeader);
        else if (name.equals("responseData"))
            return responseData;
        else if (name.equals("images"))
            return images;
        else if (name.equals("texts"))
            return texts;
        else if (name.equals("multiparts"))
            return multiparts;

        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // Always reports non-empty, since the method entries exist whatever the state.
        return false;
    }

    /**
     * Returns a new instance with empty result fields.
     */
    public static TemplateModel newInstance() {
        return new TObjHttps();
    }

    /**
     * Unlike the ignoreSSL flag, this changes the JVM-wide defaults of HttpsURLConnection. Every
     * later connection that uses the default factory and verifier then accepts any certificate and
     * hostname, including this class's requests made without the flag. A setup exception is only
     * logged.
     */
    public void disableSSLVerification() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {

            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, String host, String session) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, String host, String session) throws CertificateException {
            }
        }};

        // Ignore differences between given hostname and certificate hostname
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // Install the all-trusting trust manager
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
