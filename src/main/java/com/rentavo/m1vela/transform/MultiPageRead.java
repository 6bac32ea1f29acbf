/*
 * Opens the TIFF file named by the first command-line argument, prints its page count, decodes one
 * page with JAI and shows it in an AWT frame inside a scrolling panel. The constructor does all
 * reading and decoding, so main only packs and shows the window. An IOException from opening or
 * decoding is printed and no window appears.
 */
package com.rentavo.m1vela.transform;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.Frame;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.media.jai.NullOpImage;
import javax.media.jai.OpImage;
import javax.media.jai.widget.ScrollingImagePanel;

public class MultiPageRead extends Frame {

    ScrollingImagePanel panel;

    public MultiPageRead(String filename) throws IOException {
        setTitle("Multi page TIFF Reader");

        File file = new File(filename);
        SeekableStream s = new FileSeekableStream(file);

        TIFFDecodeParam param = null;
        // The cast picks the createImageDecoder overload that takes an ImageDecodeParam while
        // passing null for it.
        ImageDecoder dec = ImageCodec.createImageDecoder("tiff", s, (ImageDecodeParam) param );

        System.out.println("Number of images in this TIFF: " +
            dec.getNumPages());

        int imageToLoad = 0;  // change this value to show a different page
        // Page indexes start at 0, so 0 is the first page; NullOpImage wraps the decoded page
        // unchanged as an OpImage for the panel.
        RenderedImage op = new NullOpImage(dec.decodeAsRenderedImage(imageToLoad), null, OpImage.OP_IO_BOUND,null);
        
        // 800 by 800 is the visible viewport size; larger pages scroll inside it.
        panel = new ScrollingImagePanel(op, 800, 800);
        add(panel);
    }

    public static void main (String[] args) {
        String filename = args[0];
        try {
            MultiPageRead window = new MultiPageRead(filename);
            window.pack();
            window.setVisible(true);
        } catch (IOException ioe) {
            System.out.println(ioe);
        }
    }
}
