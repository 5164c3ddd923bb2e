/*
 * End-to-end scenarios that drive the MIDlet through Phone's helpers as a user would: pick rows,
 * type into forms and press commands. Each scenario then checks the alert text, the next screen
 * and the exact string the loopback gateway received. Every test starts on an empty store, so most
 * call activate() first to reach the main menu, and restart() shows what the store keeps. MAIN is
 * the main menu's rows joined by ", ", as rows() returns them, and RulesTest reuses it.
 */
package PridaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class JobsTest extends Phone {
    static final String MAIN = "Мои данные, Перевод средств, Оплата мобильного, Счета, Пополнение, Контакты, Настройки";

    @Test
    public void firstStartOffersActivationAndWritesDefaults() throws Exception {
        assertEquals("Активация приложения, Регистрация", rows());
        RecordStore store = RecordStore.openRecordStore("Telepat", false);
        StringBuilder records = new StringBuilder();
        // Record ids start at 1 and none has been deleted yet, so 1..getNumRecords reads every
        // default the first start wrote.
        for (int id = 1; id <= store.getNumRecords(); id++) records.append(new String(store.getRecord(id))).append(' ');
        assertEquals("0 1 0 0 ENG ", records.toString());
    }

    @Test
    public void registrationIsSentPlainAndStaysOnFirstStart() throws Exception {
        select("Регистрация");
        // Registration goes out without the cipher, so the command text is readable, unlike the
        // strings sms() builds.
        assertEquals("number=70000000001 10#reg;v=1.5.2.S2;ENG;", sent());
        assertTrue(alert().startsWith("Запрос на регистрацию успешно отправлен"));
        assertEquals("Активация приложения, Регистрация", rows());
        // Stopping the server makes the next delivery fail, which shows that the error alert also
        // returns to the first-start list.
        server.stop(0);
        select("Регистрация");
        assertTrue(alert().startsWith("Команда не отправлена"));
        assertEquals("Активация приложения, Регистрация", rows());
    }

    @Test
    public void activationOpensMainMenuNowAndAfterRestart() throws Exception {
        select("Активация приложения");
        // Nine digits are refused. A ten-character code with letters gets a different alert, the
        // save error.
        fill("123456789");
        press("Ok");
        assertTrue(alert().startsWith("Некорректно введен мастер-код"));
        fill("12345abcde");
        press("Ok");
        assertTrue(alert().startsWith("Ошибка сохранения мастер-кода"));
        fill("1234567890");
        press("Ok");
        assertEquals(MAIN, rows());
        // The main menu shows at once after restart, so the activation was kept in the store.
        restart();
        assertEquals(MAIN, rows());
        select("Настройки");
        select("Смена мастер-кода");
        // A failed change of the code must leave the app activated across a restart.
        fill("12345abcde");
        press("Ok");
        assertTrue(alert().startsWith("Ошибка сохранения мастер-кода"));
        restart();
        assertEquals(MAIN, rows());
    }

    @Test
    public void myDataRequestsBalanceAndDetails() throws Exception {
        activate();
        select("Мои данные");
        select("Мой баланс");
        assertEquals(sms("balance;"), sent());
        assertTrue(alert().startsWith("Команда успешно отправлена"));
        // Once the success alert is dismissed, the main menu is current again.
        assertEquals(MAIN, rows());
        select("Мои данные");
        select("Мои реквизиты");
        assertEquals(sms("properties;"), sent());
    }

    @Test
    public void transferToPhone() throws Exception {
        activate();
        select("Перевод средств");
        select("На телефон");
        select("WMZ");
        // With a valid phone and a non-numeric amount, only the amount is reported. The next fill
        // swaps which field is bad.
        fill("79101234567", "abc");
        press("Ok");
        assertEquals("Некорректно введена сумма перевода", alert());
        fill("79101234", "10.65");
        press("Ok");
        assertEquals("Некорректно введен номер телефона", alert());
        // Only the phone is retyped. fill leaves the amount at 10.65, so decimals are accepted
        // here.
        fill("79101234567");
        press("Ok");
        // This command has no trailing semicolon, unlike transferpurse. The strings are compared
        // exactly.
        assertEquals(sms("transferphone;curr:WMZ;phone:79101234567;amount:10.65"), sent());
    }

    @Test
    public void transferToPurse() throws Exception {
        activate();
        select("Перевод средств");
        select("На WM-кошелек");
        select("WMR");
        fill("12345678901", "5");
        press("Ok");
        // Eleven digits are refused and twelve pass.
        assertTrue(alert().startsWith("Некорректно введен номер кошелька"));
        fill("123456789012");
        press("Ok");
        assertEquals(sms("transferpurse;curr:WMR;purse:123456789012;amount:5;"), sent());
    }

    @Test
    public void finishTransfer() throws Exception {
        activate();
        select("Перевод средств");
        select("Завершение перевода");
        select("WMZ");
        // The first field is the protection code and the second the amount. With both bad, the
        // amount is reported.
        fill("abc", "abc");
        press("Ok");
        assertEquals("Некорректно введена сумма перевода", alert());
        // Cyrillic letters in the protection code are refused, while Latin ones pass.
        fill("абв", "10");
        press("Ok");
        assertTrue(alert().startsWith("Некорректно введен код протекции"));
        fill("abc");
        press("Ok");
        assertEquals(sms("ftransfer;cprot:abc;amount:10;curr:WMZ;"), sent());
    }

    @Test
    public void mobilePaymentKeepsThePhone() throws Exception {
        activate();
        select("Оплата мобильного");
        select("МТС");
        select("Платить с Z-кошелька");
        assertEquals("Оплата МТС", current().getTitle());
        fill("79101234567", "");
        press("Ok");
        assertTrue(alert().startsWith("Некорректно введена сумма пополнения"));
        // null keeps the phone typed before. The empty opt: part stays in the command.
        fill(null, "100");
        press("Ok");
        assertEquals(sms("fill;MTS;opt:;phone:79101234567;curr:WMZ;amount:100;"), sent());
        // Another operator's form starts with the phone paid last time even after a restart, so
        // the phone is stored, not only held in memory.
        restart();
        select("Оплата мобильного");
        select("БиЛайн");
        select("Платить с R-кошелька");
        assertEquals("79101234567", field(0));
    }

    @Test
    public void invoicesByPhoneOrWmIdPayAndCancel() throws Exception {
        activate();
        select("Счета");
        select("Выписать");
        select("WMZ");
        fill("79101234567", "123456789012", "10");
        press("Ok");
        assertEquals("Введите одно из двух: или номер телефона, или WM id", alert());
        // Leaving both fields empty is refused too. The later fill of the phone alone leaves the
        // WM id empty and the amount at 10.
        fill("", "");
        press("Ok");
        assertEquals("Введите одно из двух: или номер телефона, или WM id", alert());
        fill("79101234567");
        press("Ok");
        assertEquals(sms("createinv;phone:79101234567;curr:WMZ;amount:10;"), sent());
        // Dismisses the success alert so the next select finds the main menu.
        alert();
        select("Счета");
        select("Выписать");
        select("WME");
        fill("", "123456789012", "7");
        press("Ok");
        // With the phone empty and a WM id set, a different command, invwmid, is sent.
        assertEquals(sms("invwmid;wmid:123456789012;curr:WME;amount:7;"), sent());
        alert();
        select("Счета");
        select("Оплатить");
        fill("4242");
        press("Ok");
        assertEquals(sms("invpay;4242;"), sent());
        alert();
        select("Счета");
        select("Отказаться");
        fill("4242");
        press("Ok");
        assertEquals(sms("invcancel;4242;"), sent());
    }

    @Test
    public void wmCardTopUp() throws Exception {
        activate();
        select("Пополнение");
        // The fields are card number, code and amount. A two-digit card number is refused and ten
        // digits pass.
        fill("12", "1234567890123456", "25");
        press("Ok");
        assertEquals("Некорректно задан номер WM-карты", alert());
        fill("1234567890");
        press("Ok");
        assertEquals(sms("paymer;num:1234567890;pin:1234567890123456;amount:25;"), sent());
    }

    @Test
    public void contactsAreKeptAndFillTheForms() throws Exception {
        activate();
        select("Контакты");
        press("Добавить");
        fill("Иван", "7910123");
        press("Сохранить");
        assertEquals("Некорректно введен номер телефона", alert());
        // A four-digit Z purse is refused. The next fill clears it and sets the R purse instead.
        fill(null, "79101234567", "1234");
        press("Сохранить");
        assertTrue(alert().startsWith("Некорректно введен номер кошелька"));
        fill(null, null, "", "111111111111");
        press("Сохранить");
        press("Добавить");
        fill("Пётр", "79990000000");
        press("Сохранить");
        assertEquals("Иван, Пётр", rows());
        select("Иван");
        fill(null, "79107654321");
        press("Сохранить");
        press("Найти");
        // Lower-case search text finds the contact with a capital letter. Удалить then removes the
        // found contact after Ok.
        fill("пёт");
        press("Ok");
        press("Удалить");
        press("Ok");
        assertEquals("Иван", rows());
        restart();
        select("Перевод средств");
        select("На телефон");
        select("WMZ");
        // The form's Контакты command copies the picked contact's phone into it. On the WMR purse
        // form it copies the R purse instead.
        press("Контакты");
        select("Иван");
        assertEquals("79107654321", field(0));
        press("Назад");
        press("Назад");
        select("На WM-кошелек");
        select("WMR");
        press("Контакты");
        select("Иван");
        assertEquals("111111111111", field(0));
    }

    @Test
    public void settingsChangeKeyLanguageAndSmsCentre() throws Exception {
        activate();
        select("Настройки");
        select("Смена мастер-кода");
        fill("9876543210");
        press("Ok");
        select("Настройки");
        select("Ответы кириллицей");
        // Picks the second choice in each settings form. The check after restart shows that the
        // tag becomes RUS, the second SMS-centre number is used and the new code is the key.
        choose(1);
        press("Ok");
        select("SMS-приемник");
        choose(1);
        press("Ok");
        press("Назад");
        restart();
        select("Мои данные");
        select("Мой баланс");
        assertEquals("number=70000000002 10#" + encoded("balance;", "9876543210") + "v=1.5.2.S2;RUS;", sent());
    }

    @Test
    public void helpAndExit() throws Exception {
        activate();
        select("Перевод средств");
        press("Помощь");
        // Help shows a hint for the current screen.
        assertEquals("Выберите тип перевода", alert());
        select("На телефон");
        press("Помощь");
        assertEquals("Выберите тип WM-валюты", alert());
        press("Назад");
        press("Назад");
        press("Выход");
        // Выход ends the MIDlet, so the emulator's current MIDlet is no longer the one this test
        // started.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
