/*
 * Runs a weather forecast MIDlet that keeps its interface labels, chosen language, temperature
 * unit and saved cities in the record store "weda". Each record there is a type byte followed by
 * writeUTF-encoded text. A single IMPLICIT list, mainList, is rebuilt for each numbered screen
 * state. commandAction maps a command in the current state to a new state, and showState then
 * draws that state. Data-driven states run twice through showState: the first pass starts a
 * DataLoadForm whose worker thread fetches the data over HTTP, fills itemCodes/itemLabels and sets
 * dataLoaded, and the second pass, called from that thread, renders the result. Every read or
 * write reopens the store and closes it again afterwards.
 */
package NorveVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.RemoteStringLoader;

public class NorveVo_2 extends MIDlet implements CommandListener {
  private RecordStore recordStore;
  private Command exitCommand, optionsCommand, doneCommand, deleteCommand, backCommand, selectCommand, cancelCommand;
  private String title, citiesLabel, languageLabel, unitsLabel, deleteLabel, tempUnit, colorMode,
                 metricLabel, englishLabel, errorTitle, connectionFailedText, connectingText,
                 memoryFullText, languageCode, cityName, selectedLanguageCode, cancelText, savedValue, currentValue;
  private List mainList, citySelectList;
  private Form detailForm;
  private Image image;
  /**
   * state selects the screen: 1 city list, 2 options, 3 language list, 4 applying a language, 5
   * units, 6 regions, 7 subregion, 8 multiple-city picker, 9 weather detail; savedState and
   * savedValue remember where Back from a subregion returns.
   */
  private int state = 1, canvasWidth, savedState;
  /**
   * False means the next showState for a data-driven state must start a download; DataLoadForm.run
   * sets it to true just before re-entering showState.
   */
  private boolean dataLoaded;
  /**
   * Set when the store has under 2048 bytes free; loadSetting then does not persist defaults, and
   * the language option is hidden.
   */
  public boolean lowMemory;

  public Display display = Display.getDisplay(this);
  /**
   * Parallel arrays from the last download; for states 4 and 9 only itemCodes is filled, with
   * plain strings, while other states fill both as code/label pairs.
   */
  private String[] itemCodes, itemLabels;
  /**
   * Parallel vectors of equal length: element i of cityCodes is the code of the city named by
   * element i of cityNames, and mainList rows in state 1 follow the same order.
   */
  private Vector cityNames, cityCodes;
  private int selectedCityIndex;

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

  public void pauseApp() {}

  public void startApp() throws MIDletStateChangeException {
    if (display.isColor()) {
      // A color display with more than 16 colors gets "C256", else "C4"; the value is sent with
      // weather requests and also picks the image width in showDetailForm.
      colorMode = display.numColors() > 16 ? "C256" : "C4";
    } else colorMode = "BW";
    // An empty Canvas is built only to read the usable screen width for the detail form layout.
    Canvas cv = new Canvas() {
      public final void paint(Graphics g) {}
    };
    canvasWidth = cv.getWidth();

    initialize();

    String aMsg;
    RemoteStringLoader loader = new RemoteStringLoader("http://data.forecast-host.example/GetAtt.aspx?App=Weather&F=" + languageCode, display, null);
    // The loader is given mainList and the connecting and cancel texts, so initialize must run
    // first to set them.
    loader.load(true, mainList, title, connectingText, cancelText);
    aMsg = loader.lookup(1201, "");
    // The strings under keys 1202 and MIDlet-Version are compared with String.compareTo, character
    // by character; for example "1.3" is greater than "1.2". The key-1203 text is appended only in
    // that case.
    String newVersion = loader.lookup(1202), myVersion = getAppProperty("MIDlet-Version");
    if (myVersion == null) myVersion = "1.2";
    if (!(newVersion == null || newVersion.length() <= 0) && newVersion.compareTo(myVersion) > 0) {
      aMsg = aMsg + "\n" + loader.lookup(1203, "");
    }
    if (aMsg.length() > 0) {
      showAlert(title, aMsg, mainList);
    }
    if (lowMemory) {
      showAlert(errorTitle, "Phone memory is low. Application functionality is limited.", mainList);
    }
  }

