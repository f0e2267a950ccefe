package ru.jaldevia.smartcard.bdz;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

/**
 * JNA direct-mapped binding to pcepcsmo. Most calls return an int status that is EPOLICY_NO_ERROR
 * or one of the codes below. The structures mirror native layouts byte for byte.
 */
public class EPolicy {
    public static final String EPOLICY_LIBRARY_NAME = "pcepcsmo.dll";
    public static final String EPOLICY_LIBRARY_DIGEST = "D41D8CD98F0B24E980998ECF8427E";
    /**
     * 0xFF is 255.
     */
    public static final int EPOLICY_STRING_SIZE = 0xFF;


	/** Функция выполнена без ошибок */
	public static final int EPOLICY_NO_ERROR = 0x00000000;

	/** Базовые ошибки библиотеки */
	public static final int EPOLICY_LIB_BASE = 0xC0010200;

	/** Базовые ошибки карты */
	public static final int EPOLICY_CARD_BASE = 0xC0100000;

	/** Некорректный размер буфера */
	public static final int EPOLICY_ERROR_INVALIDBUFFERSIZE = EPOLICY_LIB_BASE+0x0001;
	/** Неверное значение имитовставки */
	public static final int EPOLICY_ERROR_INVALID_MAC = EPOLICY_LIB_BASE+0x0002;
	/** Отсутствует объект "имитовставка" */
	public static final int EPOLICY_ERROR_NO_MAC_TAG = EPOLICY_LIB_BASE+0x0003;
	/** Отсутствует объект "данные" */
	public static final int EPOLICY_ERROR_NO_DATA_TAG = EPOLICY_LIB_BASE+0x0004;
	/** Неверный формат данных */
	public static final int EPOLICY_ERROR_INVALID_DATA = EPOLICY_LIB_BASE+0x0005;
	/** Объект работы с карт EПОЛИС не инициализирован */
	public static final int EPOLICY_ERROR_NO_CARD_OBJECT = EPOLICY_LIB_BASE+0x0006;
	/** Указано неверное значение буфера */
	public static final int EPOLICY_ERROR_INVALID_BUFFER = EPOLICY_LIB_BASE+0x0007;
	/** Неверно сформирован объект ответ на запрос к карте */
	public static final int EPOLICY_ERROR_APDU_ANSW_OBJ = EPOLICY_LIB_BASE+0x0008;
	/** Неверно сформирован объект запрос к карте */
	public static final int EPOLICY_ERROR_APDU_REQ_OBJ = EPOLICY_LIB_BASE+0x0009;
	/** Неверная длина буфера APDU */
	public static final int EPOLICY_ERROR_APDU_INVALID_BUFF = EPOLICY_LIB_BASE+0x000A;
	/** Неверная длина APDU запроса */
	public static final int EPOLICY_ERROR_APDU_INVALID_LENGTH = EPOLICY_LIB_BASE+0x000B;
	/** Неверное смещение в буфере. Выход за границы. */
	public static final int EPOLICY_ERROR_INVALID_OFFSET = EPOLICY_LIB_BASE+0x000C;
	/** Неверные данные BER-TLV структуры */
	public static final int EPOLICY_ERROR_INVALID_BERTLV_DATA = EPOLICY_LIB_BASE+0x000D;
	/** Неверная длина данные BER-TLV структуры */
	public static final int EPOLICY_ERROR_INVALID_BERTLV_DATA_LENGTH = EPOLICY_LIB_BASE+0x000E;
	/** Неверные параметры вызова функции */
	public static final int EPOLICY_ERROR_INVALID_PARAMETERS = EPOLICY_LIB_BASE+0x000F;
	/** Недостаточно места в буфере для копирования данных */
	public static final int EPOLICY_ERROR_NOT_ENOUGH_SPACE_IN_BUFFER = EPOLICY_LIB_BASE+0x0010;
	/** Oбъект BER-TLV не найден */
	public static final int EPOLICY_ERROR_BERTLV_NO_OBJECT = EPOLICY_LIB_BASE+0x0011;
	/** Неизвестный идентификатор  объекта в TLV структуре */
	public static final int EPOLICY_ERROR_UNKNOWN_OBJECT_ID = EPOLICY_LIB_BASE+0x0012;
	/** Не найден требуемый тег в структуре TLV */
	public static final int EPOLICY_ERROR_MISSING_OBJECT_ID = EPOLICY_LIB_BASE+0x0013;
	/** Данные отсутствуют на карте */
	public static final int EPOLICY_ERROR_NO_CARD_DATA_FOUND = EPOLICY_LIB_BASE+0x0014;
	/** Карта отсутствует в кард-ридере */
	public static final int EPOLICY_ERROR_NO_CARD_FOUND = EPOLICY_LIB_BASE+0x0015;
	/** Проверка цепочки сертификатов прошла с ошибкой */
	public static final int EPOLICY_ERROR_CERT_CHAIN_VERIFY_ERROR = EPOLICY_LIB_BASE+0x0016;

