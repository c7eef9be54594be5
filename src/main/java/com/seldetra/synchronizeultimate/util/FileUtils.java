/*
 * Every method forwards to one StorageUtils method and returns its result. Several names share a
 * target: joinDirPath, joinFolder, getDirectoryPath and the two-argument normalizePath all behave
 * as appendPath.
 */
package com.seldetra.synchronizeultimate.util;

import java.io.File;

// StorageUtils under the names most callers use.
public class FileUtils extends StorageUtils {

	// folder joins (appendPath)
	public static String joinDirPath(String a, String b) {
		return appendPath(a, b);
	}
	public static String joinFolder(String a, String b) {
		return appendPath(a, b);
	}
	public static String getDirectoryPath(String a, String b) {
		return appendPath(a, b);
	}
	public static String normalizePath(String a, String b) {
		return appendPath(a, b);
	}

	// file joins (joinPath)
	public static String joinFile(String a, String b) {
		return joinPath(a, b);
	}
	public static String getFilePath(String a, String b) {
		return joinPath(a, b);
	}

	/**
	 * The one-argument normalizePath goes to normalizeDirPath, unlike the two-argument overload
	 * above, which joins paths.
	 */
	public static String normalizePath(String dirpath) {
		return normalizeDirPath(dirpath);
	}
	public static String formatSize(long size) {
		return formatFileSize(size);
	}
	public static boolean exists(String path) {
		return fileExists(path);
	}
	/**
	 * exists2 and exists make the same call.
	 */
	public static boolean exists2(String path) {
		return fileExists(path);
	}
	public static String getPathPart(String path, int depth) {
		return getPathPrefix(path, depth);
	}
	public static int countPathSegments(String path) {
		return getPathDepth(path);
	}
	public static int countPathParts(String path) {
		return getPathDepth(path);
	}
	public static String getLastSegment(String path) {
		return getLastPathSegment(path);
	}
	public static String getParentDirectory(String path) {
		return getParentPath(path);
	}
	/**
	 * deleteRecursive(File) and deleteRecursively(File, boolean) reach different helpers: the
	 * inherited deleteRecursively(File) and deleteTree.
	 */
	public static boolean deleteRecursive(File base) {
		return deleteRecursively(base);
	}
	public static boolean deleteRecursively(File f, boolean delfolder) {
		return deleteTree(f, delfolder);
	}
	public static boolean isWritable(String path) {
		return isDirectoryWritable(path);
	}
	/**
	 * Returns exactly what isStorageUsable returns.
	 */
	public static boolean isStorageEmpty() {
		return isStorageUsable();
	}
	public static boolean chmod(String path, String mode) throws Exception {
		return changePermissions(path, mode);
	}
}