  /**
   * Resets commands and city vectors, then reads every label through loadSetting, which creates a
   * record with the default when none exists. It loads the cities and builds a fresh mainList at
   * state 1. It also runs after a language change, so the new labels take effect.
   */
  private void initialize() {
    itemCodes = itemLabels = null;
    cityCodes = new Vector(0, 1);
    cityNames = new Vector(0, 1);
    cancelCommand = selectCommand = backCommand = deleteCommand = optionsCommand = exitCommand = null;
    try {
      // Load data and initialize all labels and defaults:
      recordStore = RecordStore.openRecordStore("weda", true);
      // Under 2048 free bytes marks low memory; under 1024 the MIDlet alerts and ends.
      lowMemory = (recordStore.getSizeAvailable() < 2048);
      if (recordStore.getSizeAvailable() < 1024) {
        showAlert("Error", "Not enough RMS memory to run (<1024)!", null);
        notifyDestroyed();
      }
      // The byte passed to loadSetting is the record type. saveSettings writes types 0 to 18 from
      // the language download in array order, so these numbers must match that order; 21 holds the
      // language code and 22 the unit.
      exitCommand = new Command(loadSetting((byte)0, "Exit"), Command.EXIT, 1);
      optionsCommand = new Command(loadSetting((byte)1, "Opt"), Command.SCREEN, 2);
      doneCommand = new Command(loadSetting((byte)2, "Done"), Command.ITEM, 1);
      deleteLabel = loadSetting((byte)3, "Delete");
      deleteCommand = new Command(deleteLabel, Command.ITEM, 2);
      backCommand = new Command(loadSetting((byte)4, "Back"), Command.BACK, 1);
      selectCommand = new Command(loadSetting((byte)5, "Sel"), Command.ITEM, 1);
      cancelText = loadSetting((byte)6, "Cancel");
      cancelCommand = new Command(cancelText, Command.CANCEL, 1);
      title = loadSetting((byte)11, "Weather Forecast");
      citiesLabel = loadSetting((byte)14, "Cities");
      languageLabel = loadSetting((byte)12, "Language");
      unitsLabel = loadSetting((byte)13, "Units");
      tempUnit = loadSetting((byte)22, "C");
      languageCode = loadSetting((byte)21, "EN");
      metricLabel = loadSetting((byte)15, "Metric, C");
      englishLabel = loadSetting((byte)16, "English, F");
      errorTitle = loadSetting((byte)9, "Error");
      connectionFailedText = loadSetting((byte)7, "Connection failure!");
      connectingText = loadSetting((byte)8, "Connecting...");
      memoryFullText = loadSetting((byte)10, "Memory full?");
      applyingText = loadSetting((byte)17, "Aplying language...");
      memoryLowText = loadSetting((byte)18, "Memory low. All settings lost.");
      loadCities();
      recordStore.closeRecordStore();
    } catch (Exception e) {
      try {recordStore.closeRecordStore();} catch (Exception x) {}
      showAlert("Error", "Data not saved. Application memory full?", null);
      notifyDestroyed();
    }
    citySelectList = null;
    mainList = new List(title, List.IMPLICIT);
    mainList.setCommandListener(this);
    display.setCurrent(mainList);
    showState(1);
  }

  private String applyingText, memoryLowText;
  private void saveTempUnit(int option) {
    try {
      recordStore = RecordStore.openRecordStore("weda", true);
      // Option 0 is the first row of the units list (metric) and maps to "C"; any other index maps
      // to "F". tempUnit changes only after the write succeeds.
      String unit = (option == 0) ? "C" : "F";
      storeSetting((byte)22, unit);
      tempUnit = unit;
      recordStore.closeRecordStore();
    } catch (Exception e) {
      try {recordStore.closeRecordStore();} catch (Exception x) {}
      showAlert(errorTitle, memoryFullText, mainList);
    }
  }

  /**
   * Expects itemCodes from a state-4 download, with at least 19 entries. Entries 0 to 18 become
   * setting types 0 to 18. Any extra entries replace city names in order, but only when their
   * count equals the number of saved cities: with 3 cities, a 22-entry array maps entries 19, 20
   * and 21 to names 0, 1 and 2.
   */
  private void saveSettings() {
    try {
      // Now save them:
      recordStore = RecordStore.openRecordStore("weda", true);
      int i = 0;
      for (; i < 19; i++) {
        storeSetting((byte)i, itemCodes[i]);
      }
      if (cityNames != null && itemCodes.length - i == cityNames.size() && cityNames.size() > 0) {
        for (int j = i; j < itemCodes.length; j++) {
          cityNames.setElementAt(itemCodes[j], j - i);
        }
        saveCities();
      }
      storeSetting((byte)21, selectedLanguageCode); // Save selected language code.
      recordStore.closeRecordStore();
      // Re-reading everything through initialize makes the new labels and city names appear on a
      // rebuilt list.
      initialize();
    } catch (Exception e) {
      try {recordStore.closeRecordStore();} catch (Exception x) {}
      // If saving fails, the whole store is deleted, and the initialize call below recreates it
      // with the built-in defaults.
      try {RecordStore.deleteRecordStore("weda");} catch (Exception x) {}

      // Not enough room for the data, so the whole store is dropped:
      showAlert(errorTitle, memoryLowText, mainList);
      initialize();
    }
  }

