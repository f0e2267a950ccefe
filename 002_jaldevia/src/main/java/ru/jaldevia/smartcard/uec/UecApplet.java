package ru.jaldevia.smartcard.uec;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jaldevia.util.applet.ResourceInApplet;

public class UecApplet extends Applet {
	private static final Logger LOG = LoggerFactory.getLogger(UecApplet.class
			.getName());
	private static final long serialVersionUID = 8848634794050438422L;

	static {
		// UecWrapper's static initializer reads the resource path, so the path must be set here,
		// before UecWrapper is first used. The lookup runs privileged so the applet's own
		// permissions apply to reading the property.
		String tmpdir = AccessController
				.doPrivileged(new PrivilegedAction<String>() {
					@Override
					public String run() {
						return System.getProperty("java.io.tmpdir");
					}
				});
		ResourceInApplet.setResourcePathOnDisk(tmpdir);
	}

	/**
	 * Each entry ends with ';' and the list is passed to readCard as is. Keys must match those
	 * looked up in UecPerson.parseRawCardData. Fields whose key is not requested stay null.
	 */
	private final String DEFAULT_DATA_TO_READ = "0-0-005A;1-2-DF2D;1-2-DF2E;1-2-DF2F;1-2-5F2B;1-2-DF2B;";
	private final String SNILS_SECTOR = "1-2-DF27;";
	private final String PHONE_SECTOR = "1-4-DF25;";
	private final String EMAIL_SECTOR = "1-4-DF26;";

	/**
	 * Прочитать карту
	 * 
	 * @param readerName
	 *            имя считывателя
	 * @param cardPin
	 *            пин-код карты (может быть null) В случае ошибки, формируется
	 *            объект UECPerson с не нулевым статусом
	 * @return данные УЭК
	 */
	private UecPerson readUecData(String readerName, String cardPin,
			String cardDataToRead) {
		RawCardData cardDataOut = new RawCardData();
		UecPerson uecPerson = new UecPerson();
		try {
			LOG.debug("readUecData: readerName: {}", readerName);
			// cardDataOut is filled by the native call. The error is stored first, so it survives
			// if getCardNum() is null and trim() throws.
			int errorCode = UecWrapper.readCard(readerName, cardDataToRead,
					cardPin, cardDataOut);
			String errorMessage = UecWrapper.getCardError(errorCode);
			uecPerson.setError(errorCode, errorMessage);
			uecPerson.setUecNum(cardDataOut.getCardNum().trim());
			LOG.info("readUecData: errorCode: {} errorMessage: {}", errorCode,
					getUecError(errorCode));
			// The card data is parsed only on success. On any other code, the caller gets only the
			// error and the card number.
			if (errorCode == 0) {
				uecPerson.parseRawCardData(cardDataOut);
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed. The caller always gets a UecPerson and must
			// check its errorCode.
			LOG.error(e.toString());
		}
		return uecPerson;
	}

	/**
	 * Прочитать данные УЭК
	 * 
	 * @param readerName
	 *            - имя считывателя
	 * @param cardPin
	 *            - пин-код (может быть null)
	 * @return данные УЭК
	 */
	public UecPerson readUec(String readerName, String cardPin) {
		return readUecData(readerName, cardPin, DEFAULT_DATA_TO_READ);
	}

	/**
	 * Прочитать статус карты УЭК
	 * 
	 * @param readerName
	 * @return 0 - карта не определена 1 - карта читается 2 - карта
	 *         идентифицирована
	 */
	public int getUecStatus(String readerName) {
		LOG.debug("getUecStatus: {}", readerName);
		int errorCode = -1;
		try {
			errorCode = UecWrapper.getCardStatus(readerName);
			LOG.info("getUecStatus: errorCode: {} errorMessage: {}", errorCode,
					getUecError(errorCode));
		} catch (Exception e) {
			LOG.error(e.toString());
		}
		// Maps 0 to 2, 302 to 1 and 307 to 0. Any other code, or -1 after an exception, is
		// returned unchanged.
		switch (errorCode) {
		case 0:
			return 2;
		case 302:
			return 1;
		case 307:
			return 0;
		}
		return errorCode;
	}

	public String getUecError(int errorCode) {
		return UecWrapper.getCardError(errorCode);
	}

	/**
	 * Прочитать поле SNILS участка 1-2 УЭК
	 * 
	 * @param readerName
	 *            - имя считывателя
	 * @param cardPin
	 *            - пин-код (может бьыть null)
	 * @return значение сектора
	 */
	public String getSnils(String readerName, String cardPin) {
		// Only 1-2-DF27 is requested, so every other UecPerson field is left unset.
		return readUecData(readerName, cardPin, SNILS_SECTOR).snils;
	}

	/**
	 * Прочитать поле Телефон с шаблоном идентификации 4 секторов 1-4 УЭК
	 * 
	 * @param readerName
	 *            - имя считывателя
	 * @param cardPin
	 *            - пин-код (может бьыть null)
	 * @return номер телефона
	 */
	public String getPhone(String readerName, String cardPin) {
		return readUecData(readerName, cardPin, PHONE_SECTOR).phone;
	}

	/**
	 * Прочитать поле E-MAIL с шаблоном идентификации 4 секторов 1-4 УЭК
	 * 
	 * @param readerName
	 *            - имя считывателя
	 * @param cardPin
	 *            - пин-код (может бьыть null)
	 * @return E-MAIL
	 */
	public String getEmail(String readerName, String cardPin) {
		return readUecData(readerName, cardPin, EMAIL_SECTOR).email;
	}

}
