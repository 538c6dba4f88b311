/*
 * Wraps Windows command lines that start, stop and query services and that count, kill, exit or
 * launch a monitor process. Each waiting helper runs its command with Runtime.exec and starts one
 * pumper thread per output stream. It then waits for the process and joins both threads before
 * returning the exit value, so all output has been read before the caller sees the result.
 * Depending on the constructor, a pumper echoes lines, only logs them, or feeds them to a
 * listener: StreamPumper turns sc query output into a running or stopped state, and
 * StreamPumperNumber counts lines that name the monitor image.
 */
package com.ca.arcflash.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class MsWinSvc {

	private static final Logger logger = Logger.getLogger(MsWinSvc.class);

	static final String CMD_START = "cmd /c ";
	static final String CMD_STOP = "cmd /c ";
	static final String CMD_QUERY = "cmd /c ";
	static final String CMD_STATUS = "cmd /c sc query \"";

	/**
	 * Runs the given executable with /service /start and the quoted service name, echoes its
	 * output to the console, and returns its exit code.
	 */
	public static int startService(String afbkwPath, String serviceName)
			throws Exception {

		return execCmd("cmd /c " + afbkwPath + " /service /start "
				+ "/name:\"" + serviceName + "\"");

	}

	public static int stopService(String afbkwPath, String serviceName)
			throws Exception {
		return execCmd("cmd /c " + afbkwPath + "  /service /stop " + "/name:\""
				+ serviceName + "\"");
	}

	/**
	 * Goes through execCmdDumny, so net's output reaches only the debug log, not the console.
	 */
	public static int startServiceByNet(String serviceName) throws Exception {
		return execCmdDumny("cmd /c  net start \"" + serviceName + "\"");

	}

	public static int queryServiceStatus(String afbkwPath, String serviceName)
			throws Exception {
		return execCmdDumny("cmd /c " + afbkwPath + "  /service /query "
				+ "/name:\"" + serviceName + "\"");
	}

	public static int stopServiceByNet(String serviceName) throws Exception {
		return execCmdDumny("cmd /c  net  stop \"" + serviceName + "\"");
	}

	/**
	 * Pipes sc query through findstr so that only the STATE line reaches the listener, which then
	 * holds the parsed state.
	 */
	public static int statusService(String serviceName,
			ServiceStatusListener outListener) throws Exception {
		return execStatusMsgCmd("cmd /c sc query \"" + serviceName + "\" "
				+ "|findstr STATE ", outListener);

	}

	static int execCmd(String cmdLine) throws Exception {

		// Both streams are drained on their own threads so the child does not stall on a full pipe
		// while waitFor blocks.
		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumper outPumper = new StreamPumper(process.getInputStream(),
				System.out);
		StreamPumper errPumper = new StreamPumper(process.getErrorStream(),
				System.err);
		outPumper.start();
		errPumper.start();

		process.waitFor();

		outPumper.join();
		errPumper.join();

		return process.exitValue();

	}

	/**
	 * Works like execCmd, except that neither stream is echoed; lines are only logged at debug
	 * level.
	 */
	static int execCmdDumny(String cmdLine) throws Exception {

		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumper outPumper = new StreamPumper(false, process
				.getInputStream(), System.out);
		StreamPumper errPumper = new StreamPumper(false, process
				.getErrorStream(), System.err);
		outPumper.start();
		errPumper.start();

		process.waitFor();

		outPumper.join();
		errPumper.join();

		return process.exitValue();

	}
	
	/**
	 * tasklist lists the processes with that image name, without a header. The stdout pumper
	 * counts the matching lines and stores the count in the listener when the stream ends, which
	 * happens before the join returns.
	 */
	static int getMonitorNumber(MonitorNumberListener numberListener) throws Exception {
		String cmdLine="tasklist.exe /NH /FI \"IMAGENAME eq " + numberListener.getMonitorName() + "\"";
		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumperNumber outPumper = new StreamPumperNumber(numberListener, process
				.getInputStream(), System.out);
		StreamPumperNumber errPumper = new StreamPumperNumber(process
				.getErrorStream(), System.err);
		outPumper.start();
		errPumper.start();
		
		process.waitFor();

		outPumper.join();
		errPumper.join();

		return process.exitValue();
	}
	
	/**
	 * Force-kills every process with that image name; stdout is only logged, while error lines
	 * still go to stderr.
	 */
	static int killMonitor(String imageName) throws Exception {
		String cmdLine="taskkill.exe /F /IM \"" + imageName + "\"";
		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumper outPumper = new StreamPumper(false, process
				.getInputStream(), System.out);
		StreamPumper errPumper = new StreamPumper(process
				.getErrorStream(), System.err);
		outPumper.start();
		errPumper.start();
		
		process.waitFor();

		outPumper.join();
		errPumper.join();

		return process.exitValue();
	}
	
	static int exitMonitor() throws Exception {
		String cmdLine="AFD2DMonitor.exe /exit";
		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumper outPumper = new StreamPumper(false, process
				.getInputStream(), System.out);
		StreamPumper errPumper = new StreamPumper(process
				.getErrorStream(), System.err);
		outPumper.start();
		errPumper.start();
		
		process.waitFor();

		outPumper.join();
		errPumper.join();

		return process.exitValue();
	}
	
	/**
	 * Launches the monitor through cmd start without waiting, so it returns 1 no matter what
	 * happens to the monitor.
	 */
	public static int startMonitor(String monitorImagename) throws Exception {
		Runtime.getRuntime().exec("cmd /c  start " + monitorImagename);

		return 1;
	}
	

	static int execStatusMsgCmd(String cmdLine, ServiceStatusListener outListener)
	throws Exception {
		
		Process process = Runtime.getRuntime().exec(cmdLine);
		StreamPumper outPumper = new StreamPumper(outListener, process
				.getInputStream(), System.out);
		StreamPumper errPumper = new StreamPumper(process.getErrorStream(),
				System.err);
		outPumper.start();
		errPumper.start();
		
		process.waitFor();
		
		outPumper.join();
		errPumper.join();
		
		return process.exitValue();
		
		}
	
	/**
	 * With a listener, counts the lines that contain the monitor name instead of printing them, so
	 * two running copies give 2; without a listener, it echoes every line.
	 */
	static class StreamPumperNumber extends Thread {

		private InputStream is;

		private PrintStream os;

		MonitorNumberListener outListener;

		public StreamPumperNumber(MonitorNumberListener outListener,
				InputStream is, PrintStream os) {
			this.is = is;
			this.os = os;

			this.outListener = outListener;

		}

		public StreamPumperNumber(InputStream is, PrintStream os) {
			this.is = is;
			this.os = os;

			this.outListener = null;

		}

		public void run() {

			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				int count=0;
				int loc;
				while ((line = br.readLine()) != null) {
					logger.debug(line);
					
					if(outListener!=null){
						String monitorName = outListener.getMonitorName();
						loc = line.indexOf(monitorName);
						if(loc == -1){
							
						}else{
							count++;
						}
					}
					else{
						os.println(line);
					}
				}
				if (outListener != null) {
					// Set only once, after the end of the stream, so the count is final only after
					// the thread is joined; empty output yields 0.
					outListener.setMonitorNumber(count);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}
	
	static class StreamPumper extends Thread {

		private InputStream is;

		private PrintStream os;

		ServiceStatusListener outListener;

		/**
		 * Echo switch; it stays true unless the boolean constructor sets it false.
		 */
		private boolean outputF = true;

		public StreamPumper(ServiceStatusListener outListener, InputStream is,
				PrintStream os) {
			this.is = is;
			this.os = os;

			this.outListener = outListener;

		}

		public StreamPumper(boolean outputF, InputStream is, PrintStream os) {
			this.is = is;
			this.os = os;

			this.outListener = null;
			this.outputF = outputF;

		}

		public StreamPumper(InputStream is, PrintStream os) {
			this.is = is;
			this.os = os;

			this.outListener = null;

		}

		public void run() {

			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				int loc;
				while ((line = br.readLine()) != null) {
					logger.debug(line);
					// A line with ': 4 ' after its first character marks the service as running,
					// and any other line marks it stopped. Each line overwrites the previous
					// state, so the last line read decides, and no output leaves the listener
					// untouched.
					loc = line.indexOf(": 4 ");
					if (loc > 0) {
						if (outListener != null) {
							outListener.setServiceState(ChangeProtocol.SERVICE_RUNNING);
						}
					} else {
						if (outListener != null) {
							outListener.setServiceState(ChangeProtocol.SERVICE_STOPPED);
						}
					}

					// With a listener, lines are used only for the state and are never echoed.
					if (outListener != null) {
						continue;
					}

					if (outputF)
						os.println(line);

				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}
}
