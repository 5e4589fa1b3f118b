/*
 * Drives a cursor over a menu grid described by tables, with the tables and the cursor held in
 * static fields and so shared by every instance. loadMenu reads the nodes, cells and flags tables
 * from one resource. advance then asks readAction for a move on each tick, applies it through
 * moveCursor and returns the shared state, which open sets to 2. Rows link downward through flags
 * and back upward through a parent link packed into nodes[row][5], and sideways moves skip cells
 * that carry bit 30 or bit 31. The hooks here do nothing or allow every move.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GridMenu implements Tickable {
    private static boolean wrapAround = true;
    public int pendingMove;
    public static int cursorRow;
    public static int cursorCol;
    public static int state;
    /**
     * Set from cells.length in loadMenu; it bounds the row that a cell may lead to.
     */
    private static int rowCount;
    public static int[][] cells;
    public static int[][] nodes;
    public static int[][] flags;


    public int onOpen() {
        return 0;
    }

    protected int readAction() {
        return 0;
    }

    protected boolean isMovable(int row, int col, int cell) {
        return true;
    }

    protected boolean isAllowed(int fromRow, int toRow) {
        return true;
    }

    public void onTick(long dt) {}

    public final void open() {
        GridMenu.state = 2;
        this.onOpen();
    }

    public void onReset() {}

    public final void refresh() {
        this.onReset();
    }

    public final int advance(int dt) {
        this.pendingMove = this.readAction();
        if(this.pendingMove != 0) {
            this.moveCursor(this.pendingMove, GridMenu.cursorRow, GridMenu.cursorCol);
        }

        this.onTick(dt);
        return GridMenu.state;
    }

    /**
     * Counts the cells in a row without bit 30 set; a null row counts as zero.
     */
    private static int countFree(int row) {
        int free = 0;

        for(int col = 0; GridMenu.cells[row] != null && col < GridMenu.cells[row].length; ++col) {
            if((GridMenu.cells[row][col] & 1073741824) == 0) {
                ++free;
            }
        }

        return free;
    }

    public void onHide() {}

    public void onShow() {}

    public void draw(Graphics g) {}

    public final void moveCursor(int action, int row, int col) {
        switch(action) {
            case 1: {
                // Back to the parent row stored in nodes[row][5]
                int parentRow = GridMenu.nodes[row][5] & '\uffff';
                int parentCol = GridMenu.nodes[row][5] >> 16;
                // A parent that lacks flag bit 1 and has at most one free cell, or that has flag
                // bit 2, is passed through by recursing to its own parent. For example, if row 3
                // has bit 2, going back from its child lands on row 3's parent.
                if((GridMenu.nodes[parentRow][4] & 1) == 0 && countFree(parentRow) <= 1 || (GridMenu.nodes[parentRow][4] & 2) != 0) {
                    this.moveCursor(1, parentRow, parentCol);
                    break;
                }

                // cursorRow has not changed yet, even after skipped parents, so isAllowed compares
                // the starting row with the final one.
                if(this.isAllowed(GridMenu.cursorRow, parentRow)) {
                    GridMenu.cursorRow = parentRow;
                    GridMenu.cursorCol = parentCol;
                }
                break;
            }
            case 2:
                // Entering a child needs the cell to be free of bit 31, the hook's consent, and a
                // flags entry that names a row inside 0..rowCount-1.
                if((GridMenu.cells[row][col] & 0x80000000) == 0 && this.isMovable(row, col, GridMenu.cells[row][col]) && GridMenu.flags[row][col] >= 0 && GridMenu.flags[row][col] < GridMenu.rowCount) {
                    GridMenu.cursorRow = GridMenu.flags[row][col];
                    // Rows 38 to 40 and 49 to 60 are entered as row 41 instead.
                    if(GridMenu.cursorRow >= 38 && GridMenu.cursorRow <= 40 || GridMenu.cursorRow >= 49 && GridMenu.cursorRow <= 60) {
                        GridMenu.cursorRow = 41;
                    }

                    GridMenu.cursorCol = GridMenu.nodes[GridMenu.cursorRow][2];
                    // The target records where it was entered from as row | col << 16, which case
                    // 1 and parentRow read back; row 0 always gets 61.
                    if(GridMenu.cursorRow == 0) {
                        GridMenu.nodes[0][5] = 61;
                    } else {
                        GridMenu.nodes[GridMenu.cursorRow][5] = row | col << 16;
                    }

                    // This check uses the row named in flags, before any redirect to 41, while the
                    // recursive descent starts from the redirected cursor.
                    int targetRow = GridMenu.flags[row][col];
                    // A target with no bit 1 and exactly one free cell, or with bit 2, is
                    // descended through at once.
                    if((GridMenu.nodes[targetRow][4] & 1) == 0 && countFree(targetRow) == 1 || (GridMenu.nodes[targetRow][4] & 2) != 0) {
                        this.moveCursor(2, GridMenu.cursorRow, GridMenu.cursorCol);
                    }
                }
                break;
            case 3:
                // The row width comes from cursorRow, not from the row argument; with wrapAround
                // off the cursor stays at the edge.
                if(col == GridMenu.cells[GridMenu.cursorRow].length - 1) {
                    if(!wrapAround) {
                        break;
                    }

                    col = 0;
                } else {
                    ++col;
                }

                this.setCursorIfFree(3, col);
                break;
            case 4:
                if(col == 0) {
                    if(!wrapAround) {
                        break;
                    }

                    col = (char) (GridMenu.cells[GridMenu.cursorRow].length - 1);
                } else {
                    --col;
                }

                this.setCursorIfFree(4, col);
                break;
            default:
                break;
        }

    }

    private final void setCursorIfFree(int action, int col) {
        // A blocked column makes moveCursor step again in the same direction from that column, so
        // runs of blocked cells are jumped over.
        if((GridMenu.cells[GridMenu.cursorRow][col] & 1073741824) == 0 && (GridMenu.cells[GridMenu.cursorRow][col] & 0x80000000) == 0) {
            GridMenu.cursorCol = col;
        } else {
            this.moveCursor(action, GridMenu.cursorRow, col);
        }
    }

    public static void loadMenu(String path) {
        try {
            // The three tables must appear in the stream in this order. On an IOException, tables
            // read before the failure are kept and rowCount is not updated.
            InputStream stream = Input.openResource(path);
            GridMenu.nodes = Screen.readTable(stream);
            GridMenu.cells = Screen.readTable(stream);
            GridMenu.flags = Screen.readTable(stream);
            stream.close();
            GridMenu.rowCount = GridMenu.cells.length;
        } catch (IOException e) {
        }
    }

    public static int parentRow(int row) {
        // Only the low 16 bits hold the row; the column sits above them.
        return GridMenu.nodes[row][5] & '\uffff';
    }

    public static void unload() {
        // The fields are cleared afterwards, so loadMenu must run again before the menu is used.
        Screen.freeTable(GridMenu.cells);
        Screen.freeTable(GridMenu.nodes);
        Screen.freeTable(GridMenu.flags);
        GridMenu.cells = null;
        GridMenu.nodes = null;
        GridMenu.flags = null;
    }
}
