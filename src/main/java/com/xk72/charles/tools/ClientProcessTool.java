/*
 * Identifies which local process opened a proxied connection by running an operating system
 * utility and parsing its output. The tool class takes its name, blurb and help text from the
 * resource bundle and creates a ClientProcessFilter, while the two static methods do the lookup.
 * lsofClientProcess asks lsof for sockets at the connection's local address and client port.
 * netstatClientProcess lists TCP connections with their owning programs and matches the client's
 * endpoints. Both log any exception and return null.
 */
package com.xk72.charles.tools;

import com.xk72.io.StreamDrainer;
import com.xk72.charles.CharlesContext;
import com.xk72.proxy.ProxyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class ClientProcessTool extends AbstractSimpleFilterTool {

	private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.ClientProcessTool");
	
	private static int maxCount = 100;
	
	public ClientProcessTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
	}
	
	public KeyStroke getAccelerator() {
		// No keyboard shortcut is offered for this tool.
		return null;
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new ClientProcessFilter(this);
	}

	@Override
	protected final String getBlurb() {
		return context.getBundle().getString("tools.ClientProcess.blurb");
	}

	@Override
	protected final String getHelp() {
		return context.getBundle().getString("tools.ClientProcess.help");
	}

	public static String lsofClientProcess(ProxyEvent event) {
		try {
			// Without a local address there is nothing to match, so no lookup runs.
			if (event.getClientLocalAddress() == null) {
				return null;
			}
			String address = event.getClientLocalAddress().getHostAddress();
			String port = String.valueOf(event.getClientPort());
			String addressAndPort = address + ":" + port;
			String processName = null;
			long t0 = System.currentTimeMillis();
			// +c 0 asks for full command names, -n and -P skip host and port name lookups, -l
			// keeps user IDs numeric, and -F cn limits output to 'c' (command) and 'n' (name)
			// field lines.
			Process process = Runtime.getRuntime().exec(new String[] { "lsof", "+c", "0", "-i", "@" + addressAndPort, "-n", "-l", "-M", "-P", "-F", "cn" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Stderr is drained so lsof cannot stall on a full error pipe while stdout is read.
			StreamDrainer.drain(process.getErrorStream());
			String line = reader.readLine();
			while (line != null) {
				// The most recent command name is remembered, because a process's 'c' line comes
				// before its file 'n' lines.
				if (line.startsWith("c")) {
					processName = line.substring(1);
				}
				else if (line.startsWith("n") && line.indexOf(addressAndPort) == 1) {
					break;
				}
				line = reader.readLine();
			}
			reader.close();
			try {
				int val = process.waitFor();
				if (val != 0 && logger.isLoggable(Level.WARNING)) {
					logger.warning("ClientExecutableTool: Exit status from lsof was: " + val);
				}
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Exit status from lsof was: " + val + " took " + (System.currentTimeMillis()-t0) + " ms");
				}
			}
			catch (InterruptedException ex) {}
			finally {
				// Runs in finally, so the process is destroyed even when waitFor is interrupted.
				process.destroy();
			}
			return processName;
		}
		catch (Throwable ex) {
			logger.log(Level.WARNING, ex.toString(), ex);
			return null;
		}
	}

	public static String netstatClientProcess(ProxyEvent event) {
		try {
			// The matching netstat row is the client's own socket: its local end is the client's
			// address and port, and its foreign end is the address and port the client connected
			// to.
			String clientAddressAndPort = event.getClientAddress().getHostAddress() + ":" + event.getClientPort();
			// A null client local address throws here; the outer catch logs it and returns null.
			String clientLocalAddressAndPort = event.getClientLocalAddress().getHostAddress() + ":" + event.getClientLocalPort();
			String processName = null;
			long t0 = System.currentTimeMillis();
			Process process = Runtime.getRuntime().exec(new String[] { "netstat", "-nb", "-p", "TCP" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StreamDrainer.drain(process.getErrorStream());
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				StringTokenizer st = new StringTokenizer(line);
				// Only rows that split into exactly five tokens are considered; the second and
				// third tokens are compared as the local and foreign endpoints.
				if (st.countTokens() != 5) {
					continue;
				}
				st.nextToken();
				String localAddressAndPort = st.nextToken();
				String foreignAddressAndPort = st.nextToken();
				st.nextToken();
				st.nextToken();
				if (!localAddressAndPort.equals(clientAddressAndPort) || !foreignAddressAndPort.equals(clientLocalAddressAndPort)) {
					continue;
				}
				StringBuffer sb = new StringBuffer();
				line = reader.readLine();
				// The non-blank lines after a matching row describe the owning program; they are
				// joined with spaces up to the next blank line.
				for (; line != null && line.trim().length() > 0; line = reader.readLine()) {
					sb.append(line);
					sb.append(" ");
				}
				processName = sb.toString().trim();
				// For example, "[app.exe]" becomes "app.exe"; the outer loop keeps going, so a
				// later matching row replaces an earlier result.
				if (processName.startsWith("[") && processName.endsWith("]")) {
					processName = processName.substring(1, processName.length() - 1);
				}
			}
			reader.close();
			try {
				int val = process.waitFor();
				if (val != 0 && logger.isLoggable(Level.WARNING)) {
					logger.warning("ClientExecutableTool: Exit status from netstat was: " + val);
				}
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Exit status from netstat was: " + val + " took " + (System.currentTimeMillis()-t0) + " ms");
				}
			}
			catch (InterruptedException ex) {}
			// Here the process is destroyed after waitFor, outside any finally block.
			process.destroy();
			return processName;
		}
		catch (Throwable ex) {
			logger.log(Level.WARNING, ex.toString(), ex);
			return null;
		}
	}
	
}
