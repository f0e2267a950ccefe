/*
 * ЗАГЛУШКА (stand-in) библиотеки pcepcsmo комплекта карты электронного
 * полиса ОМС. Это не библиотека производителя: она не работает ни с
 * кард-ридерами, ни с картами, ни с хранилищем сертификатов Windows.
 *
 * Считыватели - файлы папки из переменной окружения PCEPCSMO_READERS
 * (перечитывается при каждом openLib): имя файла - имя считывателя,
 * содержимое - карта в нём (пустой файл - считыватель без карты).
 * Карта - строки "имя=значение" в кодировке windows-1251:
 *   card=policy - карта полиса: policyNumber, surName, firName, secName,
 *     sex, birthDate, birthPlace, countryCode, countryName, snils,
 *     issueDate, expireDate и записи СМО (каждая начинается с smo.ogrn):
 *     smo.ogrn, smo.okato, smo.startDate, smo.expireDate, smo.signature,
 *     smo.certificate; текущая СМО - последняя запись;
 *   card=hsm - карта модуля безопасности: pin и certificate.
 * Даты - dd.MM.yyyy. Структуры повторяют описания JNA в EPolicy.
 * ЭЦП новой СМО заменена простым хешем FNV-1a от её полей.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define EPOLICY_NO_ERROR 0x00000000
#define EPOLICY_LIB_BASE 0xC0010200
#define EPOLICY_ERROR_INVALIDBUFFERSIZE (EPOLICY_LIB_BASE + 0x0001)
#define EPOLICY_ERROR_NO_CARD_OBJECT (EPOLICY_LIB_BASE + 0x0006)
#define EPOLICY_ERROR_INVALID_PARAMETERS (EPOLICY_LIB_BASE + 0x000F)
#define EPOLICY_ERROR_NO_CARD_DATA_FOUND (EPOLICY_LIB_BASE + 0x0014)
#define EPOLICY_ERROR_NO_CARD_FOUND (EPOLICY_LIB_BASE + 0x0015)
#define EPOLICY_ERROR_HSM_PIN_INVALID (EPOLICY_LIB_BASE + 0x0018)
#define EPOLICY_ERROR_NO_FILE_SPACE_FOR_NEW_SMO (EPOLICY_LIB_BASE + 0x0019)
#define EPOLICY_ERROR_NO_READER_FOUND (EPOLICY_LIB_BASE + 0x0020)
#define EPOLICY_STRING_SIZE 0xFF
#define MAX_READERS 32

typedef struct { unsigned char uniqId; } StructID;
typedef struct {
	unsigned short wYear, wMonth, wDayOfWeek, wDay, wHour, wMinute, wSecond, wMilliseconds;
} SYSTEMTIME;
typedef struct { const char *data; int dataLength; } BERData;

#pragma pack(push, 1)
typedef struct {
	int dwCertEncodingType;
	const void *pbCertEncoded;
	int cbCertEncoded;
	const void *pCertInfo; /* CERT_INFO, заглушка его не заполняет */
	int hCertStore;
} CERT_CONTEXT;
typedef struct { StructID id; void *signature, *certificate; } EPolicySMOInformationEDS;
typedef struct {
	StructID id;
	void *ogrn, *okato, *insuranceStartDate, *insuranceExpireDate, *smoInformationEDS;
} EPolicySMOInformation;
typedef struct { StructID id; void *countryCode, *countryCyrillicName; } EPolicyOwnerCitizenship;
typedef struct {
	StructID id;
	void *policyNumber, *identity1, *identity2, *identity3;
	unsigned char sex;
	void *birthDate, *citizenship, *snils, *expireDate, *birthPlace, *issueDate;
} EPolicyOwnerInformation;
#pragma pack(pop)

static int readerCount = 0;
static char *readerNames[MAX_READERS];
static char *readerPaths[MAX_READERS];
static char *readerCards[MAX_READERS];
static int openedReader = -1; /* считыватель, открытый openReader */
static int certReader = -1;   /* карта модуля безопасности выбранного сертификата */

/* данные, на которые указывают заполненные структуры */
static BERData ownerText[8], smoText[2], edsData[2], certData;
static SYSTEMTIME ownerDates[3], smoDates[2];
static EPolicyOwnerCitizenship citizenship;
static EPolicySMOInformationEDS smoEDS;

