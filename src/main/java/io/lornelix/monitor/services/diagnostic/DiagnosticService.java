/*
 * Collects text diagnostics of this JVM and machine from the standard management beans: threads,
 * system and heap figures, collectors and memory pools. getDownload writes these, the core-site
 * file and the query export of each day of a range into a temporary zip. Only then does it send
 * the zip as an attachment. Building the whole zip before any byte is sent lets a failure answer
 * error JSON instead of a cut archive, and the temporary file is deleted in every case.
 */
package io.lornelix.monitor.services.diagnostic;

import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.JournalList;
import io.lornelix.server.events.QueryList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Response;

/**
 * The diagnostic of a node: its threads, its machine and JVM, its garbage collectors, and a zip of
 * them with core-site.xml and the queries of some days.
 */
public class DiagnosticService {

	private static final Logger LOGGER = LogManager.getLogger(DiagnosticService.class);
	/** The format of the days of the query lists. */
	public static final DateTimeFormatter DFMT = JournalList.DATE_FMT;

	/**
	 * Each thread is one header line, name, id, state, then the lock and its owner when there are
	 * any. The stack frames follow, one per line, with a blank line after each thread.
	 */
	public static String generateThreadDump() {
		final StringBuilder sb = new StringBuilder();
		// Locked monitors and synchronizers are requested, but only the lock name and owner are
		// printed.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
					.append(' ').append(info.getThreadState());
			if (info.getLockName() != null) {
				sb.append(" on ").append(info.getLockName());
			}
			if (info.getLockOwnerName() != null) {
				sb.append(" owned by \"").append(info.getLockOwnerName()).append('"');
			}
			sb.append('\n');
			for (StackTraceElement element : info.getStackTrace()) {
				sb.append("\tat ").append(element).append('\n');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public static String generateArchInfo() {
		final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		final RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		final Runtime runtime = Runtime.getRuntime();
		final StringBuilder sb = new StringBuilder();
		sb.append("os: ").append(os.getName()).append(' ').append(os.getVersion()).append('\n');
		sb.append("arch: ").append(os.getArch()).append('\n');
		sb.append("processors: ").append(os.getAvailableProcessors()).append('\n');
		// The load average is negative when the platform cannot give one.
		sb.append("load average: ").append(os.getSystemLoadAverage()).append('\n');
		// Physical memory sizes are only available on JVMs whose bean is the com.sun.management
		// extension; otherwise those two lines are absent.
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			final com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean) os;
			sb.append("physical memory: ").append(sos.getTotalMemorySize()).append('\n');
			sb.append("free physical memory: ").append(sos.getFreeMemorySize()).append('\n');
		}
		sb.append("jvm: ").append(rt.getVmName()).append(' ').append(rt.getVmVersion()).append(" (").append(rt.getVmVendor()).append(")\n");
		sb.append("jvm arguments: ").append(rt.getInputArguments()).append('\n');
		sb.append("uptime ms: ").append(rt.getUptime()).append('\n');
		// Heap figures are in bytes, as given by Runtime.
		sb.append("heap max: ").append(runtime.maxMemory()).append('\n');
		sb.append("heap total: ").append(runtime.totalMemory()).append('\n');
		sb.append("heap free: ").append(runtime.freeMemory()).append('\n');
		return sb.toString();
	}

	/**
	 * A count, time or max of -1 means the bean does not define that value.
	 */
	public static String generateGCInfo() {
		final StringBuilder sb = new StringBuilder();
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			sb.append("gc ").append(gc.getName()).append(": count=").append(gc.getCollectionCount())
					.append(" time ms=").append(gc.getCollectionTime()).append('\n');
		}
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			final MemoryUsage usage = pool.getUsage();
			sb.append("pool ").append(pool.getName()).append(" (").append(pool.getType()).append("): used=")
					.append(usage.getUsed()).append(" committed=").append(usage.getCommitted())
					.append(" max=").append(usage.getMax()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Copies the file at path into the zip as entryName.
	 */
	public static void addToZip(String entryName, String path, ZipOutputStream out) throws IOException {
		// The file is opened before the entry is created, so a missing file throws without leaving
		// an empty entry in the zip.
		try (InputStream in = IO.getInputStream(path)) {
			out.putNextEntry(new ZipEntry(entryName));
			in.transferTo(out);
			out.closeEntry();
		}
	}

	private static void addText(String entryName, String text, ZipOutputStream out) throws IOException {
		out.putNextEntry(new ZipEntry(entryName));
		// Text is always stored as UTF-8.
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}

	/**
	 * Sends the zip of this node's diagnostic, with the queries of the days from start to end
	 * (yyyy-MM-dd, both included).
	 */
	public Object getDownload(String start, String end, Response resp) throws IOException {
		// Created outside the try, so a failure to create the temporary file throws an IOException
		// to the caller instead of an error answer.
		final File f = File.createTempFile("diagnostic", ".zip");
		try {
			// Dates must match DFMT. A bad date throws before the zip is opened, and the catch
			// answers it as an error.
			final LocalDate dStart = LocalDate.parse(start, DFMT);
			final LocalDate dEnd = LocalDate.parse(end, DFMT);
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
				addText("threaddump.txt", generateThreadDump(), out);
				addText("arch.txt", generateArchInfo(), out);
				addText("gc.txt", generateGCInfo(), out);
				CoreSiteHelper.addCoreSiteFile(out);
				out.closeEntry();
				QueryList.getCurrent().flushHistory(false);
				// Both ends are included: a start equal to the end gives one day, and a start
				// after the end gives none.
				for (LocalDate d = dStart; !d.isAfter(dEnd); d = d.plusDays(1)) {
					final QueryList ql = new QueryList(DFMT.format(d));
					// Days with no export file are skipped without notice.
					if (IO.fileExists(ql.getExportPath())) {
						addToZip(ql.getExportFileName(), ql.getExportPath(), out);
					}
				}
			}
			LOGGER.info("Diagnostic from " + start + " to " + end + " built");
			// The content type and file name are set before the body stream is opened, since
			// headers cannot change once output is sent.
			resp.raw().setContentType("application/zip");
			resp.raw().setHeader("Content-Disposition", "attachment; filename=diagnostic_"
					+ Cluster.getInstance().getHost().getNodeIdentifier() + "_" + start + "_" + end + ".zip");
			try (OutputStream os = resp.raw().getOutputStream()) {
				Files.copy(f.toPath(), os);
			}
			// The body was already written to the raw stream, so nothing more is returned.
			return "";
		} catch (Exception ex) {
			return WebUtils.generateError(ex);
		} finally {
			// Runs on success and on error, so no temporary zip is left behind.
			Files.deleteIfExists(f.toPath());
		}
	}
}
