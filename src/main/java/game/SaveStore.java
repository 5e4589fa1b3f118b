/*
 * Keeps the whole save as one byte array, mirrored in record 1 of the gfrec record store.
 */
package game;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
  private static RecordStore store;

  public static boolean syncRecords(boolean load) {
    boolean created = false;
    try {
      store = RecordStore.openRecordStore("gfrec", true);
      // An empty store gets the current buffer, or a fresh zeroed one, as record 1; only this path
      // returns true.
      if (store.getNumRecords() <= 0) {
        if (data == null) {
          data = new byte[3732];
        }
        store.addRecord(data, 0, 3732);
        created = true;
      }
      else if (load) {
        data = store.getRecord(1);
      }
      else {
        store.setRecord(1, data, 0, 3732);
      }
      store.closeRecordStore();
    }
    catch (Throwable e) {
      try {
        store.closeRecordStore();
      }
      catch (Throwable ex) {
      }
      // A failed load falls back to new-game data.
      if (load) {
        GameData.initNewGame();
      }
    }
    return created;
  }

  public static byte[] data;
}