  /**
   * Matches by code with a linear scan: a known code only gets its name refreshed, while an
   * unknown code and its label are appended to the end of both vectors.
   */
  private void upsertCity(int idx) {
    // Add this individual city to cityList if they are not already in it:
    int sz = cityCodes.size();
    boolean exists = false;
    for (int k = 0; k < sz; k++) {
      if (cityCodes.elementAt(k).toString().equals(itemCodes[idx])) {
        cityNames.setElementAt(itemLabels[idx], k);
        exists = true;
        break;
      }
    }
    if (!exists) {
      cityCodes.insertElementAt(itemCodes[idx], sz);
      cityNames.insertElementAt(itemLabels[idx], sz);
    }
  }

  /**
   * Row i of citySelectList matches itemCodes[i], because showCitySelection appended itemLabels in
   * the same order. Each ticked row is merged, and then all cities are rewritten.
   */
  private void applyCitySelection() {
    if (itemCodes == null || itemCodes.length < 1) return;
    int cnt = itemCodes.length;
    for ( int i = 0; i < cnt; i++ ) {
      if (citySelectList.isSelected( i ))
      {
        upsertCity(i);
      }
    }
    try {
      recordStore = RecordStore.openRecordStore("weda", true);
      saveCities();
      recordStore.closeRecordStore();
    } catch (Exception e) {
      // saveCities deletes the old city records before writing, so on failure the vectors are
      // reloaded to match what the store now holds.
      try {loadCities(); recordStore.closeRecordStore();} catch (Exception x) {}
      showAlert(errorTitle, memoryFullText, mainList);
    }
  }

  private void removeCity(int selectedIndex) {
    // A negative index, which the list returns when it has no selection, leaves both vectors
    // unchanged.
    if (selectedIndex < 0 || cityCodes.size() < 1 || cityNames.size() < 1) return; // Nothing to remove!
    // Delete the selected city from the cityList.
    cityCodes.removeElementAt(selectedIndex);
    cityNames.removeElementAt(selectedIndex);
    try {
      recordStore = RecordStore.openRecordStore("weda", true);
      saveCities();
      recordStore.closeRecordStore();
    } catch (Exception e) {
      try {recordStore.closeRecordStore();} catch (Exception x) {}
      showAlert(errorTitle, memoryFullText, mainList);
    }
  }

