/*
 * Runs a menu-driven phone client that turns user requests into short command strings. Each string
 * is encoded with a stored master code and handed to a sender object together with one of two
 * fixed destination numbers. Settings sit in records 1 to 5 of one record store, through
 * readRecord and writeRecord: the master code, the destination choice, the PIN, the last mobile
 * number and the reply language. startApp picks the first-start list, the PIN form or the main
 * menu. commandAction is the one listener for every screen and dispatches on which Displayable
 * raised the command. createScreen builds most screens only while their field is null, and
 * clearForms nulls most of them so they are rebuilt with fresh fields.
 */
package PridaRel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Every screen registers this object as its CommandListener, so commandAction must recognise each
 * screen by identity.
 */
public class PridaRel_2 extends MIDlet implements CommandListener
{
  // Phone and purse fields. NUMERIC holds no more than an int in MicroEmulator, too short for an
  // 11-digit phone or a 12-digit purse, so they are typed on the phone-number keypad.
  int inputType = TextField.PHONENUMBER;
  /**
   * 1 selects SmsSender in sendCommand and any other value selects NetworkSender; the value is
   * also the last character of appVersion.
   */
  private static int sendMethod = 2;
  
  private boolean destroyed = false;
  private Display display;
  private static String  commandPrefix = "10#";
  private String  pendingAction = "";
  private String sendTag = "";
  /**
   * Built once from sendMethod, for example "1.5.2.S2", and sent inside the tag that ends every
   * encoded command.
   */
  private String appVersion = "1.5.2.S" + sendMethod;
  /**
   * loadSmsCenter copies one of these two numbers into smsCenterNumber, using the "1" or "2" kept
   * in record 2.
   */
  private static String defaultSmsCenter = "70000000001";
  private static String alternateSmsCenter = "70000000002";

  /**
   * Destination passed to the sender with every command; it holds the default number until
   * loadSmsCenter runs in startApp.
   */
  private String smsCenterNumber = defaultSmsCenter;
  String smsSendMode = "";
  private String language = "ENG";
  /**
   * Filled only by checkMasterCode; it stays empty until a stored code decodes. It is the key for
   * every encoded command, and an empty value tells the activation screen's Back to return to the
   * first-start list.
   */
  private String masterCode = "";
  /**
   * A value of 3 or more characters makes startApp ask for it; "0" or "" means no prompt.
   */
  private String pinCode = "";
  /**
   * Operator code set from the operator list and placed right after "fill;" in the mobile payment
   * command.
   */
  private String currentOperator = "";
  private String paymentOption = "";
  /**
   * Either "pay" or "cancel"; it picks the title of the invoice code form and which command its Ok
   * sends.
   */
  private String invoiceAction = "";
  /**
   * Key of the form to open once a currency is chosen, because the currency list is shared by
   * three transfer kinds and by invoice creation.
   */
  private String transferKind = "";
  /**
   * Currency code such as "WMZ", set by the currency list or by the payment wallet list, and
   * copied into most commands.
   */
  private String currency = "";
  /**
   * Last mobile number read from record 4 at start; used to prefill the mobile payment form.
   */
  private String savedPhone = "";
  /**
   * Form the contact list returns to. When it is a payment or transfer form, picking a contact
   * copies a phone or purse into that form instead of opening the contact editor.
   */
  Displayable returnScreen = null;
  /**
   * Screen the confirmation form goes back to on Cancel, either the contact list or the contact
   * form.
   */
  Displayable confirmReturnScreen = null;
  
  List contactList = null;
  List mainList = null;
  private Form contactForm;
  private Form findForm;
  private Form activationForm;
  private Form transferPhoneForm;
  private Form transferPurseForm;
  private Form newPinForm;
  private Form pinForm;
  private Form smsLanguageForm;
  private Form smsCenterForm;
  private Form finishTransferForm;
  private Form confirmForm;
  private List mainMenu;
  private List mobileOperatorList;
  private List optionsList;
  private List firstStartList;
  private List accountList;
  private List transferTypeList;
  private List currencyList;
  private List paymentWalletList;
  private List invoiceList;
  private Form mobilePaymentForm;
  private Form invoiceForm;
  private Form paymerForm;
  private TextField unusedField;
  private TextField unusedField2;
  private TextField unusedField3;
  private Form invoiceActionForm;
  private TextField masterCodeField;
  private TextField transferPhoneField;
  private TextField purseField;
  private TextField transferAmountField;
  private TextField pinField;
  private ChoiceGroup smsLanguageChoice;
  private ChoiceGroup smsCenterChoice;
  private TextField mobilePhoneField;
  private TextField mobileAmountField;
  private TextField invoicePhoneField;
  private TextField wmIdField;
  private TextField invoiceAmountField;
  private TextField purseAmountField;
  private TextField zPurseField;
  private TextField rPurseField;
  private TextField ePurseField;
  private TextField uPurseField;
  private TextField protectionCodeField;
  private TextField finishAmountField;
  private TextField paymerAmountField;
  private TextField paymerCardField;
  private TextField paymerAuthField;
  private TextField invoiceCodeField;
  private TextField commentField;
  private TextField contactNameField;
  private TextField contactPhoneField;
  private TextField findField;
  private Command helpCommand;
  private Command okCommand;
  private Command exitCommand;
  private Command backCommand;
  private Command clearPinCommand;
  private Command addCommand;
  private Command contactsCommand;
  private Command findCommand;
  private Command editCommand;
  private Command deleteCommand;
  private Command saveCommand;
  private Command cancelCommand;
  /**
   * Chooses between addContact and updateContact when the contact form is saved.
   */
  private boolean newContact;
  private ContactStore2 contactStore;
  
    public PridaRel_2()
    {
       // All commands are SCREEN type, so the number only orders them in the menu, lower numbers
       // first; they must exist before createScreen attaches them.
       okCommand = new Command("Ok", Command.SCREEN, 1);
       saveCommand = new Command("Сохранить", Command.SCREEN, 1);
       backCommand = new Command("Назад", Command.SCREEN, 2);
       findCommand = new Command("Найти", Command.SCREEN, 2);
       contactsCommand = new Command("Контакты", Command.SCREEN, 3);
       addCommand = new Command("Добавить", Command.SCREEN, 4);
       deleteCommand = new Command("Удалить", Command.SCREEN, 3);
       cancelCommand = new Command("Отмена", Command.SCREEN, 2);
       editCommand = new Command("Редактировать", Command.SCREEN, 3);
       clearPinCommand = new Command("Снять пароль", Command.SCREEN, 2);
       exitCommand = new Command("Выход", Command.SCREEN, 8);
       helpCommand = new Command("Помощь", Command.SCREEN, 5);
     
       // Store object shared by the contact list, the contact editor, search and deletion.
       contactStore = new ContactStore2();
       newContact = false;
       
       smsSendMode = "auto";
       returnScreen = null;
       confirmReturnScreen = null;
       // The store is loaded before any contact list is built from it. The contact form must also
       // exist before the first list selection, because that path writes its fields directly.
       contactStore.load();
       // статические формы, обязательные при инициализации приложения
       createScreen("contactForm");
       createScreen("ConfirmForm");
    }


/**
 * Reads record 1 and accepts it only at exactly 10 characters. Long.parseLong throws on any
 * non-digit, and that is caught as false. On success masterCode gets the decoded value, which must
 * not be empty. The default "0" written on first start has length 1, so it fails at once.
 */
private boolean checkMasterCode()
  {
    try
    {
       String masterCodeRaw = readRecord(1);
       if (masterCodeRaw.length() != 10) return false;
       // The cipher field is used only as a short-lived helper here and in sendCommand, and is
       // cleared afterwards.
       cipher = new MessageCipher();
       masterCode = cipher.decodeMasterCode(Long.parseLong(masterCodeRaw));
       cipher = null;
    }
    catch(Exception e)
    {
      return false;
    }
    if (masterCode.length() == 0) return false;
    else return true;
  }
  
 /**
  * Checks only that every character is one of the allowed signs, digits or separators, not the
  * number's shape. "10.65" passes, but so do "1.2.3" and "--"; an empty string fails.
  */
 private boolean isNumeric(String origValue) {
		  String validChars = "-+0123456789.,";
		  boolean isNumber = true;
	      if (origValue.length() == 0) return false;
		  for (int i = 0; i <= origValue.length()-1; i++ ) {
			  if (validChars.indexOf(origValue.charAt(i)) == -1) isNumber = false; 
		  };
		  return isNumber;
 } 
 
 /**
  * Adds a parse to isNumeric: "100" passes, while "10.5" and "99999999999" fail because
  * Integer.valueOf throws on a fraction or on overflow.
  */
 private boolean isInteger(String origValue) {
	  boolean result = true;
	  if (isNumeric(origValue)) {
	    try {
	       Integer.valueOf(origValue).intValue();
	    } catch(Exception e) { 
	    	result = false;
	    }
	  }
	  else result = false;
	  return result;
 }

 /**
  * Only the length is checked: 9 or more characters counts as a phone. Phone fields use inputType,
  * so they are typed on the phone-number keypad.
  */
 private boolean isValidPhone(String origValue) {
	  if (origValue.length() < 9) return false;
	  return true;
 } 

