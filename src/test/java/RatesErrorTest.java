import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 3's error paths: no server, a reply with "Error: ", with and without stored rates. */
public class RatesErrorTest {

  @Test
  public void errorsOfferExitOnlyWhileNoRatesAreStored() throws Exception {
    Path folder = Files.createTempDirectory("rates");
    HttpServer server = Phone.serve(0, folder.toString());
    int port = server.getAddress().getPort();
    server.stop(0);
    Phone.start(port, "--rms", "memory");

    Phone.setUp(0, 1);
    Displayable first = Phone.waitTitle(Phone.lang("error"));
    assertEquals(Phone.lang("noConnection"), Phone.text(first));
    assertEquals(Arrays.asList(Phone.lang("exit")), Phone.commands());

    server = Phone.serve(port, folder.toString());
    MainScreen.getInstance().refresh(true);
    Displayable error = Phone.waitFor(d -> d.getTitle().equals(Phone.lang("error")) && d != first);
    assertEquals("Error: no rates for branch \"main\"", Phone.text(error));
    assertEquals(Arrays.asList(Phone.lang("exit")), Phone.commands());

    Files.copy(Paths.get("stubs/main.rates"), folder.resolve("main.rates"));
    MainScreen.getInstance().refresh(true);
    Form main = Phone.mainScreen();
    server.stop(0);
    Phone.fire(Phone.lang("update"));
    assertEquals(Phone.lang("noConnection"), Phone.text(Phone.waitTitle(Phone.lang("error"))));
    assertEquals(Arrays.asList("Ok"), Phone.commands());
    Phone.fire("Ok");
    assertSame(main, Phone.mainScreen());
  }
}