  /**
   * Handles commands for the current state. Commands a state does not handle return without
   * changing the screen; handled ones fall through to showState(newState), which rebuilds
   * mainList.
   */
  public void commandAction(Command c, Displayable ignore) {
    int selectedIndex, newState = state;
    switch (state) {
    case 1:
      // City list:
      if (c == optionsCommand) {
        // Remembers the highlighted city, so that the Delete row in state 2 removes it after
        // mainList has been replaced.
        selectedCityIndex = mainList.getSelectedIndex();
        newState = 2;
      } else if (c == exitCommand) {
        notifyDestroyed();
        return;
      } else if (c == deleteCommand) {
        removeCity(mainList.getSelectedIndex());
      } else if (c == List.SELECT_COMMAND) {
        // Trying to see weather for a city:
        dataLoaded = false;
        newState = 9;
      } else {
        return;
      }
      break;
    case 2:
      // City options:
      if (c == backCommand) {
        newState = 1;
      }
      if (c == exitCommand) {
        notifyDestroyed();
        return;
      } else if (c == selectCommand || c == List.SELECT_COMMAND) {
        int newOptNumber = mainList.getSelectedIndex();
        // When no cities are saved, the Delete row is not shown, so every row after Units moves up
        // by one. For example, rows Cities, Units, Language: picking index 2 becomes 3, Language.
        if (cityCodes.size() == 0 && newOptNumber > 1) newOptNumber++;
        switch (newOptNumber)
        {
          case 0:
            // Select cities for this region.
            dataLoaded = false;
            newState = 6;
            break;
          case 1:
            // Select temperature units.
            newState = 5;
            break;
          case 2:
            // Delete the selected city from the cityList.
            removeCity(selectedCityIndex);
            newState = 1;
            break;
          case 3:
            // Select language.
            dataLoaded = false;
            newState = 3;
          break;
          default:
            return;
        }
      } else if (c != backCommand) {
        return;
      }
      break;
    case 3:
      // Select language.
      if (c == backCommand) {
        newState = 2;
      } else if (c == selectCommand || c == List.SELECT_COMMAND) {
        dataLoaded = false;
        newState = 4;
      } else {
        return;
      }
      break;
    case 4:
      // Commands are ignored while a language is being downloaded and applied.
      return;
    case 5:
      // Select temperature units.
      if (c == selectCommand || c == List.SELECT_COMMAND) {
        selectedIndex = mainList.getSelectedIndex();
        saveTempUnit(selectedIndex);
      }
      // Any command, Back included, returns to the options screen; only Select saves the unit.
      newState = 2;
      break;
    case 6:
      // Region list:
      if (c == backCommand) {
        newState = 2;
      } else if (c == selectCommand || c == List.SELECT_COMMAND) {
        // Open the selected region, remembering the current one:
        dataLoaded = false;
        // Stores the screen that Back in state 7 will reload; from the region list, currentValue
        // is null.
        savedValue = currentValue;
        savedState = state;
        newState = 7;
      } else {
        return;
      }
      break;
    case 7:
      // Current subregion:
      if (c == backCommand) {
        // Go back:
        resetMainList();
        // Only one earlier level is kept. Back reloads the remembered screen and resets savedState
        // to 6, so a second Back from that subregion returns to the region list. dataLoaded false
        // makes the reload download again.
        state = savedState;
        savedState = 6;
        dataLoaded = false;
        openDataScreen(state, savedValue);
        return;
      } else if (c == selectCommand || c == List.SELECT_COMMAND) {
        dataLoaded = false;
        String currentCode = itemCodes[mainList.getSelectedIndex()];
        // A code containing '!' at any position after the first opens another subregion level; any
        // other code is fetched as a city list in state 8.
        if (currentCode.indexOf('!') > 0){
          // Start another recursion, but remember our position:
          savedValue = currentValue;
          savedState = state;
          newState = 7;
        } else {
          newState = 8; // City picker.
        }
      } else {
        return;
      }
      break;
    case 8:
      // City select with multiple options:
      if (c == doneCommand) {
        // Done merges the ticked cities; Cancel discards them. Either way the picker is dropped
        // and the city list is shown.
        applyCitySelection();
      }
      display.setCurrent(mainList);
      citySelectList = null;
      newState = 1;
      break;
    case 9:
      if (c == exitCommand) {
        notifyDestroyed();
        return;
      } else {
        // Detail screen;
        display.setCurrent(mainList);
        detailForm = null;
        image = null;
        newState = 1;
      }
      break;
    default: return;
    }
    showState(newState);
  }

