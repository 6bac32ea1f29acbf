package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Template method that lists files under a base directory as "path,size,modified" entries.
 * Matching directories and any grep or replace lines are inserted in walk order.
 */
class MethodFileList implements TemplateMethodModelEx
{
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		if (args.size() < 1) throw new TemplateModelException("filelist needs 1+paramerter(s)(string basepath[,pattern,grep,replace])");
		// 파일명들 넣을 List 객체
		List<String> fileList = new ArrayList<String>();
		// 최상위 디렉토리 File 객체 생성.
		File basePath = new File(args.get(0).toString());
		// 처리할 파일 패턴
		String[] patterns = args.size() > 1 ? args.get(1).toString().split(",") : ".*\\.sql,.*\\.properties,.*\\.ftl,.*\\.sh".split(",");
		// 파일 내에서 찾을 단어
		String grepWord = args.size() > 2 ? args.get(2).toString() : null;
		// replace할 단어. 찾은 단어를 이 단어로 바꿔준다.
		String replaceWord = args.size() > 3 ? args.get(3).toString() : null;		
		// 파일 리스트 구하기
		try
		{
			// 최상위 디렉토리가 존재할 경우 루프실행.
			if (basePath.exists())
				listFile(basePath, patterns, fileList, grepWord, replaceWord);
		}
		catch (Exception e)
		{
			// 예외는 무시하고 지금까지 구한 목록을 돌려준다.
		}
		// Any exception during the walk is swallowed, so a partial list may be returned. A base
		// path that does not exist yields an empty list.
		return fileList;
	}

	/** 
	 * 파일 리스트 구하기 > 하위 디렉토리도 조사함.
	 * (재귀호출)
	 *
	 * @param basePath		조사할 디렉토리
	 * @param patterns		파일 경로 정규식 목록
	 * @param fileList		결과 목록
	 * @param grepWord		찾을 단어
	 * @param replaceWord	바꿀 단어
	 */
	private void listFile(File basePath, String[] patterns, List<String> fileList, String grepWord, String replaceWord)
	{
		// 하위파일 목록 구하기
		File[] files = basePath.listFiles();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<File> dirList = new ArrayList<File>();
		// 파일목록에서 File명 구하기
		for (File file : files)
		{
			// 파일이면 패턴 검사, 디렉토리면 나중에 재귀적 방법으로 다시 탐색
			if (file.isFile())
			{
				// Patterns go through String.matches against the whole absolute path, so a pattern
				// needs a leading ".*" to match by extension.
				String name = file.getAbsolutePath();
				for (String pat : patterns)
				{
					if (name.matches(pat.trim()))
					{
						// pos marks where this file's entry goes, so it lands before any grep
						// lines that grepFile appends for it.
						int pos = fileList.size();
						if (grepWord != null && !grepWord.equals(""))
						{
							grepFile(file, fileList, grepWord, replaceWord);
							// With a grep word, the file is listed only if grepFile added a line,
							// and the ":error" line for an oversized replace target counts.
							if (pos != fileList.size()) fileList.add(pos, name + "," + file.length() + "," + sdf.format(new Date(file.lastModified())));
							break;
						}
						fileList.add(pos, name + "," + file.length() + "," + sdf.format(new Date(file.lastModified())));
						// The first matching pattern wins, so a file is listed once even if
						// several patterns match.
						break;
					}
				}
			}
			else if (file.isDirectory())
			{
				dirList.add(file);
			}
		}
		// Subdirectories are walked after every file of this directory, so a directory's files
		// come before its subdirectories.
		for (File file : dirList)
		{
			// The DIR entry is inserted at pos after recursion, so it sits ahead of the entries
			// its subtree produced.
			int pos = fileList.size();
			listFile(file, patterns, fileList, grepWord, replaceWord);
			// 해당 디렉토리가 포함된 것이 존재할 경우에만 디렉토리를 포함
			if (pos < fileList.size())
				fileList.add(pos, file.getAbsolutePath() + ",DIR," + sdf.format(new Date(file.lastModified())));
		}
	}
	
	/**
	 * 지정한 파일에서 단어를 찾아서 lines에 찾은 줄번호:컨텐츠 를 넣어준다.
	 * replaceWord가 있으면 해당 라인의 단어를 변경해서 넣고, 실제 파일 내용도 replace해서 저장한다.
	 *
	 * @param file
	 * @param lines
	 * @param grepWord
	 * @param replaceWord
	 */
	private void grepFile(File file, List<String> lines, String grepWord, String replaceWord)
	{
		InputStream fis = null;
		try
		{
			// 100K 바이트 이상은 replace로 변경 못하게.
			if (replaceWord != null && file.length() > 102400)
			{
				lines.add(":error,0," + "CANNOT replace a file over 100K bytes");
				return;
			}
			fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			int linenum = 1;
			int matched = 0;
			boolean replaced = false;
			// 10000줄 까지만 검색, 파일당 최대 100개까지만.
			while ((line = br.readLine()) != null && linenum < 10000 && matched < 100)
			{
				if (line.indexOf(grepWord) >= 0)
				{
					matched++;
					if (replaceWord != null)
					{
						lines.add(":replace," + linenum + "," + line.replace(grepWord, replaceWord));
						replaced = true;
					}
					else lines.add(":grep," + linenum + "," + line);
				}
				linenum++;
			}
			br.close();
			isr.close();
			fis.close();
			// The rewrite replaces every occurrence in the file, including ones past the
			// 10000-line or 100-match scan limits.
			if (replaced)
			{
				fis = new FileInputStream(file);
				byte[] bs = new byte[fis.available()];
				fis.read(bs);
				fis.close();
				String src = new String(bs);
				String rep = src.replace(grepWord, replaceWord);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(rep.getBytes());
				fos.close();
			}
			// Cleared so the finally block only closes a stream that an exception left open.
			fis = null;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
	}
}
