/*
 * Holds the directories a scan uses: input, processing and done, plus optional error and undone
 * directories that stay null when not given.
 */
package com.rentavo.m1vela.csv;

import java.io.File;

class ScanDirectory
{
	ScanDirectory(File file_input_dir, File file_process_dir, File file_done_dir, File file_error_dir, File file_undone_dir)
	{
		this.file_input_dir = new File(file_input_dir.getPath());
		this.file_process_dir = new File(file_process_dir.getPath());
		this.file_done_dir = new File(file_done_dir.getPath());

		// Input, processing and done must be non-null because their paths are read unchecked; only
		// error and undone may be null.
		if(file_error_dir!=null)
			this.file_error_dir = new File(file_error_dir.getPath());
		if(file_undone_dir!=null)
			this.file_undone_dir = new File(file_undone_dir.getPath());
	}
	
	ScanDirectory(String input_dir, String process_dir, String done_dir, String error_dir, String undone_dir)
	{
		this.file_input_dir = new File(input_dir);
		this.file_process_dir = new File(process_dir);
		this.file_done_dir = new File(done_dir);

		// A null or blank string leaves the error or undone directory null.
		if(error_dir!=null && !error_dir.trim().equals(""))
			this.file_error_dir = new File(error_dir);
		if(undone_dir!=null && !undone_dir.trim().equals(""))
			this.file_undone_dir = new File(undone_dir);
	}

	/**
	 * Shows only the input, processing and done paths, as absolute paths.
	 */
	public String toString()
	{
		String v="ScanDirectory=input:"+ (file_input_dir==null?"": file_input_dir.getAbsolutePath());
		v+= ",process:"+(file_process_dir==null?"":file_process_dir.getAbsolutePath());
		v+= ",done:"+(file_done_dir==null?"":file_done_dir.getAbsolutePath());
		return v;
	}
	
	File file_input_dir=null;
	File file_process_dir=null;
	File file_done_dir=null;
	File file_undone_dir=null;
	File file_error_dir=null;
}