 /**
  * A purse number is exactly 12 characters. The purse fields use inputType and so are typed on the
  * phone-number keypad.
  */
 private boolean isPurseNumber(String origValue) {
	  if (origValue.length() != 12) return false;
	  return true;
 } 
 
 /**
  * An empty value is accepted. Otherwise each character must appear in the list: printable ASCII,
  * a short run of Latin-1 signs and space. Semicolon is not in the list, so a value that passes
  * cannot add a field separator to a command. Cyrillic letters are rejected as well.
  */
 private boolean isCommentValid(String orig) {
	  if (orig.length() == 0) return true;
	  String validSymbols = "!#$%&'()*+,-./0123456789:=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\"]_`abcdefghijklmnopqrstuvwxyz{|}~\u00A0\u00A1\u00A2\u00A3\u00A4\u00A5\u00A6\u00A7\u00A8\u00A9\u00AA\u00AB\u00AC\u00AD\u00AE\u00AF\u00B0\u00B1\u00B2\u00B3\u00B4\u00B5\u00B6\u00B7 ";
	  for (int i=0;i<orig.length();i++) {
	      if (validSymbols.indexOf(orig.substring(i, i+1)) == -1) return false;
	  }
	  return true;
 }

 private void onEmptyEvent(String event, String comment) {
 }

  
/**
 * Returns a fixed help text for the known screen keys. Any other key, such as "menu",
 * "FirstStartmenu", "SMSCenterForm" or "FinishTransferForm", falls through to the generic "Помощь:
 * " plus the key.
 */
private String getHelpText(String screen) {
  if(screen.compareTo("newPINCodeForm") == 0) return "Входной пароль (защита от детей) запрашивается каждый раз при запуске GSM Keeper. Для сброса входного пароля используйте команду [Снять пароль]";	   
  if(screen.compareTo("MobileForm") == 0) return "Введите номер мобильного телефона, например 79101234567 или 70951234567. Введите сумму пополнения в рублях (не меньше 100 и не больше 5000 рублей). Если Вы выбрали оплату с Z-кошелька, то списание средств будет произведено согласно сегодняшнему курсу RUR/USD ЦБ. После этого выберите [Ок]. Через некоторое время Вы получите sms-оповещение от Телепата о завершении операции";
  if(screen.compareTo("MyInfomenu") == 0) return "Выберите [Отправить запрос]. Через некоторое время вы получите SMS-сообщение c требуемой информацией";
  if(screen.compareTo("Transfermenu") == 0) return "Выберите тип перевода";
  if(screen.compareTo("Currencymenu") == 0) return "Выберите тип WM-валюты";
  if(screen.compareTo("Mobilemenu") == 0) return "Выберите оператора мобильной связи";
  if(screen.compareTo("PastMobilemenu") == 0) return "Выберите кошелек платежа. Если Вы выбираете Z-кошелек, то платеж будет осуществлен по текущему курсу ЦБ.";
  if(screen.compareTo("TransferPhoneForm") == 0) return "Введите номер  телефона, например 79101234567 или 70951234567. Введите размер перевода, например '10.65'. После этого выберите [Ok]. Вы также можете определить комментарий к переводу (только латинские символы или цифры). Через некоторое время Вы получите sms-оповещение о завершении операции.";
  if(screen.compareTo("TransferPurseForm") == 0) return "Введите номер кошелка (только 12 цифр). Введите размер перевода, например '10.65'. Вы также можете определить коментарии к переводу (только латинские символы или цифры), код протекции (только латинские символы или цифры) и срок протекции (в днях). Через некоторое время Вы получите sms-оповещение о завершении операции.";
  if(screen.compareTo("Invoicemenu") == 0) return "Выберите тип операции по счетам";
  if(screen.compareTo("CreateInvoiceForm") == 0) return "Введите номер телефона, например 79101234567. Введите сумму выписываемого счета, например '10.65'. После этого выберите [Ok]. Через некоторое время Вы получите sms-оповещение от Телепата об успешной выписке счета";
  if(screen.compareTo("PayCancelInvoiceForm") == 0) return "Введите уникальный код выписанного вам счета. После этого выберите [Оплатить] (или [Отказаться]). Через некоторое время Вы получите sms-оповещение от Телепата о завершении операции";
  if(screen.compareTo("ActivationForm") == 0) return "Введите 10-значный мастер-код. ВНИМАНИЕ! После активации приложения Ваш телефон получает доступ к управлению электронными WM-кошельками, зарегистрированными в системе Telepat. Не передавайте телефон третьим лицам после ввода мастер-кода";
  if(screen.compareTo("WMCardForm") == 0) return "Введите номер карты. Введите 16-значный код авторизации карты. Выберите [OK]. Через некоторое время система Телепат произведет зачисление указанной суммы на кошелек соответствующего типа в системе Телепат.";
  if(screen.compareTo("SMSRUSForm") == 0) return "Если ваш телефон поддерживает прием русскоязычных SMS-собщений, выберите <Ответы кириллицей>";
  if(screen.compareTo("contactForm") == 0) return "Номер телефона следует хранить в международном стандарте без знака +, например, 79101234567 или 70951234567. Номера кошельков определяются только 12 цифрами без букв Z, R или E";

  return "Помощь: " + screen;
}	 
	
