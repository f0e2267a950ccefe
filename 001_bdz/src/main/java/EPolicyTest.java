/*
 * Command-line example that reads the insured person's card through the native library wrapped by
 * EPolicy. It points JNA's library path at the working directory, opens the library and prints
 * every reader by index. It then looks for a reader holding a policy card, falling back to a
 * reader name given as the first argument. If a reader name is settled, it opens that reader,
 * reads the owner information and then the current SMO information into JNA structures, and prints
 * them field by field. One Memory buffer and one IntByReference are reused for every string call,
 * so they are reset before each one.
 */
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import ru.jaldevia.smartcard.bdz.EPolicy;
import ru.jaldevia.smartcard.bdz.EPolicyException;

/**
 * Пример чтения данных с карты застрахованного
 */
public class EPolicyTest {
	
	/**
	 * Only args[0] is used, as an optional reader name; any further arguments are ignored.
	 */
	public static void main(String[] args)
	{
		/**
		 * код возврата функций
		 */
		int result = 0;

		/**
		 * используется для получения размера строк
		 */
		IntByReference strLength = new IntByReference();

		/**
		 * для чтения имени
		 */
		String readerName = ""; 
		// Stays empty unless args[0] is given; empty means there is no fallback reader.
		String readerNameParams = ""; 

		/**
		 * буффер для чтения имени читалки 
		 */
		Memory memory = new Memory( EPolicy.EPOLICY_STRING_SIZE );
		
		if (args.length > 0)
		{
			readerNameParams = args[0];
			System.out.println("reader name from params: " + readerNameParams);
		}
		
		/**
		 * пути к epolicy.dll
		 */
		System.setProperty( "jna.library.path", System.getProperty("user.dir") );
		// JNA reads jna.library.path when it loads a native library, so the property has to be set
		// before EPolicy first loads epolicy.dll.
		System.out.println("jna.library.path: " + System.getProperty("jna.library.path",""));
			
		//
		// инициализация библиотеки
		//
		result = EPolicy.openLib();

		// A failed openLib is only printed; the program still goes on to the reader calls.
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

		// The return value is used directly as the reader count, so zero or any negative value is
		// reported as no readers.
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
				// strLength is passed by reference, so it is restored to the full buffer size
				// before each call, and clearing zeroes the buffer so a shorter name keeps no tail
				// of the previous one.
				strLength.setValue( EPolicy.EPOLICY_STRING_SIZE );
				memory.clear();

				readerResult = EPolicy.getReaderName( i, memory, strLength );

				if ( readerResult == 0 )
				{
					// читаем имя считывателя из массива байт
					readerName = memory.getString( 0L );

					System.out.println( "reader " + i + ": " + readerName );
				}
				else
				{
					try
					{
						// Throwing and catching at once only turns the code into an
						// EPolicyException to print its stack trace; the loop then goes on with
						// the next index.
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
		strLength.setValue( EPolicy.EPOLICY_STRING_SIZE );
		// Buffer and length are reset again so the search starts from a zeroed buffer; if
		// findPolicyCard writes nothing, getString below yields an empty name.
		memory.clear();
		readerName = ""; 
		result = 0; 

		// структура для чтения информации о владельце карты
		EPolicy.EPolicyOwnerInformation ownerInformation = new EPolicy.EPolicyOwnerInformation();

		// Ищет считыватель с картой застрахованного
		if ( ! EPolicy.findPolicyCard( memory, strLength ) && readerNameParams.isEmpty() )
		{
			// Reached only when the search failed and no name was passed; in every other case the
			// else branch decides.
			System.out.println("card not found " + result);			
		}
		else
		{
			// A name found by the search wins over args[0]; when the search failed, the zeroed
			// buffer reads as empty and the argument is used instead.
			readerName = memory.getString( 0L );
			if (readerName.isEmpty() && ! readerNameParams.isEmpty()) {
				readerName = readerNameParams;
			}
			
			// Still empty here means neither the search nor args[0] supplied a name.
			if (! readerName.isEmpty())
			{
				System.out.println( "card found in reader: " + readerName );
				
				// подключение к считывателю и детальный вывод
				memory.setString( 0L, readerName );
				// openReader takes the name from native memory, so the chosen name, which may come
				// from args[0], is first copied back into the shared buffer as a null-terminated
				// string.
				result = EPolicy.openReader( memory, null );
				
				if ( result == 0 )
				{
					System.out.println( "reader open OK" );

					// получение информации о владельце карты
					result = EPolicy.getOwnerInformation( ownerInformation );

					// On a non-zero code only the code is printed, and the SMO data is not
					// requested.
					if ( result != 0 )
					{
						System.out.println("getOwnerInformation: " + result);
					}
					else
					{
						System.out.println("get owner info OK");
	
						System.out.println("ownerInformation uniqId: " + ownerInformation.id.uniqId);
	
						// Each nested BER field is wrapped in EPolicy.BERStringData and printed
						// through its toString.
						EPolicy.BERStringData policyNumber = new EPolicy.BERStringData( ownerInformation.policyNumber );
						System.out.println("policyNumber: " + policyNumber.toString());
	
						EPolicy.BERStringData identity1 = new EPolicy.BERStringData( ownerInformation.identity1 );
						System.out.println("identity1: " + identity1.toString());
	
						EPolicy.BERStringData identity2 = new EPolicy.BERStringData( ownerInformation.identity2 );
						System.out.println("identity2: " + identity2.toString());
	
						EPolicy.BERStringData identity3 = new EPolicy.BERStringData( ownerInformation.identity3 );
						System.out.println("identity3: " + identity3.toString());
	
						System.out.println("sex: " + ownerInformation.sex);
	
						// Date fields are wrapped in EPolicy.SYSTEMTIME and printed through
						// toDate.
						EPolicy.SYSTEMTIME birthDate = new EPolicy.SYSTEMTIME( ownerInformation.birthDate );
						System.out.println("birthDate: " + birthDate.toDate());
	
						EPolicy.BERStringData birthPlace = new EPolicy.BERStringData( ownerInformation.birthPlace );
						System.out.println("birthPlace: " + birthPlace.toString());
	
						// Citizenship is itself a nested structure, so its country fields are
						// wrapped from the citizenship object, not from ownerInformation.
						EPolicy.EPolicyOwnerCitizenship citizenship = new EPolicy.EPolicyOwnerCitizenship( ownerInformation.citizenship );
						System.out.println("citizenship uniqId: " + citizenship.id.uniqId);
	
						EPolicy.BERStringData countryCode = new EPolicy.BERStringData( citizenship.countryCode );
						System.out.println("countryCode: " + countryCode.toString());
	
						EPolicy.BERStringData countryCyrillicName = new EPolicy.BERStringData( citizenship.countryCyrillicName );
						System.out.println("countryCyrillicName: " + countryCyrillicName.toString());
	
	
						EPolicy.BERStringData snils = new EPolicy.BERStringData( ownerInformation.snils );
						System.out.println("snils: " + snils.toString());
	
	
						EPolicy.SYSTEMTIME expireDate = new EPolicy.SYSTEMTIME( ownerInformation.expireDate );
						System.out.println("expireDate: " + expireDate.toDate());
	
						EPolicy.SYSTEMTIME issueDate = new EPolicy.SYSTEMTIME( ownerInformation.issueDate );
						System.out.println("issueDate: " + issueDate.toDate());
	
	
						// сведения о страховой медицинской организации
						EPolicy.EPolicySMOInformation smoInformation = new EPolicy.EPolicySMOInformation();
	
						// SMO data is read into a fresh structure, and only after the owner read
						// has succeeded.
						result = EPolicy.getCurrentSMOInformation( smoInformation );
	
						if ( result == 0 )
						{
							System.out.println("smoInformation uniqId: " + smoInformation.id.uniqId);
	
							EPolicy.BERStringData ogrn = new EPolicy.BERStringData( smoInformation.ogrn );
							System.out.println("orgn: " + ogrn.toString());
	
							EPolicy.BERStringData okato = new EPolicy.BERStringData( smoInformation.okato );
							System.out.println("okato: " + okato.toString());
	
	
							EPolicy.SYSTEMTIME insuranceStartDate = new EPolicy.SYSTEMTIME( smoInformation.insuranceStartDate );
							System.out.println("insuranceStartDate: " + insuranceStartDate.toDate());
	
							EPolicy.SYSTEMTIME insuranceExpireDate = new EPolicy.SYSTEMTIME( smoInformation.insuranceExpireDate );
							System.out.println("insuranceExpireDate: " + insuranceExpireDate.toDate());
	
	
							// The signature block sits inside the SMO structure; its certificate
							// and signature are binary, so they go through EPolicy.BERBinaryData.
							EPolicy.EPolicySMOInformationEDS smoInformationEDS = new EPolicy.EPolicySMOInformationEDS( smoInformation.smoInformationEDS );
	
							System.out.println("smoInformationEDS uniqId: " + smoInformationEDS.id.uniqId);
	
							EPolicy.BERBinaryData certificate = new EPolicy.BERBinaryData( smoInformationEDS.certificate );
							System.out.println( certificate.toString() );
	
							EPolicy.BERBinaryData signature = new EPolicy.BERBinaryData( smoInformationEDS.signature );
							System.out.println( signature.toString() );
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
							}
						}
	
					}
				}
				else
				{
					try
					{
						// Reached when openReader fails; no owner or SMO data is read.
						throw new EPolicyException( result );
					}
					catch ( EPolicyException e )
					{
						e.printStackTrace();
					}
				}
				
			}
			else
			{
				System.out.println("card not found!");
			}
		}

		//
		// завершение работы с библиотекой
		//
		result = EPolicy.closeLib();

		// closeLib is reached on every path through main that does not throw, including after a
		// failed openLib or openReader.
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
