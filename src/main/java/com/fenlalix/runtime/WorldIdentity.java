package com.fenlalix.runtime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class WorldIdentity {
	/**
	 * Weak keys let an entry drop once its session object is collected; the map is synchronized
	 * for calls from several threads.
	 */
	private static final Map<Object, String> SINGLEPLAYER_CACHE =
		Collections.synchronizedMap(new WeakHashMap<Object, String>());
	/**
	 * Probes of session.lock files whose lock this JVM holds, such as the integrated server's. On
	 * some systems closing any channel on a file releases every lock the JVM holds on it, so such a
	 * probe stays open, and is reused, until a later probe finds the file no longer locked here.
	 */
	private static final Map<File, RandomAccessFile> HELD_PROBES =
		Collections.synchronizedMap(new HashMap<File, RandomAccessFile>());

	private WorldIdentity() {
	}

	public static String server(String address) {
		String normalized = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
		// ":25565" is 6 characters; " EXAMPLE.ORG:25565 " becomes "server:example.org", matching
		// an address given without the port.
		if (normalized.endsWith(":25565")) {
			normalized = normalized.substring(0, normalized.length() - 6);
		}
		// A null or blank address yields null rather than a bare "server:".
		return normalized.isEmpty() ? null : "server:" + normalized;
	}

	public static String singleplayer(Object serverSession, File gameDirectory, String levelName) {
		if (serverSession != null) {
			String cached = SINGLEPLAYER_CACHE.get(serverSession);
			if (cached != null) {
				return cached;
			}
		}

		File activeSave = findActiveSave(gameDirectory);
		String identity = activeSave == null ? null : "world-path:" + canonicalPath(activeSave);
		// A null identity is not cached, so a later call with the same session can try again.
		if (serverSession != null && identity != null) {
			SINGLEPLAYER_CACHE.put(serverSession, identity);
		}
		return identity;
	}

	// Returns the single save whose session.lock is held; null when none or more than one is locked
	private static File findActiveSave(File gameDirectory) {
		if (gameDirectory == null) {
			return null;
		}
		File[] candidates = new File(gameDirectory, "saves").listFiles();
		if (candidates == null) {
			return null;
		}
		File active = null;
		for (File candidate : candidates) {
			if (candidate.isDirectory() && isLocked(new File(candidate, "session.lock"))) {
				// A second locked save makes the choice ambiguous.
				if (active != null) {
					return null;
				}
				active = candidate;
			}
		}
		return active;
	}

	private static boolean isLocked(File file) {
		if (!file.isFile()) {
			return false;
		}
		RandomAccessFile randomAccess = HELD_PROBES.remove(file);
		try {
			if (randomAccess == null) {
				randomAccess = new RandomAccessFile(file, "rw");
			}
			// tryLock returns null when another process holds the lock; a lock held by this JVM
			// raises OverlappingFileLockException instead.
			FileLock lock = randomAccess.getChannel().tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (OverlappingFileLockException exception) {
			HELD_PROBES.put(file, randomAccess);
			randomAccess = null;
			return true;
		} catch (IOException exception) {
			return true;
		} catch (SecurityException exception) {
			return false;
		} finally {
			if (randomAccess != null) {
				try {
					randomAccess.close();
				} catch (IOException ignored) {
					// Nothing was locked through this probe, so there is nothing left to release.
				}
			}
		}
	}

	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException ignored) {
			// Falls back to the absolute path when canonicalisation fails, so an identity is still
			// produced.
			return file.getAbsolutePath();
		}
	}
}
