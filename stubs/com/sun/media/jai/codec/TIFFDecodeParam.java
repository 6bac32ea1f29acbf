// Stand-in for Sun JAI's com.sun.media.jai.codec.TIFFDecodeParam (JAI is not on any registry here): TIFF decoder options (none used).
package com.sun.media.jai.codec;

public class TIFFDecodeParam implements ImageDecodeParam {
}
