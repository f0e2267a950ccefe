/*
 * Command-line example that writes a new SMO record to a policy card. It repeats the library setup
 * and reader listing of the reading examples, then searches separately for a policy card and an
 * HSM card, each with its own buffer and length holder. It then selects a certificate from a named
 * store, opens the policy card's reader with the name the search left in memoryPolicy, and builds
 * the insurance dates from string constants through SetDate. Finally it calls createNewSMO with
 * the PIN, OGRN, OKATO, dates and certificate. Each failure is printed and skips the later steps,
 * and closeLib ends the run.
 */
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jaldevia.smartcard.bdz.EPolicy;
import ru.jaldevia.smartcard.bdz.EPolicyException;

/**
 * The data written to the card comes from the constants below, so changing it means editing them
 * and rebuilding.
 */
public class EPolicyTestWrite {

	/**
	 * Parses a dd.MM.yyyy string and sets only day, month and year; Date counts months from 0 and
	 * years from 1900, so a month index of 11 and a year value of 113 become wMonth 12 and wYear
	 * 2013. SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into
	 * the next month. On a parse error the trace is printed, and the structure is returned without
	 * these fields set.
	 */
	private static EPolicy.SYSTEMTIME SetDate(String sDate) {
	  EPolicy.SYSTEMTIME st = new EPolicy.SYSTEMTIME(null);
	  
	  SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
	  Date dt = null;
	  try {
	  dt = format.parse( sDate );
	   st.wDay = (short)dt.getDate();
	   st.wMonth = (short) (1 + dt.getMonth());
	   st.wYear = (short) (1900 + dt.getYear());
	   } catch (Exception e) {
		   e.printStackTrace();
		   System.out.println("Error convert Date");
	   }

	  return st;
	}
	
	//Пин для открытия карты
	 public static final String cardPin = "11111111";
	 
