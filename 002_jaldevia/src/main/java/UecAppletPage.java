import java.lang.reflect.Field;

import ru.jaldevia.smartcard.uec.UecApplet;
import ru.jaldevia.smartcard.uec.UecPerson;

/**
 * Пример страницы с апплетом УЭК: делает то же, что скрипт страницы в
 * Java plug-in - создаёт UecApplet, вызывает метод из первого аргумента
 * (readUec, getUecStatus, getSnils, getPhone, getEmail, getUecError) с именем
 * считывателя и пин-кодом (или кодом ошибки) и печатает ответ.
 */
public class UecAppletPage {

	public static void main(String[] args) throws IllegalAccessException {
		UecApplet applet = new UecApplet();
		// args[1] is the reader name, or the error code for getUecError. If it is missing,
		// ArrayIndexOutOfBoundsException is thrown.
		String method = args[0];
		// The PIN is optional and is null when only two arguments are given.
		String cardPin = args.length > 2 ? args[2] : null;
		if (method.equals("readUec")) {
			UecPerson person = applet.readUec(args[1], cardPin);
			for (Field field : UecPerson.class.getFields())
				System.out.println(field.getName() + ": " + field.get(person));
		} else if (method.equals("getUecStatus"))
			System.out.println(applet.getUecStatus(args[1]));
		else if (method.equals("getSnils"))
			System.out.println(applet.getSnils(args[1], cardPin));
		else if (method.equals("getPhone"))
			System.out.println(applet.getPhone(args[1], cardPin));
		else if (method.equals("getEmail"))
			System.out.println(applet.getEmail(args[1], cardPin));
		else if (method.equals("getUecError"))
			System.out.println(applet.getUecError(Integer.parseInt(args[1])));
		else
			System.out.println("unknown method: " + method);
	}
}