	/** Пин-код карты модуля безопасности заблокирован */
	public static final int EPOLICY_ERROR_HSM_PIN_BLOCKED  = EPOLICY_LIB_BASE+0x0017;
	/** Неверный пин-код карты модуля безопасности */
	public static final int EPOLICY_ERROR_HSM_PIN_INVALID = EPOLICY_LIB_BASE+0x0018;
	/** Нет свободного места на карте для записи нового СМО */
	public static final int EPOLICY_ERROR_NO_FILE_SPACE_FOR_NEW_SMO = EPOLICY_LIB_BASE+0x0019;
	/** Пин-код карты полиса ОМС заблокирован */
	public static final int EPOLICY_ERROR_POLICY_PIN_BLOCKED  = EPOLICY_LIB_BASE+0x001A;
	/** Неверный пин-код карты полиса ОМС */
	public static final int EPOLICY_ERROR_POLICY_PIN_INVALID = EPOLICY_LIB_BASE+0x001B;
	/** Не поддерживаемое устройство ввода пин-кода с клавиатуры */
	public static final int EPOLICY_ERROR_POLICY_UNSUPPORTED_DEVICE = EPOLICY_LIB_BASE+0x001C;
	/** Пользователь отменил ввод пароля на внешнем устройстве */
	public static final int EPOLICY_ERROR_ENTER_PIN_CANCELED_BY_USER = EPOLICY_LIB_BASE+0x001D;
	/** Вышел тайм аут ожидания ввода пароля на внешнем устройстве */
	public static final int EPOLICY_ERROR_ENTER_PIN_TIMED_OUT = EPOLICY_LIB_BASE+0x001E;

	/** Неверный указатель на объект */
	public static final int EPOLICY_ERROR_INVALID_POINTER = EPOLICY_LIB_BASE+0x001F;
	/** Ридер с заданным именем не найден в системе */
	public static final int EPOLICY_ERROR_NO_READER_FOUND = EPOLICY_LIB_BASE+0x0020;
	/** Ошибка проверки ЭЦП SOD */
	public static final int EPOLICY_ERROR_SOD_INVALID_SIGNATURE  = EPOLICY_LIB_BASE+0x0021;
	/** Ошибка проверки ЭЦП */
	public static final int EPOLICY_ERROR_INVALID_SIGNATURE  = EPOLICY_LIB_BASE+0x0022;

    static {
        // The library name resolves to pcepcsmo.dll on Windows. ASCII_OPTIONS maps Java String
        // parameters to 8-bit char* and looks up exports without a wide-char suffix. If loading
        // fails here, the class fails to initialize and every later use of EPolicy fails too.
        NativeLibrary pcepcsmo = NativeLibrary.getInstance("pcepcsmo", W32APIOptions.ASCII_OPTIONS);
        // Binds every native method of this class to an export of the same name, so a renamed Java
        // method no longer links.
        Native.register(pcepcsmo);
    }

