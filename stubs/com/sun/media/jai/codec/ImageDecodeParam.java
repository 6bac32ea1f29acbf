// Stand-in for Sun JAI's com.sun.media.jai.codec.ImageDecodeParam (JAI is not on any registry here): decoder options.
package com.sun.media.jai.codec;

public interface ImageDecodeParam {
}
