// Stand-in for Aspose.BarCode's com.aspose.barcode.Caption (commercial, not available): caption text of a barcode.
package com.aspose.barcode;

public class Caption {
	String text;

	public Caption(String text) {
		this.text = text;
	}
}