 /**
  * Opens the store, creating it when absent, and returns the record as text. It returns "0" when
  * the store has fewer records than recordID or on any exception, so "0" and a missing record read
  * the same. The count test relies on record ids running 1, 2, 3 with none deleted.
  */
 private String readRecord(int recordID) {
  String result;
  try {
    RecordStore store = RecordStore.openRecordStore("Telepat", true);
    if (store.getNumRecords() >= recordID) result = new String(store.getRecord(recordID));
	else result = "0";
    store.closeRecordStore();
  } catch (Exception e) { result = "0"; }

  return result;
}

/**
 * setRecord replaces an existing id. When the store has fewer records, addRecord appends, and the
 * record gets the next id rather than recordID; writeRecord(x,3) on an empty store creates record
 * 1. startApp therefore writes ids 1 to 5 in order. Any exception returns false, and callers
 * ignore the result.
 */
private boolean writeRecord(String fieldValue, int recordID) throws IllegalArgumentException{
   boolean result = false;
   try { 
    RecordStore store = RecordStore.openRecordStore("Telepat", true);
	byte [] data = fieldValue.getBytes();
    if (store.getNumRecords() < recordID) store.addRecord(data, 0, data.length);
    else store.setRecord(recordID, data, 0, data.length);
    store.closeRecordStore();
	result = true;
 } catch(Exception e) { return false; }
  return result;
}

/**
 * Nulls the lazily built screens so the next createScreen builds new ones with empty fields. The
 * two transfer forms are left alone and keep their typed values. The main menu, contact list,
 * contact form, confirm, search, language and finish-transfer screens are also never dropped here.
 */
private void clearForms()
{
  if (accountList != null) accountList = null;
  if (transferTypeList != null) transferTypeList = null;
  if (currencyList != null) currencyList = null;
  if (invoiceList != null) invoiceList = null;
  if (mobileOperatorList != null) mobileOperatorList = null;
  if (paymentWalletList != null) paymentWalletList = null;
  if (mobilePaymentForm != null) mobilePaymentForm = null;
  if (invoiceForm != null) invoiceForm = null;
  if (paymerForm != null) paymerForm = null;
  if (invoiceActionForm != null) invoiceActionForm = null;
  if (transferPurseForm != null) {}
  if (transferPhoneForm != null) {}
  if (activationForm != null) activationForm = null;
  if (optionsList != null) optionsList = null;
  if (firstStartList != null) firstStartList = null;
  if (smsCenterForm != null) smsCenterForm = null;
  if (this.pinForm != null) pinForm = null;
  if (this.newPinForm != null) newPinForm = null;
}

/**
 * Dispatches on the identity of the screen that raised the command. A screen nulled by clearForms
 * matches no branch until it is rebuilt. A Back from any screen no branch matches goes to the main
 * menu.
 */
public void commandAction(Command cmd, Displayable scr)
{
  // Реакция на комманды главного меню приложения 
  if(scr == mainMenu)
  {
      if(cmd == exitCommand)
      {
        exitApp();
      }
  	else if(cmd == List.SELECT_COMMAND)
  	{
      // The indices follow the append order in initDisplay, so adding a menu entry means adding a
      // case at the same position.
      switch(mainMenu.getSelectedIndex())
      {
			case 0: createScreen("MyInfomenu");
					display.setCurrent(accountList);
					break;
			case 1: createScreen("Transfermenu");
					display.setCurrent(transferTypeList);
					break;
			case 2: createScreen("Mobilemenu");
					display.setCurrent(mobileOperatorList);
					break;
			case 3: createScreen("Invoicemenu");
					display.setCurrent(invoiceList);
					break;
			case 4: createScreen("PaymerForm");
					display.setCurrent(paymerForm);
					break;
			case 5: createScreen("ContactList");
				    // Setting the main menu as the return screen makes a contact selection open
				    // the editor instead of filling a payment field.
				    returnScreen = mainMenu;
					display.setCurrent(contactList);
					break;
			case 6: createScreen("Optionsmenu");
					display.setCurrent(optionsList);
					break;
        }
      } 
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("menu"));
  } 
  // нажат экран первого запуска
  else if(scr == firstStartList)
      {
        if (cmd == List.SELECT_COMMAND)
  		{
    	  // Index 0 opens activation. Index 1 sends the registration request, which sendCommand
    	  // passes on without encoding because no master code exists yet.
    	  switch(firstStartList.getSelectedIndex())
          {
 			  case 0: createScreen("ActivationForm");
 					 display.setCurrent(activationForm);
 					 break;
 			  case 1: sendCommand("reg;");
                 break;
          }
       } 
       else if(cmd == helpCommand) showMessage("Помощь", getHelpText("FirstStartmenu"));
       else
       {
         // Any other command on this list is the Exit command.
         clearForms();
      	 exitApp();
       }
     }
  // меню выбора типа перевода
  else if(scr == transferTypeList)
     {
      if(cmd == List.SELECT_COMMAND)
   	  {
        // Only the chosen form key is recorded here; the form is created after the currency is
        // picked.
        switch(transferTypeList.getSelectedIndex())
        { 
          case 0: transferKind = "TransferPhoneForm";
                  break;
          case 1: transferKind = "TransferPurseForm";
                  break;         	
          case 2: transferKind = "FinishTransferForm";
        	  break;
         }
        createScreen("Currencymenu");
		// The title is reset because invoice creation reuses the same list under its own title.
		currencyList.setTitle("Перевод средств");
        display.setCurrent(currencyList);
       }
       else if(cmd == helpCommand) showMessage("Помощь", getHelpText("Transfermenu"));
         else
         {
           clearForms();
           display.setCurrent(mainMenu);
         }
      }
  // экран Настройки
  else if(scr == optionsList)
        {
          if(cmd == List.SELECT_COMMAND)
          {
               // Each case builds its screen before use, since clearForms may have nulled it on
               // the way back to the main menu.
               switch(optionsList.getSelectedIndex())
               {
                  case 0: createScreen("ActivationForm");
                	 activationForm.setTitle("Смена мастер-кода");
                          display.setCurrent(activationForm);
                          break;
                  case 1: createScreen("SMSRUSForm");
                          // Index 1 stands for "RUS" and index 0 for anything else, matching the
                          // values loadLanguage keeps.
                          if(language.compareTo("RUS") == 0) smsLanguageChoice.setSelectedIndex(1, true);
                          else smsLanguageChoice.setSelectedIndex(0, true);
                          display.setCurrent(smsLanguageForm);
                          break;
                  case 2: createScreen("SMSCenterForm");
                 		  // Only the alternate number needs a selection. A freshly built exclusive
                 		  // group already has its first entry selected, and clearForms drops this
                 		  // form on exit.
                 		  if ((smsCenterNumber.compareTo(alternateSmsCenter) == 0)) smsCenterChoice.setSelectedIndex(1, true);                 	        		  
                 		  display.setCurrent(smsCenterForm);
                          break;
                  case 3: createScreen("newPINCodeForm");
                 		  display.setCurrent(newPinForm);
                          break;                         
               }
            }
            else
            {
              clearForms();
              display.setCurrent(mainMenu);
            }
      }
  // ввод входного пароля
  else if(scr==pinForm)
  {
    if(cmd==okCommand)
    {
      // pinField here belongs to the PIN form, which startApp built last; the typed text must
      // equal pinCode exactly.
      if(pinField.getString().compareTo(pinCode) == 0) display.setCurrent(mainMenu);
      else showMessage("Ошибка","Неверный входной пароль.");
    }
    else
    {
      clearForms();
      exitApp();
    }
  }
  //  форма смены входного пароля
  else if(scr==newPinForm)
    {
      if(cmd==okCommand)
      {
        // At least 3 characters are required, which is also the length at which startApp starts
        // asking for the PIN; "123" is accepted and prompted for at the next start.
        if(pinField.getString().length() < 3)
            showMessage("Ошибка","Требуется не менее 3 цифр.");
  	    else
        {
          // Record 3 is written first, then the in-memory value is updated so the change applies
          // without a restart.
          writeRecord(pinField.getString(),3);
  	      pinCode = pinField.getString();
          display.setCurrent(optionsList);
        }
      }
      else if(cmd==clearPinCommand)
  	   {
          // "0" has length 1, so loadPinCode skips it and startApp shows no prompt.
          writeRecord("0",3);
          pinCode = "0";
          pinField.setString("");
          display.setCurrent(optionsList);
  	   }
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("newPINCodeForm"));
      else
      {
        clearForms();
        display.setCurrent(mainMenu);
      }
  }
 // экран выбора sms-центра
 else if(scr==smsCenterForm)
 {
  if(cmd==okCommand)
  {
     // The choice index is stored as "1" or "2" in record 2, then read back at once so
     // smsCenterNumber changes now.
     if(smsCenterChoice.getSelectedIndex() == 0) writeRecord("1",2);
     else writeRecord("2",2);
     loadSmsCenter();    
     display.setCurrent(optionsList);              
  }
  else if(cmd == helpCommand) showMessage("Помощь", getHelpText("SMSCenterForm"));
  else if(cmd == backCommand)
  {
    display.setCurrent(optionsList);              
  }
  else
  {
    clearForms();
	display.setCurrent(mainMenu);
  }
 }
 // экран выбора языка sms-сообщений
 else if(scr==smsLanguageForm)
  {
    // Back also saves the current selection, so leaving the screen always stores the choice shown.
    if(cmd==okCommand || cmd == backCommand)
    {
       if(smsLanguageChoice.getSelectedIndex() == 0) writeRecord("ENG",5);
       else writeRecord("RUS",5);
       loadLanguage();
       display.setCurrent(optionsList);              
    }
    else if(cmd == helpCommand) showMessage("Помощь", getHelpText("SMSRUSForm"));
  }
 // Экран активации GSM-клиента
 else if(scr==activationForm)
  {
    if(cmd==backCommand)
    {
     // An empty masterCode means no activation has succeeded, so Back returns to the first-start
     // list instead of options.
     if(masterCode.length() == 0) display.setCurrent(firstStartList);
     else
     {
       clearForms();
       createScreen("Optionsmenu");
       display.setCurrent(optionsList);
     }
    }
    else if(cmd == helpCommand) showMessage("Помощь", getHelpText("ActivationForm"));
    else if(cmd==okCommand)
     {
       // Only the length is checked here. Digits are checked inside checkMasterCode by
       // Long.parseLong, and the field caps input at 10 characters.
       if(masterCodeField.getString().length() != 10) showMessage("Ошибка", "Некорректно введен мастер-код. Зайдите на сайт www.wallet.example для получения инструкций по активации мидлета");
       else
       {
         // The code is written first and then read back through checkMasterCode. This confirms it
         // reached the store and decodes, and it also loads masterCode for later commands. A code
         // that fails puts the previous record back, so a working activation is kept.
         String savedMasterCode = readRecord(1);
         writeRecord(masterCodeField.getString(),1);
         if(!checkMasterCode()) { writeRecord(savedMasterCode,1); showMessage("Ошибка", "Ошибка сохранения мастер-кода. Пожалуйста, обратитесь к разработчикам по email support@wallet.example"); }
         else
         {
        	 clearForms();
             display.setCurrent(mainMenu);
         }
       }
    }
  }
  // меню «Мои данные»
   else if(scr == accountList)
      {
          if(cmd == List.SELECT_COMMAND)
          {
            // Index 0 requests the balance and any other index requests the account details;
            // neither needs input.
            if(accountList.getSelectedIndex() == 0) sendCommand("balance;");
            else sendCommand("properties;");
          }  
          else if(cmd == helpCommand) showMessage("Помощь", getHelpText("MyInfomenu"));
            else
            {
              clearForms();
              display.setCurrent(mainMenu);
            }
       }
  // меню выбора типа валюты
   else if(scr == currencyList)
      {
        if(cmd == List.SELECT_COMMAND)
        {
               // The indices follow the append order in createScreen for "Currencymenu".
               switch(currencyList.getSelectedIndex())
               {
                  case 0: currency = "WMZ";
                          break;
                  case 1: currency = "WMR";
                          break;
                  case 2: currency = "WME";
                          break;
                  case 3: currency = "WMU";
                          break;
               }
               // transferKind, set on the previous screen, decides which form follows the currency
               // choice.
               if (transferKind.compareTo("TransferPhoneForm") == 0)
               {
                  createScreen("TransferPhoneForm");
                  transferPhoneForm.setTitle("Перевод " + currency + " на телефон");
                  display.setCurrent(transferPhoneForm);
               }
               else if (transferKind.compareTo("TransferPurseForm") == 0)
               {
                  createScreen("TransferPurseForm");
                  transferPurseForm.setTitle("Перевод " + currency + " на кошелек");
                  // substring(2,3) takes the third letter of the code, so "WMR" labels the field
                  // "R-кошелек (только 12 цифр)".
                  purseField.setLabel(currency.substring(2,3) + "-кошелек (только 12 цифр)");
                  display.setCurrent(transferPurseForm);
               }
               else if (transferKind.compareTo("CreateInvoiceForm") == 0)
               {
                  createScreen("CreateInvoiceForm");
                  display.setCurrent(invoiceForm);
               }
               else if (transferKind.compareTo("FinishTransferForm") == 0)
               {
                  createScreen("FinishTransferForm");
                  display.setCurrent(finishTransferForm);
               }
        }
        else if(cmd == helpCommand) showMessage("Помощь", getHelpText("Currencymenu"));
        else if(cmd == backCommand)
        {
           // Back returns to whichever list led here, chosen by transferKind.
           if (transferKind.compareTo("CreateInvoiceForm") == 0) display.setCurrent(invoiceList);
           else display.setCurrent(transferTypeList);
        }
   }
   else if(scr == transferPhoneForm)
        {
           if(cmd == okCommand)
           {
             // Each failed check shows an alert and returns, so nothing is sent until all fields
             // pass.
             if(!isNumeric(transferAmountField.getString()))
             {
                  showMessage("Ошибка", "Некорректно введена сумма перевода");
                  return;
             }
   	   	     if(!isValidPhone(transferPhoneField.getString())) {
             showMessage("Ошибка", "Некорректно введен номер телефона");
        	 return;
         }
   	   	 if(commentField != null && !isCommentValid(commentField.getString())) {
         showMessage("Ошибка", "Некорректно задан комментарий. Не допускаются русские символы.");
 	     return;
         }
         // With currency WMZ, phone 79101234567 and amount 10.65 this builds
         // "transferphone;curr:WMZ;phone:79101234567;amount:10.65". Unlike the other commands, it
         // has no trailing semicolon.
         sendCommand("transferphone;" + "curr:" + currency + ";" + "phone:" + transferPhoneField.getString() + ";" +  "amount:" + transferAmountField.getString());            
               }          
           else if(cmd==contactsCommand)
           {
              // The contact list fills transferPhoneField with the picked phone when it returns
              // here.
              returnScreen = transferPhoneForm;
        	   createScreen("ContactList");
        	   display.setCurrent(contactList);
           } 
           else if(cmd == helpCommand) showMessage("Помощь", getHelpText("TransferPhoneForm"));
           else if(cmd == backCommand)
           {
             createScreen("Currencymenu");
        	  display.setCurrent(currencyList);
           }
           else
           {
             clearForms();
             display.setCurrent(mainMenu); 
           }
   }
  // экран перевода на кошелек
   else if(scr == transferPurseForm)
        {
           if(cmd == okCommand)
           {
          	   if(!isNumeric(purseAmountField.getString()))  {
               showMessage("Ошибка", "Некорректно введена сумма перевода");
               return;
               }
               if(!isPurseNumber(purseField.getString())) {
               showMessage("Ошибка", "Некорректно введен номер кошелька. Ожидается 12 цифр.");
               return;
         }
         // For currency WMR, purse 123456789012 and amount 5 this builds
         // "transferpurse;curr:WMR;purse:123456789012;amount:5;".
         sendCommand("transferpurse;" + "curr:" + currency + ";" + "purse:" + purseField.getString() + ";" + "amount:" + purseAmountField.getString() + ";");            
               }
       else if(cmd==contactsCommand)
       {
      	 	// On return, a contact purse of the current currency's letter is copied into
      	 	// purseField.
      	 	returnScreen = transferPurseForm;
        	createScreen("ContactList");
        	display.setCurrent(contactList);
       } 
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("TransferPurseForm"));
      else if(cmd == backCommand)
    	   {
              createScreen("Currencymenu");
        	  display.setCurrent(currencyList);
           }
           else
           {
             clearForms();
             display.setCurrent(mainMenu); 
           }
   }
 
  // экран выбора мобильного оператора 
  else if(scr == mobileOperatorList)
      {
          if(cmd == List.SELECT_COMMAND)
          {
               // The code chosen here heads the mobile payment command and picks the payment
               // form's title.
               switch(mobileOperatorList.getSelectedIndex())
               {
                  case 0: currentOperator = "MTS";
                          break;
                  case 1: currentOperator = "BEELINE";
                         break;
                  case 2: currentOperator = "MEGAFON";
                         break;
                  }
               createScreen("PastMobilemenu");
               display.setCurrent(paymentWalletList);
           }
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("Mobilemenu"));
      else
      {
        clearForms();
        display.setCurrent(mainMenu); 
      }
     }
  // экран выбора валюты оплаты мобильного
  else if(scr == paymentWalletList)
 	{
 	   if(cmd == List.SELECT_COMMAND)
        {
           // Only two sources are offered, so only WMZ or WMR can be set here.
           switch(paymentWalletList.getSelectedIndex())
           {
              case 0: currency = "WMZ";
                      break;
              case 1: currency = "WMR";
                      break;
          }
           createScreen("MobileForm");
           
           // The title is chosen from currentOperator; when no code matches, the default title
           // stays.
           try {
               if(currentOperator.compareTo("MTS") == 0) mobilePaymentForm.setTitle("Оплата МТС");
    	       else if(currentOperator.compareTo("BEELINE") == 0) mobilePaymentForm.setTitle("Оплата БиЛайн");
    	       else if(currentOperator.compareTo("MEGAFON") == 0) mobilePaymentForm.setTitle("Оплата Мегафон");
           } catch (Exception e) {}
           display.setCurrent(mobilePaymentForm);
 		  }
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("PastMobilemenu"));
      else if(cmd == backCommand)
  		  {
          	createScreen("Mobilemenu");
            display.setCurrent(mobileOperatorList);
           }
           else
           {
             clearForms();
             display.setCurrent(mainMenu); 
           } 
   } 
  // экран оплаты мобильного
  else if(scr == mobilePaymentForm)
 	   {
           if(cmd == okCommand)
           {
             // The value must parse as an int. The NUMERIC field also caps it at 4 digits, so
             // "5000" fits and "10.5" is rejected.
             if(!isInteger(mobileAmountField.getString()))  {
              showMessage("Ошибка", "Некорректно введена сумма пополнения. Введите целое число (сумму пополнения в рублях) в диапазоне от 100 до 5000 рублей");
              return;
             }   
             if(isValidPhone(mobilePhoneField.getString()))
             {
             // запоминание номера телефона
             writeRecord(mobilePhoneField.getString(),4);
             // For example "fill;<operator code>;opt:;phone:79101234567;curr:WMR;amount:100;". The
             // opt value is empty while paymentOption holds its initial "".
             sendCommand("fill;" + currentOperator + ";" + "opt:" + paymentOption + ";" + "phone:" + mobilePhoneField.getString() + ";" +  "curr:" + currency + ";" + "amount:" + mobileAmountField.getString() + ";");
          }
  	   	  else showMessage("Помощь", "Некорректно введен номер телефона"); 
           }
           else if(cmd == backCommand)
          		{
          				createScreen("PastMobilemenu");
                         display.setCurrent(paymentWalletList);
                       }
          		
             else if(cmd==contactsCommand)
              {
            	 returnScreen = mobilePaymentForm;
         	     createScreen("ContactList");
        	     display.setCurrent(contactList);
              } 
           else if(cmd == helpCommand) showMessage("Помощь", getHelpText("MobileForm"));
             else
             {
               clearForms();
               display.setCurrent(mainMenu); 
             } 
   }
  // экран выбора действий для счетов
    else if(scr == invoiceList)
 	 {
 	   if(cmd == List.SELECT_COMMAND)
        {
            switch(invoiceList.getSelectedIndex())
           {
			  // transferKind is set after the list is shown. That is enough, because it is read
			  // only when a currency is picked.
			  case 0: createScreen("Currencymenu");
				      currencyList.setTitle("Выписка счета");
	                  display.setCurrent(currencyList);
		              transferKind = "CreateInvoiceForm";
		              break;
  			  // invoiceAction must be set before createScreen, because the form's title depends on
  			  // it.
  			  case 1: invoiceAction = "pay";
                      createScreen("PayCancelInvoiceForm");
                      display.setCurrent(this.invoiceActionForm);
                      break;
              case 2: invoiceAction = "cancel";
                      createScreen("PayCancelInvoiceForm");
                      display.setCurrent(this.invoiceActionForm);
                      break;
           }
   	  }
      else if(cmd == helpCommand) showMessage("Помощь", getHelpText("Invoicemenu"));
      else
      {
        clearForms();
        display.setCurrent(mainMenu); 
      }  	
   } 
 // создать счет
  else if(scr == invoiceForm)
     {
        if(cmd == okCommand)
        {
      	   // Exactly one of the phone and WM id fields must be filled. Both empty or both filled
      	   // is rejected.
      	   if(invoicePhoneField.getString().length() > 0 && wmIdField.getString().length() > 0 || invoicePhoneField.getString().length() == 0 && wmIdField.getString().length() == 0)
           {
              showMessage("Ошибка", "Введите одно из двух: или номер телефона, или WM id");
              return;
           }
           if(isNumeric(invoiceAmountField.getString()))
         {
           if(invoicePhoneField.getString().length() > 0)
           {
             if(isValidPhone(invoicePhoneField.getString()))
             {
                  // For example "createinv;phone:79101234567;curr:WMZ;amount:10.65;".
                  sendCommand("createinv;" + "phone:" + invoicePhoneField.getString() + ";" +  "curr:" + currency + ";" + "amount:" + invoiceAmountField.getString() + ";");
           }
   	   	   else showMessage("Ошибка", "Некорректно введен номер телефона"); 
           }
           else
           {
             // Reached only when the phone is empty; the earlier check then guarantees a WM id,
             // giving for example "invwmid;wmid:<id>;curr:WMR;amount:1;".
             if(wmIdField.getString().length() > 0)
             sendCommand("invwmid;" + "wmid:" + wmIdField.getString() + ";" +  "curr:" + currency + ";" + "amount:" + invoiceAmountField.getString() + ";");
  	   	   else showMessage("Ошибка", "Некорректно введен WM-идентификатор, ожидается 12 цифр"); 
           }
           }
           else showMessage("Ошибка","Некорректно введена сумма пополнения");
     }
           else if(cmd==contactsCommand)
           {
             returnScreen = invoiceForm;
             createScreen("ContactList");
             display.setCurrent(contactList);
           } 
           else if(cmd == helpCommand) showMessage("Помощь", getHelpText("CreateInvoiceForm"));
           else if(cmd == backCommand)
           		{
                      createScreen("Currencymenu");
                      display.setCurrent(currencyList);
                 }
                 else
                 {
                   clearForms();
                   display.setCurrent(mainMenu);
                 } 
    }
     // оплатить или отказаться от оплаты счета
    else if(scr == this.invoiceActionForm)
        {
           if(cmd == okCommand)
           {
              // The code goes out as typed, e.g. "invpay;12345;" or "invcancel;12345;"; the
              // NUMERIC field limits it to digits.
              if(invoiceAction.compareTo("pay") == 0) sendCommand("invpay;" + invoiceCodeField.getString() + ";");
              else sendCommand("invcancel;" + invoiceCodeField.getString() + ";");
           } 
        else if(cmd == helpCommand) showMessage("Помощь", getHelpText("PayCancelInvoiceForm"));
        else
        {
          clearForms();
          display.setCurrent(mainMenu); 
        }
     }
    else if(scr == this.paymerForm)
        {
           if(cmd == okCommand)
           {
        	   // Card and authorisation code each need more than 2 characters, and the amount must
        	   // pass isNumeric, before "paymer;num:…;pin:…;amount:…;" is sent.
        	   if (paymerCardField.getString().length() > 2)
        	   {
             if (paymerAuthField.getString().length() > 2)
             {
               if (isNumeric(paymerAmountField.getString()))
               {
                  sendCommand("paymer;num:" + paymerCardField.getString() + ";pin:" + paymerAuthField.getString() + ";amount:" + paymerAmountField.getString() + ";");
               }
              else showMessage("Помощь", "Некорректно введена сумма пополнения");
           }
           else showMessage("Ошибка", "Некорректно задан код авторизации WM-карты (ожидается 16 цифр)");
           }
           else showMessage("Ошибка", "Некорректно задан номер WM-карты");
    }
        else if(cmd == helpCommand) showMessage("Помощь", getHelpText("WMCardForm"));
        else
        {
          clearForms();
          display.setCurrent(mainMenu); 
        }
  }
	  // работа с контактной информацией
   else if(scr == contactList)
  {
	// Selecting, Ok and Edit all load the chosen contact into the contact form fields first. Those
	// fields then serve as the source both for editing and for filling the calling form.
	if(cmd == List.SELECT_COMMAND || cmd==okCommand || cmd==editCommand)
		{
			String recordID = contactStore.getRecordId(contactList.getSelectedIndex());
  			// An empty record id ends handling with the screen unchanged, as for the placeholder
  			// row of an empty list.
  			if (recordID.length()==0) return;
   	    	this.contactNameField.setString(contactStore.getField(recordID, "Name"));
   	    	contactPhoneField.setString(contactStore.getField(recordID, "Phone"));
   	    	zPurseField.setString(contactStore.getField(recordID, "ZPurse"));
   	    	rPurseField.setString(contactStore.getField(recordID, "RPurse"));
   	    	ePurseField.setString(contactStore.getField(recordID, "EPurse"));
   	    	uPurseField.setString(contactStore.getField(recordID, "UPurse"));
  			// Delete is put back because the Add path removes it from the shared contact form.
  			contactForm.addCommand(deleteCommand);
  			// Edit always opens the editor. A plain selection opens it only when the list was
  			// reached from the main menu or no return screen is set.
  			if ((returnScreen == null) || (returnScreen == mainMenu) || (cmd==editCommand))
  			{
	  			newContact = false;
	  	        showContactForm();
  			}
  			else if(returnScreen == transferPhoneForm)
  			{
            	if(contactPhoneField.getString().length()>0) transferPhoneField.setString(contactPhoneField.getString());
              	display.setCurrent(transferPhoneForm);}
  			else if(returnScreen == transferPurseForm)
  			  {
                 // в зависимости от типа валюты выбираем способ заполнения
                 if(currency.compareTo("WMZ") == 0 && zPurseField.getString().length() == 12) purseField.setString(zPurseField.getString());
                 else if(currency.compareTo("WMR") == 0 && rPurseField.getString().length() == 12) purseField.setString(rPurseField.getString());
                 else if(currency.compareTo("WME") == 0 && ePurseField.getString().length() == 12) purseField.setString(ePurseField.getString());
                 else if(currency.compareTo("WMU") == 0 && uPurseField.getString().length() == 12) purseField.setString(uPurseField.getString());
              	display.setCurrent(transferPurseForm);}
  			else if(returnScreen == mobilePaymentForm){
              	if(contactPhoneField.getString().length()>0) mobilePhoneField.setString(contactPhoneField.getString());
                display.setCurrent(mobilePaymentForm);}
  			else if(returnScreen == invoiceForm){
              	if(contactPhoneField.getString().length()>0) invoicePhoneField.setString(contactPhoneField.getString());
              	 display.setCurrent(invoiceForm);}
		}
   		else if(cmd == addCommand)
   		{
           // The form is reused for a new entry, so every field is blanked and Delete removed,
           // since there is no record to delete yet.
           newContact = true;
  		   contactForm.removeCommand(deleteCommand);
  		   this.contactNameField.setString("");
  		   zPurseField.setString("");
  		   rPurseField.setString("");
  		   ePurseField.setString("");
  		   uPurseField.setString("");
           contactPhoneField.setString("");
           showContactForm();
   		}else if(cmd == deleteCommand)
  				{
  					// The actual deletion waits for Ok on the confirmation form, which reads
  					// pendingAction; Cancel returns to confirmReturnScreen.
  					pendingAction = "deletecontact";
  					confirmReturnScreen = contactList;
  					display.setCurrent(confirmForm);
  				}else if(cmd == backCommand)
   		   {
    	  			// With no caller recorded, Back falls back to the main menu.
    	  			if (returnScreen == null) returnScreen = mainMenu;
    	  			display.setCurrent(returnScreen);
				}else if(cmd==findCommand)
  				{
			       createScreen("findContactForm");
			       display.setCurrent(findForm);
  				}
	  
    }
   else if(scr == contactForm)
   {
   if(cmd == saveCommand)
   {
     // Empty fields are allowed. A non-empty phone must have at least 9 characters and a non-empty
     // purse exactly 12.
     if (!isValidPhone(contactPhoneField.getString()) && (contactPhoneField.getString().length() > 0))
     {
        showMessage("Ошибка","Некорректно введен номер телефона");
        return;
     }
     if (!isPurseNumber(zPurseField.getString()) && zPurseField.getString().length() > 0)
     {  
    	showMessage("Ошибка","Некорректно введен номер кошелька - ожидается 12 цифр");
        return;
     }
     if (!isPurseNumber(rPurseField.getString()) && rPurseField.getString().length() > 0)
     {  
    	showMessage("Ошибка","Некорректно введен номер кошелька - ожидается 12 цифр");
        return;
     }
     if (!isPurseNumber(ePurseField.getString()) && ePurseField.getString().length() > 0)
     {  
    	showMessage("Ошибка","Некорректно введен номер кошелька - ожидается 12 цифр");
        return;
     }
     if (!isPurseNumber(uPurseField.getString()) && uPurseField.getString().length() > 0)
     {  
    	showMessage("Ошибка","Некорректно введен номер кошелька - ожидается 12 цифр");
        return;
     }
     // An update writes at the list's selected index, so the list must still show the contact that
     // was opened for editing.
     if(newContact) contactStore.addContact(this.contactNameField.getString(), contactPhoneField.getString(), zPurseField.getString(), rPurseField.getString(), ePurseField.getString(), uPurseField.getString());
     else
       contactStore.updateContact(this.contactNameField.getString(), contactPhoneField.getString(), zPurseField.getString(), rPurseField.getString(), ePurseField.getString(), uPurseField.getString(), contactList.getSelectedIndex());

     // The list is rebuilt from the store so the saved values show at once.
     createScreen("ContactList");
     display.setCurrent(contactList);
     } else if(cmd == backCommand)
   		   {
         	  this.contactNameField.setString("");
  			  zPurseField.setString("");
  			  rPurseField.setString("");
              contactPhoneField.setString("");
   			  createScreen("ContactList");
   	    	  display.setCurrent(contactList);
			}else if(cmd == deleteCommand)
   				{
   					pendingAction = "deletecontact";
   					confirmReturnScreen = contactForm;
   					display.setCurrent(confirmForm);
   				} else if(cmd == helpCommand) showMessage("Помощь", getHelpText("contactForm"));
   }
  // подтверждение удаления
  else if(scr==this.confirmForm)
  {
  	// Ok deletes the entry selected in the contact list. When reached from the contact form, that
  	// is still the contact that was opened.
  	if(cmd == okCommand) {
       if (pendingAction.compareTo("deletecontact") == 0) {
    	   contactStore.deleteContact(contactList.getSelectedIndex());
   	   	   createScreen("ContactList");
   	       display.setCurrent(contactList);
       }
  	  } else display.setCurrent(confirmReturnScreen);
  }
    else if(scr == this.findForm)
  {
  if(cmd == okCommand)
   		{
	  try {
		// The search result is used as a list index. Any exception from the search or from
		// setSelectedIndex is swallowed and leaves the selection as it was.
		contactList.setSelectedIndex(this.contactStore.findContact(findField.getString()), true);
   	  } catch(Exception e) {};
   	  display.setCurrent(this.contactList);
  		 }  else display.setCurrent(this.contactList);
  }
  	// Завершение перевода
  	else if(scr == this.finishTransferForm)
 		   {
 		      if(cmd == okCommand)
 		      {
 		        // The protection code goes through isCommentValid, so it may be empty. With code
 		        // abc, amount 10 and WMZ this builds "ftransfer;cprot:abc;amount:10;curr:WMZ;".
 		        if(!isNumeric(finishAmountField.getString()))
 		        {
 		             showMessage("Ошибка", "Некорректно введена сумма перевода");
 		             return;
 		        }
 		        if(!isCommentValid(protectionCodeField.getString())) {
 		        showMessage("Ошибка", "Некорректно введен код протекции - не допускаются русские символы");
 		   	    return;
 		        }
 		        sendCommand("ftransfer" + ";" + "cprot:" + protectionCodeField.getString() + ";" + "amount:" + finishAmountField.getString() + ";" + "curr:" + currency + ";");
 		   }
 		   else if(cmd == helpCommand) showMessage("Помощь", getHelpText("FinishTransferForm"));
 		   else if(cmd == backCommand)
 		   {
              clearForms();
              display.setCurrent(mainMenu); 
 		   }
    }
  else if(cmd == backCommand)
  {
    clearForms();
    display.setCurrent(mainMenu); 
  }
}

