/*
 * Walks the rate-download error paths in one test on one MIDlet start, changing what listens on
 * one port between the steps. First nothing listens. Then RatesServer runs with an empty folder,
 * then with main.rates, then nothing listens again. After that a plain page answers, and last
 * RatesServer serves rates without the EUR line. Once rates are stored, an error offers Ok back to
 * the main screen instead of only exit, and a rejected reply leaves the stored rates as they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 3's error paths: no server, a reply with "Error: ", with and without stored rates, a reply
 * without "Exchange=". Job 5 with a currency that the rates lack.
 */
public class RatesErrorTest {

  @Test
  public void errorsOfferExitOnlyWhileNoRatesAreStored() throws Exception {
    Path folder = Files.createTempDirectory("rates");
    HttpServer server = Phone.serve(0, folder.toString());
    int port = server.getAddress().getPort();
    // The server only served to find a free port. Stopping it means the first download finds no
    // listener.
    server.stop(0);
    Phone.start(port, "--rms", "memory");

    Phone.setUp(0, 1);
    Displayable first = Phone.waitTitle(Phone.lang("error"));
    assertEquals(Phone.lang("noConnection"), Phone.text(first));
    // With no rates stored yet, exit is the only command offered.
    assertEquals(Arrays.asList(Phone.lang("exit")), Phone.commands());

    server = Phone.serve(port, folder.toString());
    // Asks for the rates again at once instead of waiting for a command.
    MainScreen.getInstance().refresh(true);
    Displayable error = Phone.waitFor(d -> d.getTitle().equals(Phone.lang("error")) && d != first);
    // The server's "Error: " reply is shown word for word.
    assertEquals("Error: no rates for branch \"main\"", Phone.text(error));
    assertEquals(Arrays.asList(Phone.lang("exit")), Phone.commands());

    // With the rates file in place, the next refresh stores the rates and the main screen appears.
    Files.copy(Paths.get("stubs/main.rates"), folder.resolve("main.rates"));
    MainScreen.getInstance().refresh(true);
    Form main = Phone.mainScreen();
    server.stop(0);
    Phone.fire(Phone.lang("update"));
    assertEquals(Phone.lang("noConnection"), Phone.text(Phone.waitTitle(Phone.lang("error"))));
    // Now that rates are stored, the same connection error offers Ok, which leads back to the same
    // main Form.
    assertEquals(Arrays.asList("Ok"), Phone.commands());
    Phone.fire("Ok");
    assertSame(main, Phone.mainScreen());

    String stored = Currency.settings.getRates();
    HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    page.createContext("/", exchange -> {
      // Length 0 makes the body chunked. The body holds no "Exchange=", so the app must reject it.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("Service unavailable".getBytes("UTF-8"));
      exchange.close();
    });
    page.start();
    Phone.fire(Phone.lang("update"));
    Displayable rejected = Phone.waitTitle(Phone.lang("error"));
    assertEquals(Phone.lang("tryAgain") + Phone.lang("notFull"), Phone.text(rejected));
    // After a pause the error must still be shown, and the stored rates must not have been
    // overwritten by the rejected reply.
    Thread.sleep(300);
    assertSame(rejected, Phone.display().getCurrent());
    assertEquals(stored, Currency.settings.getRates());
    page.stop(0);

    // Writes a rates file without the lines that start with "EUR". The plain page was stopped
    // above, which frees the port for RatesServer.
    Files.write(folder.resolve("main.rates"), Files.readAllLines(Paths.get("stubs/main.rates")).stream()
        .filter(line -> !line.startsWith("EUR")).collect(Collectors.toList()));
    Phone.serve(port, folder.toString());
    Phone.fire("Ok");
    Phone.mainScreen();
    Phone.fire(Phone.lang("update"));
    Phone.waitTitle(Phone.lang("info"));
    Phone.fire("Ok");
    Phone.mainScreen();
    Phone.field(main, "US Dollar").setString("100");
    Phone.fire(Phone.field(main, "US Dollar"), Phone.lang("exchange"));
    // With no EUR rate, converting 100 US dollars leaves the Euro field empty.
    assertEquals("", Phone.field(main, "Euro").getString());
  }
}
