/*
 * Drives the title screen and the nested menu screens as a grid of rows and columns held in the
 * inherited cells, flags and nodes tables; each row is a screen and cursorRow is the one shown.
 * onOpen loads the menu data and marks hidden entries, and readAction turns input into return
 * codes or row changes. isAllowed and isMovable defer each move: a first call while idle starts a
 * slide-out and refuses, then onTick performs the move and sets up a slide-in that draw eases back
 * to rest. Rows that show scrolling text share static state across startScroll, updateScroll and
 * drawScroll.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends GridMenu {
   public static AnimatedSprite spriteSheet;
   private static AnimatedSprite titleSheet;
   private int panelWidth;
   private int panelHeight;
   private int panelY;
   private int selectedSlot;
   private int timer;
   private int textY;
   /**
    * Starts far off-screen; draw eases any value outside -5 to 2 toward zero while timer is
    * between 500 and 3000.
    */
   private int slideOffset = 1000;
   private boolean needsLayout = false;
   private boolean transitioning = false;
   /**
    * 1 when isAllowed started the slide, 2 when isMovable did; onTick passes it to moveCursor once
    * the panel has left the screen.
    */
   private int transitionDir = 0;
   private int shakeAmount = 0;
   private boolean shaking = false;
   /**
    * Set when a slide that began with a shake finishes; draw then shows a message box in place of
    * the panel and sets state to 3 once the panel has settled.
    */
   private boolean pendingAction = false;
   /**
    * Ranking index chosen on a ranking row as cursorRow minus 23, used to show and submit that
    * best score.
    */
   private int selectedIndex = 0;
   /**
    * Frame of spriteSheet used for the cursor markers, stepped after each finished slide and
    * cycling from 21 to 25.
    */
   private int cursorFrame = 21;
   private static final int scale = 512 * Screen.width / 240;
   private static int colorLight = 16777215;
   private static int colorDark = 8239354;
   private static int colorMid = 6615657;
   // scroll positions are fixed-point values with 10 fractional bits
   private static int scrollPos;
   /**
    * End of the scroll in the same fixed point: wrapped line count times line height.
    */
   private static int scrollLimit;
   /**
    * Top and height of the on-screen clip the scroll text is drawn into.
    */
   private static int viewY;
   private static int viewHeight;
   private static String scrollText;
   /**
    * Toggled by input bit 32; while set the text stops drifting but can still be pushed by the
    * held key.
    */
   private static boolean scrollPaused;
   public static boolean scrollMoved = false;

   /**
    * Advances the animation clock and the slide and shake state each frame. Both growth steps
    * multiply by 1600/1024, about 1.56, so a slide started at -4 goes -6, -9, -14, -21 and so on
    * until it passes the screen width, which is when the deferred move is carried out.
    */
   public final void onTick(long dt) {
      this.timer = (int)(this.timer + dt);
      if (this.shaking) {
         this.shakeAmount = this.shakeAmount * 1600 >> 10;
      }

      if (this.transitioning) {
         // Pinned outside the 500 to 3000 window so draw does not ease the offset back while it
         // slides out.
         this.timer = 4000;
         this.slideOffset = this.slideOffset * 1600 >> 10;
         if (this.slideOffset < -Screen.width || this.slideOffset > Screen.width) {
            this.pendingMove = this.transitionDir;
            // transitioning is still true during this call and is cleared only after it, so any
            // isMovable or isAllowed check made inside takes the branch that lets the move
            // through.
            this.moveCursor(this.pendingMove, cursorRow, cursorCol);
            this.transitioning = false;
            if (this.shaking) {
               this.pendingAction = true;
            }

            ++this.cursorFrame;
            if (this.cursorFrame > 25) {
               this.cursorFrame = 21;
            }
         }
      }

      // After the move the panel re-enters from the side opposite the one it left: an offset that
      // ran off to the left (negative) restarts at +Screen.width. Setting timer to 1000 puts it
      // inside the window where draw eases the offset to zero.
      if (this.pendingMove != 0 && !this.transitioning) {
         if (this.pendingMove == 2) {
            this.timer = 1000;
            if (this.slideOffset < 0) {
               this.slideOffset = Screen.width;
            } else {
               this.slideOffset = -Screen.width;
            }
         } else if (this.pendingMove == 1) {
            this.timer = 1000;
            if (this.slideOffset < 0) {
               this.slideOffset = Screen.width;
            } else {
               this.slideOffset = -Screen.width;
            }
         }
      }

   }

   /**
    * Prepares the menu each time it opens; menu data and the starting row are set up only while
    * nodes is null, so a reopen keeps the loaded tables and cursor. Always returns 0.
    */
   public final int onOpen() {
      this.pendingAction = false;
      this.shaking = false;
      if (titleSheet == null) {
         titleSheet = GraphicsUtil.createSprite("TITS");
      }

      if (nodes == null) {
         loadMenu("/main.mnu");
         SoundManager.queue(1, true);
         // The first row is 15 when the score was not ranked, otherwise the ranking row for the
         // level (23 + levelIndex) or play mode (33 + playMode - 1); row 63 is the title screen,
         // used when networking is off.
         if (GameData.netEnabled) {
            if (!GameData.scoreRanked) {
               cursorRow = 15;
            } else if (MiniGame.playMode == 0) {
               cursorRow = 23 + GameData.levelIndex;
            } else {
               cursorRow = 33 + MiniGame.playMode - 1;
            }
         } else {
            cursorRow = 63;
            this.timer = 0;
         }

         cursorCol = 0;
         GameData.loadData();
         // With sound enabled every cell of rows 4 and 17 is shifted up by one string id, and the
         // title ids of rows 5 to 9 and 18 to 22 are rewritten.
         if (GameData.soundEnabled) {
            for(int col = 0; col < cells[4].length; ++col) {
               ++cells[4][col];
            }

            nodes[6][0] = 76;
            nodes[5][0] = 84;
            nodes[7][0] = 25;
            nodes[8][0] = 29;
            nodes[9][0] = 39;

            for(int col = 0; col < cells[17].length; ++col) {
               ++cells[17][col];
            }

            nodes[18][0] = 84;
            nodes[19][0] = 76;
            nodes[20][0] = 25;
            nodes[21][0] = 29;
            nodes[22][0] = 39;
         }
      }

      if (spriteSheet == null) {
         spriteSheet = GraphicsUtil.createSprite("IGMN");
      }

      // Sized from part 11 of the menu sheet, so the sheet has to be loaded just above.
      SceneView.meterBoxSize = spriteSheet.partHeight[11] << 1;
      this.needsLayout = true;
      // Row 10 shows the current settings; the two toggles use ids 79/78 and 82/81, the same pairs
      // isMovable flips between.
      cells[10][0] = GameData.musicOn ? 79 : 78;
      cells[10][1] = GameData.vibrationOn ? 82 : 81;
      // The stored control mode is copied into its entry before the global is reset to 21, and the
      // entry then gets bit 30, which layoutPanel and drawEntries treat as hidden.
      cells[10][2] = GameData.controlMode;
      GameData.controlMode = 21;
      cells[10][2] |= 1073741824;
      if (!GameData.vibrateEnabled) {
         flags[0][2] = 16;
      }

      boolean[] enabled = MiniGame.enabledSlots;

      // Rows 5 to 9 each offer two of the ten enabledSlots flags; entry i of row 4 is hidden only
      // when both slots 2i and 2i+1 are off.
      for(int i = 0; i < 5; ++i) {
         if (!enabled[i << 1] && !enabled[(i << 1) + 1]) {
            cells[4][i] |= 1073741824;
         }
      }

      // Row i, column j maps to slot (i - 5) * 2 + j, e.g. row 7 column 1 is slot 5, and is hidden
      // when that slot is off.
      for(int i = 5; i < 10; ++i) {
         for(int j = 0; j < 2; ++j) {
            if (!enabled[(i - 5) * 2 + j]) {
               cells[i][j] |= 1073741824;
            }
         }
      }

      // Row 2 is rebuilt as four fresh entries before resetMenuFlags fills them.
      cells[2] = new int[4];
      flags[2] = new int[4];
      resetMenuFlags();
      return 0;
   }

   /**
    * Reads input for the current row each frame. Returns 0 while a slide runs or when nothing
    * applies, otherwise a code from 1 to 4 chosen by which input bit was pressed; rows that change
    * screen on their own set cursorRow directly and return 0.
    */
   public final int readAction() {
      if (this.transitioning) {
         return 0;
      } else {
         if (cursorRow == 63) {
            // Any input in the low 20 bits (mask 2^20 - 1) leaves the title screen for row 0 and
            // restarts the clock.
            if (Input.isPressed(1048575)) {
               cursorRow = 0;
               this.timer = 0;
               cursorCol = 0;
            }
         } else {
            // Row 2 lists the four player slots; the slot under the cursor is remembered for the
            // name editor and for deletion.
            if (cursorRow == 2) {
               this.selectedSlot = cursorCol;
               if (GameData.playerNames[cursorCol].length() > 0) {
                  StatusIcons.setIconValues(2, 4);
               } else {
                  StatusIcons.setIconValues(-1, 4);
               }

               if (Input.isPressed(1)) {
                  return 4;
               }

               if (Input.isPressed(4)) {
                  return 3;
               }

               if (Input.isPressed(128)) {
                  return 1;
               }

               // Bit 32 on a named slot sets that entry's flag to 35 before returning 2.
               if (Input.isPressed(32) && GameData.playerNames[cursorCol].length() > 0) {
                  flags[cursorRow][cursorCol] = 35;
                  return 2;
               }

               // An empty slot opens the name editor (flag 36) with cleared text; a named slot
               // becomes the pending name and sets bit value 2 in nodes[2][4], which isMovable
               // clears again if that name is deleted.
               if (Input.isPressed(16)) {
                  if (GameData.playerNames[cursorCol].length() == 0) {
                     flags[cursorRow][cursorCol] = 36;
                     if (SaveSlots.slotEditor == null) {
                        SaveSlots.slotEditor = new TextEditor("");
                     } else {
                        SaveSlots.slotEditor.setText("");
                     }

                     Input.consume(1048575);
                  } else {
                     flags[cursorRow][cursorCol] = 1;
                     GameData.pendingName = GameData.playerNames[cursorCol];
                     nodes[2][4] |= 2;
                     if (parentRow(cursorRow) == 10) {
                        return 1;
                     }
                  }

                  return 2;
               }
            } else if (cursorRow == 36) {
               if (Input.isPressed(128)) {
                  return 1;
               }

               SaveSlots.slotEditor.tick(System.currentTimeMillis());
               if (Input.keyCode != 0) {
                  if (Math.abs(Input.keyCode) == 8) {
                     SaveSlots.slotEditor.backspace();
                  } else if (Math.abs(Input.keyCode) == 127) {
                     SaveSlots.slotEditor.backspace();
                  } else {
                     SaveSlots.slotEditor.insert(0, 7);
                  }

                  // Clearing keyCode and keyHold keeps the same key from being handled again on
                  // the next frame.
                  Input.keyCode = 0;
                  Input.keyHold = 0;
               } else {
                  for(int shift = 8; shift <= 17; ++shift) {
                     int bit;
                     if (Input.isPressed(bit = 1 << shift)) {
                        // Input bit 12 also consumes bit value 8, so the backspace check below
                        // does not also fire for it.
                        if (bit == 4096) {
                           Input.consume(8);
                        }

                        SaveSlots.slotEditor.insert(bit, 7);
                     }
                  }

                  if (Input.isPressed(8)) {
                     SaveSlots.slotEditor.backspace();
                  }
               }

               // Confirming a non-empty name stores it in the remembered slot, saves, and returns
               // to row 0 or 1 depending on row 2's parent.
               if (Input.isPressed(32) && SaveSlots.slotEditor.getText().length() > 0) {
                  GameData.pendingName = SaveSlots.slotEditor.getText();
                  GameData.playerNames[this.selectedSlot] = GameData.pendingName;
                  this.needsLayout = true;
                  GameData.saveData(true);
                  if (parentRow(2) == 10) {
                     cursorRow = 0;
                  } else {
                     cursorRow = 1;
                  }
               }
            } else {
               if (cursorRow == 15) {
                  // Bits 16 and 32 (mask 48) both confirm and move on to the ranking row for the
                  // played level or mode, e.g. playMode 2 gives row 34.
                  if (Input.isPressed(48)) {
                     this.needsLayout = true;
                     if (MiniGame.playMode == 0) {
                        cursorRow = 23 + GameData.levelIndex;
                     } else {
                        cursorRow = 33 + MiniGame.playMode - 1;
                     }
                  }

                  return 0;
               }

               // Rows 23-34 and 49-60 are ranking screens; rows 13, 14, 38, 39 and 42 show
               // scrolling text and return 1 once updateScroll says to leave.
               if ((cursorRow < 23 || cursorRow > 34) && (cursorRow < 49 || cursorRow > 60)) {
                  if (cursorRow == 13 || cursorRow == 14 || cursorRow == 38 || cursorRow == 39 || cursorRow == 42) {
                     if (this.updateScroll()) {
                        return 1;
                     }

                     return 0;
                  }

                  // While the title shakes, the ordinary keys are ignored until the slide
                  // completes.
                  if (!this.shaking) {
                     if (Input.isPressed(128)) {
                        return 1;
                     }

                     if (Input.isPressed(48)) {
                        resetMenuFlags();
                        return 2;
                     }

                     if (Input.isPressed(1)) {
                        return 4;
                     }

                     if (Input.isPressed(4)) {
                        return 3;
                     }
                  }
               } else {
                  // With networking still flagged, confirming a ranking remembers its index and
                  // goes to row 40 when a user id is set and that score is positive, otherwise to
                  // row 0.
                  if (GameData.netEnabled) {
                     if (Input.isPressed(48)) {
                        this.selectedIndex = cursorRow - 23;
                        GameData.netEnabled = false;
                        if (GameData.userId.compareTo("-1") != 0 && GameData.bestScores[this.selectedIndex] > 0) {
                           cursorRow = 40;
                        } else {
                           cursorRow = 0;
                        }

                        this.needsLayout = true;
                     }

                     return 0;
                  }

                  // Toggles between the two ranking lists and reloads; the list id is the level
                  // plus 12 or 24, e.g. level 3 loads 27 when showingNearList turns true and 15
                  // when it turns false.
                  if (cursorRow >= 49 && cursorRow <= 60 && Input.isPressed(48)) {
                     GameData.showingNearList = !GameData.showingNearList;
                     GameData.loadRankings(GameData.currentLevel + 12 * (1 + (GameData.showingNearList ? 1 : 0)));
                  }

                  if (Input.isPressed(128)) {
                     return 1;
                  }
               }
            }
         }

         return 0;
      }
   }

   /**
    * While idle, the first call starts a slide-out (direction 2, offset -4) and refuses; an entry
    * whose flag exceeds 62 also starts the title shake. Called during a slide, it applies the
    * entry: cell ids 21-23, 42-47, 78/79 and 81/82 change settings, then the entry's flag picks
    * the screen action. Refuses outright while the network is busy.
    */
   protected final boolean isMovable(int row, int col, int cell) {
      if (GameData.netBusy) {
         return false;
      } else {
         int target;
         if (!this.transitioning) {
            this.transitionDir = 2;
            this.transitioning = true;
            this.slideOffset = -4;
            target = 0;
            if (col < flags[row].length) {
               target = flags[row][col];
            }

            if (target > 62) {
               this.shaking = true;
               this.shakeAmount = 4;
            }

            return false;
         } else {
            switch(cell) {
            case 21:
            case 22:
            case 23:
               // Cycles 21, 22, 23, 21: for 23, (23 - 21 + 1) % 3 + 21 = 21.
               GameData.controlMode = (byte)((GameData.controlMode - 21 + 1) % 3 + 21);
               cells[cursorRow][cursorCol] = GameData.controlMode;
               GameData.saveData(true);
               break;
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
               Localizer.loadLanguage(Localizer.mapCode(cell));
               GameData.saveData(true);
               moveCursor(1, cursorRow, cursorCol);
               break;
            case 78:
            case 79:
               GameData.musicOn = !GameData.musicOn;
               cells[cursorRow][cursorCol] = GameData.musicOn ? 79 : 78;
               if (GameData.musicOn) {
                  SoundManager.queue(1, true);
               } else {
                  SoundManager.stopClip(1);
               }

               GameData.saveData(true);
               break;
            case 81:
            case 82:
               GameData.vibrationOn = !GameData.vibrationOn;
               cells[cursorRow][cursorCol] = GameData.vibrationOn ? 82 : 81;
               if (GameData.vibrationOn) {
                  Input.vibrate(500);
               }

               GameData.saveData(true);
            }

            target = 0;
            if (col < flags[row].length) {
               target = flags[row][col];
            }

            switch(target) {
            case 10:
               break;
            case 13:
            case 14:
               // Flag 13 shows a text built from string 0, the version and string 102; flag 14
               // shows string 119. The panel nearly fills the screen and the scroll view is the
               // panel minus the frame height at top and bottom.
               String label = target == 13 ? Localizer.getString(0) + " " + GameData.appVersion + Localizer.getString(102) : Localizer.getString(119);
               this.panelWidth = Screen.width - Screen.margin;
               this.panelHeight = Screen.height - 22;
               this.panelY = Screen.centerY - (this.panelHeight >> 1) - 5;
               MiniGame.setTextStyle(0);
               startScroll(label, this.panelY + spriteSheet.partHeight[1], this.panelHeight - (spriteSheet.partHeight[1] << 1));
               break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
               // Flags 23 to 32 sync records and load the ranking for level flag - 23; flags 33
               // and 34 load lists 10 and 11.
               SaveStore.syncRecords(true);
               GameData.loadRankings(target - 23);
               break;
            case 33:
               GameData.loadRankings(10);
               break;
            case 34:
               GameData.loadRankings(11);
               break;
            case 64:
               state = 0;
               break;
            case 66:
               MiniGame.playMode = 2;
               GameData.startSlot = 0;
               break;
            case 67:
               MiniGame.playMode = 1;
               GameData.startSlot = MiniGame.nextSlot(-1);
               break;
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
               // Flags 68 to 77 start play in slot flag - 68.
               GameData.startSlot = target - 68;
               MiniGame.playMode = 0;
               break;
            default:
               switch(target) {
               case 11:
                  this.updateEntryFlags();
                  break;
               case 38:
                  GameData.startNetRequest(this, target, 100, 0, -1);
                  break;
               case 39:
                  GameData.startNetRequest(this, target, 101, 0, -1);
                  break;
               case 40:
                  // From row 11 the submitted score is the first positive best score, index 0 if
                  // none; elsewhere it is the ranking chosen in readAction. The request id is 49
                  // plus the index, matching the ranking rows.
                  if (row == 11) {
                     int max = 0;

                     for(int idx = 0; idx < 12; ++idx) {
                        if (GameData.bestScores[idx] > 0) {
                           max = idx;
                           break;
                        }
                     }

                     GameData.startNetRequest(this, max + 49, 200, max, GameData.bestScores[max]);
                  } else {
                     GameData.startNetRequest(this, 49 + this.selectedIndex, 200, this.selectedIndex, GameData.bestScores[this.selectedIndex]);
                  }
                  break;
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
               case 58:
               case 59:
               case 60:
                  // Flags 49 to 60 request list 302 for ranking flag - 49.
                  GameData.startNetRequest(this, target, 302, target - 49, -1);
                  break;
               default:
                  break;
               }
               break;
            }

            // Row 35 moves the cursor with direction 1 after any choice; cell id 101 there deletes
            // the selected slot's name, first dropping it as pending name and clearing bit value 2
            // of nodes[2][4] if it was pending.
            if (cursorRow == 35) {
               if (cells[cursorRow][cursorCol] == 101) {
                  if (GameData.pendingName != null && GameData.pendingName.equals(GameData.playerNames[this.selectedSlot])) {
                     nodes[2][4] &= -3;
                     GameData.pendingName = null;
                  }

                  GameData.playerNames[this.selectedSlot] = "";
                  GameData.saveData(true);
               }

               this.moveCursor(1, cursorRow, cursorCol);
            }

            this.needsLayout = true;
            return true;
         }
      }
   }

   /**
    * Shows the outcome of a network request for the given row: rows 38, 39 and 42 start a
    * scrolling message in the upper part of the panel, and any other row is simply made current.
    */
   public final void showNetResult(int row) {
      this.updateEntryFlags();
      String text;
      switch(row) {
      case 38:
         this.needsLayout = true;
         text = GameData.regCode;
         // Codes of four or more characters are split in two with a space, the first half taking
         // the extra character: a seven-character code splits as 4 + 3.
         if (text.length() >= 4) {
            text = GameData.regCode.substring(0, (text.length() + 1) / 2) + " " + GameData.regCode.substring((text.length() + 1) / 2);
         }

         startScroll(Localizer.getString(126) + text, this.panelY + spriteSheet.partHeight[1], Screen.centerY - (spriteSheet.partHeight[1] << 1));
         cursorRow = row;
         break;
      case 39:
         this.needsLayout = true;
         startScroll(Localizer.getString(124), this.panelY + spriteSheet.partHeight[1], Screen.centerY - (spriteSheet.partHeight[1] << 1));
         cursorRow = row;
         break;
      case 42:
         this.needsLayout = true;
         startScroll(Localizer.getString(125), this.panelY + spriteSheet.partHeight[1], Screen.centerY - (spriteSheet.partHeight[1] << 1));
         cursorRow = row;
         break;
      default:
         cursorRow = row;
         this.needsLayout = true;
      }

   }

   /**
    * Row 0 entry 0 gets flag 1 with a pending name and 2 without; the four slot entries of row 2
    * get cell id 5 and flag 62 with a pending name, 1 without.
    */
   private static void resetMenuFlags() {
      flags[0][0] = GameData.pendingName == null ? 2 : 1;

      for(int idx = 0; idx < 4; ++idx) {
         cells[2][idx] = 5;
         flags[2][idx] = GameData.pendingName == null ? 1 : 62;
      }

   }

   /**
    * Rebuilds which entries of row 11 are visible: every entry after the first gets bit 30
    * (hidden), then a set user id reveals entries 1 and 5, plus 4 when any best score is positive;
    * without one, entry 2 is revealed if regCode is "-1" and entry 3 otherwise.
    */
   private static void updateEntryFlags() {
      for(int idx = 1; idx < cells[11].length; ++idx) {
         cells[11][idx] |= 1073741824;
      }

      if (GameData.userId.compareTo("-1") != 0) {
         // -1073741825 is ~(1 << 30), so this clears only the hidden bit.
         cells[11][1] &= -1073741825;
         cells[11][5] &= -1073741825;

         for(int idx = 0; idx < 12; ++idx) {
            if (GameData.bestScores[idx] > 0) {
               cells[11][4] &= -1073741825;
               break;
            }
         }
      } else {
         int idx = GameData.regCode.compareTo("-1") == 0 ? 2 : 3;
         cells[11][idx] &= -1073741825;
      }

      nodes[11][2] = 0;
   }

   /**
    * A move to a row above 62, or one asked for during a slide, goes through at once; any other
    * starts a slide-out to the right (offset +4, direction 1) and is refused, to be redone by
    * onTick.
    */
   protected final boolean isAllowed(int fromRow, int toRow) {
      if (toRow > 62 || this.transitioning) {
         this.needsLayout = true;
         // Leaving a scrolling row drops its text.
         if (fromRow == 13 || fromRow == 14 || fromRow == 38 || fromRow == 39 || fromRow == 42) {
            scrollText = null;
         }

         if (toRow == 37) {
            this.updateEntryFlags();
         }

         return true;
      } else {
         this.transitioning = true;
         this.slideOffset = 4;
         this.transitionDir = 1;
         return false;
      }
   }

   /**
    * Stops the menu music, clip 1, when the menu is hidden.
    */
   public final void onHide() {
      SoundManager.stopClip(1);
   }

   /**
    * Loads clip 1 if needed and plays it only when music is on.
    */
   public final void onShow() {
      if (!SoundManager.isLoaded(1)) {
         SoundManager.loadClip(1, 0, 0);
      }

      if (GameData.musicOn) {
         SoundManager.queue(1, true);
      }

   }

   /**
    * Fills the middle with the light color and shades bars of borderSize + 16 at top and bottom,
    * from the mid color into light and from light into dark.
    */
   public static void drawBackground() {
      int barH = Screen.borderSize + 16;
      Input.graphics.setColor(colorLight);
      Input.graphics.fillRect(0, barH, Screen.width, Screen.height - (barH << 1));
      GraphicsUtil.fillGradient(true, 0, 0, Screen.width, barH, colorMid, colorLight, 1);
      GraphicsUtil.fillGradient(true, 0, Screen.height - barH, Screen.width, barH, colorLight, colorDark, 1);
   }

   /**
    * Draws only an underline of the text's width, centered on the screen; the text itself is drawn
    * by the caller.
    */
   public static void drawCenteredLabel(Graphics graphics, String text, int y) {
      GraphicsUtil.resetClip();
      graphics.setColor(9714944);
      int labelW = Painter.textWidth(text);
      graphics.drawLine(Screen.centerX - (labelW >> 1), y, Screen.centerX + (labelW >> 1), y);
   }

   /**
    * Renders the whole screen. The title is drawn first, raised by the shake amount; row 63 then
    * repaints the background and shows the still title with a blinking prompt, scrolling rows draw
    * a full panel with the scroll text, and other rows draw the panel shifted by slideOffset with
    * its label and the row's content.
    */
   public final void draw(Graphics graphics) {
      graphics.setClip(0, 0, Screen.width, Screen.height);
      drawBackground();
      titleSheet.draw(Screen.centerX, Screen.centerY - this.shakeAmount, 1, titleSheet.setTick(1, this.timer));
      if (cursorRow == 63) {
         GraphicsUtil.resetClip();
         drawBackground();
         titleSheet.draw(Screen.centerX, Screen.centerY, 0, titleSheet.setTick(0, this.timer));
         // The prompt shows for 127 of every 256 frame ticks, when the low byte is 129 to 255.
         if ((Input.frameTick & 255) > 128) {
            MiniGame.setTextStyle(0);
            Painter.drawText(Localizer.getString(90), Screen.centerX, Screen.height - (Painter.lineHeight << 1), 1);
         }

      } else if (cursorRow != 13 && cursorRow != 14 && cursorRow != 38 && cursorRow != 39 && cursorRow != 42) {
         String label = null;
         if (nodes[cursorRow][0] != 0) {
            if (nodes[cursorRow][0] == 94) {
               // Label id 94 is followed by the selected best score.
               label = Localizer.getString(nodes[cursorRow][0]) + ": " + GameData.bestScores[this.selectedIndex];
            } else {
               label = Localizer.getString(nodes[cursorRow][0]);
            }
         }

         if (this.needsLayout) {
            this.layoutPanel();
         }

         // Within the 500 to 3000 timer window the offset shrinks by 800/1024 each frame, e.g.
         // 240, 187, 146, 114, and snaps to 0 once it lies between -5 and 2; if a shake-started
         // action is pending, state becomes 3 at that point.
         if (this.timer > 500 && this.timer < 3000) {
            this.slideOffset = this.slideOffset * 800 >> 10;
            if (this.slideOffset < 2 && this.slideOffset > -5) {
               this.slideOffset = 0;
               if (this.pendingAction) {
                  state = 3;
               }
            }
         }

         // Everything drawn below is shifted by slideOffset, and the shift is undone at the end.
         graphics.translate(this.slideOffset, 0);
         if (!this.pendingAction) {
            Input.graphics.clipRect(0, 0, Screen.width, Screen.height);
            GraphicsUtil.drawFramedBox(Screen.centerX - (this.panelWidth >> 1), this.panelY, this.panelWidth, this.panelHeight, spriteSheet, 1, 16742680, 16751675);
            if (label != null) {
               MiniGame.setTextStyle(0);
               Painter.drawText(label, Screen.centerX, this.textY, 1);
               drawCenteredLabel(graphics, label, this.textY + Painter.lineHeight);
            }

            if (cursorRow == 15) {
               Painter.drawTextBlock(Localizer.getString(99), Screen.centerX - (this.panelWidth >> 1) + 20, this.panelY, this.panelWidth - 40, this.panelHeight, 0, 5);
               StatusIcons.drawPair(graphics, 5, -1);
            } else if (nodes[cursorRow][3] == 1) {
               this.drawSlotList(graphics);
            } else if (nodes[cursorRow][3] == 2) {
               this.drawNumberedSlotList(graphics);
            } else if (cursorRow == 36) {
               MiniGame.setTextStyle(0);
               Painter.drawText(SaveSlots.slotEditor.getText() + "_", Screen.centerX, this.textY + Painter.spacing[0], 1);
               Painter.drawText(18, Screen.centerX, this.textY + Painter.spacing[0] + Painter.spacing[0], 1);
               StatusIcons.drawPair(graphics, 5, 4);
            } else {
               this.drawEntries(graphics);
            }
         } else {
            // With an action pending, only a small box sized to string 88 plus 16 by 8 pixels of
            // padding is shown.
            int boxW = Painter.textWidth(Localizer.getString(88)) + 16;
            int boxH = Painter.lineHeight + 8;
            GraphicsUtil.drawFramedBox(Screen.centerX - (boxW >> 1), Screen.centerY - (boxH >> 1) - (spriteSheet.partHeight[45] >> 1), boxW, boxH, spriteSheet, 1, 16742680, 16751675);
            Painter.drawText(88, Screen.centerX, Screen.centerY - (spriteSheet.partHeight[45] >> 1), 5);
         }

         graphics.translate(-this.slideOffset, 0);
      } else {
         if (this.needsLayout) {
            this.layoutPanel();
         }

         Input.graphics.clipRect(0, 0, Screen.width, Screen.height);
         GraphicsUtil.drawFramedBox(Screen.centerX - (this.panelWidth >> 1), this.panelY, Screen.width - Screen.margin, this.panelHeight, spriteSheet, 1, 16742680, 16751675);
         drawScroll(graphics, 4);
      }
   }

   /**
    * Height starts at one spacing, adds one per visible entry among the first six and half a
    * spacing, then extra lines for row 36 (2), row 15 (3) and list rows (5); e.g. spacing 20 with
    * three visible entries gives 20 + 60 + 10 = 90 before the frame of twice part 1's height is
    * added. Scrolling rows use the screen height minus 22 instead.
    */
   private void layoutPanel() {
      int height = Painter.spacing[0];
      MiniGame.setTextStyle(0);

      for(int idx = 0; idx < cells[cursorRow].length && idx < 6; ++idx) {
         if ((cells[cursorRow][idx] & 1073741824) == 0) {
            height += Painter.spacing[0];
         }
      }

      int contentHeight = height + (Painter.spacing[0] >> 1);
      if (cursorRow == 36) {
         contentHeight += Painter.spacing[0] << 1;
      }

      if (cursorRow == 15) {
         contentHeight += Painter.spacing[0] * 3;
      }

      if (nodes[cursorRow][3] == 1 || nodes[cursorRow][3] == 2) {
         contentHeight += Painter.spacing[0] * 5;
      }

      this.panelWidth = Screen.width - Screen.margin;
      if (cursorRow != 14 && cursorRow != 13 && cursorRow != 38 && cursorRow != 39 && cursorRow != 42) {
         this.panelHeight = contentHeight + (spriteSheet.partHeight[1] << 1);
      } else {
         this.panelHeight = Screen.height - 22;
      }

      this.panelY = Screen.centerY - (this.panelHeight >> 1) - 5;
      // Addition binds before the shift, so the text starts half of (frame height + spacing) below
      // the panel top.
      this.textY = this.panelY + (spriteSheet.partHeight[1] + Painter.spacing[0] >> 1);
      this.needsLayout = false;
   }

   /**
    * Draws each slot label at the left and its value right-aligned, one line apart.
    */
   private void drawSlotList(Graphics graphics) {
      int rowY = this.textY + Painter.spacing[0];
      MiniGame.setTextStyle(0);
      GraphicsUtil.resetClip();

      for(int idx = 0; idx < SaveSlots.slotLabels.length; ++idx) {
         Painter.drawText(SaveSlots.slotLabels[idx], Screen.margin + Painter.indent, rowY, 0);
         Painter.drawText(String.valueOf(SaveSlots.slotValues[idx]), Screen.width - Screen.margin, rowY, 2);
         rowY += Painter.lineHeight;
      }

      StatusIcons.drawPair(graphics, GameData.netEnabled ? 5 : -1, GameData.netEnabled ? -1 : 4);
   }

   /**
    * Like drawSlotList but centers labels and prefixes a rank only when it is positive, so the -1
    * set by initSlots shows none.
    */
   private void drawNumberedSlotList(Graphics graphics) {
      int rowY = this.textY + Painter.spacing[0];
      MiniGame.setTextStyle(0);
      GraphicsUtil.resetClip();

      for(int idx = 0; idx < SaveSlots.slotLabels.length; ++idx) {
         if (SaveSlots.slotRanks[idx] > 0) {
            Painter.drawText(SaveSlots.slotRanks[idx] + ".", Screen.margin, rowY, 0);
         }

         Painter.drawText(SaveSlots.slotLabels[idx], Screen.centerX, rowY, 1);
         Painter.drawText(String.valueOf(SaveSlots.slotValues[idx]), Screen.width - Screen.margin, rowY, 2);
         rowY += Painter.lineHeight;
      }

      StatusIcons.drawPair(graphics, GameData.netEnabled ? 5 : 6, 4);
   }

   /**
    * Lists the visible entries of the current row; the string id is the low 16 bits of each cell,
    * except that named player slots in row 2 show the name.
    */
   private void drawEntries(Graphics graphics) {
      MiniGame.setTextStyle(0);
      int rowY = this.textY + Painter.lineHeight;
      MiniGame.setTextStyle(0);

      for(int idx = 0; idx < cells[cursorRow].length; ++idx) {
         if ((cells[cursorRow][idx] & 1073741824) == 0) {
            String entry;
            if (cursorRow == 2 && GameData.playerNames[idx].length() > 0) {
               entry = GameData.playerNames[idx];
            } else {
               entry = Localizer.getString(cells[cursorRow][idx] & '\uffff');
            }

            int textW = Painter.textWidth(entry) + (spriteSheet.partWidth[1] >> 1);
            int lineY;
            if (cursorCol == idx) {
               GraphicsUtil.resetClip();
               // The two cursor markers sit half the text width plus half the marker width and an
               // indent from the center, wobbling with the sine of the frame tick scaled down by
               // 256.
               lineY = (textW >> 1) + (spriteSheet.partWidth[this.cursorFrame] >> 1) + Painter.indent + (MathUtil.sin(Input.frameTick) >> 8);
               spriteSheet.onAnimate(Screen.centerX - lineY, rowY + (Painter.spacing[0] >> 1), this.cursorFrame);
               spriteSheet.onAnimate(Screen.centerX + lineY, rowY + (Painter.spacing[0] >> 1), this.cursorFrame);
            }

            lineY = textW - (spriteSheet.partWidth[1] >> 1);
            Painter.drawText(entry, Screen.centerX, rowY, 1);
            GraphicsUtil.resetClip();
            Input.graphics.setColor(15950849);
            // Bit 31 of a cell marks an entry drawn with stripes across its text width.
            if ((cells[cursorRow][idx] & Integer.MIN_VALUE) != 0) {
               GraphicsUtil.drawDiagonalStripes(Screen.centerX - lineY / 2, rowY, lineY, Painter.lineHeight);
            }

            rowY += Painter.lineHeight;
         }
      }

      // Icons are drawn only once the panel has come to rest.
      if (slideOffset == 0) {
         if (cursorRow == 2) {
            StatusIcons.draw(graphics);
         } else {
            StatusIcons.drawPair(graphics, 5, 4);
         }

      }
   }

   /**
    * Stops sound when music is on, drops the title sheet and unloads the menu data; spriteSheet is
    * kept.
    */
   public final void release() {
      if (GameData.musicOn) {
         SoundManager.stopAll();
      }

      titleSheet = null;
      unload();
      System.gc();
   }

   /**
    * Starts one view height below the top, so the text rises into view from the bottom; the limit
    * is the wrapped height, e.g. 10 lines of 12 pixels give 120 << 10.
    */
   public static void startScroll(String text, int top, int height) {
      scrollText = text;
      scrollPaused = false;
      scrollPos = -(height << 10);
      viewY = top;
      viewHeight = height;
      int lineCount = Painter.wrapLines(scrollText, Screen.width - Screen.insetX);
      scrollLimit = lineCount * Painter.lineHeight << 10;
   }

   /**
    * Returns true when the screen should be left: on input bit 128, or once the text has fully
    * passed, except on row 38. Holding key 20 adds frameDelta << 6, four times the normal
    * frameDelta << 4 drift.
    */
   public static boolean updateScroll() {
      if (Input.isPressed(128)) {
         return true;
      } else {
         if (Input.isKeyDown(20)) {
            scrollPos += Input.frameDelta << 6;
         }

         if (Input.isPressed(32)) {
            scrollPaused = !scrollPaused;
            scrollMoved = true;
         }

         if (!scrollPaused) {
            scrollPos += Input.frameDelta << 4;
         }

         if (cursorRow == 38) {
            // Row 38 stops with its last three lines still in view and never ends on its own.
            if (scrollPos > scrollLimit - (3 * Painter.lineHeight << 10)) {
               scrollPos = scrollLimit - (3 * Painter.lineHeight << 10);
            }

            return false;
         } else if (scrollPos > scrollLimit) {
            Input.consume(1048575);
            return true;
         } else {
            return false;
         }
      }
   }

   public static void drawScroll(Graphics graphics, int slot) {
      MiniGame.setTextStyle(0);
      graphics.setClip(Screen.margin, viewY, Screen.width - Screen.insetX, viewHeight);
      // The text is offset by the whole-pixel part of scrollPos; the left icon is 0 while paused
      // and 3 while running.
      Painter.drawTextBlock(scrollText, Screen.margin, viewY, Screen.width - Screen.insetX, viewHeight, scrollPos >> 10, 17);
      StatusIcons.drawPair(graphics, scrollPaused ? 0 : 3, 4);
   }
}