    public static native int openLib();

    public static native int closeLib();
    
	public static native boolean findPolicyCard(Memory readerName, IntByReference readersCount);
	
	public static native boolean findHSMCard(Memory readerName, IntByReference readersCount);
	
	public static native int openReader(Memory readerName, Memory pinCode);
	
    public static native int getOwnerInformation(EPolicyOwnerInformation policyOwner);
    
    public static native int getReaderCount();
    
    public static native int getReaderName(int readerIndex, Memory name, IntByReference nameLength);
    
    /**
     * Получить информацию о текущей СМО, где находится застрахованное лицо.
     * @param[out] smoInfo
     * @return
     */
    public static native int getCurrentSMOInformation(EPolicySMOInformation smoInfo);
    
    /**
     * Выбор сертификата из хранилища Windows.
     * @param certificate
     *          При выборе сертификата будет автоматически создана структура certificate
     * @param pinCode
     * @return код ошибки
     */
    public static native int selectCertificateFromStore(CERT_CONTEXT certificate, Memory pinCode);
    
    /**
     * Формирование данных для новой СМО во временный файл, с помощью модуля
     * безопасности будет сформирована ЭЦП и данные запишутся в новое СМО
     * @param smoInformation - Данные о новом СМО
     * @param pinCode
     * @param tempOgrn - код филиала
     * @param tempOkato - Код окато
     * @param contractBegin - Действителен с
     * @param contractEnd - Действителен по
     * @param certificate - Выбранный сертификат
     * @return код ошибки
     */
    public static native int createNewSMO(EPolicySMOInformation smoInformation, Memory pinCode, String tempOgrn,
    		String tempOkato, SYSTEMTIME contractBegin, SYSTEMTIME contractEnd, CERT_CONTEXT certificate);
    /**
     * Проверка возможности подключения пин-пада
     * @param readerName
     * @return true, если пин-пад подключен
     */
    public static native boolean getIsPinpadSupported(Memory readerName);
    
    // ----------------------------------------------------------------------------------------------------------- //
    
    @Structure.FieldOrder({"uniqId"})
    public static class StructID extends Structure {
        // One byte wide. The containing structures use ALIGN_NONE, so the next pointer starts
        // right after it with no padding.
        public byte uniqId;
    }

    /**
     * Eight 16-bit fields in the Win32 SYSTEMTIME order, 16 bytes in all.
     */
    @Structure.FieldOrder({"wYear", "wMonth", "wDayOfWeek", "wDay", "wHour", "wMinute", "wSecond", "wMilliseconds"})
    public static class SYSTEMTIME extends Structure {
    	public short wYear;
    	public short wMonth;
    	public short wDayOfWeek;
    	public short wDay;
    	public short wHour;
    	public short wMinute;
    	public short wSecond;
    	public short wMilliseconds;
    	// Reads from the native memory at p, so p must cover all 16 bytes.
    	public SYSTEMTIME(Pointer p) {
    		super(p);
    		this.read();
    	}
    	// Converts to Date in the default time zone. wDayOfWeek is ignored.
    	public Date toDate() {
    		Calendar cal = Calendar.getInstance();
    		// Clears the current time that getInstance filled in, so no field carries over.
    		cal.clear();
    		// SYSTEMTIME months are 1-based and Calendar months 0-based, so wMonth 1 becomes month
    		// 0. The Calendar is lenient: wMonth 0 becomes month -1 and rolls back into the
    		// previous year instead of throwing.
    		cal.set(wYear, wMonth - 1, wDay, wHour, wMinute, wSecond);
    		cal.set(Calendar.MILLISECOND, wMilliseconds);
    		return cal.getTime();
    	}
    }
    
    /**
     * cbData is the number of bytes at pbData.
     */
    @Structure.FieldOrder({"cbData", "pbData"})
    public static class CRYPTOAPI_BLOB extends Structure {
    	public int cbData;
    	public Pointer pbData;
    }
    