  /**
   * Reads the selection of the old list before resetMainList replaces it. States 4, 7, 8 and 9 use
   * that index into itemCodes or the city vectors. On the second pass, after a download, the list
   * is the empty one built in the first pass, so the index is -1 and is not needed.
   */
  private void showState(int newState) {
    int selectedIndex = -1;
    if (mainList != null && mainList.size() > 0) selectedIndex = mainList.getSelectedIndex();
    resetMainList();
    state = newState;
    switch (state) {
    case 1:
      // City list:
      if (cityCodes.size() < 1) {
        // With no saved cities, the options screen opens instead, and it offers Exit in place of
        // Back.
        showState(2);
      } else {
        mainList.addCommand(optionsCommand);
        mainList.addCommand(exitCommand);
        for (int i = 0; i < cityCodes.size(); i++) {
          mainList.append(cityNames.elementAt(i).toString(), null);
        }
      }
      break;
    case 2:
      // City options:
      mainList.addCommand(cityCodes.size() < 1 ? exitCommand : backCommand);
      mainList.addCommand(selectCommand);
      mainList.append(citiesLabel, null);
      mainList.append(unitsLabel, null);
      if (cityCodes.size() > 0) {
        mainList.append(deleteLabel, null);
      }
      if (!lowMemory) mainList.append(languageLabel, null);
      break;
    case 3:
      // Select language.
      openDataScreen(state, null);
      break;
    case 4:
      // Selected new language.
      if (!dataLoaded) {
        // The index comes from the state-3 language list, whose itemCodes are language codes; it
        // is kept so that saveSettings can store it.
        String selectedValue = itemCodes[selectedIndex];
        selectedLanguageCode = selectedValue;
        StringBuffer url = new StringBuffer("http://data.forecast-host.example/w/l/l.aspx?l=" + selectedValue);
        // City codes are concatenated with no separator, and loadCities likewise treats each code
        // as exactly 8 characters.
        if (cityCodes.size() > 0) {
          url.append("&");
          for (int i = 0; i < cityCodes.size(); i++) {
            url.append(cityCodes.elementAt(i).toString());
          }
        }
        itemCodes = itemLabels = null;
        // Return state 2 is the screen shown if the user cancels the download.
        display.setCurrent(new DataLoadForm(url.toString(), mainList, mainList, 2));
      } else {
        // Now save them:
        mainList.append(applyingText, null);
        saveSettings();
      }
      break;
    case 5:
      // Select temperature units:
      mainList.addCommand(backCommand);
      mainList.addCommand(selectCommand);
      mainList.append(metricLabel, null);
      mainList.append(englishLabel, null);
      // Preselects the second row when the stored unit is Fahrenheit; otherwise the list's default
      // first row stays selected.
      if (tempUnit.equals("F")) {
        mainList.setSelectedIndex(1, true);
      }
      break;
    case 6:
      // Select cities for this region.
      openDataScreen(state, null);
      break;
    case 7:
      // Current subregion:
      openDataScreen(state, (selectedIndex < 0) ? null : itemCodes[selectedIndex]);
      break;
    case 8:
      // Select additional cities.
      if (!dataLoaded) {
        openDataScreen(state, (selectedIndex < 0) ? null : itemCodes[selectedIndex]);
      } else {
        showCitySelection();
      }
      break;
    case 9:
        if (!dataLoaded) {
          if (selectedIndex < 0) showState(1);
          StringBuffer localWeather = new StringBuffer("http://data.forecast-host.example/w/w.aspx?l=" + languageCode);
          // The request carries language, city code, temperature unit and color mode; cityName is
          // kept for the detail form title. Cancelling returns to state 1.
          localWeather.append("&c=").append(cityCodes.elementAt(selectedIndex).toString()).append("&u=");
          localWeather.append(tempUnit).append("&i=").append(colorMode);
          cityName = cityNames.elementAt(selectedIndex).toString();
          itemCodes = itemLabels = null;
          display.setCurrent(new DataLoadForm(localWeather.toString(), mainList, mainList, 1));
        } else {
          showDetailForm();
        }
      break;
    } // switch
  }

  /**
   * On the first pass, builds a URL that depends on the state and starts a download; on the second
   * pass, shows itemLabels. The language list path is shared by all languages; region, subregion
   * and city lists sit under the current language code and, for 7 and 8, under currentValue
   * followed by ".dat".
   */
  private void openDataScreen(int newState, String currentValue) {
    StringBuffer url = new StringBuffer("http://data.forecast-host.example/w/");
    if (!dataLoaded) {
      if (newState == 3) {
        // Language list:
          url.append("l/l.dat");
      } else if (newState == 6) {
        // Regions:
        url.append(languageCode).append("/r/reg.dat");
      } else if (newState == 7) {
        // Sub-region data:
        url.append(languageCode).append("/cn/").append(currentValue).append(".dat");
      } else if (newState == 8) {
        // City list:
        url.append(languageCode).append("/c/").append(currentValue).append(".dat");
      }
      itemCodes = itemLabels = null;
      // The field keeps the value of the screen being loaded, so that commandAction can save it as
      // savedValue before going deeper.
      this.currentValue = currentValue;
      display.setCurrent(new DataLoadForm(url.toString(), mainList, mainList, 2));
    } else {
      // Requires itemCodes and itemLabels from a pair-format download, both with the same length.
      int cnt = itemCodes.length;
      for (int i = 0; i < cnt; i++) {
        mainList.append(itemLabels[i], null);
      }
      mainList.addCommand(backCommand);
      mainList.addCommand(selectCommand);
    } // if dataLoaded
  } // openDataScreen

