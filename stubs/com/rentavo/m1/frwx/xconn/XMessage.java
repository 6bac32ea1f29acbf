// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.XMessage (not available): one record on its way through
// the router, source -> mapper -> target. The mapper fills mapped/selectKey/specifiedTarget/msgType/errCode
// (-9 = rejected, -10 = retry later); the router sets selectKeyIndex, which targets write as the record type.
package com.rentavo.m1.frwx.xconn;

import com.syrinex.m1.msggen.MappingResult;

public class XMessage {
	public byte[] src = null;
	public int srcStart = 0;
	public int srcLength = 0;
	public String srcQ = "";
	public byte[] mapped = null;
	public int mapStart = 0;
	public int mapLength = 0;
	public int errCode = 0;
	public int msgType = 0;			// 0=SM 1=LM 2=MM 3=UL 5=PM
	public String selectKey = "";
	public String selectKey2nd = "";
	public int selectKeyIndex = 0;
	public String specifiedTarget = "";
	public Object targetSelector = null;
	public MappingResult mmResult = null;
}
