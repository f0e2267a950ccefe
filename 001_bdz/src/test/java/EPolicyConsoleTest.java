/*
 * Checks the console programs end to end: each test places cards into reader files with
 * PolicyCards, runs a program's main in this JVM with stdout and stderr captured, and searches the
 * printed text. Every test starts with PolicyCards.insert, which replaces all reader files, so the
 * tests do not depend on run order. The write test then runs the read program a second time to see
 * what the write left on the card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import ru.jaldevia.smartcard.bdz.PolicyCards;

public class EPolicyConsoleTest {

	/** Вывод программы (stdout и stderr) */
	private String run(String program, String... args) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The original streams are kept so the finally block can restore them even when main
		// throws; otherwise later tests would print into a discarded buffer.
		PrintStream out = System.out, err = System.err;
		// Autoflush plus UTF-8 on both writing and decoding lets the Cyrillic messages reach the
		// assertions intact.
		PrintStream capture = new PrintStream(output, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			// The cast to Object passes the array as main's single argument instead of spreading
			// it as varargs; null works as the target because main is static.
			Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return output.toString("UTF-8");
	}

	@Test
	public void readPrintsOwnerAndCurrentSmo() throws Exception {
		// Three readers: an empty one, the policy card in Reader 2 and an HSM card in Reader 3, so
		// the output should name Reader 2.
		PolicyCards.insert("Reader 1", "", "Reader 2", PolicyCards.POLICY, "Reader 3", PolicyCards.hsm("11111111"));
		String out = run("EPolicyTest");
		assertTrue(out, out.contains("readers found: 3"));
		assertTrue(out, out.contains("card found in reader: Reader 2"));
		assertTrue(out, out.contains("identity1: СИДОРОВА"));
		assertTrue(out, out.contains("countryCyrillicName: РОССИЯ"));
		assertTrue(out, out.contains("orgn: 1026900000002"));
		assertTrue(out, out.contains("CERT2"));
		assertTrue(out, out.contains("library close OK"));
	}

	@Test
	public void readOpensReaderNamedInArgs() throws Exception {
		// The reader given in args is the empty Reader 2, so the program must report the missing
		// card instead of picking Reader 1.
		PolicyCards.insert("Reader 1", PolicyCards.hsm("11111111"), "Reader 2", "");
		String out = run("EPolicyTestRead", "Reader 2");
		assertTrue(out, out.contains("card found in reader: Reader 2"));
		assertTrue(out, out.contains("Карта отсутствует в кард-ридере"));
	}

	@Test
	public void readWithoutCardReportsIt() throws Exception {
		PolicyCards.insert("Reader 1", "");
		String out = run("EPolicyTest");
		assertTrue(out, out.contains("card not found"));
		assertFalse(out, out.contains("reader open OK"));
	}

	@Test
	public void writeAddsSmoThatReadShowsAsCurrent() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.hsm("11111111"), "Reader 2", PolicyCards.POLICY);
		String out = run("EPolicyTestWrite");
		assertTrue(out, out.contains("certificate loaded OK"));
		assertTrue(out, out.contains("createNewSMO OK"));
		// Splitting on any line break makes element 0 the "certificate loaded OK" line itself, so
		// elements 2 and 3 are the second and third lines after it.
		String[] certificate = out.substring(out.indexOf("certificate loaded OK")).split("\\R");
		assertEquals(out, "7", certificate[2]);
		assertNotEquals("хранилище сертификата", "0", certificate[3]);
		// The second run reads the same reader files, so the new SMO written above must now be
		// printed.
		out = run("EPolicyTest");
		assertTrue(out, out.contains("orgn: 123321789-00997766"));
		assertTrue(out, out.contains("okato: 12345-00998877"));
		assertTrue(out, out.contains("HSMCERT"));
	}
}