    @Structure.FieldOrder({"pszObjId", "parameters"})
    public static class CRYPT_ALGORITHM_IDENTIFIER extends Structure {
    	public Pointer pszObjId;
    	public CRYPTOAPI_BLOB parameters;
    }
    
    /**
     * cUnusedBits counts bits of the last byte at pbData that carry no data.
     */
    @Structure.FieldOrder({"cbData", "pbData", "cUnusedBits"})
    public static class CRYPT_BIT_BLOB extends Structure {
    	public int cbData;
    	public ByteByReference pbData;
    	public int cUnusedBits;
    }
    
    @Structure.FieldOrder({"algoritm", "publicKey"})
    public static class CERT_PUBLIC_KEY_INFO extends Structure {
    	public CRYPT_ALGORITHM_IDENTIFIER algoritm;
    	public CRYPT_BIT_BLOB publicKey;
    }
    
    @Structure.FieldOrder({"pszObjId", "fCritical", "value"})
    public static class CERT_EXTENSION extends Structure {
    	public Pointer pszObjId;
    	public boolean fCritical;
    	public CRYPTOAPI_BLOB value;
    }
    
    @Structure.FieldOrder({"dwVersion", "serialNumber", "signatureAlgorithm", "issuer", "notBefore", "notAfter", "subject", "subjectPublicKeyInfo", "issuerUniqueId", "subjectUniqueId", "cExtension", "rgExtension"})
    public static class CERT_INFO extends Structure {
    	public int  dwVersion;
    	public CRYPTOAPI_BLOB serialNumber;
    	public CRYPT_ALGORITHM_IDENTIFIER signatureAlgorithm;
    	public CRYPTOAPI_BLOB issuer;
    	public Pointer notBefore; // SYSTEMTIME
    	public Pointer notAfter;
    	public CRYPTOAPI_BLOB subject;
    	public CERT_PUBLIC_KEY_INFO subjectPublicKeyInfo;
    	public CRYPT_BIT_BLOB issuerUniqueId;
    	public CRYPT_BIT_BLOB	subjectUniqueId;
    	public int	cExtension;
    	public CERT_EXTENSION rgExtension;
    	
    	public CERT_INFO() {
    		super();
    		read();
    	}
    }
    
    /**
     * Filled by selectCertificateFromStore. JNA writes the structure before the native call and
     * reads it back afterwards.
     */
    @Structure.FieldOrder({"dwCertEncodingType", "pbCertEncoded", "cbCertEncoded", "pCertInfo", "hCertStore"})
    public static class CERT_CONTEXT extends Structure {
    	public int dwCertEncodingType;
    	public Pointer pbCertEncoded;
    	public int cbCertEncoded;
    	// Points to native CERT_INFO memory, which this structure does not read.
    	public Pointer pCertInfo; // CERT_INFO
    	public int hCertStore;
    	public CERT_CONTEXT() {
    		super();
    		// Packed layout, set before read() so the field offsets are computed without padding.
    		setAlignType(Structure.ALIGN_NONE);
    		read();
    	}
    }
    
    /**
     * Length-counted string, so no terminator is needed and the length is in bytes.
     */
    @Structure.FieldOrder({"data", "dataLength"})
    public static class BERStringData extends Structure {
        public Pointer data; // строка 
        public int dataLength;
        
        public BERStringData(Pointer p) {
			super(p);
			read();
        }
        
        @Override
        public String toString() {
            // A length of zero or less yields an empty string without touching data. Otherwise
            // exactly dataLength bytes are read.
            if (dataLength > 0) {
                byte[] buffer = data.getByteArray(0, dataLength);
                // windows-1251 is single-byte, so 3 bytes decode to 3 characters, Cyrillic
                // included.
                return new String(buffer, Charset.forName("windows-1251"));
            }
            
            return new String();
        }
    }

