/*
 * Both senders share send(), which starts a worker thread, calls deliver() and turns the outcome
 * into an alert; subclasses replace only deliver(). One instance can serve many sends, each on its
 * own thread, because the fields are set only in the constructor.
 */
package PridaRel;

import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Hands the SMS text to the operator's SMS gateway: an HTTP POST of the text in UTF-8 to the
 * address in the system property "gsmkeeper.gateway", with the SMS-centre number in the query.
 * Success and failure both lead to nextScreen, so a failed registration stays on the first-start
 * list and never opens the main menu.
 */
public class NetworkSender
{
  private static String defaultGateway = "http://sms.wallet.example/send";
  private Display display;
  private Displayable nextScreen;
  /**
   * The text of the success alert, chosen by the caller for each command.
   */
  private String responseText;

  public NetworkSender(Display display, Displayable mainMenu, Displayable nextScreen, String responseText)
  {
    this.display = display;
    this.nextScreen = nextScreen;
    this.responseText = responseText;
  }

  /**
   * Sends off the UI thread, as MIDP wants for network I/O, then shows the result.
   */
  public void send(final String text, final String number)
  {
    new Thread()
    {
      public void run()
      {
        Alert alert;
        // Any exception from deliver, whether a connection failure or a refused status, selects
        // the error alert.
        try {
          deliver(text, number);
          alert = new Alert("GSM Keeper", responseText, null, AlertType.INFO);
        } catch (Exception e) {
          alert = new Alert("Ошибка", "Команда не отправлена: нет связи с SMS-шлюзом. Повторите попытку позже.", null, AlertType.ERROR);
        }
        // The alert stays until the user dismisses it, and the two-argument setCurrent then shows
        // nextScreen.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, nextScreen);
      }
    }.start();
  }

  /**
   * Throws when the gateway can't be reached or doesn't answer HTTP 200.
   */
  void deliver(String text, String number) throws Exception
  {
    String gateway = System.getProperty("gsmkeeper.gateway");
    if (gateway == null) gateway = defaultGateway;
    // The number goes into the query as given, without URL encoding.
    HttpConnection connection = (HttpConnection) Connector.open(gateway + "?number=" + number);
    try {
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
      OutputStream out = connection.openOutputStream();
      out.write(text.getBytes("UTF-8"));
      out.close();
      // getResponseCode waits for the gateway's reply. Any status but 200, such as 503, becomes an
      // exception and therefore the error alert.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception();
    } finally {
      connection.close();
    }
  }
}