/**
 * Both destroy paths end in notifyDestroyed; the flag is not consulted.
 */
public void destroyApp(boolean flag)
    {
      exitApp();
    }

private void exitApp()
{
  notifyDestroyed();
}

/**
 * A value under 9 characters, including the default "0", becomes "0". That fails the length test
 * of more than 3, so savedPhone stays as it was.
 */
private void loadSavedPhone()
  {
    String savedPhoneRaw = readRecord(4);
    if(!isValidPhone(savedPhoneRaw)) savedPhoneRaw = "0";
    if(savedPhoneRaw.length() > 3) savedPhone = savedPhoneRaw;
  }
  
private void loadPinCode()
  {
    String pinCodeRaw;
    pinCodeRaw = readRecord(3);
    // Only values longer than one character replace pinCode; the stored "0" leaves it at its
    // initial "".
    if(pinCodeRaw.length() > 1) pinCode = pinCodeRaw; 
  }  

private void loadSmsCenter()
  {
    String savedSmsCenter = readRecord(2);
    // Any value other than "2", including a missing record read as "0", selects the default
    // number.
    if(savedSmsCenter.compareTo("2") == 0) smsCenterNumber = alternateSmsCenter;
    else smsCenterNumber = defaultSmsCenter;
  }
 
private void loadLanguage()
  {
    String savedLanguage;
    savedLanguage = readRecord(5);
    // Only an exact "RUS" switches the language; anything else, a missing record included, gives
    // "ENG".
    if(savedLanguage.compareTo("RUS") == 0) language = "RUS";
    else language = "ENG";
  }  
  
