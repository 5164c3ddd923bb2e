/*
 * Overrides only deliver. Any exception from opening, building or sending the message reaches
 * send() in NetworkSender, which shows the error alert.
 */
package PridaRel;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text as an SMS with the handset's Wireless Messaging API (JSR 120). NetworkSender
 * runs it off the UI thread and shows the same alerts and next screen.
 */
public class SmsSender extends NetworkSender
{
  public SmsSender(Display display, Displayable mainMenu, Displayable nextScreen, String responseText)
  {
    super(display, mainMenu, nextScreen, responseText);
  }

  void deliver(String text, String number) throws Exception
  {
    MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
    try {
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(text);
      // send blocks until the message is handed on. The finally block closes the connection on
      // success and failure alike.
      connection.send(message);
    } finally {
      connection.close();
    }
  }
}