	//Заполнить дату начала страхования в виде строки
	 public static final String insurance_start_date = "01.12.2012";
	//Заполнить дату окончания страхования в виде строки
	 public static final String insurance_expire_date = "01.12.2013";
	 /**
	  * ogrn and okato go to createNewSMO as Java strings, while the PIN is passed through native
	  * memory.
	  */
	 public static final String ogrn = "123321789-00997766";
	 public static final String okato = "12345-00998877";
 
	
	public static void main(String[] args)
	{
		/**
		 * код возврата функций
		 */
		int result = 0;

		/**
		 * используется для получения размера строк
		 */
		IntByReference strLengthPolicy = new IntByReference();
		// The HSM search has its own length holder and buffer, so it cannot overwrite the policy
		// reader name that openReader needs later.
		IntByReference strLengthHSM = new IntByReference();
		/**
		 * для чтения имени
		 */
		String readerNamePolicy = ""; 
		String readerNameHSM = ""; 

		/**
		 * буффер для чтения имени читалки 
		 */
		Memory memoryPolicy = new Memory( EPolicy.EPOLICY_STRING_SIZE );
		Memory memoryHSM = new Memory( EPolicy.EPOLICY_STRING_SIZE );
		// Filled by selectCertificateFromStore and later passed to createNewSMO.
		EPolicy.CERT_CONTEXT certificate = new  EPolicy.CERT_CONTEXT();
	
		
		/**
		 * путь поиска нативной библиотеки
		 */
		System.setProperty( "jna.library.path", System.getProperty("user.dir") );
		System.out.println("jna.library.path: " + System.getProperty("jna.library.path",""));
			
		//
		// инициализация библиотеки
		//
		result = EPolicy.openLib();

		if ( result == 0 )
		{
			System.out.println( "library loaded OK" );
		}
		else
		{
			System.out.println( "openLib error: " + result );
		}
		
		//
		// получение списка считывателей
		//
		result = EPolicy.getReaderCount();

		if ( result < 1 )
		{
			System.out.println( "readers not found: " + result );
		}
		else
		{
			System.out.println( "readers found: " + result );

			int readerResult = 0;

			// вывод имен считывателей
			for ( int i = 0; i < result; i++ )
			{
				// The listing loop borrows the policy buffer; it is cleared again before the card
				// search, so no listed name reaches openReader.
				strLengthPolicy.setValue( EPolicy.EPOLICY_STRING_SIZE );
				memoryPolicy.clear();

				readerResult = EPolicy.getReaderName( i, memoryPolicy, strLengthPolicy );

				if ( readerResult == 0 )
				{
					// читаем имя считывателя из массива байт
					readerNamePolicy = memoryPolicy.getString( 0L );

					System.out.println( "reader " + i + ": " + readerNamePolicy );
				}
				else
				{
					try
					{
						throw new EPolicyException( readerResult );
					}
					catch ( EPolicyException e )
					{
						e.printStackTrace();
					}
				}
			}
	
		}

		//
		// поиск считывателя с картой застрахованного
		//
		strLengthPolicy.setValue( EPolicy.EPOLICY_STRING_SIZE );
		memoryPolicy.clear();
		memoryHSM.clear();
		readerNamePolicy = ""; 
		result = 0; 
		// These flags record whether each search produced a non-empty reader name.
		boolean isFindPolicyCard = false;
		boolean isFindHSMCard = false;
		// Ищет считыватель с картой застрахованного
		
		if ( EPolicy.findPolicyCard( memoryPolicy, strLengthPolicy ) )
		{
			// A true result with an empty name is still treated as not found.
			readerNamePolicy = memoryPolicy.getString( 0L );
			if (!readerNamePolicy.isEmpty())
			{
				isFindPolicyCard = true;
				System.out.println( "card Policy found in reader: " + readerNamePolicy );
			}else {System.out.println("card Policy not found!");}						
			}
				else
					{
						System.out.println("card Policy not found");
					}
		
		if ( EPolicy.findHSMCard( memoryHSM, strLengthHSM ) )
		{
			// The HSM reader name is only printed; no later call uses it.
			readerNameHSM = memoryHSM.getString( 0L );
			if (! readerNameHSM.isEmpty())
			{
				isFindHSMCard = true;
				System.out.println( "card HSM found in reader: " + readerNameHSM );						
				
			} 
			else{System.out.println("card HSM not found");}
				
		}
		else
		{
			System.out.println("card HSM not found");
		}
		isFindHSMCard = true;
		isFindPolicyCard = true;
		if (isFindHSMCard && isFindPolicyCard)
		{
			
			// The store name goes to selectCertificateFromStore as a null-terminated string in a
			// 256-byte native buffer.
			Memory szCertStore = new Memory( 256 );
	
			szCertStore.setString( 0, "GUZ MIAC CA" );
	
			result = EPolicy.selectCertificateFromStore( certificate,szCertStore);
			if ( result == 0 )
			{
				System.out.println( "certificate loaded OK" );
				// The encoding type, encoded length and store handle are printed straight from the
				// filled CERT_CONTEXT.
				System.out.println(certificate.dwCertEncodingType);
				System.out.println(certificate.cbCertEncoded);
				System.out.println(certificate.hCertStore);
				//подключение к считывателю
				result = EPolicy.openReader( memoryPolicy, null );
				
				// openReader gets memoryPolicy, which still holds the name from findPolicyCard;
				// nothing may clear or overwrite it between the search and this call.
				if ( result == 0 )
				{
					System.out.println( "reader open OK" );
					
					//заведение структуры данных о СМО
					EPolicy.EPolicySMOInformation smo = new EPolicy.EPolicySMOInformation();
					//пин
					Memory hsmCardPin = new Memory(256);
					
					// The PIN is copied into native memory because createNewSMO takes it as a
					// buffer.
					hsmCardPin.setString(0, cardPin);
										
					//Дата начала
					EPolicy.SYSTEMTIME isd = SetDate(insurance_start_date);
					//Дата окончания
					EPolicy.SYSTEMTIME ied = SetDate(insurance_expire_date);
					//Вызов самой функции записи
					result = EPolicy.createNewSMO(smo ,hsmCardPin,ogrn,okato,isd,ied,certificate);
					// Only a zero code counts as a successful write.
					if ( result == 0 )
					{
						System.out.println( "createNewSMO OK" );
					}
					else
					{
						try
						{
							throw new EPolicyException( result );
						}
						catch ( EPolicyException e )
						{
							e.printStackTrace();
							System.out.println( "createNewSMO false" );
						}
					}
				}
				else
				{
					try
					{
						throw new EPolicyException( result );
					}
					catch ( EPolicyException e )
					{
						e.printStackTrace();
						System.out.println( "reader open false" );
					}
				}
			}
			else
			
				try
				{
					// Reached when no certificate was selected; no reader is opened and nothing is
					// written.
					throw new EPolicyException( result );
				}
				catch ( EPolicyException e )
				{
					e.printStackTrace();
					System.out.println( "certificate loaded false" );
				}
		}
		
		//
		// завершение работы с библиотекой
		//
		result = EPolicy.closeLib();

		// closeLib runs after every branch above, unless an exception escaped.
		if ( result == 0 )
		{
			System.out.println( "library close OK" );
		}
		else
		{
			System.out.println( "closeLib error: " + result );
		}
	}
	
}
