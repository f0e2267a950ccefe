/*
 * Holds the cardholder and card fields handed back by the applet, filled in two steps: setError
 * records the reader result code and text, then parseRawCardData, which UecApplet calls only when
 * that code is 0, fills the remaining fields. The raw card text is loaded as a Properties set
 * whose keys are sector tags such as "1-2-DF27". Each value is trimmed and has a trailing '<'
 * filler removed. The sex letter becomes a numeric code, and dates read as yyyyMMdd are stored as
 * dd.MM.yyyy text.
 */
package ru.jaldevia.smartcard.uec;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UecPerson {
	private static final Logger LOG = LoggerFactory.getLogger(UecPerson.class
			.getName());
	/**
	 * SimpleDateFormat is not thread-safe, and these per-instance formatters are shared by
	 * parseRawCardData and setBirthDay.
	 */
	private SimpleDateFormat ymdDateFormat = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * The fields are public because UecApplet reads snils, phone and email directly, without the
	 * getters.
	 */
	public int errorCode;
	public String errorMessage;
	public String surName;
	public String firName;
	public String secName;
	public String birthDay;
	public String birthPlace;
	public String address;
	public String phone;
	public String email;
	/**
	 * Stays 0 when the sex key is missing or holds any letter other than М or Ж.
	 */
	public byte sex; // 0 - не определено, 1 - мужской, 2 - женский
	public String snils;
	public String polisNum;
	public String uecNum;
	public String uecBegDT;
	public String uecEndDT;

	public void setError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public void parseRawCardData(RawCardData rawCardData) throws IOException {
		Date d = null;
		Properties cardProperties = new Properties();
		// Properties.load reads key=value lines and processes backslash escapes, so values come
		// back unescaped.
		cardProperties.load(new StringReader(rawCardData.getCardData()));
		snils = parseProperty(cardProperties.getProperty("1-2-DF27"));
		polisNum = parseProperty(cardProperties.getProperty("1-2-DF2B"));
		// This local shadows the byte field, and the comparison is exact and case-sensitive on
		// Cyrillic letters.
		String sex = parseProperty(cardProperties.getProperty("1-2-5F35"));
		if (sex != null) {
			if (sex.equals("М"))
				this.sex = 1;
			else if (sex.equals("Ж"))
				this.sex = 2;
		}
		surName = parseProperty(cardProperties.getProperty("1-2-DF2D"));
		firName = parseProperty(cardProperties.getProperty("1-2-DF2E"));
		secName = parseProperty(cardProperties.getProperty("1-2-DF2F"));
		String birthDay = parseProperty(cardProperties.getProperty("1-2-5F2B"));
		// With the key missing, parse(null) throws, the error is logged, and birthDay stays null.
		// Example: "19800315" becomes "15.03.1980". The default lenient parsing rolls invalid days
		// or months over rather than rejecting them.
		try {
			d = ymdDateFormat.parse(birthDay);
			this.birthDay = dateFormat.format(d);
		} catch (Exception e) {
			LOG.error(e.toString());
		}
		birthPlace = parseProperty(cardProperties.getProperty("1-2-DF24"));
		address = parseProperty(cardProperties.getProperty("1-4-5F42"));
		phone = parseProperty(cardProperties.getProperty("1-4-DF25"));
		email = parseProperty(cardProperties.getProperty("1-4-DF26"));
		// дата начала действия УЭК; год может быть записан двумя цифрами
		String uecBegDT = rawCardData.getSetDT();
		try {
			// A six-digit date gets a "20" century prefix, so "150301" becomes "20150301", which
			// is stored as "01.03.2015". A null value throws here and is caught, leaving the field
			// null.
			if (uecBegDT.length() == 6)
				uecBegDT = "20" + uecBegDT;
			d = ymdDateFormat.parse(uecBegDT);
			this.uecBegDT = dateFormat.format(d);
		} catch (Exception e) {
			LOG.error(e.toString());
		}
		// дата окончания действия УЭК
		String uecEndDT = rawCardData.getDisDT();
		try {
			if (uecEndDT.length() == 6)
				uecEndDT = "20" + uecEndDT;
			d = ymdDateFormat.parse(uecEndDT);
			this.uecEndDT = dateFormat.format(d);
		} catch (Exception e) {
			LOG.error(e.toString());
		}
	}

	/**
	 * Null passes through unchanged. "ИВАНОВ   <" becomes "ИВАНОВ". Only one trailing '<' is
	 * removed, so "AB<<" becomes "AB<".
	 */
	private String parseProperty(String property) {
		if (property != null) {
			property = property.trim();
			if (property.endsWith("<"))
				property = property.substring(0, property.length() - 1).trim();
		}
		return property;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getFirName() {
		return firName;
	}

	public void setFirName(String firName) {
		this.firName = firName;
	}

	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	public String getBirthDay() {
		return birthDay;
	}

	/**
	 * Takes a Date but stores formatted text, so getBirthDay returns a dd.MM.yyyy string.
	 */
	public void setBirthDay(Date birthDay) {
		this.birthDay = dateFormat.format(birthDay);
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public String getSnils() {
		return snils;
	}

	public void setSnils(String snils) {
		this.snils = snils;
	}

	public String getPolisNum() {
		return polisNum;
	}

	public void setPolisNum(String polisNum) {
		this.polisNum = polisNum;
	}

	public String getUecNum() {
		return uecNum;
	}

	public void setUecNum(String uecNum) {
		this.uecNum = uecNum;
	}

	public String getUecBegDT() {
		return uecBegDT;
	}

	public void setUecBegDT(String uecBegDT) {
		this.uecBegDT = uecBegDT;
	}

	public String getUecEndDT() {
		return uecEndDT;
	}

	public void setUecEndDT(String uecEndDT) {
		this.uecEndDT = uecEndDT;
	}

}
