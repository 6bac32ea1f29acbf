// Stand-in for the M1 platform's com.rentavo.m1.frwx.xconn.mmapper.CBZEAIBaseMapper (not available): base of the
// router's message mappers, plus Router, the router loop M1 runs as a task (TaskManager "<tag>:<this class>$Router"):
// read a record from the IPC channels "sources", mapMessage() it with the mapper class "mapper" (initialize(<tag>)),
// choose a target among "targets" (class "targetClass") by specifiedTarget, acceptable/primary and ratio for the key
// (selectKey's place in "selectKeys", 1..n; 0 = none), write and commit it there, then copy it to every "logTargets"
// (class "logTargetClass"). A rejected record (errCode -9) goes to the log targets only; errCode -10 or no writable
// target rolls the record back for a later retry. Settings: "<this class>$Router[<tag>].<key>" in m1.properties.
// A record read from one of the IPC channels "recallSources" (read too), when the mapper is an XMessageRecaller that
// hasImplemented(), goes instead through mapRecallMessage(<channel>, record) (mapped preset to the record) and only to
// the targets of mapTargets() (all when none); a false return rolls it back like no target.
package com.rentavo.m1.frwx.xconn.mmapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XMessageRecaller;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.XTargetEx;
import com.rentavo.m1.frwx.xconn.target.IPCMultiSource;
import com.rentavo.m1.frwx.xconn.target.IPCTarget;
import com.syrinex.m1.msggen.MappingResult;

public abstract class CBZEAIBaseMapper {
	static final int MAX_KEYS = 100000;
	protected Log log = LogFactory.getLog(getClass());
	protected XMessage mMsgNow = null;
	Map<String, Boolean> legacyKeys = new LinkedHashMap<String, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
			return size() > MAX_KEYS;
		}
	};

	public CBZEAIBaseMapper() {
	}

	public boolean initialize(String configTag) {
		legacyKeys.clear();
		return true;
	}

	public abstract boolean mapMessage(XMessage xmsg);

	// 최근 MAX_KEYS 건 안에 이미 본 키면 true
	protected boolean isDupLegacyKey(String key) {
		return legacyKeys.put(key, Boolean.TRUE) != null;
	}

	public static class Router extends AbstractTask {
		CBZEAIBaseMapper mapper;
		IPCMultiSource source;
		List<String> keys, recalls;
		List<XTarget> targets = new ArrayList<XTarget>(), logTargets = new ArrayList<XTarget>();
		byte[] buf = new byte[64 * 1024];

		public Router(String configTag) {
			super(configTag);
		}

		public void init() {
			try {
				mapper = (CBZEAIBaseMapper) Class.forName(getProperty("mapper", "")).getDeclaredConstructor().newInstance();
				openTargets(targets, getProperty("targets", ""), getProperty("targetClass", IPCTarget.class.getName()));
				openTargets(logTargets, getProperty("logTargets", ""), getProperty("logTargetClass", IPCTarget.class.getName()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("router setup " + getConfigTag(), e);
			}
			if (!mapper.initialize(getConfigTag()))
				throw new IllegalStateException("mapper initialize failed " + getConfigTag());
			String rs = getProperty("recallSources", "");
			recalls = Arrays.asList(rs.split(","));
			source = new IPCMultiSource((getProperty("sources", "") + "," + rs).replaceAll("^,|,$", "").split(","));
			keys = Arrays.asList(getProperty("selectKeys", "").split(","));
		}

		void openTargets(List<XTarget> l, String names, String cls) throws ReflectiveOperationException {
			for (String nm : names.split(",")) {
				if (nm.trim().equals(""))
					continue;
				XTarget t = (XTarget) Class.forName(cls).getDeclaredConstructor().newInstance();
				t.init(nm.trim());
				t.open(t.getTimeout());
				l.add(t);
			}
		}

		public int doTask() {
			int n = source.readMark((int) Math.max(waitOnNoData, 1));
			if (n <= 0)
				return n;
			XMessage x = new XMessage();
			x.srcLength = source.readMarked(buf, 0, buf.length);
			x.src = Arrays.copyOf(buf, x.srcLength);
			x.srcQ = source.getName();
			x.mmResult = new MappingResult();
			boolean recall = recalls.contains(x.srcQ) && mapper instanceof XMessageRecaller
					&& ((XMessageRecaller) mapper).hasImplemented();
			if (recall) {
				x.mapped = x.src;
				x.mapLength = x.srcLength;
			}
			boolean mapped = recall ? ((XMessageRecaller) mapper).mapRecallMessage(x.srcQ, x) : mapper.mapMessage(x);
			if (x.errCode == -10 || (recall && !mapped)) {
				source.readRollback();
				return -302;
			}
			if (mapped) {
				int k = keyIndex(x.selectKey);
				x.selectKeyIndex = (k == 0) ? keyIndex(x.selectKey2nd) : k;
				String[] only = recall ? ((XMessageRecaller) mapper).mapTargets() : null;
				XTarget t = select(x, (only == null || only.length == 0) ? null : Arrays.asList(only));
				int r = (t == null) ? -1 : t.writeMark(x, t.getTimeout());
				if (r < 0) {
					WARN("no target took " + x.selectKey + " r=" + r);
					if (t != null)
						t.writeRollback();
					source.readRollback();
					return -302;
				}
				t.writeCommit();
				t.setCounter(x.selectKeyIndex, t.getCounter(x.selectKeyIndex) + 1);
			} else
				WARN("rejected errCode=" + x.errCode + " from " + x.srcQ);
			for (XTarget lt : logTargets)
				lt.writeOne(x, lt.getTimeout());
			source.readCommit();
			return 1;
		}

		int keyIndex(String key) {
			return key.equals("") ? 0 : keys.indexOf(key) + 1;
		}

		// 지정 타겟, 아니면 받을 수 있는 타겟 중 primary 우선, 비율 대비 건수가 적은 곳 (only: 회수 레코드가 갈 수 있는 타겟)
		XTarget select(XMessage x, List<String> only) {
			int k = x.selectKeyIndex;
			XTarget best = null;
			boolean bestPrimary = false;
			double bestLoad = 0;
			for (XTarget t : targets) {
				if (only != null && !only.contains(t.getName()))
					continue;
				XTargetEx tx = (t instanceof XTargetEx) ? (XTargetEx) t : null;
				if (!x.specifiedTarget.equals("")) {
					if (x.specifiedTarget.equals(t.getName()) && t.writable(x.mapped))
						return t;
					continue;
				}
				if (!(tx != null ? tx.acceptable(k) : t.getRatio(k) >= 0) || !t.writable(x.mapped))
					continue;
				boolean primary = (tx != null) ? tx.primary(k) : t.getRatio(k) > 0;
				long ratio = (tx != null) ? tx.primaryRatio(k) : t.getRatio(k);
				double load = (t.getCounter(k) + 1.0) / Math.max(ratio, 1);
				if (best == null || (primary && !bestPrimary) || (primary == bestPrimary && load < bestLoad)) {
					best = t;
					bestPrimary = primary;
					bestLoad = load;
				}
			}
			return best;
		}

		public int idle(long t) {
			return 0;
		}

		public void close() {
			for (XTarget t : targets)
				t.close();
			for (XTarget t : logTargets)
				t.close();
		}
	}
}
