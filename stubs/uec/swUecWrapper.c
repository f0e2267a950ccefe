/*
 * ЗАГЛУШКА (stand-in) библиотеки swUecWrapper.dll комплекта УЭК: JNI-методы
 * класса ru.jaldevia.smartcard.uec.UecWrapper. Это не библиотека
 * производителя: она не работает ни с кард-ридерами, ни с картами.
 *
 * Считыватели - файлы папки из переменной окружения UEC_READERS: имя файла -
 * имя считывателя, содержимое - карта в нём (пустой файл - карты нет).
 * Карта - строки "имя=значение" в UTF-8: теги карты (1-2-DF2D=ИВАНОВ<),
 * а также cardNum, cardAppVer, setDT, disDT (yyyyMMdd или yyMMdd) и pin.
 * Теги шаблона идентификации 4 (1-4-...) читаются только с верным ПИН-кодом.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UEC_OK 0
#define UEC_NO_READER 301
#define UEC_NO_CARD 307
#define UEC_NO_PIN 311
#define UEC_WRONG_PIN 312

/* карта в считывателе readerName; NULL - нет карты, код в *code */
static char *loadCard(const char *readerName, int *code)
{
	const char *dir = getenv("UEC_READERS");
	char *path, *card = NULL;
	FILE *f;
	long size;
	*code = UEC_NO_READER;
	if (dir == NULL || readerName == NULL || strchr(readerName, '/') != NULL)
		return NULL;
	path = malloc(strlen(dir) + strlen(readerName) + 2);
	sprintf(path, "%s/%s", dir, readerName);
	f = fopen(path, "rb");
	free(path);
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (size > 0) {
		card = calloc(1, size + 1);
		if (fread(card, 1, size, f) != (size_t) size) {
			free(card);
			card = NULL;
		}
	}
	fclose(f);
	*code = card != NULL ? UEC_OK : UEC_NO_CARD;
	return card;
}

/* значение поля name карты (копия) или NULL */
static char *cardValue(const char *card, const char *name, size_t n)
{
	const char *line = card;
	while (line != NULL && *line) {
		const char *end = strchr(line, '\n');
		if (end == NULL)
			end = line + strlen(line);
		if (strncmp(line, name, n) == 0 && line[n] == '=') {
			size_t length = end - line - n - 1;
			if (length > 0 && end[-1] == '\r')
				length--;
			return strndup(line + n + 1, length);
		}
		line = *end ? end + 1 : NULL;
	}
	return NULL;
}

static void setField(JNIEnv *env, jobject object, const char *field, const char *value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), field, "Ljava/lang/String;");
	(*env)->SetObjectField(env, object, id, (*env)->NewStringUTF(env, value != NULL ? value : ""));
}

static void setCardField(JNIEnv *env, jobject object, const char *card, const char *field)
{
	char *value = card != NULL ? cardValue(card, field, strlen(field)) : NULL;
	setField(env, object, field, value);
	free(value);
}

JNIEXPORT jint JNICALL Java_ru_jaldevia_smartcard_uec_UecWrapper_readCard(JNIEnv *env, jclass cls,
		jstring readerName, jstring cardDataToRead, jstring pinCode, jobject cardDataOut)
{
	const char *reader = readerName != NULL ? (*env)->GetStringUTFChars(env, readerName, NULL) : NULL;
	const char *tags = cardDataToRead != NULL ? (*env)->GetStringUTFChars(env, cardDataToRead, NULL) : "";
	const char *pin = pinCode != NULL ? (*env)->GetStringUTFChars(env, pinCode, NULL) : NULL;
	int code;
	char *card = loadCard(reader, &code);
	char *cardPin = card != NULL ? cardValue(card, "pin", 3) : NULL;
	char *data = calloc(1, 1);
	const char *tag = tags;
	while (card != NULL && code == UEC_OK && *tag) {
		size_t n = strcspn(tag, ";");
		char *value = n > 0 ? cardValue(card, tag, n) : NULL;
		if (strncmp(tag, "1-4-", 4) == 0 && n > 0) {
			if (pin == NULL || *pin == 0)
				code = UEC_NO_PIN;
			else if (cardPin == NULL || strcmp(pin, cardPin) != 0)
				code = UEC_WRONG_PIN;
		}
		if (value != NULL && code == UEC_OK) {
			size_t length = strlen(data);
			data = realloc(data, length + n + strlen(value) + 3);
			sprintf(data + length, "%.*s=%s\n", (int) n, tag, value);
		}
		free(value);
		tag += tag[n] ? n + 1 : n;
	}
	setField(env, cardDataOut, "cardData", code == UEC_OK ? data : "");
	setCardField(env, cardDataOut, card, "cardNum");
	setCardField(env, cardDataOut, card, "cardAppVer");
	setCardField(env, cardDataOut, card, "setDT");
	setCardField(env, cardDataOut, card, "disDT");
	free(data);
	free(cardPin);
	free(card);
	if (reader != NULL)
		(*env)->ReleaseStringUTFChars(env, readerName, reader);
	if (cardDataToRead != NULL)
		(*env)->ReleaseStringUTFChars(env, cardDataToRead, tags);
	if (pin != NULL)
		(*env)->ReleaseStringUTFChars(env, pinCode, pin);
	return code;
}

JNIEXPORT jint JNICALL Java_ru_jaldevia_smartcard_uec_UecWrapper_getCardStatus(JNIEnv *env, jclass cls,
		jstring readerName)
{
	const char *reader = readerName != NULL ? (*env)->GetStringUTFChars(env, readerName, NULL) : NULL;
	int code;
	free(loadCard(reader, &code));
	if (reader != NULL)
		(*env)->ReleaseStringUTFChars(env, readerName, reader);
	return code;
}

JNIEXPORT jstring JNICALL Java_ru_jaldevia_smartcard_uec_UecWrapper_getCardError(JNIEnv *env, jclass cls,
		jint errorCode)
{
	const char *message;
	switch (errorCode) {
	case UEC_OK:
		message = "Нет ошибок";
		break;
	case UEC_NO_READER:
		message = "Считыватель не найден";
		break;
	case UEC_NO_CARD:
		message = "Карта отсутствует в считывателе";
		break;
	case UEC_NO_PIN:
		message = "Не задан ПИН-код карты";
		break;
	case UEC_WRONG_PIN:
		message = "Неверный ПИН-код карты";
		break;
	default:
		message = "Неизвестная ошибка";
	}
	return (*env)->NewStringUTF(env, message);
}
