/*
 * Drives a guided-audio client through a login form, a city list, a narrative list and audio
 * playback. The constructor picks an audio type the device can play over HTTP. Login and city
 * choices go through the one LoginThread, whose replies return through onServerMessage. The screen
 * field decides how each reply is read and where Back and Stop lead. Choosing a narrative starts a
 * thread running run(), which creates and starts a Player; stopPlayer, pauseApp and playerUpdate
 * tear it down, and playbackThread tells a slow player creation whether it is still wanted.
 */
package com.nortatra.mobile;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Tourgi
  extends MIDlet
  implements CommandListener, PlayerListener, Runnable
{
  private Display display;
  private Form form;
  private List cityList;
  private List narrList;
  private Player player;
  private LoginThread loginThread;
  private AnimationCanvas loadingCanvas;

  /**
   * Scratch state shared by the two parsers and onServerMessage. index also holds the selected
   * city row between commandAction and the next parse.
   */
  int hashIndex = 0;
  String parsing = "Y";
  Thread playbackThread;
  int narrIndex = 0;
  int index = 0;
  String cityName = "";
  String cityPassword = "";
  String reservedText = "";
  String appVersion = "";
  String reservedValue = "";
  String contentType = "";
  String audioId = "1";
  /**
   * Holds audio ids from the last narrative list, in the same order as its rows, so a selected row
   * index maps straight to its id; up to 50 are held.
   */
  String[] audioIds = new String[50];
  // Screen state: "main", "cityList" or "narrList"
  String screen = "main";
  String itemName = "";
  String itemDetail = "";
  String userCode = "";
  String validationCode = "";
  String locationVersionKey = "microedition.location.version";
  boolean requestFlag = false;
  int requestCode = 0;
  int requestOption = 0;
  boolean mp3Supported = false;
  boolean reservedFlag = false;
  boolean wavSupported = false;
  String loginUrl;
  static final Command backCommand = new Command("Back", Command.BACK, 0);
  static final Command stopCommand = new Command("Stop", Command.STOP, 0);
  static final Command exitCommand = new Command("Exit", Command.EXIT, 0);
  static final Command connectCommand = new Command("Connect", Command.SCREEN, 0);
  TextField userIdField;
  TextField passwordField;
  
  public Tourgi()
  {
    this.loginUrl = getAppProperty("Login.URL");
    
    if ("".equals(this.contentType))
    {
      // Among the types playable over http, any MP3 alias wins, and if several match, the last one
      // listed is kept. WAV is tried only when no MP3 type was found.
      String[] contentTypes = Manager.getSupportedContentTypes("http");
      for (int i = 0; i < contentTypes.length; i++) {
        if (("audio/x-mpeg".equals(contentTypes[i])) || ("audio/mpeg".equals(contentTypes[i])) || ("audio/mp3".equals(contentTypes[i])) || ("audio/x-mp3".equals(contentTypes[i])) || ("audio/mpg".equals(contentTypes[i])) || ("audio/x-mpg".equals(contentTypes[i])))
        {
          this.mp3Supported = true;
          this.contentType = contentTypes[i];
        }
      }
      if ("".equals(this.contentType)) {
        for (int i = 0; i < contentTypes.length; i++) {
          if (("audio/x-wav".equals(contentTypes[i])) || ("audio/wav".equals(contentTypes[i])))
          {
            this.wavSupported = true;
            this.contentType = contentTypes[i];
          }
        }
      }
    }
    this.appVersion = getAppProperty("MIDlet-Version");
  }
  
  public void startApp()
  {
    this.display = Display.getDisplay(this);
    
    // With no playable type, the form shows a notice and offers Exit only. contentType now holds
    // that notice, so a later startApp falls through to the last branch and shows the same form
    // again.
    if ("".equals(this.contentType))
    {
      this.contentType = "Sorry, your device can not play Example Tours narratives";
      this.form = new Form("Enter Userid and Password");
      this.form.append(this.contentType);
      this.form.addCommand(exitCommand);
      this.form.setCommandListener(this);
      this.screen = "main";
      this.display.setCurrent(this.form);
    }
    else if (this.form == null)
    {

      // On first start this builds the login form and the loading canvas with its Stop command,
      // and starts the single LoginThread used for every later request.
      this.form = new Form("Enter Userid and Password");
      this.userIdField = new TextField("UserID:", "", 8, TextField.ANY);
      this.passwordField = new TextField("Password:", "", 8, TextField.ANY);
      this.form.append(this.userIdField);
      this.form.append(this.passwordField);
      this.form.addCommand(connectCommand);
      this.form.addCommand(exitCommand);
      this.form.setCommandListener(this);

      this.loadingCanvas = new AnimationCanvas();
      this.loadingCanvas.addCommand(stopCommand);
      this.loadingCanvas.setCommandListener(this);

      this.loginThread = new LoginThread(this, this.loadingCanvas, this.loginUrl);
      this.loginThread.start();
      this.display.setCurrent(this.form);
    }
    else if (this.screen.equals("cityList"))
    {
      // On resume after a pause, the screen that was showing is put back.
      this.display.setCurrent(this.cityList);
      this.screen = "cityList";
    }
    else if (this.screen.equals("narrList"))
    {
      this.display.setCurrent(this.narrList);
      this.screen = "narrList";
    }
    else
    {
      this.display.setCurrent(this.form);
    }
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if (command ==  exitCommand) {
      destroyApp(true);
      notifyDestroyed();
    } else if (command ==  backCommand) {
      // Back moves up one level: from cities to the login form, and from narratives to cities.
      if (this.screen.equals("cityList"))
      {
        this.display.setCurrent(this.form);
        this.screen = "main";
      }
      else if (this.screen.equals("narrList"))
      {
        this.display.setCurrent(this.cityList);
        this.screen = "cityList";
      }
    } else if (command ==  connectCommand) {
      String userId = this.userIdField.getString();
      String password = this.passwordField.getString();
      if (("".equals(userId )) || ("".equals(password )))
      {
        Alert alert = new Alert("Please enter:", "UserID and Password", null, null);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert, this.form);
        this.screen = "main";
      }
      else
      {
        // The loading canvas stays up while the thread works; the reply replaces it through
        // onServerMessage or showException.
        this.display.setCurrent(this.loadingCanvas);
        this.loginThread.startLogin(userId, password, this.contentType, this.appVersion, this.requestCode, this.requestOption, this.requestFlag, this.userCode, this.validationCode);
      }
    } else if (command ==  stopCommand) {
      // Stop comes from the loading canvas, so screen still names the screen it was opened from.
      // From the login form, Stop quits without calling destroyApp.
      if (this.screen.equals("cityList"))
      {
        releasePlayer();
        this.display.setCurrent(this.cityList);
        this.screen = "cityList";
      }
      else if (this.screen.equals("main"))
      {
        notifyDestroyed();
      }
      else
      {
        releasePlayer();
        this.display.setCurrent(this.narrList);
        this.screen = "narrList";
      }
    } else if (command ==  List.SELECT_COMMAND) {
      if (this.screen.equals("cityList"))
      {
        // A city is sent through the same login request, with the city name as the id and an empty
        // password; the cookie now carries the codes from the city-list reply.
        this.display.setCurrent(this.loadingCanvas);
        this.index = this.cityList.getSelectedIndex();
        this.requestFlag = false;
        this.cityName = this.cityList.getString(this.index);
        this.cityPassword = "";
        this.loginThread.startLogin(this.cityName, this.cityPassword, this.contentType, this.appVersion, this.requestCode, this.requestOption, this.requestFlag, this.userCode, this.validationCode);
      }
      else
      {
        // Each choice makes a new playbackThread, which marks any earlier thread that is still
        // loading as unwanted.
        this.audioId = this.audioIds[this.narrList.getSelectedIndex()];
        this.display.setCurrent(this.loadingCanvas);
        this.playbackThread = new Thread(this);
        this.playbackThread.start();
      }
    }
  }
  
  public void run()
  {
    String url = "";

    // A device that is not MP3-capable has a WAV type here, because startApp offers no Connect
    // command when neither was found.
    if (this.mp3Supported) {
      url = "http://www.tours.example/mobile/vtgvmp3_get_data.php?usercode=" + this.userCode + "&valcode=" + this.validationCode + "&ctype=" + this.contentType + "&audioid=" + this.audioId;
    }
    else {
      url = "http://www.tours.example/mobile/vtgvwav_get_data.php?usercode=" + this.userCode + "&valcode=" + this.validationCode + "&ctype=" + this.contentType + "&audioid=" + this.audioId;
    }


    try
    {
      // createPlayer may block on the network, so it runs outside the lock; the check below then
      // decides under the lock whether the player is still wanted.
      Player created = Manager.createPlayer(url);
      synchronized (this)
      {
        // Stopped or paused while the player was being created
        if (this.playbackThread != Thread.currentThread())
        {
          created.close();
          return;
        }
        this.player = created;
        this.player.addPlayerListener(this);
        this.player.start();
      }
    }
    catch (Exception e)
    {
      // Any exception from creating or starting the player is shown for five seconds, and then the
      // narrative list returns.
      Alert alert = new Alert("Audio can not be played", e.getMessage(), null, null);
      alert.setTimeout(5000);
      this.display.setCurrent(alert, this.narrList);
    }
  }
  
  public void onServerMessage(String message)
  {


    // A reply is read according to the screen that sent its request: login replies arrive on main,
    // and narrative lists arrive on cityList.
    if (this.screen.equals("main"))
    {
      boolean cityResponse = message.startsWith("@");

      if (message.startsWith("!"))
      {
         this.index = 0;
         
        // A '!' response carries a version text right after the marker
        String versionText = message.substring(1, 39);
        // Offset 39 skips the marker and the 38 version characters, and parseCityList then drops
        // one more leading character. index is reset to 0 above because commandAction reuses it
        // for the selected row.
        String cityData = message.substring(this.index + 39);
        this.cityList = new List("Select a City", List.IMPLICIT);
        parseCityList(cityData);
        this.cityList.addCommand(exitCommand);
        this.cityList.setCommandListener(this);
        this.screen = "cityList";
        Alert versionAlert = new Alert("Version", versionText, null, null);
        versionAlert.setTimeout(5000);
        this.display.setCurrent(versionAlert, this.cityList);
      }
      else if (cityResponse)
      {

        this.cityList = new List("Select a City", List.IMPLICIT);
        parseCityList(message);
        this.cityList.addCommand(exitCommand);
        this.cityList.setCommandListener(this);
        this.screen = "cityList";
        this.display.setCurrent(this.cityList);
      }
      else
      {

        // Any other reply is shown as text, and the login form returns once the alert is closed.
        Alert retryAlert = new Alert("Please try again", message, null, null);
        retryAlert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(retryAlert, this.form);
      }
    }
    else if (this.screen.equals("cityList"))
    {
      boolean narrativeResponse = message.startsWith("#");

      if (narrativeResponse)
      {

        this.narrList = new List("Select a Narrative", List.IMPLICIT);
        parseNarrativeList(message);
        this.narrList.addCommand(backCommand);
        this.narrList.setCommandListener(this);
        this.screen = "narrList";
        this.display.setCurrent(this.narrList);
      }
      else
      {

        // A reply to a city choice that does not start with '#' is shown, and the city list stays
        // up.
        Alert selectionAlert = new Alert("Selection", message, null, null);
        selectionAlert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(selectionAlert, this.cityList);
      }
    }
  }
  
  // After the leading marker: user code, validation code, then city names, each ending in '#'
  void parseCityList(String response)
  {
    String str = response.trim();
    this.hashIndex = 0;
    this.parsing = "Y";
    this.index = 0;
    
    // Drops the leading marker. For example, "@A1#B2#North#South#" gives userCode "A1",
    // validationCode "B2", and the rows North and South.
    str = str.substring(this.hashIndex + 1);
    this.hashIndex = str.indexOf("#");
    this.userCode = str.substring(this.index, this.hashIndex);
    str = str.substring(this.hashIndex + 1);
    this.hashIndex = str.indexOf("#");
    this.validationCode = str.substring(this.index, this.hashIndex);
    str = str.substring(this.hashIndex + 1);
    
    // The == test works because parsing only ever holds the literals "Y" and "N", which Java
    // interns. The loop ends when no '#' remains, so text after the last '#' is ignored.
    while (this.parsing == "Y") {
      this.hashIndex = str.indexOf("#");
      if (this.hashIndex != -1)
      {
        this.itemName = str.substring(this.index, this.hashIndex);
        this.cityList.append(this.itemName, null);
        str = str.substring(this.hashIndex + 1);
      }
      else
      {
        this.parsing = "N";
      }
    }
  }
  
  // After the leading marker: audio id, name and detail of each narrative, each ending in '#'
  void parseNarrativeList(String response)
  {
    String str = response.trim();
    this.hashIndex = 0;
    this.parsing = "Y";
    this.narrIndex = 0;
    this.index = 0;
    
    // Drops the leading '#'. For example, "#7#Harbour#5 min#" stores audioIds[0] = "7" and adds
    // the row "Harbour 5 min".
    str = str.substring(this.hashIndex + 1);
    while (this.parsing == "Y") {
      this.hashIndex = str.indexOf("#");
      if (this.hashIndex != -1)
      {
        this.audioIds[this.narrIndex] = str.substring(this.index, this.hashIndex);
        str = str.substring(this.hashIndex + 1);
      }
      else
      {
        this.parsing = "N";
      }
      // Name and detail are read only when an id was found, so audioIds[k] always belongs to row
      // k.
      if (this.hashIndex != -1)
      {
        this.hashIndex = str.indexOf("#");
        this.itemName = str.substring(this.index, this.hashIndex);
        str = str.substring(this.hashIndex + 1);
        this.hashIndex = str.indexOf("#");
        this.itemDetail = str.substring(this.index, this.hashIndex);
        this.narrList.append(this.itemName + " " + this.itemDetail, null);
        str = str.substring(this.hashIndex + 1);
      }
      else
      {
        this.parsing = "N";
      }
      this.narrIndex += 1;
    }
  }
  
  public void showException(IOException exception)
  {
    // LoginThread calls this when a request fails; the login form returns when the alert is
    // closed.
    Alert alert = new Alert("Exception", exception.toString(), null, null);
    alert.setTimeout(Alert.FOREVER);
    this.display.setCurrent(alert, this.form);
  }
  
  synchronized void stopPlayer()
    throws MediaException
  {
    // run uses the same lock, so clearing playbackThread here makes a player that is still being
    // created get closed instead of started.
    this.playbackThread = null;
    if (this.player != null)
    {
      // Whenever a player existed, the narrative list is shown again.
      this.screen = "narrList";
      this.display.setCurrent(this.narrList);
      // The checks run in sequence, so one call takes a started player all the way down: stop
      // leaves it PREFETCHED, deallocate leaves it REALIZED, and close ends it.
      if (this.player.getState() == Player.STARTED)
      {
        this.player.stop();
      }
      if (this.player.getState() == Player.PREFETCHED)
      {
        this.player.deallocate();
      }
      if ((this.player.getState() == Player.REALIZED) || (this.player.getState() == Player.UNREALIZED))
      {
        this.player.close();
      }
    }
    this.player = null;
  }
  
  void clearPlayer()
  {
    this.player = null;
  }
  
  void releasePlayer()
  {
    // A MediaException is ignored, and the reference is dropped even if the player could not be
    // closed.
    try
    {
      stopPlayer();
    }
    catch (MediaException e) {}
    clearPlayer();
  }
  
  protected void pauseApp()
  {
    // A playing narrative is only stopped and keeps its resources; otherwise the player is torn
    // down. In both cases a pending creation is discarded.
    this.playbackThread = null;
    try
    {
      if ((this.player != null) && (this.player.getState() == Player.STARTED)) {
        this.player.stop();
      } else {
        stopPlayer();
      }
    }
    catch (MediaException e)
    {
      clearPlayer();
    }
  }
  
  protected void destroyApp(boolean unconditional)
  {
    this.form = null;
    try
    {
      // Tears down any player; a MediaException is ignored because the app is ending.
      stopPlayer();
    }
    catch (MediaException e) {}
  }
  
  public void playerUpdate(Player updatedPlayer, String event, Object eventData)
  {
    // At the end of a narrative the player is released, and stopPlayer brings the narrative list
    // back.
    if (event == PlayerListener.END_OF_MEDIA) {
      try
      {
        stopPlayer();
      }
      catch (MediaException e) {}
      clearPlayer();
    }
  }
}
