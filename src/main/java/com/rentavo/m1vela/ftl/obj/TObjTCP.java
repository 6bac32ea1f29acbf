/*
 * Gives templates a small TCP client through the methods connect, close and send1. Connect opens a
 * long-lived socket held in mySock. While mySock is set, send and sendRcv reuse it and leave it
 * open. Otherwise each call opens, uses and closes its own socket with a 10000 ms read timeout.
 * send1 either reads a fixed number of reply bytes (send) or first reads a header that carries the
 * body length (sendRcv). Network failures are printed and returned as negative numbers, while bad
 * arguments throw.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.TObject;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class TObjTCP extends TObject {
	/**
	 * Shared by connect, close and send. Non-null means sends ignore their host and port and reuse
	 * this connection.
	 */
	Socket mySock = null;

	public TObjTCP(RuntimeContext ctx) {
		super(ctx);
		put("send1", new MthdSend());
		put("connect", new MthdConnect());
		put("close", new MthdClose());

	}

	/**
	 * Takes host, port and an optional connect timeout in milliseconds (default 100000); the read
	 * timeout is fixed at 100000 ms. Returns 0 on success, or -1 with mySock left null so later
	 * sends open per-call sockets.
	 */
	class MthdConnect implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {
			if (args.size() < 2)
				throw new TemplateModelException("connect method needs " +
						" 2 paramerters(host,port");
			String host = args.get(0).toString();

			int timeout = 100000;
			if (args.size() >= 3)
				timeout = Integer.parseInt(args.get(2).toString());

			int port = Integer.parseInt(args.get(1).toString());
			try {
				// Any earlier connection is closed first, so only one socket is held at a time.
				if (mySock != null) mySock.close();

				mySock = new Socket();
				mySock.setReuseAddress(true);
				mySock.setSoTimeout(100000);
				mySock.setTcpNoDelay(true);
				// Linger on with zero seconds makes close reset the connection at once, discarding
				// unsent data.
				mySock.setSoLinger(true, 0);
				mySock.connect(new InetSocketAddress(host, port), timeout);
				return 0;
			} catch (SocketException e) {
				mySock = null;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				mySock = null;
			} catch (Exception e) {
				mySock = null;
				e.printStackTrace();
			}

			return -1;
		}

	}

	/**
	 * Returns 0 even when nothing is open; mySock ends up null on every path.
	 */
	class MthdClose implements TemplateMethodModelEx {
		public Object exec(List args) throws TemplateModelException {

			try {
				if (mySock != null) {
					mySock.close();
					mySock = null;
				}
				return 0;
			} catch (SocketException e) {
				mySock = null;
				e.printStackTrace();
			} catch (Exception e) {
				mySock = null;
				e.printStackTrace();
			}

			return -1;
		}

	}

	class MthdSend implements TemplateMethodModelEx {
		/**
		 * A single hash argument selects the named-option form; otherwise it takes host, port,
		 * send sequence, bytes to send, receive sequence, bytes to receive and an optional start
		 * offset.
		 */
		public Object exec(List args) throws TemplateModelException {

			// need
			/* 0 host , 1 port , 2 input object , 3 szToSend, 4 output object,
			 5 szToReceive 6 start (optional)*/

			if (args.get(0) instanceof TemplateHashModelEx)
				return sendByHash((TemplateHashModelEx)args.get(0));

			if (args.size() < 6)
				throw new TemplateModelException("send1 method needs " +
						" 5 paramerters(host,port,bytesequence,sendbytes," +
						"bytesequence,rcvbytes) at least");
			// The optional offset is added to the send sequence's own start, so offset 4 on a
			// sequence starting at 10 sends from base index 14.
			int start = (args.size() > 6) ? Integer.parseInt(args.get(6)
			    .toString()) : 0;

			if (!(args.get(2) instanceof ByteSequence))
				throw new TemplateModelException("send1 method (3rd paramerter" +
						" must be ByteSequence object)");
			if (!(args.get(4) instanceof ByteSequence))
				throw new TemplateModelException("send1 method (5th paramerter" +
						" must be ByteSequence object)");

			String host = args.get(0).toString();
			int port = Integer.parseInt(args.get(1).toString());

			ByteSequence bs = (ByteSequence) args.get(2);
			int szSend = Integer.parseInt(args.get(3).toString());
			ByteSequence bsOut = (ByteSequence) args.get(4);
			int szRcv = Integer.parseInt(args.get(5).toString());
			int r = send(host, port, bs.getBaseBytes(), start + bs.start(),
			    szSend, bsOut.getBaseBytes(), bsOut.start(), szRcv, 10000);

			return new SimpleNumber(r);

		}

		/**
		 * Sending starts at the send sequence's start. When szRcv is given, the reply is read as a
		 * fixed count into rcvBytes from its start. Otherwise the length comes from a header
		 * described by szHeader, posLength, szLength and bodyOnlyLength.
		 */
		public Object sendByHash(TemplateHashModelEx hash) throws TemplateModelException {
			String host = hash.get("host").toString();
			String sport = hash.get("port").toString();
			String sSzSend = hash.get("szSend").toString();
			String sSzRcv = (hash.get("szRcv")!=null)?hash.get("szRcv").toString():null;
			Object oSend = hash.get("sendBytes");
			Object oRcv = hash.get("rcvBytes");

			if (host == null)
				throw new TemplateModelException("send1 method (host" +
						"  must be specified)");

			if (sport == null)
				throw new TemplateModelException("send1 method (port" +
						"  must be specified)");
			if (sSzSend == null)
				throw new TemplateModelException("send1 method (szSend" +
						"  must be specified)");

			if (!(oSend instanceof ByteSequence))
				throw new TemplateModelException("send1 method (sendBytes " +
						"paramerter" +
						" must be ByteSequence object)");

			if (!(oRcv instanceof ByteSequence))
				throw new TemplateModelException("send1 method (rcvBytes " +
						"paramerter" +
						" must be ByteSequence object)");

			int port = Integer.parseInt(sport);
			ByteSequence bs = (ByteSequence) oSend;
			int szSend = Integer.parseInt(sSzSend);
			ByteSequence bsOut = (ByteSequence)  oRcv;
			if (sSzRcv!=null) {
				int szRcv = Integer.parseInt(sSzRcv);
				int r = send(host, port, bs.getBaseBytes(), 0 + bs.start(),
				    szSend, bsOut.getBaseBytes(), bsOut.start(),szRcv , 10000);

				return new SimpleNumber(r);
			}
			// no receive size given: the length is read from the response header
			String sSzHeader =  hash.get("szHeader").toString();
			String sPosLength =  hash.get("posLength").toString();
			String sSzLength =  hash.get("szLength").toString();
			String sBodyOnlyLength = (hash.get("bodyOnlyLength")!=null)?hash.get("bodyOnlyLength").toString():null;
			// Boolean.parseBoolean turns any value other than true, in any case, into false.
			sBodyOnlyLength =(sBodyOnlyLength==null)?"true":sBodyOnlyLength;

			if (sSzHeader == null) {
				throw new TemplateModelException("send1 method (szHeader" +
						"  must be specified)");
			}
			if (sPosLength == null)
				throw new TemplateModelException("send1 method (posLength" +
						"  must be specified)");
			if (sSzLength== null)
				throw new TemplateModelException("send1 method (szLength" +
						"  must be specified)");
			int szHeader = Integer.parseInt(sSzHeader);
			int posLength = Integer.parseInt(sPosLength);
			int szLength = Integer.parseInt(sSzLength);
			boolean bodyOnlyLength = Boolean.parseBoolean(sBodyOnlyLength);
			// Header mode writes the reply from index 0 of the receive base array, not from the
			// sequence start.
			int r = sendRcv(host, port, bs.getBaseBytes(), 0 + bs.start(),
					szSend, bsOut.getBaseBytes(),szHeader,posLength,szLength,bodyOnlyLength, 10000);
			return new SimpleNumber(r);

				
		}

	}

	/**
	 * Writes length bytes, then reads into toReceive from rstart until rlength bytes arrive or the
	 * peer closes. Example: with rlength 100, reads of 60 and 40 return 100; if the peer closes
	 * after 60 bytes, 60 is returned. Returns -2 if the count passes the buffer end, and -1 on an
	 * exception.
	 */
	public int send(String host, int port, byte[] toSend, int start, int length,
	    byte[] toReceive, int rstart, int rlength, int timeout) {
		Socket sock = (mySock == null) ? new Socket() : mySock;
		InputStream in = null;
		OutputStream out = null;
		int written = 0;
		try {
			if (sock != mySock) {
				sock.setSoTimeout(timeout);
				sock.setTcpNoDelay(true);
				sock.setSoLinger(true, 0);
				sock.setReuseAddress(true);
				sock.connect(new InetSocketAddress(host, port));
			}

			// Decoded with the platform default charset and stored under "sent" for the template
			// to read.
			put("sent", new String(toSend, start, length));

			out = sock.getOutputStream();
			out.write(toSend, start, length);

			in = sock.getInputStream();

			byte[] rbuf = new byte[1024];
			int rBytes = 0;
			while ((rBytes = in.read(toReceive, rstart + written, rlength
			    - written)) >= 0) {
				written += rBytes;
				if (written > (toReceive.length - rstart))
					return -2;
				if (written >= rlength) {
					break;
				}

			}
			// Only a per-call socket is closed; a reused mySock stays open for the next call.
			if (sock != mySock) {
				out.close();
				out = null;
				in.close();
				in = null;
				sock.close();
				sock = null;
			}
			return written;

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sock != mySock) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					in = null;
				}
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					sock = null;
				}
			}
		}
		return -1;

	}
	/**
	 * Reads exactly szHeader bytes, parses the decimal length at posLenStart spanning szLen bytes,
	 * then reads the body after the header. Example with szHeader 10 and field "0042": body-only
	 * reads 42 more and returns 52; otherwise it reads 32 and returns 42. A short header returns
	 * the bytes received so far, and an unparsable length yields -1.
	 */
	public int sendRcv(String host, int port, byte[] toSend, int start, int length,
		    byte[] toReceive, int szHeader,
	    int posLenStart,int szLen,boolean bodyLengthOnly,int timeout) {
			Socket sock = (mySock == null) ? new Socket() : mySock;
			InputStream in = null;
			OutputStream out = null;
			int written = 0;
			try {
				if (sock != mySock) {
					sock.setSoTimeout(timeout);
					sock.setTcpNoDelay(true);
					sock.setSoLinger(true, 0);
					sock.setReuseAddress(true);
					sock.connect(new InetSocketAddress(host, port));
				}
				System.out.println("connected");

				put("sent", new String(toSend, start, length));

				out = sock.getOutputStream();
				out.write(toSend, start, length);
				System.out.println("written "+length);

				in = sock.getInputStream();

				byte[] rbuf = new byte[1024];
				int rBytes = 0;
				int rstart = 0;
				while (rstart < szHeader
						&& (rBytes = in.read(toReceive, rstart, szHeader - rstart)) >= 0)
					rstart += rBytes;
				if (rstart == szHeader) {
					//reading length from header
					int len = Integer.parseInt(
							new String(toReceive,0+posLenStart,szLen));
					System.out.println("length in header("+szHeader+") = " +len);
					int tot = (bodyLengthOnly)?len:len-szHeader;
					// A negative length, or one larger than the space left after the header,
					// becomes zero, so only the header is returned.
					if (tot < 0 || tot > toReceive.length - rstart) {
						System.out.println("PROTOCOL FAILED! length " + tot
								+ " does not fit the receive buffer");
						tot = 0;
					}
					System.out.println("try to read"+tot+" bytes");
					int rTot=0;
					// Stops early if the stream ends, returning the header plus whatever body
					// arrived.
					while (rTot<tot) {
						rBytes = in.read(toReceive, rstart, tot-rTot);
						if (rBytes<0) {
							System.out.println("SESSION FAILED!");
							break;
							
						}
						rTot+=rBytes;
						rstart +=rBytes;
						System.out.println(rTot+"/"+tot+" bytes read");

					}
				} else {
					System.out.println("PROTOCOL FAILED!");
				}
				written = rstart;

				if (sock != mySock) {
					out.close();
					out = null;
					in.close();
					in = null;
					sock.close();
					sock = null;
				}
				return written;

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sock != mySock) {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						out = null;
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						in = null;
					}
					if (sock != null) {
						try {
							sock.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						sock = null;
					}
				}
			}
			return -1;

		}

}
