// Stand-in for Sun JAI's com.sun.media.jai.codec.SeekableStream (JAI is not on any registry here): the input stream
// an ImageDecoder reads.
package com.sun.media.jai.codec;

import java.io.InputStream;

public abstract class SeekableStream extends InputStream {
}
