/*
 * Checks the input rules and the state kept across restart(), using Phone's helpers. Bad form
 * input must raise the matching alert and reach no gateway. Stored settings and contacts must read
 * back unchanged after a restart, and a refused send must still end on the main menu. One test
 * calls MessageCipher directly, without the emulator's screens.
 */
package PridaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class RulesTest extends Phone {

    @Test
    public void formsRejectEachBadField() throws Exception {
        activate();
        select("Оплата мобильного");
        select("МТС");
        select("Платить с Z-кошелька");
        // A lone minus sign isn't taken as an amount, and the alert asks for a whole number.
        fill("79101234567", "-");
        press("Ok");
        assertTrue(alert().startsWith("Некорректно введена сумма пополнения. Введите целое число"));
        fill("7910123", "100");
        press("Ok");
        assertEquals("Некорректно введен номер телефона", alert());
        // Three Назад steps lead from the payment form back to the main menu.
        press("Назад");
        press("Назад");
        press("Назад");
        select("Счета");
        select("Выписать");
        select("WMZ");
        // The short phone is checked even though the WM id is empty.
        fill("7910123", "", "10");
        press("Ok");
        assertEquals("Некорректно введен номер телефона", alert());
        fill("79101234567", "", "x");
        press("Ok");
        assertEquals("Некорректно введена сумма пополнения", alert());
        press("Назад");
        press("Назад");
        press("Назад");
        select("Пополнение");
        // Here the card number is valid and the second field, the code, is too short.
        fill("1234567890", "12", "25");
        press("Ok");
        assertTrue(alert().startsWith("Некорректно задан код авторизации WM-карты"));
        fill(null, "1234567890123456", "");
        press("Ok");
        assertEquals("Некорректно введена сумма пополнения", alert());
        // None of the refused forms reached the gateway.
        assertTrue(gateway.isEmpty());
    }

    @Test
    public void entryPasswordAndSmsCentreAreReadBackAtNextStart() throws Exception {
        activate();
        select("Настройки");
        select("Входной пароль");
        fill("12");
        press("Ok");
        assertEquals("Требуется не менее 3 цифр.", alert());
        fill("123");
        press("Ok");
        select("SMS-приемник");
        choose(1);
        press("Ok");
        restart();
        // With a password set, the first screen after restart is the password form, not the main
        // menu.
        assertEquals("Входной пароль:", ((Form) current()).get(0).getLabel());
        fill("321");
        press("Ok");
        assertEquals("Неверный входной пароль.", alert());
        fill("123");
        press("Ok");
        select("Настройки");
        select("SMS-приемник");
        assertEquals(1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
        choose(0);
        press("Ok");
        select("Входной пароль");
        // Снять пароль removes the password, so the next start opens the main menu directly and
        // the first SMS centre is used again.
        press("Снять пароль");
        restart();
        assertEquals(JobsTest.MAIN, rows());
        select("Мои данные");
        select("Мой баланс");
        assertEquals(sms("balance;"), sent());
    }

    @Test
    public void contactRowsStayRightAfterDelete() throws Exception {
        activate();
        select("Контакты");
        select("-== нет записей ==-");
        assertEquals("Контакты", current().getTitle());
        for (String name : new String[] {"Анна", "Борис", "Вера"}) {
            press("Добавить");
            // Each phone ends in the name's length: Анна and Вера give ...04, and Борис gives
            // ...05.
            fill(name, "7910000000" + name.length());
            press("Сохранить");
        }
        // Deleting the middle row moves Вера from row 2 to row 1, while her record keeps its id.
        select("Борис");
        press("Удалить");
        press("Ok");
        press("Найти");
        // A name that matches nothing leaves the list unchanged.
        fill("Глеб");
        press("Ok");
        select("Вера");
        // Row 1 shows Вера's own phone in the second text field, not Борис's.
        assertEquals("79100000004", field(1));
        fill(null, "79105555555");
        press("Сохранить");
        restart();
        select("Контакты");
        // After restart, load() reads the rows in record-id order. The edit went to Вера's record,
        // not Анна's.
        assertEquals("Анна, Вера", rows());
        select("Анна");
        assertEquals("79100000004", field(1));
        press("Назад");
        select("Вера");
        assertEquals("79105555555", field(1));
    }

    @Test
    public void cipherKeysFollowTheCodeAndEncodeToLettersAndDigits() throws Exception {
        MessageCipher cipher = new MessageCipher();
        String key = cipher.decodeMasterCode(1234567890L);
        assertEquals(key, cipher.decodeMasterCode(1234567890L));
        // A code that differs by one gives a different key and therefore a different encoding.
        assertNotEquals(key, cipher.decodeMasterCode(1234567891L));
        assertTrue(cipher.decodeMasterCode(0L).length() > 0);
        assertNotEquals(encoded("balance;", "1234567890"), encoded("balance;", "1234567891"));
        // § is two UTF-8 bytes above 0x7F, and the result must still hold only hex letters and
        // digits.
        assertTrue(encoded("ftransfer;cprot:a\u00A7b;", "0000000000").matches("[0-9A-Za-z]+"));
    }

    @Test
    public void refusedCommandIsReportedAndLeadsBackToTheMainMenu() throws Exception {
        activate();
        // The handler records the text before answering 503, so sent() finds it even though
        // deliver() throws.
        gatewayStatus = 503;
        select("Мои данные");
        select("Мои реквизиты");
        assertEquals(sms("properties;"), sent());
        assertTrue(alert().startsWith("Команда не отправлена"));
        assertEquals(JobsTest.MAIN, rows());
    }
}