  /**
   * The MULTIPLE list is separate from mainList but shares this listener, so its Done and Cancel
   * commands arrive in commandAction while state is 8.
   */
  private void showCitySelection() {
    citySelectList = new List(title, List.MULTIPLE);
    int cnt = itemCodes.length;
    for (int i = 0; i < cnt; i++) {
      citySelectList.append(itemLabels[i], null);
    }
    citySelectList.addCommand(cancelCommand);
    citySelectList.addCommand(doneCommand);
    citySelectList.setCommandListener(this);
    display.setCurrent(citySelectList);
  }

  private void showDetailForm() {
    // Determine the maximum width of all items on the detail form:
    int imgWidth = 26;
    if (colorMode.compareTo("C256") == 0) imgWidth = 52;
    int labelWidth = 0;
    int sz = itemCodes.length;
    for (int i = 0; i < sz; i++) {
      int itemWidth = Font.getDefaultFont().stringWidth(itemCodes[i]);
      if (itemWidth > labelWidth) labelWidth = itemWidth;
    }

    detailForm = new Form(cityName);
    if (image != null) {
      // If the form is wider than the display then put the image on its own line:
      ImageItem imgItem = new ImageItem(null, image, 0, null);
      if (imgWidth + labelWidth > canvasWidth - 4) imgItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      detailForm.append(imgItem);
    }
    for (int i = 0; i < itemCodes.length; i++) {
      // Each downloaded text line of the weather reply becomes a separate string item on the form.
      detailForm.append(itemCodes[i]);
    }
    detailForm.addCommand(backCommand);
    detailForm.addCommand(exitCommand);
    detailForm.setCommandListener(this);
    display.setCurrent(detailForm);
  }

  /**
   * A new list replaces the old one, so items and commands from the previous state are dropped.
   */
  private void resetMainList() {
    mainList = new List(title, List.IMPLICIT);
    mainList.setCommandListener(this);
    display.setCurrent(mainList);
  }

  private void showAlert(String title, String msg, final Displayable screen) {
    // A FOREVER timeout keeps the alert up until dismissed, after which screen is shown.
    final Alert confirm = new Alert(title);
    confirm.setString(msg);
    confirm.setTimeout(Alert.FOREVER);
    // An earlier setCurrent(Displayable) may still wait in the host's event queue and would then
    // replace the alert, so the alert is queued after it.
    display.callSerially(new Runnable() {
      public void run() {
        display.setCurrent(confirm, screen);
      }
    });
    // The calling thread then sleeps for two seconds.
    try {Thread.sleep(2000);} catch (Exception e) {}
  }

  /**
   * Deletes every record whose first byte equals recordType. The caller must have recordStore
   * open.
   */
  private void deleteRecordsByType(final byte recordType) throws RecordStoreException {
    RecordEnumeration re;
    re = recordStore.enumerateRecords(new RecordFilter(){
      private byte type = recordType;
      public final boolean matches(byte[] candidate) {
        if (candidate[0] == type) {
          return true;
        } else {
          return false;
        }
      }
    }, null, false);
    if (re.numRecords() > 0 ) {
      while (re.hasNextElement()) {
        recordStore.deleteRecord(re.nextRecordId());
      }
    }
  }

