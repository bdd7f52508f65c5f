/*
 * Gathers per-process CPU and memory figures from the shell `top` command, or from `vmstat` on API
 * 24+, and returns the app processes as a delimited table. getProcessTable drives the work:
 * refresh leads to refreshUsage, which clears state and fills the processes map (keyed by process
 * name) through one of the collectors. updateImportance then ranks the map entries from
 * ActivityManager, and the entries are copied into sortedProcesses, optionally sorted by name, and
 * written out. The processes map and the userUsage/systemUsage fields are instance state that
 * every call overwrites, and nothing here synchronizes access to them.
 */
package com.lanravex.android.arc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import com.lanravex.android.arc.template.Output;
import com.lanravex.android.arc.template.TemplateWriter;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProcessMonitor {
	private final static Logger logger = Logger.getLogger(ProcessMonitor.class);

	private static DecimalFormat decimalFormat = new DecimalFormat("####.##");

	/**
	 * Must be non-null: init dereferences it, and every ProcessInfo uses it for label lookups and
	 * memory formatting.
	 */
	Context context;

	ActivityManager activityManager;
	PackageManager packageManager;

	/**
	 * A LinkedHashMap keeps rows in the order top printed them, so output for any sortBy other
	 * than 104 follows top's own sort.
	 */
	Map<String, ProcessInfo> processes;
	/**
	 * Snapshot built by getProcessTable; clearProcesses empties it and sets it back to null.
	 */
	List<ProcessInfo> sortedProcesses;

	/**
	 * In both top paths this is the system percentage minus top's own CPU, clamped at 0; on the
	 * vmstat path it is user plus system.
	 */
	int systemUsage;
	int userUsage;

	/**
	 * One parsed row of top output; numeric fields stay 0 and strings stay null when the row
	 * matches no known column layout.
	 */
	private class ProcessInfo {
		String line;
		String processName;
		/**
		 * 1 selects the `top -n 1` layouts; any other value selects the `top -b` layout.
		 */
		int lineFormat;

		int pid;
		int ppid;
		int priority;

		int cpuUsage;
		int virtualMemory;
		int residentMemory;

		String user;
		String state;
		String status;

		String label;

		boolean isApp;
		int importance;

		public ProcessInfo(String line) {
			this(line, 1);
		}

		public ProcessInfo(String line, int lineFormat) {
			this(null, line, lineFormat);
		}

		public ProcessInfo(String procName, String line) {
			this(procName, line, 1);
		}

		/**
		 * Parsing runs inside the constructor and reads the outer packageManager and context, so
		 * the outer init must already have run.
		 */
		public ProcessInfo(String procName, String line, int lineFormat) {
			this.processName = procName;
			this.line = line;
			this.lineFormat = lineFormat;

			parseLine();
		}

		/**
		 * Callers prefix the line with a counter and a space, so elements[0] is that counter and
		 * real columns start at index 1. The prefix also means top's leading spaces never produce
		 * an empty first token. For example, "4  1234 1 3% S ..." gives pid 1234.
		 */
		private void parseLine() {
			if (line != null) {
				String[] elements = line.split("\\s+");

				if (lineFormat == 1) {
					if (elements.length == 10) {

						pid = StringUtils.parseIntOrZero(elements[1]);
						ppid = StringUtils.parseIntOrZero(elements[2]);

						cpuUsage = parseNumber(elements[3], "%");

						state = elements[4];
						priority = StringUtils.parseIntOrZero(elements[5]);

						// parseNumber drops the unit and truncates, and the result is scaled to
						// bytes, e.g. "2048K" becomes 2048 * 1024 = 2097152.
						virtualMemory = parseNumber(elements[6], "k") * 1024;
						residentMemory = parseNumber(elements[7], "k") * 1024;

						user = elements[8];
						processName = elements[9];

						label = processName;
					} else if (elements.length >= 11) {
						// Android 7.0 이상에서 필드가 12개인 형식
						if (Build.VERSION.SDK_INT >= 24 && elements.length == 12) {
							
							// In this 12-token layout the user comes from column 2 and ppid is
							// never set, so it stays 0.
							pid = StringUtils.parseIntOrZero(elements[1]);
							cpuUsage = parseNumber(elements[5], "%");
							state = elements[6];
							priority = StringUtils.parseIntOrZero(elements[7]);
							virtualMemory = parseNumber(elements[8], "k") * 1024;
							residentMemory = parseNumber(elements[9], "k") * 1024;
							
							status = elements[10];
							user = elements[2];
							processName = elements[11];
							label = processName;
							
							logger.debug(toString());
						} else {
						
							// Covers 11 tokens, and also 12 or more tokens below API 24; here a
							// status column sits between resident memory and the user.
							pid = StringUtils.parseIntOrZero(elements[1]);
							ppid = StringUtils.parseIntOrZero(elements[2]);

							cpuUsage = parseNumber(elements[3], "%");

							state = elements[4];
							priority = StringUtils.parseIntOrZero(elements[5]);

							virtualMemory = parseNumber(elements[6], "k") * 1024;
							residentMemory = parseNumber(elements[7], "k") * 1024;

							status = elements[8];
							user = elements[9];
							processName = elements[10];

							label = processName;
						}
					} else {
						// Any other token count leaves every field at its default, so processName
						// stays whatever the constructor received.
						logger.warn("not match line length[" + elements.length + "] line:" + line);
					}
				} else {
					if (elements.length >= 10) {
						pid = StringUtils.parseIntOrZero(elements[1]);
						ppid = StringUtils.parseIntOrZero(elements[2]);

						user = elements[3];
						state = elements[4];

						virtualMemory = parseNumber(elements[5], "k") * 1024;
						residentMemory = parseNumber(elements[6], "k") * 1024;

						cpuUsage = parseNumber(elements[8], "%");
						// The name is the last whitespace token, so a multi-word command line
						// gives only its final word.
						processName = elements[elements.length - 1];

						label = processName;
					}
				}

				// Runs for every non-null line, even one that matched no layout, so a processName
				// passed to the constructor is still looked up.
				loadAppLabel();
			}
		}

		/**
		 * Only a successful lookup replaces the raw name with the application label and sets
		 * isApp. A failure or exception leaves isApp false, and such rows are left out of
		 * getProcessTable's output.
		 */
		private void loadAppLabel() {
			if (processName != null) {
				try {
					ApplicationInfo app = PackageIntents.getApplicationInfo(context, processName);
					if (app != null) {
						label = (app.loadLabel(packageManager)).toString();
						isApp = true;
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Lowercases first, so unit must be given in lowercase; then parses as a double and
		 * truncates, e.g. "12.7%" gives 12. A null, negative or unparsable value returns 0.
		 */
		public int parseNumber(String num, String unit) {
			int val = 0;

			try {
				if (num != null) {
					int i = (int) Double.parseDouble(num.toLowerCase().replace(unit, ""));
					if (i >= 0) {
						val = i;
					}
				}
			} catch (Exception e) {
			}

			return val;
		}

		public String formatMemory(int mem) {
			return Formatter.formatFileSize(context, mem);
		}

		/**
		 * Adds the other row's CPU and resident memory only when the names are equal; pid and
		 * virtual memory stay this row's own. Example: two "com.x" rows at 3% and 5% leave the
		 * newer object showing 8%.
		 */
		public void accumulate(ProcessInfo otherInfo) {
			if (processName != null && processName.equals(otherInfo.processName)) {
				cpuUsage += otherInfo.cpuUsage;
				residentMemory += otherInfo.residentMemory;
			}

		}

		@Override
		public String toString() {
			return String.format("Pid[%s], label[%s] isApp[%b] Cpu[%s] Mem[%s] User[%s] Importance[%d] OriginalName[%s]", pid,
							label, isApp, cpuUsage, formatMemory(residentMemory), user, importance, processName);
		}
	}

	public ProcessMonitor(Context ctx) {
		this.context = ctx;
		init();
	}

	/**
	 * Returns true once the summary line yields a number, even if later rows fail. Example: sortBy
	 * 101, delay 1, maxLine 0 gives the command "top -s vss -n 1 -d 1".
	 */
	private boolean tryTopCommand(int sortBy, int delay, int maxLine) {
		Process process = null;
		boolean result = false;
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();

		try {

			String strCmd = "top %s-n 1 -d " + delay + (maxLine == 0 ? "" : " -m " + maxLine);
			// 100: CPU, 104: 이름순(CPU 기준 조회), 101: VSS, 102: RSS
			if (sortBy == 100 || sortBy == 104) {
				strCmd = String.format(strCmd, "-s cpu ");
			} else if (sortBy == 101) {
				strCmd = String.format(strCmd, "-s vss ");
			} else if (sortBy == 102) {
				strCmd = String.format(strCmd, "-s rss ");
			} else {
				// An unknown sortBy leaves a null command; exec then throws, the outer catch
				// returns false, and refreshUsage falls back to tryPlainTop.
				strCmd = null;
			}

			logger.debug("command:" + strCmd);
			process = Runtime.getRuntime().exec(strCmd);

			in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			int lineCount = 0;

			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");

				// Blank lines are not counted, so lineCount indexes non-blank lines only.
				if (line.length() > 0) {
					if (lineCount == 0) {
						// The first non-blank line is expected to read like "User 5%, System 3%,
						// IOW 0%, IRQ 0%". Stripping the labels, commas and percent signs and
						// collapsing spaces leaves "5 3 0 0", whose first two tokens set the
						// usages. A parse failure aborts the whole run with false.
						line = line.replaceAll(",", "");

						line = line.replaceAll("User", "");
						line = line.replaceAll("System", "");

						line = line.replaceAll("IOW", "");
						line = line.replaceAll("IRQ", "");
						line = line.replaceAll("%", "");

						for (int i = 0; i < 10; i++) {
							line = line.replaceAll("  ", " ");
						}

						line = line.trim();

						String[] lineToken = line.split("\\s+");

						for (int index = 0; index < lineToken.length; index++) {
							if (index == 0) {
								userUsage = Integer.parseInt(lineToken[index]);
								result = true;
							} else if (index == 1) {
								systemUsage = Integer.parseInt(lineToken[index]);
								result = true;
							}
						}

						logger.debug("userUsage:" + userUsage + " systemUsage:" + systemUsage);
					} else {
						if (lineCount >= 3) {

							try {
								ProcessInfo info = new ProcessInfo(lineCount + " " + line);

								String existKey = info.processName;
								if (existKey != null && existKey.length() > 0) {

									// 본 앱 및 top 표시는 누적 처리하지 않고, systemUsage 갯수를 줄여준다.
									if (existKey != null && existKey.contains("com.lanravex.android.arc")) {
										continue;
									} else if (existKey != null && existKey.equals("top")) {
										systemUsage -= info.cpuUsage;
										if (systemUsage < 0) {
											systemUsage = 0;
										}

										continue;
									} else if (processes.containsKey(existKey)) {
										// The newer object takes over the key carrying the summed
										// totals, so the map keeps the latest pid.
										info.accumulate(processes.get(existKey));
										processes.put(existKey, info);
									}
								}

								processes.put(existKey, info);
							} catch (Exception e) {
								logger.debug("", e);
							}
						}
					}
					lineCount++;
				}
			}
			// Waited for once its output is read, so a full pipe cannot stop top before it ends.
			process.waitFor();

		} catch (Exception e) {
			logger.debug("", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		logger.debug("command Strings[" + result + "] == " + sb);

		return result;
	}

	/**
	 * Reads `top -b -n 1`, with the CPU summary on the second non-blank line and rows from the
	 * fifth, parsed with lineFormat 2. It returns true whenever the command runs to the end
	 * without an exception, even if no row was parsed.
	 */
	private boolean tryPlainTop(int sortBy, int delay, int maxLine) {
		Process process = null;
		boolean result = false;
		BufferedReader in = null;

		StringBuffer sb = new StringBuffer();

		try {
			// user@android:/ $ top -b -n 1
			// Tasks: 328 total, 1 running, 327 sleeping, 0 stopped, 0 zombie
			// Mem: 1574328K total, 1539888K used, 34440K free, 53224K buffers
			// Swap: 376828K total, 24576K used, 352252K free, 437628K cached
			// 400%cpu 42%user 0%nice 21%sys 334%idle 0%iow 0%irq 2%sirq 0%host
			// PID USER PR NI VIRT RES SHR S[%CPU] %MEM TIME+ ARGS
			// 24901 shell 30 10 8384 1048 624 R 50.0 0.0 0:00.08 top -b -n 1
			// 9098 shell 20 0 1916284 82048 28040 S 7.5 5.2 3:26.81
			// com.samsung.android.bmp
			// 2706 system 20 0 1376900 98508 56236 S 5.0 6.2 1:01.66
			// system:ui

			String strCmd = "top -b -n 1";
			logger.debug("command:" + strCmd);

			process = Runtime.getRuntime().exec(strCmd);

			in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			int lineCount = 0;

			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");

				if (line.length() > 0) {
					if (lineCount == 1) {
						logger.debug("org line >> [" + line + "]");
						// A line such as "CPU: 12% usr 5% sys" reduces to "12 5", giving user 12
						// and system 5. Values are parsed as doubles and truncated, so "12.5"
						// gives 12.
						line = line.replaceAll(",", "");

						line = line.replaceAll("CPU:", "");
						line = line.replaceAll("usr", "");
						line = line.replaceAll("sys", "");
						line = line.replaceAll("nic", "");
						line = line.replaceAll("idle", "");
						line = line.replaceAll("io", "");
						line = line.replaceAll("irq", "");
						line = line.replaceAll("sirq", "");
						line = line.replaceAll("%", "");

						for (int i = 0; i < 10; i++) {
							line = line.replaceAll("  ", " ");
						}

						line = line.trim();

						logger.debug("line >> [" + line + "]");

						String[] lineToken = line.split("\\s+");

						for (int index = 0; index < lineToken.length; index++) {
							if (index == 0) {
								userUsage = (int) Double.parseDouble(lineToken[index]);
							} else if (index == 1) {
								systemUsage = (int) Double.parseDouble(lineToken[index]);
							}
						}

						logger.debug("userUsage:" + userUsage + " systemUsage:" + systemUsage);
					} else {
						// Rows before the fifth non-blank line (the summary and headers) are never
						// parsed as processes.
						if (lineCount >= 4) {

							try {
								ProcessInfo info = new ProcessInfo(lineCount + " " + line, 2);

								String existKey = info.processName;
								if (existKey != null && existKey.length() > 0) {

									// 본 앱 및 top 표시는 누적 처리하지 않고, systemUsage 갯수를 줄여준다.
									if (existKey != null && existKey.contains("com.lanravex.android.arc")) {
										continue;
									} else if (existKey != null && existKey.equals("top")) {
										systemUsage -= info.cpuUsage;
										if (systemUsage < 0) {
											systemUsage = 0;
										}

										continue;
									} else if (processes.containsKey(existKey)) {
										info.accumulate(processes.get(existKey));
										processes.put(existKey, info);
									}
								}

								processes.put(existKey, info);
							} catch (Exception e) {
								logger.debug("", e);
							}
						}
					}
					lineCount++;
				}
			}
			// Waited for once its output is read, so a full pipe cannot stop top before it ends.
			process.waitFor();

			result = true;

		} catch (Exception e) {
			logger.debug("", e);
			result = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		logger.debug("command Strings[" + result + "] == " + sb);

		return result;
	}

	/**
	 * Always clears the previous results first. Below API 24 it tries tryTopCommand, then
	 * tryPlainTop; if both fail it returns with whatever rows the attempts left behind.
	 */
	private void refreshUsage(int sortBy, int delay, int maxLine) {
		clearProcesses();

		Process process = null;
		BufferedReader in = null;

		try {

			if (Build.VERSION.SDK_INT >= 24) {
				process = Runtime.getRuntime().exec("vmstat -n 1");
				in = new BufferedReader(new InputStreamReader(process.getInputStream()));

				StringBuffer sb = new StringBuffer();

				String line = null;
				int lineCount = 0;

				// Only the third output line is used, and the loop breaks after it, so one sample
				// is read.
				while ((line = in.readLine()) != null) {
					logger.debug("out : " + line);

					sb.append(line).append("\n");

					// Lines 0 and 1 are the vmstat headers, so only line 2 is parsed, and the loop then
					// breaks after a single sample.
					if (lineCount != 2) {
						lineCount++;
						continue;
					}

					String[] lineToken = line.split("\\s+");

					// The last four columns are taken as us, sy, id and wa. For example "... 7 3
					// 90 0" gives userUsage 7 and systemUsage 10. A parse failure jumps to the
					// catch, which also skips the placeholder check below, leaving the map empty.
					if (lineToken.length >= 4) {
						String wa = lineToken[lineToken.length - 1];
						String id = lineToken[lineToken.length - 2];
						String sy = lineToken[lineToken.length - 3];
						String us = lineToken[lineToken.length - 4];

						logger.debug("us=" + us + " sy=" + sy + " id=" + id + " wa=" + wa);

						userUsage = Integer.parseInt(us);
						systemUsage = userUsage + Integer.parseInt(sy);
					}

					// Android 7.0이상의 경우 수집방법을 제공하지 않으므로 관련 안내메시지를 추가한다.
					addPlaceholderEntries();

					break;
				} // while

				logger.debug("outString : " + sb);
				// Covers output that ends before the third line.
				if (processes.isEmpty()) {
					addPlaceholderEntries();
				}
			} else {
				// top 명령으로 먼저 시도하고, 실패하면 top -b 형식으로 다시 시도한다.
				if (tryTopCommand(sortBy, delay, maxLine)) {
					return;
				}

				if (tryPlainTop(sortBy, delay, maxLine)) {
					return;
				}
			}

		} catch (Exception e) {
			logger.debug("", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void init() {
		packageManager = context.getPackageManager();

		activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		processes = new LinkedHashMap<String, ProcessInfo>();
	}

	/**
	 * The empty line leaves every number at 0 and only runs the label lookup, so both entries
	 * count as apps exactly when this package resolves. The second entry's label is overwritten
	 * after construction, and its ".2" key lets it sit beside the first.
	 */
	private void addPlaceholderEntries() {
		String noInfoString = "";

		// 현재 앱 항목을 추가한다.
		ProcessInfo info = new ProcessInfo(context.getPackageName(), noInfoString);
		processes.put(info.processName, info);

		// Android 7.0(N) 이상에서는 처리방법을 제공하지 않으므로 관련 안내메시지를 추가한다.
		info = new ProcessInfo(context.getPackageName(), noInfoString);
		info.label = "Not Supported (Android 7.0+)";
		processes.put(context.getPackageName() + ".2", info);
	}

	/**
	 * Maps Android importance levels to small codes: background 1, empty 2, foreground 3,
	 * perceptible 4, service 5, visible 6, and 0 for any other level. Only entries keyed by an
	 * exact running-process name are updated, so the ".2" placeholder keeps 0.
	 */
	private void updateImportance() {
		List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo info : infos) {
			if (processes.containsKey(info.processName)) {
				ProcessInfo procInfo = processes.get(info.processName);

				switch (info.importance) {

				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					procInfo.importance = 3;
					break;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
					procInfo.importance = 6;
					break;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
					procInfo.importance = 4;
					break;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
					procInfo.importance = 5;
					break;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
					procInfo.importance = 1;
					break;
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
					procInfo.importance = 2;
					break;
				default:
					procInfo.importance = 0;
					break;
				}
			}
		}

	}

	public void clearProcesses() {
		processes.clear();

		if (sortedProcesses != null) {
			sortedProcesses.clear();
			sortedProcesses = null;
		}
	}

	/**
	 * Defaults to a delay of 1 and no line limit (0).
	 */
	public void refresh(int sortBy) {
		refresh(sortBy, 1, 0);
	}

	public void refresh(int sortBy, int delay) {
		refresh(sortBy, delay, 0);
	}

	/**
	 * @param sortBy
	 *            100:CPU, 101:VSS, 102:RSS, 104:이름순
	 * @param delay
	 *            top 갱신 간격
	 * @param maxLine
	 *            : 0:무제한
	 */
	public void refresh(int sortBy, int delay, int maxLine) {
		refreshUsage(sortBy, delay, maxLine);
	}
	
	public ActivityManager getActivityManager() {
		return activityManager;
	}

	/**
	 * Each call runs a fresh refresh. Each written row holds pid, name, app flag, label, CPU
	 * percent, resident bytes, user and importance rank, and only isApp rows are written.
	 */
	public Output getProcessTable(int sortBy) {
		TemplateWriter writer = new TemplateWriter("^", "$");
		writer.setReplacement("_");

		this.refresh(sortBy);
		this.updateImportance();

		sortedProcesses = new ArrayList<ProcessInfo>(processes.values());
		// The map is emptied once copied, so between calls only sortedProcesses holds the last
		// result.
		processes.clear();

		// 104: 이름순 정렬
		if (sortBy == 104) {
			Collections.sort(sortedProcesses, new ProcessNameComparator());
		}

		int count = sortedProcesses.size();
		ProcessInfo pi = null;

		for (int i = 0; i < count; i++) {
			pi = sortedProcesses.get(i);
			logger.debug("proc[" + i + "] " + pi);

			if (pi.isApp) {
				// Rows are separated: the terminator goes before each row after the first written.
				if (writer.getText().length() > 0)
					writer.appendTerminator();
				writer.appendItem(pi.pid);
				writer.appendValue(pi.processName);
				// Always 1 here, because only isApp rows reach this point.
				writer.appendItem(pi.isApp ? 1 : 0);
				writer.appendValue(pi.label);
				writer.appendItem(pi.cpuUsage);
				writer.appendItem(pi.residentMemory);
				writer.appendValue(pi.user);
				writer.appendRaw(pi.importance);
			}
		}

		return writer;
	}

	/**
	 * Reflects the last refresh; its meaning depends on the collection path, as described at the
	 * field.
	 */
	public int getSystemUsage() {
		return systemUsage;
	}

	private class ProcessNameComparator implements Comparator<ProcessInfo> {

		/**
		 * Returns 0 whenever either name is null, treating such rows as equal to everything.
		 */
		public int compareByName(ProcessInfo o1, ProcessInfo o2) {
			if (o1.processName != null && o2.processName != null) {
				return o1.processName.compareTo(o2.processName);
			}

			return 0;
		}

		@Override
		public int compare(ProcessInfo o1, ProcessInfo o2) {
			return this.compareByName(o1, o2);
		}

	}
}
