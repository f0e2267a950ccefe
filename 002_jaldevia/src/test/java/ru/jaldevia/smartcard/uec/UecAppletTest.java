/*
 * Tests UecApplet against card files in the UEC_READERS directory, written as UTF-8 key=value
 * lines. Before each test Reader 1 gets the full card and Reader 2 an empty file, and a new applet
 * is created.
 */
package ru.jaldevia.smartcard.uec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class UecAppletTest {
	/**
	 * Test expectations show how values are cleaned: cardNum loses its outer spaces, names lose
	 * the trailing "<", setDT 120601 becomes 01.06.2012, disDT 20170601 becomes 01.06.2017, and
	 * 19750315 becomes 15.03.1975.
	 */
	private static final String CARD = "cardNum= 9643 1010 0000 0012 345 \ncardAppVer=1.0.3\n"
			+ "setDT=120601\ndisDT=20170601\npin=1234\n0-0-005A=9643101000000012345\n"
			+ "1-2-DF2D=ИВАНОВ<\n1-2-DF2E=ИВАН<\n1-2-DF2F=ИВАНОВИЧ<\n1-2-5F2B=19750315\n"
			+ "1-2-DF27=11223344595\n1-2-DF2B=7755310830000155\n"
			+ "1-4-DF25=+79161234567\n1-4-DF26=ivanov@example.ru\n";

	private UecApplet applet;

	@Before
	public void insertCards() throws Exception {
		File readers = new File(System.getenv("UEC_READERS"));
		readers.mkdirs();
		Files.write(new File(readers, "Reader 1").toPath(), CARD.getBytes(Charset.forName("UTF-8")));
		Files.write(new File(readers, "Reader 2").toPath(), new byte[0]);
		applet = new UecApplet();
	}

	@Test
	public void readUecFillsPerson() {
		UecPerson person = applet.readUec("Reader 1", null);
		assertEquals(0, person.errorCode);
		assertEquals("9643 1010 0000 0012 345", person.uecNum);
		assertEquals("ИВАНОВ ИВАН ИВАНОВИЧ", person.surName + " " + person.firName + " " + person.secName);
		assertEquals("15.03.1975", person.birthDay);
		assertEquals("7755310830000155", person.polisNum);
		assertEquals("01.06.2012-01.06.2017", person.uecBegDT + "-" + person.uecEndDT);
	}

	@Test
	public void readUecWithoutCardSetsError() {
		UecPerson person = applet.readUec("Reader 2", null);
		// An empty reader file gives 307, with uecNum left as an empty string while surName stays
		// null.
		assertEquals(307, person.errorCode);
		assertEquals(applet.getUecError(307), person.errorMessage);
		assertEquals("", person.uecNum);
		assertNull(person.surName);
	}

	@Test
	public void getUecStatusMapsCardState() {
		// Card present gives 2, an empty file 0, and a reader with no file at all 301.
		assertEquals(2, applet.getUecStatus("Reader 1"));
		assertEquals(0, applet.getUecStatus("Reader 2"));
		assertEquals(301, applet.getUecStatus("Reader 9"));
	}

	@Test
	public void getSnilsPhoneAndEmailReadOneField() {
		assertEquals("11223344595", applet.getSnils("Reader 1", null));
		// PIN 1234 matches the card's pin line.
		assertEquals("+79161234567", applet.getPhone("Reader 1", "1234"));
		assertEquals("ivanov@example.ru", applet.getEmail("Reader 1", "1234"));
	}

	@Test
	public void getPhoneWithWrongPinGivesNothing() {
		// A wrong PIN yields null rather than an exception.
		assertNull(applet.getPhone("Reader 1", "0000"));
	}

	@Test
	public void getUecErrorDescribesCode() {
		assertEquals("Карта отсутствует в считывателе", applet.getUecError(307));
	}
}