  /**
   * Each city record is the type byte 30, then writeUTF text with an 8-character code followed by
   * the name. Any failure is swallowed, leaving the vectors as they stand, which may be only
   * partly filled.
   */
  private void loadCities() {
    try {
      RecordEnumeration re;
      re = recordStore.enumerateRecords(new RecordFilter(){
        private byte type = (byte)30;
        public final boolean matches(byte[] candidate) {
          if (candidate[0] == type) {
            return true;
          } else {
            return false;
          }
        }
      }, null, false);
      int sz = re.numRecords();
      cityNames = new Vector(sz, 1);
      cityCodes = new Vector(sz, 1);
      int idx = 0;
      while (re.hasNextElement()) {
        byte[] data = re.nextRecord();
        String candidate = fromUtf8Bytes(data, 1, data.length - 1);
        cityCodes.insertElementAt(candidate.substring(0, 8), idx);
        cityNames.insertElementAt(candidate.substring(8), idx);
        idx++;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Rewrites all cities: old type-30 records are removed first. Before each add, under 256 free
   * bytes throws RecordStoreFullException, and cities written before that remain.
   */
  private void saveCities() throws RecordStoreException {
    // Purge old stuff first:
    deleteRecordsByType((byte)30);
    if (cityCodes == null || cityCodes.size() < 1) return;
    int sz = cityCodes.size();

    // Removed old stuff, get ready to store new stuff, but only If you have room!
    for (int i = 0; i < sz; i++) {
      if (recordStore.getSizeAvailable() < 256) {
        throw new RecordStoreFullException();
      }
      String city = cityCodes.elementAt(i).toString() + cityNames.elementAt(i).toString();
      byte[] bCity = toUtf8Bytes(city);
      byte[] data = new byte[bCity.length + 1];
      data[0] = (byte)30;
      System.arraycopy(bCity, 0, data, 1, bCity.length);
      recordStore.addRecord(data, 0, data.length);
    }
  }

  /**
   * Returns the first record of this type. If none exists, it builds one from the default (null
   * becomes "-") and stores it unless lowMemory is set; the default text is returned in both
   * cases. The store must be open.
   */
  private String loadSetting(byte recordType, String defaultValue)
  throws RecordStoreException {
    RecordEnumeration re;
    byte[] data;
    re = recordStore.enumerateRecords(new RecordFilterByType(recordType), null, false);
    if (re.numRecords() > 0) {
      data = re.nextRecord();
    } else {
      // Not yet stored, create a new one:
      if (defaultValue == null) defaultValue = "-";
      byte[] bDefault = toUtf8Bytes(defaultValue);
      data = new byte[bDefault.length + 1];
      data[0] = recordType;
      System.arraycopy(bDefault, 0, data, 1, bDefault.length);
      if (!lowMemory) recordStore.addRecord(data, 0, data.length);
    }
    return fromUtf8Bytes(data, 1, data.length - 1);
  }

  private void storeSetting(byte recordType, String s) throws RecordStoreException {
    // A null value leaves the stored record unchanged.
    if (s == null) return;
    RecordEnumeration re;
    byte[] data;

    re = recordStore.enumerateRecords(new RecordFilterByType(recordType), null, false);
    byte[] bData = toUtf8Bytes(s);
    data = new byte[bData.length + 1];
    data[0] = recordType;
    System.arraycopy(bData, 0, data, 1, bData.length);
    if (re.numRecords() > 0) {
      // Update.
      recordStore.setRecord(re.nextRecordId(), data, 0, data.length);
    } else {
      // Save a new one for the first time.
      recordStore.addRecord(data, 0, data.length);
    }
  }
  /**
   * Encodes a string to UTF-8 bytes.
   */
  private static byte[] toUtf8Bytes(String s) {
    // writeUTF prefixes a two-byte length and uses Java's modified UTF-8, so "EN" becomes four
    // bytes. fromUtf8Bytes reads this format back. If encoding fails, the plain platform bytes are
    // returned without the prefix.
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    final DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      dataStream.writeUTF(s);
      return byteStream.toByteArray();
    } catch (Exception e) {
      return s.getBytes();
    }
  }

  /**
   * Decodes a UTF-8 string from bytes.
   */
  private static String fromUtf8Bytes(byte[] data, int offset, int length) {
    // readUTF expects the two-byte length written by toUtf8Bytes. If it fails, the bytes are
    // decoded raw with the platform charset.
    final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data, offset, length));
    try {
      return dataStream.readUTF();
    } catch (Exception e) {
      return new String(data, offset, length);
    }
  }

  /**
   * A progress form whose constructor starts its own worker thread. run parses the reply into the
   * outer itemCodes/itemLabels/image and calls showState(state) from that thread. On failure it
   * shows an error and waits for the user; commandAction handles cancel and back.
   */
  private final class DataLoadForm extends Form implements Runnable, CommandListener {
    private String url;
    private Displayable returnScreen, backScreen;
    private int returnState;
    /**
     * Written by the UI thread in commandAction and polled by the worker's wait loop.
     */
    private volatile boolean cancelled;
    private StringItem statusItem;
    public HttpConnection connection;
    public DataInputStream input;
    public Thread worker;

    public DataLoadForm(String urlParam, Displayable returnScreenParam, Displayable backScreenParam, int returnStateParam) {
      super(title);
      url = urlParam;
      returnScreen = returnScreenParam;
      backScreen = backScreenParam;
      returnState = returnStateParam;
      cancelled = false;
      dataLoaded = false;
      connection = null;
      input = null;
      statusItem = new StringItem(null, connectingText);
      this.append(statusItem);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
      worker = new Thread(this);
      worker.start();
    }

