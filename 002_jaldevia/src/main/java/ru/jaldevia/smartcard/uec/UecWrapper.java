package ru.jaldevia.smartcard.uec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jaldevia.util.applet.ResourceInApplet;

/*
 * Оболочка для обращения к библиотекам считывания данных
 * с УЭК.
 */

public class UecWrapper {
	private static final Logger LOG = LoggerFactory.getLogger(UecWrapper.class
			.getName());

	/**
	 * Names and hashes are paired by index, so both arrays must keep the same length and order.
	 * Libraries are loaded in the listed order.
	 */
	private static final String[] resourceLibraryName = { "HAL_Common.dll",
			"HAL_Parameters.dll", "HAL_RTC.dll", "HAL_Protocol.dll",
			"HAL_SCReader.dll", "com.cryptodsb.dll", "ru.cryptodsb.dll",
			"HAL_Crypto.dll", "CardLib.dll", "OpLib.dll", "swUecWrapper.dll" };
	private static final String[] resourceLibraryHash = { "52930841CD9504F5129FB2818ADB1D46",
		"BD52200D528F3013583B3322A66D1D3B", "BBE47076946E85B7A802C03D8BE70AA8",
		"9677FF39D2D58C8651FEE08ECE1C2549", "0686C9593B5A690829F8A9684563013C",
		"DA260F391E08FAD3AE5F1DF1030E6250", "8A25F163081AECEFB00E2090303EAB54",
		"C0BDAA995CEE14848FE0A6B87534AFEE", "8835257D7D473B217866353B44AEB004",
		"7A4EE981116DB7913774A424E924C0D6", "97DB9E668666028DE9C044FEDEF52EE7" };
	static {
		LOG.debug("setup library from resource path {}",
				ResourceInApplet.getResourcePathOnDisk());
		try {
			for (int i = 0; i < resourceLibraryName.length; i++)
				ResourceInApplet.checkExistsAndLoad(UecWrapper.class,
						ResourceInApplet.getResourcePathOnDisk(),
						resourceLibraryName[i], resourceLibraryHash[i]);
			// The .ini files are only copied to disk, not loaded. The empty hash makes
			// checkExistsAndRead always rewrite them.
			ResourceInApplet.checkExistsAndRead(UecWrapper.class,
					ResourceInApplet.getResourcePathOnDisk(), "terminal.ini", "");
			ResourceInApplet.checkExistsAndRead(UecWrapper.class,
					ResourceInApplet.getResourcePathOnDisk(), "sectors.ini", "");
		} catch (Exception e) {
			LOG.error(e.toString());
			throw new ExceptionInInitializerError(e);
		}
	}

	/*
	 * Чтение данных УЭК. Параметры: идентификатор считывателя, список
	 * требуемых данных, ПИН-код для чтения приватных данных, объект для
	 * возврата результатов. Возвращает код ошибки, 0 - OK.
	 */
	static native public int readCard(String readerName, String cardDataToRead,
			String pinCode, RawCardData cardDataOut);

	/*
	 * Читаем состояние карты. Параметр: идентификатор считывателя.
	 * Если ошибка или карта не определена, то возвращается код ошибки,
	 * если OK, то возвращается ноль.
	 */
	static native public int getCardStatus(String readerName);

	/*
	 * Возвращает текстовое описание ошибки.
	 */
	static native public String getCardError(int errorCode);

}
