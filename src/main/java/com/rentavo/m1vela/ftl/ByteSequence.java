/*
 * Byte window that FreeMarker can read both as a sequence of numbers and as one string. A window
 * is an offset and a length over a byte array, and subBytes makes a new window on the same array
 * instead of copying it. addByte, addString and indexOf all work from a position that counts from
 * the window's start.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.Arrays;

public class ByteSequence implements TemplateSequenceModel, TemplateScalarModel {
	byte[] seq = null;
	int length = 0;
	int start = 0;
	int position = 0;

	public ByteSequence(int size) {
		seq = new byte[size];
		// A new buffer is filled with spaces, so bytes that were never written read back as
		// blanks.
		Arrays.fill(seq, (byte)0x20);
		length = size;
	}
	public ByteSequence(byte[] bytes, int start, int length) {
		this.start = start;
		this.seq = bytes;
		this.length = length;
	}
	public ByteSequence subBytes(int start, int length) {
		return new ByteSequence(seq, this.start + start, length);
	}
	public int addByte(byte data) {
		// The position counts from start, and a write is not stopped at length.
		seq[position + start] = data;
		position++;
		return position;
	}
	public int addString(String data) {
		byte[] bstr = data.getBytes();
		System.arraycopy(bstr, 0, seq, position+start, bstr.length);
		position += bstr.length;
		return position;
	}
	public int indexOf(byte delim) {
		for(int i=position ; i<length ; i++) {
			if(seq[start + i] == delim) return i;
		}
		// Returns length, not -1, when delim does not occur from the current position onward.
		return length;
	}
	public byte[] getBaseBytes() {
		return seq;
	}
	public byte[] extractBytes() {
		byte[] bytes = new byte[length];
		System.arraycopy(seq, start, bytes, 0, length);
		return bytes;
	}
	public int start() {
		return this.start;
	}
	@Override
	public TemplateModel get(int index) throws TemplateModelException {
		return new SimpleNumber(seq[start+index]);
	}

	@Override
	public int size() throws TemplateModelException {
		return length;
	}

	@Override
	public String getAsString() throws TemplateModelException {
		return new String(seq, start, length);
	}
	public int getPosition() {
		return position;
	}
	public void setPosition( int pos) {
		position = pos;
	}
	public String toString() {
		// A zero length prints the whole backing array instead, and trim removes the space filler.
		return "bytes("+length+")="+new String(seq, start, length==0?seq.length:length).trim();
	}
}