/**
 * Fetches the Display once and builds the main menu, which lives for the whole run and is never
 * cleared.
 */
private void initDisplay()
{
  if(display == null)
  {
    display = Display.getDisplay(this);
    if(mainMenu == null)
    {
		
	  mainMenu = new List("GSM Keeper",List.IMPLICIT);
 	  mainMenu.append("Мои данные",null);
 	  mainMenu.append("Перевод средств",null);
 	  mainMenu.append("Оплата мобильного",null);
 	  mainMenu.append("Счета",null);
 	  mainMenu.append("Пополнение",null);
 	  mainMenu.append("Контакты",null);
 	  mainMenu.append("Настройки",null);
      mainMenu.addCommand(exitCommand);
      mainMenu.setCommandListener(this);
	}
    }   
}

/**
 * Builds the screen named by the key. An unknown key does nothing, and the caller's later
 * setCurrent then gets a null or outdated screen. Most branches build only when the field is null.
 * "PayCancelInvoiceForm" and "ContactList" are rebuilt on every call.
 */
private void createScreen(String screen)
{
   if (screen.compareTo("MyInfomenu") == 0)
  {
    if(accountList == null)
    {
      accountList = new List("Состояние счета",List.IMPLICIT);
      accountList.append("Мой баланс", null);              
      accountList.append("Мои реквизиты", null);              
      accountList.addCommand(okCommand);
      accountList.addCommand(backCommand);
      accountList.addCommand(helpCommand);
      accountList.setCommandListener(this);
    }
  }
  else if (screen.compareTo("Transfermenu") == 0)
  {
      if(transferTypeList == null)
  	{
  		transferTypeList = new List("Тип перевода",List.IMPLICIT);
  		transferTypeList.append("На телефон", null);
  		transferTypeList.append("На WM-кошелек", null);
  		transferTypeList.append("Завершение перевода", null);
  		transferTypeList.addCommand(backCommand);
  		transferTypeList.addCommand(helpCommand);
  		transferTypeList.setCommandListener(this);
  	}
    }
  else if (screen.compareTo("Currencymenu") == 0)
  {
      if(currencyList == null)
      {
        currencyList = new List("Перевод средств",List.IMPLICIT);
                                  
        currencyList.append("WMZ", null);
        currencyList.append("WMR", null);
        currencyList.append("WME", null);
        currencyList.append("WMU", null);
        currencyList.addCommand(backCommand);
        currencyList.addCommand(helpCommand);
        currencyList.setCommandListener(this);
      }
  }
  else if (screen.compareTo("Mobilemenu") == 0)
  {
      if(mobileOperatorList == null)
    {
      mobileOperatorList = new List("Оплата мобильного",List.IMPLICIT);
                         
      mobileOperatorList.append("МТС", null);
      mobileOperatorList.append("БиЛайн", null);
      mobileOperatorList.append("Мегафон", null);
      mobileOperatorList.addCommand(backCommand);
      mobileOperatorList.addCommand(helpCommand);
      mobileOperatorList.setCommandListener(this);
    }
  }
  else if(screen.compareTo("PastMobilemenu") == 0)
  {
      if(paymentWalletList == null)
      {
        paymentWalletList = new List("Выбор кошелька платежа",List.IMPLICIT);
                                  
        paymentWalletList.append("Платить с Z-кошелька", null);
        paymentWalletList.append("Платить с R-кошелька", null);
        paymentWalletList.addCommand(backCommand);
        paymentWalletList.addCommand(helpCommand);
        paymentWalletList.setCommandListener(this);
      }
  }
  else if (screen.compareTo("Invoicemenu") == 0)
  {
      if(invoiceList == null)
    {
      invoiceList = new List("Счета",List.IMPLICIT);
      invoiceList.append("Выписать", null);
      invoiceList.append("Оплатить", null);
      invoiceList.append("Отказаться", null);
      invoiceList.addCommand(backCommand);
      invoiceList.addCommand(helpCommand);
      invoiceList.setCommandListener(this);
    }
  }
  else if(screen.compareTo("ActivationForm") == 0)
  {
    if(activationForm == null)
    {
      activationForm = new Form("Активация GSM Keeper");
      // Up to 10 characters of any kind are accepted here; digits are enforced only when
      // checkMasterCode parses the stored value.
      masterCodeField = new TextField("Мастер-код:", "", 10, TextField.ANY);
      
      activationForm.addCommand(okCommand);
      activationForm.addCommand(backCommand);
      activationForm.addCommand(helpCommand);
      
      activationForm.append(masterCodeField);
      activationForm.setCommandListener(this);
    }
  }
  else if(screen.compareTo("TransferPhoneForm") == 0)
  {
    if(transferPhoneForm == null)
  	{
      transferPhoneForm = new Form("Перевод на телефон");
  	  transferPhoneField = new TextField("Телефон:","",15,inputType);
  	  transferAmountField = new TextField("Cумма:","0.00",8,TextField.ANY);
                        
  	  transferPhoneForm.addCommand(backCommand);
  	  transferPhoneForm.addCommand(okCommand);
  	  transferPhoneForm.addCommand(contactsCommand);
      transferPhoneForm.addCommand(helpCommand);                
  	  transferPhoneForm.append(transferPhoneField);
  	  transferPhoneForm.append(transferAmountField);
  	  transferPhoneForm.setCommandListener(this);
  	}
  }
  else if (screen.compareTo("TransferPurseForm") == 0)
  {
  	  if(transferPurseForm == null)
  	  {
  	     transferPurseForm = new Form("Перевод на WM-кошелек");
  	     // The label starts with a placeholder; commandAction puts the currency letter in front
  	     // after the form is built.
  	     purseField = new TextField("-кошелек (только цифры):","",15,inputType);
  	     purseAmountField = new TextField("Сумма:", "0.00",8,TextField.ANY);
  	         
  	     transferPurseForm.addCommand(backCommand);
  	     transferPurseForm.addCommand(okCommand);
  	     transferPurseForm.addCommand(contactsCommand);
         transferPurseForm.addCommand(helpCommand);
  	                    
  	     transferPurseForm.append(purseField);
  	     transferPurseForm.append(purseAmountField);
  	     transferPurseForm.setCommandListener(this);
  	  }
  }
 else if (screen.compareTo("MobileForm") == 0)
 {
  if(mobilePaymentForm == null)
    {
	 mobilePaymentForm = new Form("Оплата мобильного");
     mobilePhoneField = new TextField("Телефон:", "",20,inputType);
     // NUMERIC with a 4-digit cap and a default of "100", matching the isInteger check on Ok.
     mobileAmountField = new TextField("Сумма (в рублях):", "100",4,TextField.NUMERIC);
     mobilePaymentForm.addCommand(backCommand);
     mobilePaymentForm.addCommand(contactsCommand);
     mobilePaymentForm.addCommand(okCommand);
     mobilePaymentForm.addCommand(helpCommand);
     mobilePaymentForm.append(mobilePhoneField);
     mobilePaymentForm.append(mobileAmountField);
     // The saved number is copied only while the form is new, that is, after clearForms dropped
     // it.
     try {
       if(savedPhone.length() > 3) mobilePhoneField.setString(savedPhone);
     } catch (Exception e) {}
     mobilePaymentForm.setCommandListener(this);
  }
 }
else if(screen.compareTo("CreateInvoiceForm") == 0)
 {
  if(invoiceForm == null)
    {
	  invoiceForm = new Form("Выписка счета");
      invoicePhoneField = new TextField("Телефон", "",20,inputType);
      wmIdField = new TextField("WM id", "",15,inputType);
      invoiceAmountField = new TextField("Сумма:", "0.00",8,TextField.ANY);
                	       
      invoiceForm.addCommand(backCommand);
      invoiceForm.addCommand(helpCommand);
      invoiceForm.addCommand(contactsCommand);
      invoiceForm.addCommand(okCommand);
      invoiceForm.append(invoicePhoneField);
      invoiceForm.append("или");
      invoiceForm.append(wmIdField);
      invoiceForm.append(invoiceAmountField);
      invoiceForm.setCommandListener(this);
  }
}
else if(screen.compareTo("PayCancelInvoiceForm") == 0) 
 {
 	// Always rebuilt, because the title follows invoiceAction, which can change between calls.
 	if(invoiceActionForm != null) invoiceActionForm = null;
 	if (invoiceAction.compareTo("pay") == 0)
 	{
 		invoiceActionForm = new Form("Оплата счета");
 		invoiceActionForm.addCommand(okCommand);
    }
	else {
		invoiceActionForm = new Form("Отказ от оплаты");
		invoiceActionForm.addCommand(okCommand);
		}
 	// A NUMERIC field with at most 10 characters, so the code is sent as digits only.
 	invoiceCodeField = new TextField("Уникальный код:", "",10,TextField.NUMERIC);
    invoiceActionForm.addCommand(backCommand);
    invoiceActionForm.addCommand(helpCommand);
 	invoiceActionForm.append(invoiceCodeField);
 	invoiceActionForm.setCommandListener(this);
 }
 else if(screen.compareTo("PaymerForm") == 0)
 {
  if(paymerForm == null)
    {
      paymerForm = new Form("Пополнение с WM-карты");
      // Card and code use the phone keypad input type. On Ok each only needs more than 2
      // characters.
      paymerCardField = new TextField("Номер карты", "",10,inputType);
      paymerAuthField = new TextField("Код авторизации", "",20,inputType);
      paymerAmountField = new TextField("Сумма", "",16,TextField.ANY);
      paymerForm.append(paymerCardField);
      paymerForm.append(paymerAuthField);
      paymerForm.append(paymerAmountField);
      paymerForm.addCommand(backCommand);
      paymerForm.addCommand(helpCommand);
      paymerForm.addCommand(okCommand);
      paymerAmountField.setString("0.00");
      paymerForm.setCommandListener(this);
  }
 }    
 else if(screen.compareTo("FirstStartmenu") == 0)
    {
      if(firstStartList == null)
      {
        firstStartList = new List("GSM Keeper",List.IMPLICIT);
                        
        firstStartList.append("Активация приложения", null);
        firstStartList.append("Регистрация", null); 
        firstStartList.addCommand(exitCommand);
        firstStartList.setCommandListener(this);
      }
    }
    else if(screen.compareTo("Optionsmenu") == 0)
    {
      if(optionsList == null)
      {
        optionsList = new List("GSM Keeper",List.IMPLICIT);
                        
        optionsList.append("Смена мастер-кода", null);
        optionsList.append("Ответы кириллицей", null);
        optionsList.append("SMS-приемник", null);
        optionsList.append("Входной пароль", null); 
        optionsList.addCommand(backCommand);
        optionsList.setCommandListener(this);
      }
    }
    else if(screen.compareTo("SMSCenterForm") == 0)
    {
      if(smsCenterForm == null)
      {     
                         
        // Entry 0 maps to "1" and entry 1 to "2" in record 2, so the order must match
        // loadSmsCenter.
        String sList[] = {"Отсылка на МТС", "Отсылка на МЕГАФОН-МОСКВА"};
        smsCenterForm = new Form("GSM Keeper");
        smsCenterChoice = new ChoiceGroup("", Choice.EXCLUSIVE, sList, null);
        smsCenterForm.append(smsCenterChoice);                
        smsCenterForm.addCommand(okCommand);  
        smsCenterForm.addCommand(backCommand);        
        smsCenterForm.setCommandListener(this);
      }
    }
    else if(screen.compareTo("PINCodeForm") == 0)
    {
      if(pinForm == null)
      {
        pinForm = new Form("GSM Keeper");
        // pinField is shared with the new-PIN form. Whichever of the two was built last owns the
        // variable read by commandAction.
        pinField = new TextField("Входной пароль:", "",10,TextField.PASSWORD);
        pinForm.append(pinField);
        pinForm.addCommand(okCommand);
        pinForm.addCommand(exitCommand); 
        pinForm.setCommandListener(this);    
      }
    }
     else if(screen.compareTo("newPINCodeForm") == 0)
    {
      if(newPinForm == null)
      {
        newPinForm = new Form("GSM Keeper");
        pinField = new TextField("Входной пароль:", "",10,TextField.PASSWORD);
        // The current PIN is shown only when it is longer than one character, so the "0" marker is
        // never shown.
        if(pinCode.length() > 1) pinField.setString(pinCode);
        newPinForm.append(pinField);
        newPinForm.addCommand(okCommand);
        newPinForm.addCommand(clearPinCommand);
        newPinForm.addCommand(helpCommand);  
        newPinForm.addCommand(backCommand);
        newPinForm.setCommandListener(this);
      }
    }
  else if(screen.compareTo("SMSRUSForm") == 0)
    {
      if(smsLanguageForm == null)
      {
        // Entry 0 is stored as "ENG" and entry 1 as "RUS" in record 5.
        String sList[] = {"Ответы латиницей","Ответы кириллицей"};
        smsLanguageForm = new Form("GSM Keeper");
        smsLanguageChoice = new ChoiceGroup("", Choice.EXCLUSIVE, sList, null);
        smsLanguageForm.append(smsLanguageChoice);                
        smsLanguageForm.addCommand(okCommand);
        smsLanguageForm.addCommand(backCommand); 
        smsLanguageForm.addCommand(helpCommand);  
        smsLanguageForm.setCommandListener(this);
      }
    }
  else if(screen.compareTo("contactForm") == 0)
  {
    if(contactForm == null)
    {
      contactNameField = new TextField("Имя:", "",20,TextField.ANY);
      // Phone and purse fields use the phone keypad type. Saving enforces the 9-character phone
      // rule and the 12-character purse rule on non-empty values.
      contactPhoneField = new TextField("Телефон:", "",20,inputType); 
      zPurseField = new TextField("Z-кошелек :", "",15,inputType); 
      rPurseField = new TextField("R-кошелек :", "",15,inputType); 
      ePurseField = new TextField("E-кошелек :", "",15,inputType); 
      uPurseField = new TextField("U-кошелек :", "",15,inputType);
      contactForm = new Form("Контактная информация");
      contactForm.addCommand(saveCommand);
      contactForm.addCommand(backCommand);
      contactForm.addCommand(helpCommand);
      contactForm.addCommand(deleteCommand);
      contactForm.append(contactNameField);
      contactForm.append(contactPhoneField);
      contactForm.append(zPurseField);
      contactForm.append(rPurseField);
      contactForm.append(ePurseField);
      contactForm.append(uPurseField);
      contactForm.setCommandListener(this);
    }
  }
   else if(screen.compareTo("findContactForm") == 0)
  {
    if(findForm == null)
    {
      findField = new TextField("Найти:", "",20,TextField.ANY);
      this.findForm = new Form("Контакты");
      this.findForm.append(findField);
      this.findForm.addCommand(okCommand);            
      this.findForm.setCommandListener(this);
    }
  }  
   else if(screen.compareTo("ContactList") == 0)
  {
      // Rebuilt on every call, so contacts added, changed or deleted appear at once. An empty
      // store gets a single placeholder row, and Find and Delete appear only when entries exist.
      contactList = this.contactStore.createList();
      contactList.addCommand(okCommand);
      contactList.addCommand(backCommand);
      contactList.addCommand(editCommand);
      contactList.addCommand(addCommand);
      if(contactList.size()==0)
      {
    	  contactList.append("-== нет записей ==-", null);
      }else {
          contactList.addCommand(findCommand);
          contactList.addCommand(deleteCommand);
      }
      contactList.setCommandListener(this);
  }
  else if(screen.compareTo("ConfirmForm") == 0)
  {
    if(confirmForm == null)
    {
      confirmForm = new Form("GSM Keeper");
      confirmForm.append("Вы уверены?");
      confirmForm.addCommand(okCommand);
      confirmForm.addCommand(cancelCommand);
      confirmForm.setCommandListener(this);
    }
  }
  else if(screen.compareTo("FinishTransferForm") == 0)
  {
    if(finishTransferForm == null)
    {
      finishTransferForm = new Form("Завершение перевода");
      protectionCodeField = new TextField("Код протекции:","",15,TextField.ANY);
      // The amount field holds at most 5 characters; isNumeric decides whether it is accepted.
      finishAmountField = new TextField("Сумма перевода:","",5,TextField.ANY);
      finishTransferForm.append(protectionCodeField);
      finishTransferForm.append(finishAmountField);
      finishTransferForm.addCommand(okCommand);
      finishTransferForm.addCommand(backCommand);
      finishTransferForm.addCommand(helpCommand);
      finishTransferForm.setCommandListener(this);
    }
  }
}

