package ru.jaldevia.smartcard.bdz;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jaldevia.smartcard.uec.UecPerson;

/*
 * Данные застрахованного лица с карты полиса ОМС: к данным УЭК
 * добавляются сроки полиса и сведения о текущей СМО.
 */
public class EPolicyPerson extends UecPerson {
	/**
	 * Every date setter below stores its Date as text through this formatter, e.g. 10.01.2011.
	 * Each person has its own formatter.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public String polisSetDT; // дата выдачи полиса
	public String polisDisDT; // дата окончания действия полиса
	public String smoOgrn; // ОГРН СМО
	public String smoOkato; // ОКАТО СМО
	public String polisBegDT; // дата начала страхования в СМО
	public String polisEndDT; // дата окончания страхования в СМО

	/**
	 * birthPlace is declared in UecPerson. This setter stores the text unchanged.
	 */
	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	/**
	 * The four Date setters give the same day-month-year string format as the dates inherited from
	 * UecPerson.
	 */
	public void setPolisSetDT(Date polisSetDT) {
		this.polisSetDT = dateFormat.format(polisSetDT);
	}

	public void setPolisDisDT(Date polisDisDT) {
		this.polisDisDT = dateFormat.format(polisDisDT);
	}

	public void setSmoOgrn(String smoOgrn) {
		this.smoOgrn = smoOgrn;
	}

	public void setSmoOkato(String smoOkato) {
		this.smoOkato = smoOkato;
	}

	public void setPolisBegDT(Date polisBegDT) {
		this.polisBegDT = dateFormat.format(polisBegDT);
	}

	public void setPolisEndDT(Date polisEndDT) {
		this.polisEndDT = dateFormat.format(polisEndDT);
	}

}
