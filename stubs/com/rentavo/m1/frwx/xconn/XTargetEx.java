// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.XTargetEx (not available): what the router asks a target
// about a key before choosing it: may it take the key, is it a primary target, and its share among the primaries.
package com.rentavo.m1.frwx.xconn;

public interface XTargetEx {

	boolean acceptable(int keyIndex);

	boolean primary(int keyIndex);

	long primaryRatio(int keyIndex);
}
