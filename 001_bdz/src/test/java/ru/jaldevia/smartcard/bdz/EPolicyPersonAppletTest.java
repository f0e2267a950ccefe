package ru.jaldevia.smartcard.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		PolicyCards.insert("Reader 1", "", "Reader 2", PolicyCards.POLICY);
		EPolicyPerson person = readPolicy();
		assertNull(person.errorMessage);
		assertEquals("5098720841000123", person.polisNum);
		assertEquals("СИДОРОВА АННА ПЕТРОВНА", person.surName + " " + person.firName + " " + person.secName);
		assertEquals(2, person.sex);
		assertEquals("07.11.1982", person.birthDay);
		assertEquals("Г. ТВЕРЬ", person.birthPlace);
		assertEquals("123-456-789 64", person.snils);
		assertEquals("10.01.2011-10.01.2031", person.polisSetDT + "-" + person.polisDisDT);
		assertEquals("1026900000002", person.smoOgrn);
		assertEquals("28401000000", person.smoOkato);
		assertEquals("01.01.2012-31.12.2012", person.polisBegDT + "-" + person.polisEndDT);
	}

	@Test
	public void readPolicyWithoutCardSetsError() throws Exception {
		PolicyCards.insert("Reader 1", "", "Reader 2", PolicyCards.hsm("11111111"));
		EPolicyPerson person = readPolicy();
		assertEquals("Карта отсутствует в кард-ридере", person.errorMessage);
		assertNull(person.polisNum);
	}

	@Test
	public void writePolicyAddsCurrentSmo() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.POLICY, "Reader 2", PolicyCards.hsm("11111111"));
		assertNull(writePolicy().errorMessage);
		EPolicyPerson person = readPolicy();
		assertEquals(EPolicyPersonWriteApplet.ogrn, person.smoOgrn);
		assertEquals(EPolicyPersonWriteApplet.okato, person.smoOkato);
		assertEquals("01.12.2012-01.12.2013", person.polisBegDT + "-" + person.polisEndDT);
		assertEquals("5098720841000123", person.polisNum);
	}

	@Test
	public void writePolicyWithWrongHsmPinLeavesCard() throws Exception {
		PolicyCards.insert("Reader 1", PolicyCards.POLICY, "Reader 2", PolicyCards.hsm("22222222"));
		EPolicyPerson person = writePolicy();
		assertEquals(EPolicy.EPOLICY_ERROR_HSM_PIN_INVALID, person.errorCode);
		assertEquals("Неверный пин-код карты модуля безопасности", person.errorMessage);
		assertEquals(PolicyCards.POLICY, PolicyCards.read("Reader 1"));
	}
}