public void pauseApp() {}

 /**
  * Sets the listener again before showing the shared contact form, then displays it.
  */
 void showContactForm()
  {
	contactForm.setCommandListener(this);
   	display.setCurrent(contactForm);
  }

 /**
  * The alert stays until the user dismisses it, and only the exact title "Ошибка" gets the ERROR
  * type. With no next screen, the display goes back to the screen that was current before the
  * alert.
  */
 private void showAlert(String title, String text, Displayable displ)
 {
   Alert alert = new Alert(title);
   alert.setString(text);
   alert.setTimeout(Alert.FOREVER);
   if(title.compareTo("Ошибка") == 0) alert.setType(AlertType.ERROR);
   else alert.setType(AlertType.INFO);
  	
   if(displ != null)
  {
       display.setCurrent(alert, displ);
       displ.notify();
   } else display.setCurrent(alert);
  }
 
 /**
  * Temporary holder for the cipher used by checkMasterCode and sendCommand; each sets it to null
  * after use.
  */
 MessageCipher cipher;
  
 /**
  * Every message in this class goes through here with no next screen, so the alert returns to the
  * screen it covered.
  */
 private void showMessage(String title, String text)
  {
    showAlert(title, text, null);
  }

  /**
   * Drops the lazy screens first, so the form just filled is rebuilt empty next time. A normal
   * command is encoded with masterCode, then given the "10#" prefix and a
   * "v=<version>;<language>;" tag. The whole text must stay within 300 characters: a 250-character
   * encoding plus 3 prefix and 15 tag characters gives 268 and is sent.
   */
  private void sendCommand(String pdu)
  {
    clearForms();
    int messageLength = 0;
    List nextScreen;
    String responseText;
    // This compares references, not text. The "reg;" literal passed from the first-start list is
    // interned to the same object, so it takes the else branch and skips encoding.
    if(pdu != "reg;")
    {
      nextScreen = mainMenu;
      responseText = "Команда успешно отправлена, ждите sms-ответа от системы Telepat";
      try {
          cipher = new MessageCipher();
          cipher.key = masterCode;
          cipher.message = pdu;
          pdu = cipher.encode();
          cipher = null;
          sendTag = "v=" + appVersion + ";" + language + ";";
          // Only this branch sets messageLength. The registration request keeps 0 and always
          // passes the 300-character limit.
          messageLength = pdu.length() + commandPrefix.length() + sendTag.length();
      }
      catch (Exception e)
      {
        // An encoding failure aborts before anything is sent; clearForms has already run by then.
        showMessage("Ошибка", "Ошибка кодирования сообщения! Пожалуйста, обратитесь к разработчикам - support@wallet.example для уточнения деталей");
        return;
      }
    }
    else 
    {
      // clearForms dropped the first-start list: it is built anew to come back to
      createScreen("FirstStartmenu");
      nextScreen = firstStartList;
      responseText = "Запрос на регистрацию успешно отправлен. Через некоторое время Вам перезвонит автооператор и сообщит 10-значный мастер-код, приготовьте ручку и бумагу";
    }
    if(messageLength>300)
    {
      showMessage("Ошибка", "Ошибка! Слишком длинное SMS-сообщение. Просьба обратиться к разработчикам.");
      return;
    }
    // отправка двумя частями отключена: условие никогда не выполняется
    if(1 > 159)
    {  
      String part1 = pdu.substring(0, 135);
      String part2 = pdu.substring(135, pdu.length());
      String idString = String.valueOf(System.currentTimeMillis());
      String randomID = "---" + idString.substring(idString.length() - 5, idString.length() - 1);
    	  if (sendMethod == 1)
    	  {
    	      sendTag = "v=" + appVersion + ";";
              (new SmsSender(display, mainMenu, nextScreen, responseText)).send(commandPrefix + pdu + sendTag,smsCenterNumber);
    	  } 
    	  else 
    	  {
      
      sendTag = "v=" + appVersion + ";";
      NetworkSender sender = new NetworkSender(display, mainMenu, nextScreen, responseText);
      sender.send(commandPrefix + part1 + randomID,smsCenterNumber);
      sender.send(commandPrefix + part2 + sendTag + randomID,smsCenterNumber);
    	  }
    }
    else
    {
    	  // With sendMethod fixed at 2 the NetworkSender path is used. Either sender gets the main
    	  // menu, the screen to show afterwards and the success text.
    	  if (sendMethod == 1)
    	  {
    		
    	      sendTag = "v=" + appVersion + ";" + language + ";";
            (new SmsSender(display, mainMenu, nextScreen, responseText)).send(commandPrefix + pdu + sendTag,smsCenterNumber);
    	  }
    	  else 
    	  {
                              
          // For example "10#" + encoded text + "v=1.5.2.S2;ENG;" is sent to smsCenterNumber.
          sendTag = "v=" + appVersion + ";" + language + ";";
          (new NetworkSender(display, mainMenu, nextScreen, responseText)).send(commandPrefix + pdu + sendTag,smsCenterNumber);
    	  
    	  }
    }
    
  }
  
