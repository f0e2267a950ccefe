/*
 * Runs the policy applets the way EPolicyPersonPage does, construct, init, then read or write,
 * against card files set up by PolicyCards. Failing cases check the error code and message and
 * that the policy card file is left byte-for-byte as inserted. Two tests touch process-wide state:
 * one installs a security manager and removes it in finally, the other starts child JVMs with
 * their own temp directory.
 */
package ru.jaldevia.smartcard.bdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

public class EPolicyPersonAppletTest {

	private EPolicyPerson readPolicy() {
		EPolicyPersonApplet applet = new EPolicyPersonApplet();
		applet.init();
		return applet.readPolicy();
	}

	private EPolicyPerson writePolicy() {
		EPolicyPersonWriteApplet applet = new EPolicyPersonWriteApplet();
		applet.init();
		return applet.WritePolicy();
	}

	@Test
	public void readPolicyFillsPersonWithOwnerAndCurrentSmo() throws Exception {
		// POLICY holds two SMO blocks; the expected OGRN 1026900000002 and dates
		// 01.01.2012-31.12.2012 come from the second, so the later block counts as current.
		PolicyCards.insert("Reader 1", "", "Reader 2", PolicyCards.POLICY);
		EPolicyPerson person = readPolicy();
		assertNull(person.errorMessage);
		assertEquals("5098720841000123", person.polisNum);
		assertEquals("СИДОРОВА АННА ПЕТРОВНА", person.surName + " " + person.firName + " " + person.secName);
		assertEquals(2, person.sex);
		assertEquals("07.11.1982", person.birthDay);
		assertEquals("Г. ТВЕРЬ", person.birthPlace);
		assertEquals("123-456-789 64", person.snils);
		// Issue and expire dates of the card come back through EPolicyPerson's dd.MM.yyyy
		// formatter, giving 10.01.2011-10.01.2031.
		assertEquals("10.01.2011-10.01.2031", person.polisSetDT + "-" + person.polisDisDT);
		assertEquals("1026900000002", person.smoOgrn);
		assertEquals("28401000000", person.smoOkato);
		assertEquals("01.01.2012-31.12.2012", person.polisBegDT + "-" + person.polisEndDT);
	}

	@Test
	public void readPolicyWithoutCardSetsError() throws Exception {
		// Only an HSM card is inserted, so no policy card is found.
		PolicyCards.insert("Reader 1", "", "Reader 2", PolicyCards.hsm("11111111"));
		EPolicyPerson person = readPolicy();
		assertEquals(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, person.errorCode);
		assertEquals("Карта отсутствует в кард-ридере", person.errorMessage);
		assertNull(person.polisNum);
		// The reader count is expected to be 0 even after the error.
		assertEquals("библиотека закрыта", 0, EPolicy.getReaderCount());
	}

	@Test
	public void writePolicyAddsCurrentSmo() throws Exception {
		// The HSM PIN 11111111 is the one the write succeeds with; the wrong-PIN test below uses a
		// different value.
		PolicyCards.insert("Reader 1", PolicyCards.POLICY, "Reader 2", PolicyCards.hsm("11111111"));
		assertNull(writePolicy().errorMessage);
		EPolicyPerson person = readPolicy();
		assertEquals(EPolicyPersonWriteApplet.ogrn, person.smoOgrn);
		assertEquals(EPolicyPersonWriteApplet.okato, person.smoOkato);
		assertEquals("01.12.2012-01.12.2013", person.polisBegDT + "-" + person.polisEndDT);
		assertEquals("5098720841000123", person.polisNum);
		// The HSM certificate is expected as the last line of the policy file, so the new SMO
		// block is appended after the existing ones.
		assertTrue(PolicyCards.read("Reader 1").endsWith("smo.certificate=HSMCERT\n"));
	}

	@Test
	public void writePolicyWithoutHsmCardSetsError() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.POLICY);
		EPolicyPerson person = writePolicy();
		assertEquals(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, person.errorCode);
		assertEquals("Карта отсутствует в кард-ридере", person.errorMessage);
		assertEquals(PolicyCards.POLICY, PolicyCards.read("Reader 1"));
	}

	@Test
	public void writeAppletInitKeepsPageSecurityManager() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.POLICY);
		// This manager allows every permission, so both setSecurityManager and init run;
		// assertSame then shows init did not swap it out.
		SecurityManager pageManager = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}
		};
		System.setSecurityManager(pageManager);
		try {
			new EPolicyPersonWriteApplet().init();
			assertSame(pageManager, System.getSecurityManager());
		} finally {
			// Cleared in finally so the remaining tests run without a security manager.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void appletsReplaceForeignLibraryInTempDir() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.POLICY, "Reader 2", PolicyCards.hsm("11111111"));
		// A fresh temp directory is given to each child JVM as java.io.tmpdir, so the library file
		// lands where this test can inspect it.
		File tmpdir = Files.createTempDirectory("applet").toFile();
		File library = new File(tmpdir, "pcepcsmo.dll");
		byte[] kitLibrary = getClass().getResourceAsStream("/pcepcsmo.dll").readAllBytes();
		for (String page : new String[] { "read", "write" }) {
			// Overwritten before each page so both the read page and the write page must replace
			// the file themselves.
			Files.write(library.toPath(), "foreign library".getBytes());
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.io.tmpdir=" + tmpdir, "-cp", System.getProperty("java.class.path"),
					"EPolicyPersonPage", page).redirectErrorStream(true)
					.redirectOutput(new File(tmpdir, page + ".log")).start();
			// Exit code 0 means the page's main finished without an uncaught exception; its output
			// goes to a log file in the same directory.
			assertEquals(0, process.waitFor());
			assertArrayEquals(page, kitLibrary, Files.readAllBytes(library.toPath()));
		}
	}

	@Test
	public void writePolicyWithWrongHsmPinLeavesCard() throws Exception {
		// PIN 22222222 does not match the 11111111 that writes succeed with, giving
		// HSM_PIN_INVALID.
		PolicyCards.insert("Reader 1", PolicyCards.POLICY, "Reader 2", PolicyCards.hsm("22222222"));
		EPolicyPerson person = writePolicy();
		assertEquals(EPolicy.EPOLICY_ERROR_HSM_PIN_INVALID, person.errorCode);
		assertEquals("Неверный пин-код карты модуля безопасности", person.errorMessage);
		assertEquals(PolicyCards.POLICY, PolicyCards.read("Reader 1"));
	}
}
