package ru.jaldevia.smartcard.uec;

/**
 * Has no setters. The native UecWrapper.readCard fills it as its output argument. cardData holds
 * key=value lines that UecPerson.parseRawCardData reads as Properties.
 */
public class RawCardData {
    private String cardData; // строка с данными карты
    private String cardNum;  // ЕСН хранимый на карте
    private String cardAppVer; // версия приложения на карте
    private String setDT; // дата/время начала действия УЭК
    private String disDT; // дата/время окончания действия УЭК

    public String getCardData() {
        return cardData;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getCardAppVer() {
        return cardAppVer;
    }

    public String getSetDT() {
        return setDT;
    }

    public String getDisDT() {
        return disDT;
    }
}
