/*
 * Copies files stored at the jar root into a directory on disk and loads native libraries from
 * there. Every file and loader call runs inside AccessController.doPrivileged, so it runs with
 * this code's own permissions even when called from applet code. The target directory is static
 * state that must be set through setResourcePathOnDisk first. checkExistsAndLoad first has
 * checkExistsAndRead write the file, then passes its absolute path to System.load.
 */
package ru.jaldevia.util.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceInApplet {
	private static final Logger LOG = LoggerFactory
			.getLogger(ResourceInApplet.class.getName());
	private static final int BUFFER_SIZE = 4096;

	/**
	 * UecApplet sets this to java.io.tmpdir in its static initializer, before UecWrapper's
	 * initializer reads it.
	 */
	private static String resourcePathOnDisk; // путь к файлам ресурсов на диске

	/**
	 * Прочитать ресурс из jar файла в файл
	 */
	private static void readResourceFromJar(final Class<?> classObject,
			final File resourceFile) throws IOException {
		LOG.debug("read resource {} from jar", resourceFile.getName());
		// The leading "/" resolves the name from the classpath root rather than from the package
		// of classObject.
		final InputStream resourceStream = classObject
				.getResourceAsStream("/" + resourceFile.getName());
		// A missing resource only logs an error. No file is written and no exception reaches the
		// caller.
		if (resourceStream != null) {
			try {
				AccessController
						.doPrivileged(new PrivilegedExceptionAction<Object>() {
							@Override
							public Object run() throws IOException {
								FileOutputStream fileStream = new FileOutputStream(resourceFile);
								try {
									byte[] libraryBuffer = new byte[BUFFER_SIZE];
									// Copies in chunks and writes only the count actually read. A
									// 10000-byte resource goes as 4096, 4096 and 1808 bytes.
									int byteRead = resourceStream.read(libraryBuffer);
									while (byteRead != -1) {
										fileStream.write(libraryBuffer, 0, byteRead);
										byteRead = resourceStream.read(libraryBuffer);
									}
								} finally {
									fileStream.close();
								}
								return null;
							}
						});
			} catch (PrivilegedActionException e) {
				// run throws only IOException, so unwrapping the checked cause with this cast
				// holds.
				throw (IOException) e.getException();
			} finally {
				// The jar stream is closed whether the copy succeeds or throws.
				resourceStream.close();
			}
		} else {
			LOG.error("resource {} not found in jar!", resourceFile.getName());
		}
		LOG.debug("successfully read resource {} from jar",
				resourceFile.getName());
	}

	/*
	 * Вычитать ресурс из jar файла на диск; существующий файл удаляется и
	 * записывается заново, так как хеш на диске не вычисляется
	 */
	public static void checkExistsAndRead(final Class<?> classObject,
			final String resourcePath, final String resourceName,
			final String resourceHash) {
		final File resourceFile = new File(resourcePath, resourceName);
		boolean libraryExists = AccessController
				.doPrivileged(new PrivilegedAction<Boolean>() {
					@Override
					public Boolean run() {
						return resourceFile.exists();
					}
				}).booleanValue();
		String computedHash = null;
		// computedHash is null, so resourceHash.equals(computedHash) is false for any hash, and
		// every call takes the delete-and-rewrite branch. The ini files are passed "" as their
		// hash.
		if (!libraryExists || !resourceHash.equals(computedHash) || resourceHash.isEmpty()) {
			if (libraryExists) {
				LOG.debug("resource {} reloaded", resourceName);
				AccessController.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						resourceFile.delete();
						return null;
					}
				});
			}
			try {
				readResourceFromJar(classObject, resourceFile);
			} catch (IOException e) {
				// Extraction failures are only logged. checkExistsAndLoad still goes on to
				// System.load, which then throws UnsatisfiedLinkError if the file is absent.
				LOG.error(e.toString());
			}
		} else
			LOG.debug("resource {} already exists", resourceName);
	}

	/*
	 * Вычитать необходимую библиотеку на диск и загрузить её.
	 */
	public static void checkExistsAndLoad(final Class<?> classObject,
			String resourcePath, final String resourceName,
			final String resourceHash) {
		checkExistsAndRead(classObject, resourcePath, resourceName, resourceHash);
		// tmpdir may or may not end with a separator, so one is added only when missing. This
		// avoids a doubled or missing separator before the file name.
		if (!resourcePath.endsWith(File.separator))
			resourcePath = resourcePath + File.separator;
		final String fullResourcePath = resourcePath;
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// System.load requires an absolute path, which is built here from the directory
				// and the resource name.
				System.load(fullResourcePath + resourceName);
				return null;
			}
		});
	}

	/**
	 * Вычислить хеш ресурса на диске
	 */
	private static String readResourceHash(final File resourceFile)
			throws IOException, NoSuchAlgorithmException {
		LOG.debug("calculate resource hash for {}", resourceFile.getName());
		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		long resourceSize = resourceFile.length();
		final byte[] resourceBuffer = new byte[(int) resourceSize];
		byte[] resourceDigest = null;
		try {
			resourceDigest = AccessController
					.doPrivileged(new PrivilegedExceptionAction<byte[]>() {
						@Override
						public byte[] run() throws IOException {
							final FileInputStream resourceStream = new FileInputStream(resourceFile);
							resourceStream.read(resourceBuffer);
							resourceStream.close();
							md5.update(resourceBuffer);
							return md5.digest();
						}
					});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
		return bytesToHex(resourceDigest);
	}

	/**
	 * Преобразовать массив байт в шестнадцатеричную строку
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < bytes.length; j++) {
			buf.append(hexDigit[(bytes[j] >> 4) & 0x0f]);
			buf.append(hexDigit[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	public static String getResourcePathOnDisk() {
		return resourcePathOnDisk;
	}

	public static void setResourcePathOnDisk(String resourcePathOnDisk) {
		ResourceInApplet.resourcePathOnDisk = resourcePathOnDisk;
	}

}