static char *readFile(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *text;
	long size;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	text = calloc(1, size + 1);
	if (fread(text, 1, size, f) != (size_t) size)
		text[0] = 0;
	fclose(f);
	return text;
}

/* значение поля name карты, начиная с from; NULL - поля нет */
static const char *cardValue(const char *from, const char *name, int *length)
{
	size_t n = strlen(name);
	const char *line = from;
	while (line != NULL && *line) {
		const char *end = strchr(line, '\n');
		if (end == NULL)
			end = line + strlen(line);
		if (strncmp(line, name, n) == 0 && line[n] == '=') {
			*length = (int) (end - line - n - 1);
			if (*length > 0 && end[-1] == '\r')
				(*length)--;
			return line + n + 1;
		}
		line = *end ? end + 1 : NULL;
	}
	return NULL;
}

static int isCard(int reader, const char *kind)
{
	int length;
	const char *value = cardValue(readerCards[reader], "card", &length);
	return value != NULL && length == (int) strlen(kind) && strncmp(value, kind, length) == 0;
}

/* начало текущей (последней) записи СМО */
static const char *currentSMO(const char *card)
{
	const char *record = NULL, *line = card;
	while (line != NULL && *line) {
		if (strncmp(line, "smo.ogrn=", 9) == 0)
			record = line;
		line = strchr(line, '\n');
		if (line != NULL)
			line++;
	}
	return record;
}

static void *text(BERData *data, const char *from, const char *name)
{
	data->data = cardValue(from, name, &data->dataLength);
	return data->data != NULL ? data : NULL;
}

static void *date(SYSTEMTIME *st, const char *from, const char *name)
{
	int length, d = 0, m = 0, y = 0;
	const char *value = cardValue(from, name, &length);
	memset(st, 0, sizeof(*st));
	if (value == NULL || sscanf(value, "%d.%d.%d", &d, &m, &y) != 3)
		return NULL;
	st->wDay = d;
	st->wMonth = m;
	st->wYear = y;
	return st;
}

static void freeReaders(void)
{
	int i;
	for (i = 0; i < readerCount; i++) {
		free(readerNames[i]);
		free(readerPaths[i]);
		free(readerCards[i]);
	}
	readerCount = 0;
	openedReader = -1;
	certReader = -1;
}

static int byName(const struct dirent **a, const struct dirent **b)
{
	return strcmp((*a)->d_name, (*b)->d_name);
}

int openLib(void)
{
	const char *dir = getenv("PCEPCSMO_READERS");
	struct dirent **list;
	struct stat st;
	int n, i;
	freeReaders();
	if (dir == NULL || (n = scandir(dir, &list, NULL, byName)) < 0)
		return EPOLICY_ERROR_NO_READER_FOUND;
	for (i = 0; i < n; i++) {
		char *path = malloc(strlen(dir) + strlen(list[i]->d_name) + 2);
		sprintf(path, "%s/%s", dir, list[i]->d_name);
		if (list[i]->d_name[0] != '.' && readerCount < MAX_READERS
				&& stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
			readerNames[readerCount] = strdup(list[i]->d_name);
			readerPaths[readerCount] = path;
			readerCards[readerCount] = readFile(path);
			readerCount++;
		} else
			free(path);
		free(list[i]);
	}
	free(list);
	return EPOLICY_NO_ERROR;
}

int closeLib(void)
{
	freeReaders();
	return EPOLICY_NO_ERROR;
}

int getReaderCount(void)
{
	return readerCount;
}

int getReaderName(int readerIndex, char *name, int *nameLength)
{
	if (readerIndex < 0 || readerIndex >= readerCount || name == NULL || nameLength == NULL)
		return EPOLICY_ERROR_INVALID_PARAMETERS;
	if ((int) strlen(readerNames[readerIndex]) >= *nameLength)
		return EPOLICY_ERROR_INVALIDBUFFERSIZE;
	strcpy(name, readerNames[readerIndex]);
	*nameLength = (int) strlen(name);
	return EPOLICY_NO_ERROR;
}

