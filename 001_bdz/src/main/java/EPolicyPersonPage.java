import java.lang.reflect.Field;

import ru.jaldevia.smartcard.bdz.EPolicyPerson;
import ru.jaldevia.smartcard.bdz.EPolicyPersonApplet;
import ru.jaldevia.smartcard.bdz.EPolicyPersonWriteApplet;

/**
 * Пример страницы с апплетом полиса: делает то же, что скрипт страницы в
 * Java plug-in - создаёт апплет, вызывает init() и readPolicy() (с аргументом
 * write - WritePolicy()) и печатает поля возвращённого EPolicyPerson.
 */
public class EPolicyPersonPage {

	public static void main(String[] args) throws IllegalAccessException
	{
		// Any first argument other than "write", or no argument at all, takes the read path.
		if ( args.length > 0 && args[0].equals( "write" ) )
		{
			EPolicyPersonWriteApplet applet = new EPolicyPersonWriteApplet();
			applet.init();
			EPolicyPerson person = applet.WritePolicy();
			System.out.println( "errorCode: " + person.errorCode );
			System.out.println( "errorMessage: " + person.errorMessage );
		}
		else
		{
			EPolicyPersonApplet applet = new EPolicyPersonApplet();
			applet.init();
			EPolicyPerson person = applet.readPolicy();
			// getFields returns only public fields, including those inherited from UecPerson, so
			// the private dateFormat is never printed.
			for ( Field field : EPolicyPerson.class.getFields() )
				System.out.println( field.getName() + ": " + field.get( person ) );
		}
	}
}
