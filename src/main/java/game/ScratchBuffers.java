/*
 * Shares one three-int array, a constant field seen by every implementing class.
 */
package game;

public interface ScratchBuffers {
   int[] scratch = new int[3];
}