/* имя первого считывателя с картой kind; readersCount - сколько таких */
static int findCard(const char *kind, char *readerName, int *readersCount)
{
	int i, found = 0;
	if (readerName != NULL)
		readerName[0] = 0;
	for (i = 0; i < readerCount; i++)
		if (readerCards[i] != NULL && isCard(i, kind)) {
			if (found == 0 && readerName != NULL && strlen(readerNames[i]) < EPOLICY_STRING_SIZE)
				strcpy(readerName, readerNames[i]);
			found++;
		}
	if (readersCount != NULL)
		*readersCount = found;
	return found > 0;
}

int findPolicyCard(char *readerName, int *readersCount)
{
	return findCard("policy", readerName, readersCount);
}

int findHSMCard(char *readerName, int *readersCount)
{
	return findCard("hsm", readerName, readersCount);
}

int openReader(const char *readerName, const char *pinCode)
{
	int i;
	if (readerName == NULL)
		return EPOLICY_ERROR_INVALID_PARAMETERS;
	for (i = 0; i < readerCount; i++)
		if (strcmp(readerNames[i], readerName) == 0) {
			if (readerCards[i] == NULL || readerCards[i][0] == 0)
				return EPOLICY_ERROR_NO_CARD_FOUND;
			openedReader = i;
			return EPOLICY_NO_ERROR;
		}
	return EPOLICY_ERROR_NO_READER_FOUND;
}

int getOwnerInformation(EPolicyOwnerInformation *owner)
{
	const char *card;
	int length;
	const char *sex;
	if (openedReader < 0)
		return EPOLICY_ERROR_NO_CARD_OBJECT;
	if (owner == NULL)
		return EPOLICY_ERROR_INVALID_PARAMETERS;
	if (!isCard(openedReader, "policy"))
		return EPOLICY_ERROR_NO_CARD_DATA_FOUND;
	card = readerCards[openedReader];
	owner->id.uniqId = 1;
	owner->policyNumber = text(&ownerText[0], card, "policyNumber");
	owner->identity1 = text(&ownerText[1], card, "surName");
	owner->identity2 = text(&ownerText[2], card, "firName");
	owner->identity3 = text(&ownerText[3], card, "secName");
	sex = cardValue(card, "sex", &length);
	owner->sex = sex != NULL ? (unsigned char) atoi(sex) : 0;
	owner->birthDate = date(&ownerDates[0], card, "birthDate");
	owner->birthPlace = text(&ownerText[4], card, "birthPlace");
	citizenship.id.uniqId = 2;
	citizenship.countryCode = text(&ownerText[5], card, "countryCode");
	citizenship.countryCyrillicName = text(&ownerText[6], card, "countryName");
	owner->citizenship = &citizenship;
	owner->snils = text(&ownerText[7], card, "snils");
	owner->expireDate = date(&ownerDates[1], card, "expireDate");
	owner->issueDate = date(&ownerDates[2], card, "issueDate");
	return EPOLICY_NO_ERROR;
}

int getCurrentSMOInformation(EPolicySMOInformation *smoInfo)
{
	const char *smo;
	if (openedReader < 0)
		return EPOLICY_ERROR_NO_CARD_OBJECT;
	if (smoInfo == NULL)
		return EPOLICY_ERROR_INVALID_PARAMETERS;
	smo = currentSMO(readerCards[openedReader]);
	if (smo == NULL || !isCard(openedReader, "policy"))
		return EPOLICY_ERROR_NO_CARD_DATA_FOUND;
	smoInfo->id.uniqId = 3;
	smoInfo->ogrn = text(&smoText[0], smo, "smo.ogrn");
	smoInfo->okato = text(&smoText[1], smo, "smo.okato");
	smoInfo->insuranceStartDate = date(&smoDates[0], smo, "smo.startDate");
	smoInfo->insuranceExpireDate = date(&smoDates[1], smo, "smo.expireDate");
	smoEDS.id.uniqId = 4;
	smoEDS.signature = text(&edsData[0], smo, "smo.signature");
	smoEDS.certificate = text(&edsData[1], smo, "smo.certificate");
	smoInfo->smoInformationEDS = &smoEDS;
	return EPOLICY_NO_ERROR;
}

