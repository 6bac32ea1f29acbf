package com.rentavo.m1vela.ffd;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FFDefinitionTest {

	static final String ORDER = "ORDR000042" + "02" + "A0101B0202" + "C0303D0404" + "END";

	@SuppressWarnings("unchecked")
	@Test
	public void loadInstantiateFlattenRoundTrip() {
		FFDefinition defs = new FFDefinition();
		assertEquals(0, defs.load("home/config/ffd/sample.ffd"));
		defs.resolve();
		assertNotNull("#include header", defs.get("HEADER"));
		FFMessage msg = (FFMessage) defs.get("ORDER");

		byte[] dat = ORDER.getBytes();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		assertEquals(35, msg.instantiate(dat, 0, dat.length, map));
		assertEquals("ORDR", ((Map<String, Object>) map.get("HDR")).get("TRNCD"));
		assertEquals(42L, ((Map<String, Object>) map.get("HDR")).get("SEQNO"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("ITEMS");
		assertEquals(2, items.size());
		assertEquals("B02", items.get(1).get("CODE"));
		assertEquals(2L, items.get(1).get("QTY"));
		assertEquals("D04", ((List<Map<String, Object>>) map.get("TAGS")).get(1).get("CODE"));
		assertEquals("END", map.get("MEMO"));

		byte[] out = new byte[dat.length];
		msg.flatten(map, out, 0, out.length);
		assertEquals(ORDER, new String(out));
	}

	@Test
	public void unknownReferenceIsLeftUnresolved() {
		FFDefinition defs = new FFDefinition();
		defs.loadText(null, "M message(*) {\n\tA char(2),\n\tX NOSUCH(1),\n}\n");
		defs.resolve();
		assertTrue(defs.toString().contains("[NOSUCH] NOT FOUND"));
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		defs.get("M").instantiate("ABCD".getBytes(), 0, 4, map);
		assertEquals("AB", map.get("A"));
		assertFalse(map.containsKey("X"));
	}

	// + 반복은 데이터가 끝날 때까지: 끝에 꼭 맞는 마지막 레코드도 읽고 쓴다
	@Test
	public void plusRepeatReadsToTheEndOfTheData() {
		FFDefinition defs = new FFDefinition();
		defs.loadText(null, "LINE message(*) {\n\tTEXT char(5),\n}\nDOC message(*) {\n\tHDR char(2),\n\tLINES LINE(+),\n}\n");
		defs.resolve();
		byte[] dat = "H:ONE1 TWO2 SIX3 ".getBytes();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		defs.get("DOC").instantiate(dat, 0, dat.length, map);
		assertEquals(3, ((List<?>) map.get("LINES")).size());
		byte[] out = new byte[dat.length];
		defs.get("DOC").flatten(map, out, 0, out.length);
		assertEquals(new String(dat), new String(out));
	}

	@Test(expected = NumberFormatException.class)
	public void badSizeIsRejected() {
		new FFDefinition().loadText(null, "M message(*) {\n\tA char(2x),\n}\n");
	}
}
