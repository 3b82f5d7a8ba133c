package com.seltevel.covra.utils;

import com.seltevel.covra.session.ToolLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * File: JADXDecompiler.java
 * Package: com.seltevel.covra.utils
 *
 * Runs the JADX command line tool to decompile an APK into Java sources.
 */
public class JADXDecompiler {

	private static JADXDecompiler instance;

	/** Empty until set: jadx on the PATH is used then. */
	private String executable = "";
	private volatile Process process;
	private volatile boolean cancelled;

	private JADXDecompiler() {
	}

	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls share one
	 * instance.
	 */
	public static synchronized JADXDecompiler v() {
		if (instance == null) {
			instance = new JADXDecompiler();
		}
		return instance;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	/**
	 * Runs {@code <jadx> -d <outDir> <apk>}, so the sources land in {@code <outDir>/sources}. JADX
	 * ends with a non-zero status when some classes failed to decompile; that counts as a failure
	 * only when no sources came out.
	 */
	public void decompile(String apkPath, File outDir) throws IOException {
		// Clears a cancel left over from an earlier run, so a cancel issued before this call has
		// no effect.
		cancelled = false;
		String jadx = executable.isEmpty() ? ToolLocator.findJadx("") : executable;
		if (jadx.isEmpty()) {
			throw new IOException("JADX was not found.");
		}
		ProcessBuilder builder = new ProcessBuilder(jadx, "-d", outDir.getAbsolutePath(), apkPath).redirectErrorStream(true);
		String javaHome = ToolLocator.usableJavaHome();
		if (javaHome != null) {
			builder.environment().put("JAVA_HOME", javaHome);
		}
		Process p;
		try {
			p = builder.start();
		} catch (IOException e) {
			throw new IOException("JADX could not be started (" + jadx + "): " + e.getMessage(), e);
		}
		process = p;
		// cancel may run after start but before the process field is set, and then finds nothing
		// to stop; this check catches that case.
		if (cancelled) {
			p.destroy();
		}
		// The last lines of JADX's output explain a failure.
		Deque<String> tail = new ArrayDeque<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			// Reading to the end of the stream also keeps the child from blocking on a full pipe;
			// only the last five lines are kept, so a seven-line output keeps lines three to
			// seven.
			while ((line = in.readLine()) != null) {
				tail.addLast(line);
				if (tail.size() > 5) {
					tail.removeFirst();
				}
			}
		}
		int status;
		try {
			status = p.waitFor();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("JADX was interrupted.", e);
		} finally {
			// Cleared on every path, so a cancel after the run finds no process to destroy.
			process = null;
		}
		if (cancelled) {
			throw new IOException("JADX was cancelled.");
		}
		File[] sources = new File(outDir, "sources").listFiles();
		if (status != 0 && (sources == null || sources.length == 0)) {
			throw new IOException("JADX failed with exit status " + status
					+ (tail.isEmpty() ? "." : ": " + String.join(" ", tail).trim()));
		}
	}

	/** Stops a decompilation in progress, with the processes JADX started. */
	public void cancel() {
		cancelled = true;
		Process p = process;
		if (p != null) {
			// Descendants are destroyed first, since stopping the launcher alone may leave the
			// processes it started running.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}
}