/* "Хранилище" сертификатов - карта модуля безопасности */
int selectCertificateFromStore(CERT_CONTEXT *certificate, const char *pinCode)
{
	int i;
	certReader = -1;
	for (i = 0; i < readerCount && certReader < 0; i++)
		if (readerCards[i] != NULL && isCard(i, "hsm"))
			certReader = i;
	if (certReader < 0)
		return EPOLICY_ERROR_NO_CARD_FOUND;
	if (text(&certData, readerCards[certReader], "certificate") == NULL) {
		certReader = -1;
		return EPOLICY_ERROR_NO_CARD_DATA_FOUND;
	}
	if (certificate != NULL) {
		memset(certificate, 0, sizeof(*certificate));
		certificate->dwCertEncodingType = 0x00010001; /* X509_ASN_ENCODING | PKCS_7_ASN_ENCODING */
		certificate->pbCertEncoded = certData.data;
		certificate->cbCertEncoded = certData.dataLength;
		certificate->hCertStore = certReader + 1;
	}
	return EPOLICY_NO_ERROR;
}

static unsigned long long digest(unsigned long long hash, const char *data, int length)
{
	int i;
	for (i = 0; i < length; i++) {
		hash ^= (unsigned char) data[i];
		hash *= 1099511628211ULL;
	}
	return hash;
}

int createNewSMO(EPolicySMOInformation *smoInformation, const char *pinCode, const char *tempOgrn,
		const char *tempOkato, const SYSTEMTIME *contractBegin, const SYSTEMTIME *contractEnd,
		const CERT_CONTEXT *certificate)
{
	const char *cert, *pin;
	int certLength, pinLength;
	char begin[24], end[24];
	unsigned long long hash = 14695981039346656037ULL;
	FILE *f;
	if (openedReader < 0)
		return EPOLICY_ERROR_NO_CARD_OBJECT;
	if (tempOgrn == NULL || tempOkato == NULL || contractBegin == NULL || contractEnd == NULL
			|| certificate == NULL || certificate->pbCertEncoded == NULL)
		return EPOLICY_ERROR_INVALID_PARAMETERS;
	if (certReader < 0 || !isCard(openedReader, "policy"))
		return EPOLICY_ERROR_NO_CARD_FOUND;
	pin = cardValue(readerCards[certReader], "pin", &pinLength);
	if (pinCode == NULL || pin == NULL || (int) strlen(pinCode) != pinLength
			|| strncmp(pinCode, pin, pinLength) != 0)
		return EPOLICY_ERROR_HSM_PIN_INVALID;
	cert = certificate->pbCertEncoded;
	certLength = certificate->cbCertEncoded;
	sprintf(begin, "%02d.%02d.%04d", contractBegin->wDay, contractBegin->wMonth, contractBegin->wYear);
	sprintf(end, "%02d.%02d.%04d", contractEnd->wDay, contractEnd->wMonth, contractEnd->wYear);
	hash = digest(hash, tempOgrn, strlen(tempOgrn));
	hash = digest(hash, tempOkato, strlen(tempOkato));
	hash = digest(hash, begin, strlen(begin));
	hash = digest(hash, end, strlen(end));
	hash = digest(hash, cert, certLength);
	f = fopen(readerPaths[openedReader], "ab");
	if (f == NULL)
		return EPOLICY_ERROR_NO_FILE_SPACE_FOR_NEW_SMO;
	if (readerCards[openedReader][0] && readerCards[openedReader][strlen(readerCards[openedReader]) - 1] != '\n')
		fputs("\n", f);
	fprintf(f, "smo.ogrn=%s\nsmo.okato=%s\nsmo.startDate=%s\nsmo.expireDate=%s\nsmo.signature=%016llX\n"
			"smo.certificate=%.*s\n", tempOgrn, tempOkato, begin, end, hash, certLength, cert);
	fclose(f);
	free(readerCards[openedReader]);
	readerCards[openedReader] = readFile(readerPaths[openedReader]);
	return smoInformation != NULL ? getCurrentSMOInformation(smoInformation) : EPOLICY_NO_ERROR;
}

/* У считывателей заглушки нет пин-пада */
int getIsPinpadSupported(const char *readerName)
{
	return 0;
}
