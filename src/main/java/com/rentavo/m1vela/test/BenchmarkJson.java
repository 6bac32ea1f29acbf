/*
 * Times four JSON parsers (DSL-JSON in two variants, Gson, Jackson and json-simple) on the same
 * input files. main runs every parser over each of three files in a fixed order with one shared
 * iteration count. Each timing method reads its file once, decodes the bytes as EUC-KR, parses the
 * result max times into a map, and prints progress, elapsed milliseconds and parses per second.
 * Only the parse loop sits between the two clock readings, so file reading and decoding are not
 * timed.
 */
package com.rentavo.m1vela.test;

import com.dslplatform.json.DslJson;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONValue;

public class BenchmarkJson {
	/**
	 * The same max is used for every run, so the tps figures printed for one file can be compared
	 * across parsers.
	 */
	public static void main(String[] args) throws IOException {
		long max = 100000;	// 1M = 10^6, 100M=10^8
		String path = "/Users/devuser/git/xweb/webapp/m1ide/test-cases/501.agent.RCS.KT/kt.rcs.tcase.mdoc";
		dsl(path, max);
		dslString(path, max);
		gson(path, max);
		jackson(path, max);
		simple(path, max);
		
		path = "/Users/devuser/git/xweb/webapp/xweb/pages/speed.dbx.mdoc";
		dsl(path, max);
		dslString(path, max);
		gson(path, max);
		jackson(path, max);
		simple(path, max);
		
		path = "/Users/devuser/git/xweb/webapp/m1tree/samples/docs/sample.mdoc";
		dsl(path, max);
		dslString(path, max);
		gson(path, max);
		jackson(path, max);
		simple(path, max);
		
	}

	public static void dsl(String path, long max) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] jdata = new byte[fis.available()];
		fis.read(jdata);
		String euckr = new String(jdata, "EUC-KR");
		// The UTF-8 re-encoding happens once, before the clock starts, so this variant times only
		// DSL-JSON's byte-array parsing.
		byte[] u8 = euckr.getBytes("UTF-8");
		DslJson<Object> json = new DslJson<Object>();
		long t0 = System.currentTimeMillis();
		for (long i=1; i<=max; i++) {
			Map obj = json.deserialize(Map.class, u8, u8.length);
			// With max = 100000 this prints ten progress lines, at 10000, 20000 and so on up to
			// 100000; the println calls fall inside the timed loop.
			if (i % 10000 == 0)  System.out.println(i + " pass...");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Dsl json: " + path + " " + jdata.length + " bytes ");
		// Throughput is max * 1000 / elapsed ms; for example, 100000 parses in 2000 ms prints
		// tps=50000.0. The float multiply keeps the fraction.
		System.out.println(max + " parses elapsed " + (t2-t0) + "ms tps=" + max*1000.0f/(t2-t0) );
	}

	public static void dslString(String path, long max) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] jdata = new byte[fis.available()];
		fis.read(jdata);
		String euckr = new String(jdata, "EUC-KR");
		
		
		DslJson<Object> json = new DslJson<Object>();
		long t0 = System.currentTimeMillis();
		for (long i=1; i<=max; i++) {
			// Unlike dsl, the String-to-UTF-8 conversion runs inside the timed loop, so this
			// figure measures encoding plus parsing on every pass.
			byte[] u8 = euckr.getBytes("UTF-8");
			Map obj = json.deserialize(Map.class, u8, u8.length);
			if (i % 10000 == 0)  System.out.println(i + " pass...");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Dsl String: " + path + " " + jdata.length + " bytes ");
		System.out.println(max + " parses elapsed " + (t2-t0) + "ms tps=" + max*1000.0f/(t2-t0) );
	}

	public static void gson(String path, long max) throws IOException {
		Gson gson = new Gson();
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] jdata = new byte[fis.available()];
		fis.read(jdata);
		String euckr = new String(jdata, "EUC-KR");

		long t0 = System.currentTimeMillis();
		for (long i=1; i<=max; i++) {
			// Gson parses the decoded String directly, so no byte conversion is part of the
			// measured work.
			Map obj = gson.fromJson(euckr, Map.class);
			if (i % 10000 == 0)  System.out.println(i + " pass...");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Gson: " + path + " " + jdata.length + " bytes ");
		System.out.println(max + " parses elapsed " + (t2-t0) + "ms tps=" + max*1000.0f/(t2-t0) );
	}

	public static void simple(String path, long max) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] jdata = new byte[fis.available()];
		fis.read(jdata);
		String euckr = new String(jdata, "EUC-KR");

		long t0 = System.currentTimeMillis();
		for (long i=1; i<=max; i++) {
			Object o = JSONValue.parse(euckr);
			// The cast succeeds only when the top-level JSON value is an object; for a top-level
			// array json-simple returns a list type and the cast throws ClassCastException.
			Map obj = (Map) o;
			if (i % 10000 == 0)  System.out.println(i + " pass...");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Simple json: " + path + " " + jdata.length + " bytes ");
		System.out.println(max + " parses elapsed " + (t2-t0) + "ms tps=" + max*1000.0f/(t2-t0) );
	}

	public static void jackson(String path, long max) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] jdata = new byte[fis.available()];
		fis.read(jdata);
		String euckr = new String(jdata, "EUC-KR");

		ObjectMapper mapper = new ObjectMapper();
		// The TypeReference<Object> lets Jackson choose maps, lists, strings or numbers for
		// whatever the top-level value is, and it is built once outside the timed loop.
		TypeReference<Object> typeref = new TypeReference<Object>(){};
		long t0 = System.currentTimeMillis();
		for (long i=1; i<=max; i++) {
			Object o = mapper.readValue(euckr, typeref);
			if (i % 10000 == 0)  System.out.println(i + " pass...");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("Jackson json: " + path + " " + jdata.length + " bytes ");
		System.out.println(max + " parses elapsed " + (t2-t0) + "ms tps=" + max*1000.0f/(t2-t0) );
	}
}
