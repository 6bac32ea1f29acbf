/*
 * Console debugger that pauses template rendering, shows the nearby source and the stack, then
 * reads commands through Prompt. Empty input resumes, and so does any '#' command after it sets
 * bpFilter. bpFilter picks which later breakpoints stop. '##x' stops only on the breakpoint named
 * '#x', and '#' stops only on names that start with '#'. '#text' stops once, on the first name
 * that starts with text. '#N' stops only from main line N on. breakEnvironment runs the same
 * command loop without a source listing. finish clears every filter except '##'.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Prompt;

import freemarker.core.Environment;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DebuggerBreakpointConsole extends DebuggerBreakpoint {
	/**
	 * Set once /exit is confirmed, after which both entry points return at once.
	 */
	boolean exiting = false;
	String bpFilter = "";

	public void breakPoint(String breakName) throws IOException {
		if (exiting)
			return;
		if (bpFilter.startsWith("##")) {
			// With filter '##stop', only a breakpoint named '#stop' gets past this check.
			if (!breakName.equals(bpFilter.substring(1))) {
				System.out.println(" BREAKPOINT " + getStack(breakName) + " skip....filter:" + bpFilter);
				return;
			}
		} else if (bpFilter.equals("#")) {// 명령,변수안멈춤
			if (!breakName.startsWith("#")) {
				System.out.println(" BREAKPOINT " + getStack(breakName) + " skip....filter:" + bpFilter);
				return;
			}
		} else if (bpFilter.startsWith("#") && (Character.isDigit(bpFilter.charAt(1)) == false)) {
			String filter = bpFilter.substring(1);
			// A leading '#' on the breakpoint name is ignored, so filter '#ab' matches both 'abc'
			// and '#abc'.
			String bnm = breakName.startsWith("#") ? breakName.substring(1) : breakName;
			if (!bnm.startsWith(filter)) {
				System.out.println(" BREAKPOINT " + getStack(breakName) + " skip..line..filter:" + bpFilter);
				return;
			} else {
				bpFilter = ""; // 한번만 멈춤.
			}
		}

		Environment env = Environment.getCurrentEnvironment();

		if (env == null) {
			System.out.println("Template Runtime Env is null ");
			return;
		}

		baos.reset();
		env.outputInstructionStack(pw);

		String tok = new String(baos.toByteArray());
		tok = tok.replace("Failed at", "Debugger Stopped at ").trim();
		// An empty instruction stack means rendering has ended, so nothing is listed.
		if (tok.startsWith("(The stack was empty)")) {
			System.out.print("디버거 종료.\n\n");
			return;
		}
		// main template
		if (bpFilter.length() > 1 && Character.isDigit(bpFilter.charAt(1))) {
			int bpLine = Integer.parseInt(bpFilter.substring(1).trim());
			// Takes the last 'at line' entry in the dump. With filter '#120', stops happen only
			// where that line is 120 or more.
			int maini = tok.lastIndexOf("at line");
			int mainc = tok.indexOf(",", maini);
			int mainline = Integer.parseInt(tok.substring(maini + 7, mainc).trim());
			if (mainline < bpLine) {
				System.out.println("\n>>>>>>>>>>>>>>>> FILTER[" + bpFilter + "] skip.... "
						+ env.getMainTemplate().getName() + ":" + mainline);
				return;
			}
		}
		int iline = tok.indexOf("at line");
		int icomma = tok.indexOf(",", iline);
		int line = Integer.parseInt(tok.substring(iline + 7, icomma).trim());
		int icol = tok.indexOf("column");
		int iend = tok.indexOf("]", icol);
		int col = Integer.parseInt(tok.substring(icol + 6, iend).trim());
		int sline = line - 10 > 0 ? line - 10 : 1;
		String src = env.getCurrentTemplate().getSource(1, sline, line > 1 ? -1 : col, line);

		File ft = new File(env.getCurrentTemplate().getName());
		String[] srclines = src.split("\\r*\\n");
		System.out.println("\n\n\n-- " + ft.getName() + " : " + line + ", 중단점[" + breakName
				+ "] -----------------");
		for (int i = 0; i < srclines.length; i++) {
			System.out.println(">" + (sline + i) + ":" + (srclines[i]));
		}
		System.out.println(tok);
		bBreaked = true;
		try {

			for (;;) {
				String guide = "------------------------------------\n"
						+ "변수명,변수번호 입력(변수명은 a.b[2].c 형태도 가능).\n"
						+ "#,#중단점,##중단점 입력.#* 중단점 해제\n"
						+ "명령 /exit:프로그램종료,/:변수명출력,//:변수값모두출력. 엔터(계속)? ";
				String cmd = Prompt.input(guide);
				if (cmd.equals(""))
					break;
				// '#*' has to be checked before '#', because it also starts with '#' and would
				// otherwise be stored as a filter.
				if (cmd.startsWith("#*")) {
					bpFilter = "";
					break;
				}
				if (cmd.startsWith("#")) {
					bpFilter = cmd;
					break;
				} else if (cmd.equals("/exit")) {
					String yn = Prompt.input("프로그램을 종료하시겠습니까?[y|n] ");
					if (yn.toUpperCase().equals("Y")) {
						exiting = true;
						Thread.currentThread().interrupt();
						System.exit(0);
						break;
					}
				} else if (cmd.startsWith("/")) {
					try {
						// The names are sorted, so the numbers printed by '/' and '//' match the
						// numbers a digit command accepts.
						Set vars = env.getKnownVariableNames();
						List vlist = new ArrayList(vars);
						Collections.sort(vlist);

						Iterator<String> itr = vlist.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String n = itr.next();
							Object v = env.getVariable(n);
							if (cmd.equals("/")) {
								System.out.println(
										++i + " VAR[" + n + "]" + "\t\t" + ((v != null) ? v.getClass().getName()
												: "null"));
							} else {
								System.out.println(++i + " VAR[" + n + "]" + "\t\t" + v + "\t"
										+ ((v != null) ? v.getClass().getName() : "null"));
							}
						}
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				} else if (Character.isDigit(cmd.charAt(0))) {
					// Input such as '3x' makes parseInt throw. The outer catch then ends the
					// pause, and rendering continues.
					int pi = Integer.parseInt(cmd);
					try {
						Set vars = env.getKnownVariableNames();
						List vlist = new ArrayList(vars);
						Collections.sort(vlist);

						Iterator<String> itr = vlist.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String n = itr.next();
							Object v = env.getVariable(n);
							if (pi == (++i)) {
								printValue(n, v);
								break;
							}
						}
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				} else { // variable , string?
					try {
						// Any other input is looked up as a path such as a.b[2].c. A null result
						// only prints a notice and prompts again.
						Object v = lookup(env, cmd);
						if (v == null) {
							System.out.println("VAR[" + cmd + "]=notfound or null");
							continue;
						}
						printValue(cmd, v);
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Reset on every way out, exceptions included, so breaked() is false once rendering
			// resumes.
			bBreaked = false;
		}
	}
	@Override
	public void breakEnvironment(Environment env) throws IOException {
		if (exiting)
			return;
		if (env == null) {
			System.out.println("Template Runtime Env is null ");
			return;
		}
		// The loop works on the environment passed in. A '#' command here only sets the filter for
		// later breakPoint calls.
		bBreaked = true;
		try {
			for (;;) {
				String guide = "-----------------breakEnvironment-------------------\n"
						+ "변수명,변수번호 입력(변수명은 a.b[2].c 형태도 가능).\n"
						+ "#,#중단점,##중단점 입력.#* 중단점 해제\n"
						+ "명령 /exit:프로그램종료,/:변수명출력,//:변수값모두출력. 엔터(계속)? ";
				String cmd = Prompt.input(guide);
				if (cmd.equals(""))
					break;
				if (cmd.startsWith("#*")) {
					bpFilter = "";
					break;
				} else if (cmd.startsWith("#")) {
					bpFilter = cmd;
					break;
				} else if (cmd.equals("/exit")) {
					String yn = Prompt.input("프로그램을 종료하시겠습니까?[y|n] ");
					if (yn.toUpperCase().equals("Y")) {
						exiting = true;
						Thread.currentThread().interrupt();
						System.exit(0);
						break;
					}
				} else if (cmd.startsWith("/")) {
					try {
						Set vars = env.getKnownVariableNames();
						List vlist = new ArrayList(vars);
						Collections.sort(vlist);

						Iterator<String> itr = vlist.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String n = itr.next();
							Object v = env.getVariable(n);
							if (cmd.equals("/")) {
								System.out.println(++i + " VAR[" + n + "]"
										+ "\t\t"
										+ ((v != null) ? v.getClass().getName()	: "null"));
							} else {
								System.out.println(++i + " VAR[" + n + "]"
										+ "\t\t"
										+ v + "\t"
										+ ((v != null) ? v.getClass().getName()	: "null"));
							}
						}
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				} else if (Character.isDigit(cmd.charAt(0))) {
					int pi = Integer.parseInt(cmd);
					try {
						Set vars = env.getKnownVariableNames();
						List vlist = new ArrayList(vars);
						Collections.sort(vlist);

						Iterator<String> itr = vlist.iterator();
						int i = 0;
						while (itr.hasNext()) {
							String n = itr.next();
							Object v = env.getVariable(n);
							if (pi == (++i)) {
								printValue(n, v);
								break;
							}
						}
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				} else { // variable , string?
					try {
						Object v = lookup(env, cmd);
						if (v == null) {
							System.out.println("VAR[" + cmd + "]=notfound or null");
							continue;
						}
						printValue(cmd, v);
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
				}
			}
			String guide = "-----------------breakEnvironment:end-------------------";
			System.out.println(guide);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			bBreaked = false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	protected void finish() {
		// a "##" filter stays active across runs
		if (!bpFilter.startsWith("##")) {
			bpFilter = "";
		}
	}
}
