package com.zalrevio.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Returns false for an archive with no entries and true after all entries are written. An
	 * entry that escapes the target, or an I/O error, throws instead. Existing files at entry
	 * paths are overwritten.
	 */
	public static boolean unzip(String zipFile, String targetRootPath)
			throws Exception {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zipEntry;
		String szName = "";
		LogUtil.i(ZipUtil.class, "开始解压目录 " + zipFile + "---->" + targetRootPath);
		// The canonical form resolves ".." and symbolic links, so that isInside compares real
		// locations.
		String basePath = new File(targetRootPath + File.separator)
				.getCanonicalPath();
		if ((zipEntry = inZip.getNextEntry()) != null) {
			while ((zipEntry) != null) {
				szName = zipEntry.getName();
				LogUtil.i(ZipUtil.class, "szName :" + szName);
				if (zipEntry.isDirectory()) {
					// 获取部件的文件夹名
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(targetRootPath + File.separator
							+ szName);
					// An entry such as "../x" resolves outside basePath, so extraction stops with
					// an exception; entries already written stay in place.
					if (!isInside(folder, basePath)) {
						inZip.close();
						throw new IOException("Entry is outside of the target dir: "
								+ zipEntry.getName());
					}
					folder.mkdirs();
				} else {
					File file = new File(targetRootPath + File.separator
							+ szName);
					if (!isInside(file, basePath)) {
						inZip.close();
						throw new IOException("Entry is outside of the target dir: "
								+ szName);
					}
					if (file != null && file.getParentFile() != null
							&& !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
					// 获取文件的输出流
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					// 读取（字节）字节到缓冲区
					while ((len = inZip.read(buffer)) != -1) {
						// 从缓冲区（0）位置写入（字节）字节
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
				}
				// Advancing happens only after the current entry's data has been fully read from
				// inZip.
				zipEntry = inZip.getNextEntry();
			}
			inZip.close();
			LogUtil.i(ZipUtil.class, "解压完成");
			return true;
		} else {
			inZip.close();
			return false;
		}

	}

	/**
	 * The prefix test adds a trailing separator, so a sibling such as "/data/wwwold" does not pass
	 * for a base of "/data/www". The base itself is also accepted.
	 */
	private static boolean isInside(File file, String basePath)
			throws IOException {
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	public static void copyAssetsZip2Release(Context context) {

		LogUtil.i(ZipUtil.class, "开始从assets中复制www.zip");

		String tempPath = context.getFilesDir().getPath() + File.separator
				+ "www.zip";
		try {

			InputStream is = context.getAssets().open("www.zip");

			FileOutputStream fos = new FileOutputStream(new File(tempPath));

			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取 buffer字节
				// 将读取的输入流写入到输出流
				fos.write(buffer, 0, byteCount);
			}
			// 刷新缓冲区
			fos.flush();
			is.close();
			fos.close();


		} catch (Exception e) {
			LogUtil.i(ZipUtil.class, "e=" + e);
		}

		LogUtil.i(ZipUtil.class, "从assets中复制www.zip完成");
		File file = new File(tempPath);
		if (file != null && file.exists()) {
			LogUtil.i(ZipUtil.class, "www.zip是否复制成功？：" + file.exists());
			try {
				unzip(tempPath, WWWUtil.RELEASE_WWW_PATH);
			} catch (Exception e) {
				LogUtil.i(ZipUtil.class, "e=" + e);
			}
		} else {
			LogUtil.i(ZipUtil.class, "www.zip是否复制成功？：" + false);

		}
	}

	/**
	 * Zips only the direct children of folderPath, each stored as "<folderName>/<childName>". A
	 * subdirectory child makes FileInputStream throw, so the method returns false. It also returns
	 * false for empty arguments, and returns true with an empty archive when folderPath is not a
	 * directory.
	 */
	public static boolean zipDir(String folderPath, String zipFilePath) {

		if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(zipFilePath)) {
			return false;
		}
		File folder = new File(folderPath);
		File zipFile = new File(zipFilePath);
		try {
			ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(
					zipFile));
			if (folder != null && folder.isDirectory()) {
				File[] lists = folder.listFiles();
				for (int i = 0; i < lists.length; i++) {
					InputStream input = new FileInputStream(lists[i]);
					zipOut.putNextEntry(new ZipEntry(folder.getName()
							+ File.separator + lists[i].getName()));
					int temp = 0;
					byte[] buffer = new byte[1024];
					while ((temp = input.read(buffer)) != -1) {
						zipOut.write(buffer, 0, temp);
					}

					input.close();
				}

			}
			zipOut.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
