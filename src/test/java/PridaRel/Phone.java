/*
 * Each helper first lets the emulator's event queue drain through ui() and then reads or drives
 * the current screen, so a test reads like a user's key presses. select and press call the
 * MIDlet's commandAction directly on the event thread, the way a key press would. fill, choose and
 * field work on a form's items by position. The HTTP handler queues every POST, and sent() takes
 * them in arrival order; midlet and display are replaced on each restart().
 */
package PridaRel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts PridaRel_2 in MicroEmulator on an empty store, with an SMS gateway on loopback, and acts as its user. */
public abstract class Phone {
    static final String TAG = "v=1.5.2.S2;ENG;";
    /**
     * One entry per POST, added on the server's thread and taken by sent().
     */
    final BlockingQueue<String> gateway = new LinkedBlockingQueue<>();
    /**
     * Read at each request, so a test can set 503 to make deliver() throw.
     */
    int gatewayStatus = 200;
    HttpServer server;
    MIDlet midlet;
    Display display;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sms", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The query and the body are joined by a space, giving the "number=... text" form that
            // sent() returns.
            gateway.add(exchange.getRequestURI().getQuery() + " " + text);
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(gatewayStatus, -1);
            exchange.close();
        });
        server.start();
        // Set before the MIDlet starts. NetworkSender reads this property on every send.
        System.setProperty("gsmkeeper.gateway", "http://127.0.0.1:" + server.getAddress().getPort() + "/sms");
        // The in-memory record store starts empty for each test and lives as long as the emulator
        // does, so restart() keeps it.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PridaRel.PridaRel_2"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Ends the MIDlet and starts a new one in the same emulator, as a user restarting it; the store stays. */
    void restart() throws Exception {
        // Common keeps its instance in a private static field. initMIDlet(true) starts the MIDlet
        // anew.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        // The old references belong to the ended MIDlet and must be replaced before the next ui().
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    /** Runs on the emulator's event thread, as its key handling does, and waits until the screen has settled. */
    void ui(Runnable action) throws Exception {
        // Runs the action and then two empty rounds, so screens the action queued with setCurrent
        // are current before the caller reads them. The loop stops once another MIDlet is current,
        // as after exit.
        for (int i = 0; i < 3 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Runnable step = i == 0 ? action : () -> { };
            display.callSerially(() -> { step.run(); done.countDown(); });
            // Fails the test if the event thread doesn't run a step within five seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    Displayable current() throws Exception {
        ui(() -> { });
        return display.getCurrent();
    }

    String rows() throws Exception {
        List list = (List) current();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.size(); i++) rows.append(i == 0 ? "" : ", ").append(list.getString(i));
        return rows.toString();
    }

    void select(String row) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                // Selecting the row first means a handler that reads the selected index sees this
                // row, as with a key press on an implicit list.
                list.setSelectedIndex(i, true);
                ui(() -> ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, list));
                return;
            }
        }
        fail("no row " + row + " in " + rows());
    }

    void press(String label) throws Exception {
        Displayable screen = current();
        // Displayable has no public way to list its commands, so the emulator's getCommands is
        // called by reflection. The first command with the label is pressed.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                ui(() -> ((CommandListener) midlet).commandAction((Command) command, screen));
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Types the values into the text fields of the current form, in their order; null leaves a field as it is. */
    void fill(String... values) throws Exception {
        Form form = (Form) current();
        // Only TextFields use up a value, so other items such as choice groups are passed over.
        // fill(null, "100") keeps the first text field and sets the second.
        for (int item = 0, value = 0; item < form.size() && value < values.length; item++) {
            if (form.get(item) instanceof TextField) {
                String text = values[value++];
                if (text != null) ((TextField) form.get(item)).setString(text);
            }
        }
    }

    /** Picks a row of the choice group that the current form shows first. */
    void choose(int index) throws Exception {
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(index, true);
    }

    String field(int index) throws Exception {
        Form form = (Form) current();
        for (int item = 0; item < form.size(); item++) {
            // index drops only when a TextField is passed, so field(1) is the second text field.
            // The result is null when the form has fewer.
            if (form.get(item) instanceof TextField && index-- == 0) return ((TextField) form.get(item)).getString();
        }
        return null;
    }

    /** The text of the alert now shown; the user then dismisses it. */
    String alert() throws Exception {
        // Alerts from sends appear later, from a worker thread, so this polls for up to 100 × 50
        // ms. If none appears, the cast below fails the test.
        for (int i = 0; i < 100 && !(current() instanceof Alert); i++) Thread.sleep(50);
        Alert alert = (Alert) current();
        Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        // Shows the screen the alert leads to, as dismissing it would, and the alert's text is
        // read after.
        Displayable after = (Displayable) next.get(null);
        ui(() -> display.setCurrent(after));
        return alert.getString();
    }

    /** "number=<SMS centre> <text>" as the gateway got it. */
    String sent() throws Exception {
        // Waits up to five seconds because the POST is made on the sender's own thread.
        String message = gateway.poll(5, TimeUnit.SECONDS);
        assertTrue("nothing reached the gateway", message != null);
        return message;
    }

    static String encoded(String command, String masterCode) throws Exception {
        MessageCipher cipher = new MessageCipher();
        // Same order as the app uses: the key from the master code first, then the message, then
        // encode.
        cipher.key = cipher.decodeMasterCode(Long.parseLong(masterCode));
        cipher.message = command;
        return cipher.encode();
    }

    /** What the gateway gets for a command sent with master code 1234567890 to the first SMS centre. */
    static String sms(String command) throws Exception {
        return "number=70000000001 10#" + encoded(command, "1234567890") + TAG;
    }

    void activate() throws Exception {
        select("Активация приложения");
        fill("1234567890");
        press("Ok");
    }
}
