/*
 * Holds five parallel slot entries (rank, label, value) and a shared text editor; initSlots resets
 * each to rank -1, "Empty" and 0.
 */
package game;

public final class SaveSlots {
   public static int[] slotRanks;
   public static String[] slotLabels;
   public static int[] slotValues;
   public static TextEditor slotEditor;

   public static void initSlots() {
      slotRanks = new int[5];
      slotLabels = new String[5];
      slotValues = new int[5];

      for(int i = 0; i < 5; ++i) {
         slotRanks[i] = -1;
         slotLabels[i] = "Empty";
         slotValues[i] = 0;
      }

   }
}
