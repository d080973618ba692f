/*
 * Drives the Tourgi MIDlet headlessly in MicroEmulator, steering it through its screens and
 * checking what the display shows. One ToursServer serves the data under stubs/tours on a free
 * port for the whole class, and the JVM-wide http.proxyHost/http.proxyPort properties point HTTP
 * requests at it. Tests that need a slow, broken or empty answer repoint the proxy port at a raw
 * ServerSocket they answer by hand, and the @After hook points it back. Helpers hold the log-in
 * thread's monitor while issuing a command, then poll the display until the screen changes, so
 * each step sees the screen it caused. Private Tourgi fields are read by reflection.
 */
package com.nortatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import tours.ToursServer;

public class TourgiTest
{
  /**
   * Port of the class-wide tours server as text, set once in startServer and reused to restore the
   * proxy after tests that redirect it.
   */
  static String serverPort;
  /**
   * Replaced by every startMidlet call, so after a restart the helpers act on the newest instance.
   */
  Tourgi tourgi;
  Display display;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the OS pick a free port; the real one is read back from the bound address.
    HttpServer server = ToursServer.start(0, new File("stubs/tours"));
    serverPort = "" + server.getAddress().getPort();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", serverPort);
  }

  @After
  public void useToursServer()
  {
    // A test that called silentServer leaves the proxy on a socket it has closed; resetting here
    // keeps the next test on the tours server even if this one failed midway.
    System.setProperty("http.proxyPort", serverPort);
  }

  // A server that takes requests and answers them only through reply()
  ServerSocket silentServer() throws Exception
  {
    ServerSocket silent = new ServerSocket(0);
    // The OS queues the MIDlet's connection in the backlog, so its request hangs until reply
    // accepts it or the socket is closed.
    System.setProperty("http.proxyPort", "" + silent.getLocalPort());
    return silent;
  }

  // Answers the next request to the given server with the given parts of a body, each sent on its own
  void reply(ServerSocket server, String... parts) throws Exception
  {
    // accept gives up after 10 s with a SocketTimeoutException, so a test whose MIDlet never
    // connects fails instead of hanging.
    server.setSoTimeout(10000);
    Socket socket = server.accept();
    OutputStream out = socket.getOutputStream();
    // No Content-Length is sent, so the body lasts until shutdownOutput; with no parts the answer
    // is an empty 200 body.
    out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
    for (String part : parts)
    {
      // Flushing and pausing before each part makes it arrive as its own read, e.g. "Wrong UserID"
      // then " or Password.", so the assertions need the MIDlet to read the whole body.
      out.flush();
      Thread.sleep(100);
      // ISO-8859-1 maps each char from 0 to 255 to one byte, so text built from file bytes in the
      // same charset, as stopPlayback does with a WAV, goes out byte for byte.
      out.write(part.getBytes("ISO-8859-1"));
    }
    socket.shutdownOutput();
  }

  void startMidlet() throws Exception
  {
    // The cast on the next line only succeeds if Tourgi is loaded by the test's own class loader,
    // which is also what lets the test use statics such as Tourgi.connectCommand.
    Headless.main(new String[] {"--appclassloader", "system", "com.nortatra.mobile.Tourgi", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
    this.tourgi = (Tourgi) MIDletBridge.getCurrentMIDlet();
    this.display = Display.getDisplay(this.tourgi);
    // Waits until the first screen replaces the empty display.
    next(null);
    // A log-in sent before the thread waits for it would be lost
    Thread loginThread = (Thread) field("loginThread");
    while (loginThread.getState() != Thread.State.WAITING)
    {
      Thread.sleep(10);
    }
  }

  // Waits until the display shows something other than the given screen, and returns it
  Displayable next(Displayable shown) throws InterruptedException
  {
    // Polls every 20 ms for at most 500 rounds, about 10 s; the comparison is by identity, and if
    // the screen never changed, assertNotSame fails.
    for (int i = 0; i < 500 && this.display.getCurrent() == shown; i++)
    {
      Thread.sleep(20);
    }
    assertNotSame(shown, this.display.getCurrent());
    return this.display.getCurrent();
  }

  // Both hold the log-in thread until the dots are shown: MicroEmulator shows an alert at once
  // but queues a screen, so an answer that came first would stay hidden under the dots
  Displayable connect(String userId, String password) throws Exception
  {
    Displayable form = this.display.getCurrent();
    this.tourgi.userIdField.setString(userId);
    this.tourgi.passwordField.setString(password);
    synchronized (field("loginThread"))
    {
      // Returns the first screen after the form: the dots while a request is pending, or an alert
      // shown at once, such as the one for an empty password.
      this.tourgi.commandAction(Tourgi.connectCommand, form);
      return next(form);
    }
  }

  Displayable select(List list, int index) throws Exception
  {
    // Selection must be set before SELECT_COMMAND, which acts on the selected index.
    list.setSelectedIndex(index, true);
    synchronized (field("loginThread"))
    {
      this.tourgi.commandAction(List.SELECT_COMMAND, list);
      return next(list);
    }
  }

  /**
   * Logs in as ann and picks the first city; both steps return the dots, and the outer next waits
   * past them to the answer.
   */
  List openTallinn() throws Exception
  {
    startMidlet();
    List cities = (List) next(connect("ann", "tour1"));
    return (List) next(select(cities, 0));
  }

  /**
   * Throws NoSuchFieldException if Tourgi has no field of that name.
   */
  Object field(String name) throws Exception
  {
    Field field = Tourgi.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(this.tourgi);
  }

  /**
   * Playback starts on another thread after select returns, so this polls for up to about 10 s
   * (500 × 20 ms) until a player exists and is STARTED.
   */
  Player playing() throws Exception
  {
    for (int i = 0; i < 500; i++)
    {
      Player player = (Player) field("player");
      if (player != null && player.getState() == Player.STARTED)
      {
        return player;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("No narrative is playing");
  }

  @Test
  public void startShowsLogInForm() throws Exception
  {
    startMidlet();
    Form form = (Form) this.display.getCurrent();
    assertEquals("Enter Userid and Password", form.getTitle());
    assertEquals("UserID:", ((TextField) form.get(0)).getLabel());
    assertEquals("Password:", ((TextField) form.get(1)).getLabel());
  }

  @Test
  public void logIn() throws Exception
  {
    startMidlet();
    // With an empty password no dots appear; the "Please enter:" alert is the first screen after
    // the form.
    assertEquals("Please enter:", connect("ann", "").getTitle());
    ServerSocket slow = silentServer();
    Displayable dots = connect("ann", "wrong");
    // An empty 200 body gets the same title as a wrong password.
    reply(slow);
    assertEquals("Please try again", next(dots).getTitle());
    dots = connect("ann", "wrong");
    reply(slow, "Wrong UserID", " or Password.");
    Alert retry = (Alert) next(dots);
    assertEquals("Please try again", retry.getTitle());
    assertEquals("Wrong UserID or Password.", retry.getString());
    slow.close();
    useToursServer();
    // The version differs from the server's, so the answer starts with an update notice; bob's
    // password holds ä, & and =, and the server splits the body on & and decodes it as UTF-8, so
    // the log-in only succeeds if the MIDlet escapes them.
    this.tourgi.appVersion = "0.9";
    Alert version = (Alert) next(connect("bob", "w\u00e4&lk=2"));
    assertEquals("Version", version.getTitle());
    // trim is needed because the server pads the notice to 38 characters.
    assertEquals("Please update to version 1.0", version.getString().trim());
    List cities = (List) next(version);
    assertEquals("Select a City", cities.getTitle());
    assertEquals(2, cities.size());
    assertEquals("Tallinn", cities.getString(0));
    assertEquals("Tartu", cities.getString(1));
  }

  @Test
  public void unreachableServerShowsException() throws Exception
  {
    startMidlet();
    ServerSocket silent = silentServer();
    Displayable dots = connect("ann", "tour1");
    // Closing the listening socket drops the queued connection, so the MIDlet's request fails.
    silent.close();
    assertEquals("Exception", next(dots).getTitle());
  }

  @Test
  public void chooseCityAndBack() throws Exception
  {
    List narratives = openTallinn();
    assertEquals("Select a Narrative", narratives.getTitle());
    assertEquals("Town Hall Square 1 s", narratives.getString(0));
    assertEquals("Toompea Hill 8 s", narratives.getString(1));
    assertEquals("Fat Margaret no audio yet", narratives.getString(2));
    this.tourgi.commandAction(Tourgi.backCommand, narratives);
    List cities = (List) next(narratives);
    assertEquals("Select a City", cities.getTitle());
    // Tartu has no narratives, and the server's text is shown in a "Selection" alert.
    Alert selection = (Alert) next(select(cities, 1));
    assertEquals("Selection", selection.getTitle());
    assertEquals("There are no narratives for this city yet.", selection.getString());
  }

  @Test
  public void playNarrativeToItsEnd() throws Exception
  {
    List narratives = openTallinn();
    Displayable dots = select(narratives, 0);
    assertTrue(dots instanceof AnimationCanvas);
    // Narrative 0 lasts 1 s, so when it ends the list comes back on its own.
    assertSame(narratives, next(dots));
    ServerSocket slow = silentServer();
    // Fat Margaret has no audio; an empty body is no WAV, so playback fails.
    dots = select(narratives, 2);
    reply(slow);
    assertEquals("Audio can not be played", next(dots).getTitle());
    slow.close();
  }

  @Test
  public void stopPlayback() throws Exception
  {
    List narratives = openTallinn();
    Displayable dots = select(narratives, 1);
    Player player = playing();
    this.tourgi.commandAction(Tourgi.stopCommand, dots);
    assertSame(narratives, next(dots));
    assertEquals(Player.CLOSED, player.getState());
    ServerSocket slow = silentServer();
    dots = select(narratives, 0);
    // Read before stopping, since this thread stays blocked on the silent server's request.
    Thread playback = (Thread) field("playbackThread");
    this.tourgi.commandAction(Tourgi.stopCommand, dots);
    assertSame(narratives, next(dots));
    // The WAV arrives only after stop; once the thread ends the player field must still be null,
    // so a late download leaves no player behind.
    reply(slow, new String(Files.readAllBytes(Paths.get("stubs/tours/audio/1.wav")), "ISO-8859-1"));
    playback.join();
    assertNull(field("player"));
    slow.close();
  }

  @Test
  public void stopWhileLoggingInEndsMidlet() throws Exception
  {
    startMidlet();
    ServerSocket silent = silentServer();
    // Stop during a pending log-in ends the MIDlet, so another MIDlet, or none, becomes current.
    this.tourgi.commandAction(Tourgi.stopCommand, connect("ann", "tour1"));
    assertNotSame(this.tourgi, MIDletBridge.getCurrentMIDlet());
    silent.close();
  }

  @Test
  public void exitFromFormAndCityList() throws Exception
  {
    startMidlet();
    this.tourgi.commandAction(Tourgi.exitCommand, this.display.getCurrent());
    assertNotSame(this.tourgi, MIDletBridge.getCurrentMIDlet());
    startMidlet();
    List cities = (List) next(connect("ann", "tour1"));
    this.tourgi.commandAction(Tourgi.exitCommand, cities);
    assertNotSame(this.tourgi, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void pauseAndResume() throws Exception
  {
    List narratives = openTallinn();
    Displayable dots = select(narratives, 1);
    Player player = playing();
    // Pausing stops a started player back to PREFETCHED; resuming returns to the narrative list
    // instead of going on with the narrative.
    MIDletBridge.getMIDletAccess(this.tourgi).pauseApp();
    assertEquals(Player.PREFETCHED, player.getState());
    MIDletBridge.getMIDletAccess(this.tourgi).startApp();
    assertSame(narratives, next(dots));
    // A fresh instance paused and resumed at the log-in form must still log in.
    startMidlet();
    MIDletBridge.getMIDletAccess(this.tourgi).pauseApp();
    MIDletBridge.getMIDletAccess(this.tourgi).startApp();
    assertEquals("Select a City", next(connect("ann", "tour1")).getTitle());
  }
}
