/*
 * Wraps an integer status code returned by the EPolicy native functions in a checked exception and
 * turns it into readable Russian text. The constructor stores the code, and it never changes
 * afterwards. toString() maps the code to a fixed message, and codes it does not recognise fall
 * through to a generic text that shows the number.
 */
package ru.jaldevia.smartcard.bdz;

public class EPolicyException extends Exception {

	private static final long serialVersionUID = 6375978999646307903L;
	/**
	 * Holds the raw status code. Zero is the same value as EPolicy.EPOLICY_NO_ERROR, so an
	 * exception built with 0 describes itself as "ОК".
	 */
	private int exceptionCode = 0;
	
	/**
	 * No message is passed to the superclass, so getMessage() returns null. The readable text is
	 * available only through toString().
	 */
	public EPolicyException(int errorCode) {
		exceptionCode = errorCode;
	}
	
	/**
	 * Overrides Throwable.toString(), so logging or string concatenation shows the mapped text
	 * without the class name. Each case label is a compile-time constant from EPolicy, which a
	 * switch requires. Most of these constants are EPOLICY_LIB_BASE plus a small offset.
	 */
	public String toString() {
		String message = null;
		
		// For example, a code of EPOLICY_LIB_BASE + 0x0015 matches EPOLICY_ERROR_NO_CARD_FOUND and
		// yields "Карта отсутствует в кард-ридере". Every error constant declared in EPolicy has
		// its own case here.
		switch (exceptionCode) {
		    case EPolicy.EPOLICY_NO_ERROR:
			    
			    message = "ОК";
			    break;
		    case EPolicy.EPOLICY_ERROR_ENTER_PIN_CANCELED_BY_USER:

                message = "Пользователь отменил ввод пароля на внешнем устройстве";
                break;
            
		    case EPolicy.EPOLICY_ERROR_ENTER_PIN_TIMED_OUT:

                message = "Вышел тайм аут ожидания ввода пароля на внешнем устройстве";
                break;
		    
			case EPolicy.EPOLICY_ERROR_APDU_ANSW_OBJ:

				message = "Неверно сформирован объект получение ответа от микросхемы ЭП";
				break;
				
			case EPolicy.EPOLICY_ERROR_APDU_INVALID_BUFF:
				
				message = "Неверная длина буфера APDU";
				break;
				
			case EPolicy.EPOLICY_ERROR_APDU_INVALID_LENGTH:
				
				message = "Неверная длина APDU запроса";
				break;
				
			case EPolicy.EPOLICY_ERROR_APDU_REQ_OBJ:

				message = "Неверно сформирован объект запроса к микросхемы ЭП";
				break;
				
			case EPolicy.EPOLICY_ERROR_BERTLV_NO_OBJECT:
				
				message = "Объект BER-TLV не найден";
				break;

			case EPolicy.EPOLICY_ERROR_CERT_CHAIN_VERIFY_ERROR:
				
				message = "Проверка цепочки сертификатов прошла с ошибкой";
				break;
				
			case EPolicy.EPOLICY_ERROR_NO_CARD_DATA_FOUND:
				
				message = "Данные отсутствуют на карте";
				break;
				
			case EPolicy.EPOLICY_ERROR_NO_CARD_FOUND:
				
				message = "Карта отсутствует в кард-ридере";
				break;
				
			case EPolicy.EPOLICY_ERROR_INVALIDBUFFERSIZE:

				message = "Некорректный размер буфера";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_BERTLV_DATA:
				
				message = " Неверные данные BER-TLV структуры";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_BERTLV_DATA_LENGTH:
				
				message = "Неверная длина данные BER-TLV структуры";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_BUFFER:
				
				message = "Указано неверное значение буфера (NULL)";
				break;
				
			case EPolicy.EPOLICY_ERROR_INVALID_DATA:

				message = "Неверный формат данных в ответе микросхемы ЭП";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_MAC:
				
				message = "Неверное значение имитовставки";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_OFFSET:
				
				message = "Неверное смещение в буфере. Выход за границы.";
				break;

			case EPolicy.EPOLICY_ERROR_INVALID_PARAMETERS:
				
				message = "Неверные параметры вызова функции";
				break;
				
			case EPolicy.EPOLICY_ERROR_INVALID_SIGNATURE:
				
				message = "Ошибка проверки ЭЦП";
				break;

			case EPolicy.EPOLICY_ERROR_MISSING_OBJECT_ID:
				
				message = "Не найден требуемый тег в структуре TLV";
				break;
				
			case EPolicy.EPOLICY_ERROR_NO_CARD_OBJECT:
				
				message = "Объект работы с микросхемой ЭП не инициализирован";
				break;

			case EPolicy.EPOLICY_ERROR_NO_DATA_TAG:
				
				message = "Отсутствует объект 'данные' в ответе микросхемы ЭП";
				break;

			case EPolicy.EPOLICY_ERROR_NO_MAC_TAG:
				
				message = "Отсутствует объект 'имитовставка' в ответе микросхемы ЭП";
				break;

			case EPolicy.EPOLICY_ERROR_NOT_ENOUGH_SPACE_IN_BUFFER:
				
				message = "Недостаточно места в буфере для копирования данных";
				break;
				
			case EPolicy.EPOLICY_ERROR_UNKNOWN_OBJECT_ID:
				
				message = "Неизвестный идентификатор объекта в TLV структуре";
				break;
                
			case EPolicy.EPOLICY_ERROR_SOD_INVALID_SIGNATURE:
				
				message = "Ошибка проверки ЭЦП SOD";
				break;
				
			case EPolicy.EPOLICY_ERROR_NO_READER_FOUND:
				
				message = "Ридер с заданным именем не найден в системе";
				break;
				
			case EPolicy.EPOLICY_ERROR_INVALID_POINTER:

				message = "Неверный указатель на объект";
				break;
                
			case EPolicy.EPOLICY_ERROR_HSM_PIN_BLOCKED:
			
				message = "Пин-код карты модуля безопасности заблокирован";
				break;
				
			case EPolicy.EPOLICY_ERROR_HSM_PIN_INVALID:
                
				message = "Неверный пин-код карты модуля безопасности";
				break;
				
			case EPolicy.EPOLICY_ERROR_NO_FILE_SPACE_FOR_NEW_SMO:
                
				message = "Нет свободного места на карте для записи нового СМО";
				break;
				
			case EPolicy.EPOLICY_ERROR_POLICY_PIN_BLOCKED:
                
				message = "Пин-код карты полиса ОМС заблокирован";
				break;
				
			case EPolicy.EPOLICY_ERROR_POLICY_PIN_INVALID:
                
				message = "Неверный пин-код карты полиса ОМС";
				break;
				
			case EPolicy.EPOLICY_ERROR_POLICY_UNSUPPORTED_DEVICE:
			
				message = "Не поддерживаемое устройство ввода пин-кода с клавиатуры";
				break;
			
			// Any other code is shown in signed decimal. This includes values near
			// EPOLICY_CARD_BASE. Both bases have the high bit set, so EPOLICY_LIB_BASE + 0x23
			// (0xC0010223) prints as -1073675741.
			default:

				message = "Неизвестная ошибка: " + exceptionCode;
				break;
		}

		return message;
	}
}