/**
 * The display is set up once; later calls reuse it.
 */
protected void startApp() throws MIDletStateChangeException
{
     if(display == null)
     {
      initDisplay();
     }

    if(!destroyed)
   {
     // A valid master code loads the other settings from records 5, 2, 3 and 4, then shows the PIN
     // form or the main menu.
     if(checkMasterCode())
  	{
     loadLanguage();
     loadSmsCenter();
     loadPinCode();
     loadSavedPhone();
    
     // A PIN of 3 or more characters must be entered before the main menu appears.
     if(pinCode.length() >= 3)
    {
      createScreen("PINCodeForm");
      display.setCurrent(pinForm);
    }
    else
    {
      // основная форма  (при отключенном запросе пароля)
      display.setCurrent(mainMenu);
    }
  }
  else
  {
    // мастер-код не найден: запись настроек по умолчанию
    writeRecord("0",1);
    // The ids are written from 1 upward because writeRecord appends when a record is missing. This
    // order makes each setting land on its intended id in a new store.
    writeRecord("1",2);
    writeRecord("0",3);
    writeRecord("0",4);
    writeRecord("ENG",5);
    // With no valid master code the user can only activate or register from this list.
    createScreen("FirstStartmenu");
    display.setCurrent(firstStartList);
    }
  }
 }
  
  
}