    public final void commandAction(Command c, Displayable ignore) {
      if (c == cancelCommand || c == backCommand) {
        // Closing the connection and stream can make a blocked read in run throw; because
        // cancelled is already true, run's handler then ends without showing the error.
        cancelled = true;
        try {
          if (connection != null) {
            connection.close();
            connection = null;
          }
          if (input != null) {
            input.close();
            input = null;
          }
        } catch (Exception e) {
        } finally {
          worker = null;
          display.setCurrent(backScreen);
          // returnState is 2 for list downloads and 1 for weather, so cancelling redraws that
          // screen.
          showState(returnState);
        }
      } // canceled weather download.
    }

    public final void run() {
      try {
        connection = (HttpConnection)Connector.open(url);

        int sc = connection.getResponseCode();
        if (sc != HttpConnection.HTTP_OK) throw new IOException(connectionFailedText);

        input = connection.openDataInputStream();
        int maxItems = input.readInt();
        if (maxItems < 1) throw new IOException(connectionFailedText);
        // The reply starts with an int count, and its layout depends on the outer state at parse
        // time. State 4 sends count strings, state 9 sends count-1 lines followed by an image, and
        // other states send count/2 code/label pairs.
        if (state == 4) {
          // Language refresh, embedded attributes:
          itemCodes = readStrings(maxItems);
        } else if (state == 9) {
          // Local weather:
          image = null;
          if (maxItems < 2) throw new IOException(connectionFailedText);
          itemCodes = readStrings(maxItems - 1);
          try {
            // The image length is capped at 3000 bytes. A failure reading or decoding it leaves
            // image null, so the form shows text only.
            maxItems = input.readInt();
            if (maxItems > 3000) maxItems = 3000;
            byte[] imgData = new byte[maxItems];
            input.readFully(imgData, 0, maxItems);
            image = Image.createImage(imgData, 0, maxItems);
          } catch (Exception e) {
            image = null;
          }
        } else {
          // All other states:
          if (maxItems < 2 || (maxItems % 2) > 0) throw new IOException(connectionFailedText);
          Vector codes = new Vector();
          Vector labels = new Vector();
          for (int i = 0; i < maxItems / 2; i++) {
            codes.addElement(input.readUTF());
            labels.addElement(input.readUTF());
          }
          String[] codeArray = new String[codes.size()];
          String[] labelArray = new String[labels.size()];
          codes.copyInto(codeArray);
          labels.copyInto(labelArray);
          itemCodes = codeArray;
          itemLabels = labelArray;
        }
        connection.close();
        input.close();
        dataLoaded = true;
        display.setCurrent(returnScreen);
        worker = null;
        // Runs the second pass on this worker thread, with dataLoaded now true.
        showState(state); // call show state, try to process form.
        // Do not do anything else here!
      } catch (Exception e) {
        try {
          if (connection != null)  connection.close();
          if (input != null)  input.close();
        } catch (Exception x) {}
        if (!cancelled) {
          // The error replaces the status text, and Back replaces Cancel; commandAction treats
          // both alike.
          statusItem.setText(errorTitle + ": " + connectionFailedText);
          removeCommand(cancelCommand);
          addCommand(backCommand);
          // Keeps the worker thread parked, polling every 500 ms, until the user cancels.
          while (!cancelled) {
            try {Thread.sleep(500);} catch (Exception ex) {}
          }
        } // cancelled
      } // exception handler
    } // run method

    /**
     * Reads count strings written with writeUTF; end of stream or malformed data throws
     * IOException into run's handler.
     */
    private String[] readStrings(int count) throws IOException {
      Vector items = new Vector();
      for (int i = 0; i < count; i++) {
        items.addElement(input.readUTF());
      }
      String[] result = new String[items.size()];
      items.copyInto(result);
      return result;
    }
  } // class DataLoadForm

  /**
   * Matches records by their first byte, the type tag written by storeSetting and loadSetting.
   */
  private final class RecordFilterByType implements RecordFilter {
    private byte type;
    public RecordFilterByType(byte type) {
      this.type = type;
    }
    public final boolean matches(byte[] candidate) {
      // Search for settings by comparing the first byte:
      if (candidate[0] == type) {
        return true;
      } else {
        return false;
      }
    }
  } // class RecordFilterByType
}
