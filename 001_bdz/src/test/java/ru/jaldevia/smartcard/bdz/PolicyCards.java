/*
 * Keeps the card fixtures for the pcepcsmo stub: each reader is a file named after the reader in
 * the PCEPCSMO_READERS directory, and its content is key=value lines in windows-1251, an empty
 * file meaning no card.
 */
package ru.jaldevia.smartcard.bdz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Карты в считывателях заглушки pcepcsmo: файлы папки PCEPCSMO_READERS.
 */
public class PolicyCards {
	/**
	 * The same charset is used for writing and reading, so Cyrillic values round-trip.
	 */
	private static final Charset CP1251 = Charset.forName("windows-1251");
	/**
	 * Read once at class load; if the variable is unset, new File(null) throws
	 * NullPointerException.
	 */
	private static final File READERS = new File(System.getenv("PCEPCSMO_READERS"));

	/**
	 * Two SMO blocks in order; the second is the one read back as current.
	 */
	public static final String POLICY = "card=policy\npolicyNumber=5098720841000123\n"
			+ "surName=СИДОРОВА\nfirName=АННА\nsecName=ПЕТРОВНА\nsex=2\nbirthDate=07.11.1982\n"
			+ "birthPlace=Г. ТВЕРЬ\ncountryCode=643\ncountryName=РОССИЯ\nsnils=123-456-789 64\n"
			+ "issueDate=10.01.2011\nexpireDate=10.01.2031\n"
			+ "smo.ogrn=1026900000001\nsmo.okato=28000000000\nsmo.startDate=10.01.2011\n"
			+ "smo.expireDate=31.12.2011\nsmo.signature=01\nsmo.certificate=CERT1\n"
			+ "smo.ogrn=1026900000002\nsmo.okato=28401000000\nsmo.startDate=01.01.2012\n"
			+ "smo.expireDate=31.12.2012\nsmo.signature=02\nsmo.certificate=CERT2\n";

	public static String hsm(String pin) {
		return "card=hsm\npin=" + pin + "\ncertificate=HSMCERT\n";
	}

	/** Вставить карты: пары имя считывателя, карта ("" - нет карты) */
	public static void insert(String... readersAndCards) throws IOException {
		// All existing files are deleted first, so readers from an earlier call disappear.
		READERS.mkdirs();
		for (File file : READERS.listFiles())
			file.delete();
		// Names and cards alternate, hence the step of 2; an odd count fails on the last name.
		for (int i = 0; i < readersAndCards.length; i += 2)
			Files.write(new File(READERS, readersAndCards[i]).toPath(), readersAndCards[i + 1].getBytes(CP1251));
	}

	public static String read(String reader) throws IOException {
		return new String(Files.readAllBytes(new File(READERS, reader).toPath()), CP1251);
	}
}