    @Structure.FieldOrder({"data", "dataLength"})
    public static class BERBinaryData extends Structure {
        // Length-counted, so zero bytes inside the data are kept.
        public Pointer data; // возможны нолики
        public int dataLength;

        public BERBinaryData(Pointer p) {
            super(p);
            read();
        }
        
        @Override
		public String toString() {
            if (dataLength > 0) {
                byte[] buffer = data.getByteArray(0, dataLength);
                // Uses the platform default charset. Zero bytes become U+0000 characters and do
                // not end the string.
                return new String(buffer);
            }
            
            return new String();
		}
    }
    
    /**
     * The signature and certificate pointers are each read by wrapping them in new
     * BERBinaryData(p).
     */
    @Structure.FieldOrder({"id", "signature", "certificate"})
    public static class EPolicySMOInformationEDS extends Structure {
    	public StructID id;
    	public Pointer signature; // Object<BERBinaryData>
    	public Pointer certificate; // Object<BERBinaryData>
    	
    	public EPolicySMOInformationEDS(Pointer p) {
			super(p);
    		// Must come before read(). With packing, signature sits one byte after id, not at the
    		// next pointer boundary.
    		setAlignType(Structure.ALIGN_NONE);
			read();
		}
    }
    
    /**
     * Has no pointer constructor, so JNA allocates its own memory. The native call fills it and
     * JNA reads it back after the call. Each string pointer is read through new BERStringData(p).
     * The dates are strings, not SYSTEMTIME.
     */
    @Structure.FieldOrder({"id", "ogrn", "okato", "insuranceStartDate", "insuranceExpireDate", "smoInformationEDS"})
    public static class EPolicySMOInformation extends Structure {
    	public StructID id;
    	public Pointer ogrn; // Object<BERStringData>
    	public Pointer okato; // Object<BERStringData>
    	public Pointer insuranceStartDate; // Object<BERStringData>
    	public Pointer insuranceExpireDate; // Object<BERStringData>
    	public Pointer smoInformationEDS; // Object<EPolicySMOInformationEDS>
    	
    	public EPolicySMOInformation() {
    		setAlignType(Structure.ALIGN_NONE);
		}
    }

    @Structure.FieldOrder({"id", "countryCode", "countryCyrillicName"})
    public static class EPolicyOwnerCitizenship extends Structure {
        public StructID id;
        public Pointer countryCode; // Object<BERStringData>
        public Pointer countryCyrillicName; // Object<BERStringData>

        public EPolicyOwnerCitizenship(Pointer p) {
			super(p);
			// Must come before read(), so the pointers follow the one-byte id unpadded.
			setAlignType(Structure.ALIGN_NONE);
			read();
		}
    }
    
    @Structure.FieldOrder({"id", "policyNumber", "identity1", "identity2", "identity3", "sex", "birthDate", "citizenship", "snils", "expireDate", "birthPlace", "issueDate"})
    public static class EPolicyOwnerInformation extends Structure {
        public StructID id;
        public Pointer policyNumber; // Object<BERStringData>
        public Pointer identity1; // Object<BERStringData>
        public Pointer identity2; // Object<BERStringData>
        public Pointer identity3; // Object<BERStringData>
        // One byte between two pointers. Packing keeps birthDate directly after it.
        public byte sex;
        public Pointer birthDate; // Object<BERStringData>
        public Pointer citizenship; // Object<EPolicyOwnerCitizenship>
        public Pointer snils; // Object<BERStringData>
        public Pointer expireDate; // Object<BERStringData>
        public Pointer birthPlace; // Object<BERStringData>
        public Pointer issueDate; // Object<BERStringData>
        
        // Without ALIGN_NONE, JNA would pad after id and sex, and every later pointer would be
        // read from the wrong offset.
        public EPolicyOwnerInformation() {
			setAlignType(Structure.ALIGN_NONE);
		}
    }
    
}
