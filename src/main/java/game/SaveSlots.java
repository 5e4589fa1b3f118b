package game;

public final class SaveSlots {
   public static int[] slotIds;
   public static String[] slotLabels;
   public static int[] slotValues;
   public static TextEditor slotEditor;

   public static void initSlots() {
      slotIds = new int[5];
      slotLabels = new String[5];
      slotValues = new int[5];

      for(int i = 0; i < 5; ++i) {
         slotIds[i] = -1;
         slotLabels[i] = "Empty";
         slotValues[i] = 0;
      }

   }
}
