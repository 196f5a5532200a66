/*
 * Runs the title screen and main menu, with a separate exit dialog and network dialog. Each frame,
 * paint advances the animation counters, draws the view chosen by mode (1 title, 3 menu) and
 * subState, then calls stepState to carry out any pending transition. Input comes in through
 * pointerToKey, which turns touches into key codes, and handleKey, which turns key codes into a
 * state number. Keys are accepted only while state is 999 and active is true; setState(x, false)
 * blocks input until stepState finishes the work and restores 999. Each screen loads its own image
 * groups and releases them when it is left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen {
   /**
    * Set at the start of each paint call. The draw helpers use it, so they are only meant to run
    * inside paint.
    */
   Graphics graphics;
    GameCanvas canvas;
   public final int timeoutTicks = 90;
   public final int titleMode = 1;
   public final int menuMode = 3;
   public final int fadeState = 14;
   public final int newGameState = 20;
   public final int loadPanelState = 21;
   public final int helpState = 22;
   public final int optionsState = 24;
   public final int resultState = 27;
   public final int noticeState = 25;
   public final int exitDialogState = 26;
   public final int netDialogState = 23;
   public final int finalState = 99;
   Image[] backgroundImages;
   Image[] titleImages;
   Image[] menuImages;
   Image[] arrowImages;
   Image[] noticeImages;
   Image[] bannerImages;
   Image titleLogo;
   /**
    * Selects what paint draws. 1 draws the title picture and 3 draws the menu backdrop plus the
    * view chosen by subState; any other value draws nothing.
    */
   int mode;
   /**
    * Used in mode 3: 3 is the menu list, 14 is the title-to-menu fade, and menu row r opens
    * sub-state 20 + r (20 to 26). 27 also draws the menu list.
    */
   int subState;
   int originX;
   int originY;
   /**
    * Code of the pending transition that stepState carries out; 999 means idle. It starts at 999,
    * so input is accepted from construction onward.
    */
   int state = 999;
   /**
    * Key saved by handleKey for stepState to act on. It is set to 999 once consumed so it cannot
    * repeat.
    */
   int pressedKey;
   /**
    * False while a transition is pending. pointerToKey and handleKey ignore all input until
    * stepState restores it.
    */
   boolean active = true;
   int animTick = 0;
   int pauseTick = 0;
   int panelOffset = 0;
   int fadeLevel = 0;
   int menuOffset = 0;
   int dialogOffset = 0;
   int unusedP = 0;
   /**
    * Advanced by canvas.cycleUp each frame. drawTitleScreen reads titleImages[3 + swayTick / 2],
    * so with slots 3 to 6 loaded it must stay below 8. drawSideArrows reads arrowImages[swayTick /
    * 2], so there it must stay below 4.
    */
   int swayTick = 0;
   int menuSelection = 0;
   /**
    * Two pairs of (value, direction): entries 0 and 2 bounce between 0 and 15, and entries 1 and 3
    * hold the direction, 0 rising and 1 falling.
    */
   int[] swayPhases = new int[4];
   int noticeIndex = 0;
   int frameCount = 0;
   int fadeTick = 0;
   /**
    * Set to 130 by setScrollLimit partway through the fade and back to 20 when the title is
    * reloaded.
    */
   int maxCount = 20;
   /**
    * Width factor of the menu selection box; 4 is full size. State 3 drops it to -1 and updateAnim
    * grows it back.
    */
   int boxScale = 4;
   /**
    * Counts 0 to 6 and back, with pulseDir giving the direction (0 up, 1 down).
    */
   int pulseTick = 0;
   int pulseDir = 0;
   int noticeDelay = 0;
   int highlightIndex = 0;
   int counter = 0;
   Image headerImage = null;
   Image exitImage = null;
   int flashCount = 0;
   int dirTick = 0;
   int alphaLevel = 255;
   static final int EXIT_STEP_CONFIRM = 0;
   static final int EXIT_STEP_FINAL = 1;
   int exitStep;
   Image exitLabelImage;
   Image[] dialogImages;
   int longTick = 0;


   /**
    * Stores the canvas and the layout origin only; no images are loaded. loadTitleImages (or the
    * menu loaders) must run before paint draws anything that indexes the image arrays.
    */
   public TitleScreen(GameCanvas canvas, int originX, int originY) {
      this.swayPhases[0] = 0;
      this.swayPhases[1] = 0;
      this.swayPhases[2] = 0;
      this.swayPhases[3] = 0;
      this.canvas = canvas;
      this.originX = originX;
      this.originY = originY;
   }

   // Maps a touch point to the soft-key code it stands for, or 0 for none.
   public int pointerToKey(int x, int y) {
      int key = 0;
      // Touches are ignored, returning 0, while a transition is pending or input is disabled.
      if(this.state != 999) {
         return key;
      } else if(!this.active) {
         return key;
      } else {
         if(this.mode == 1) {
            // On the title, a touch anywhere strictly inside the screen becomes -5, which
            // handleKey treats as leaving the title. The bounds are exclusive, so x = 0 or y = 0
            // gives 0.
            if(y > 0 && y < GameCanvas.screenHeight && x > 0 && x < GameCanvas.screenWidth) {
               key = -5;
            }
         } else if(this.mode == 3) {
            // The menu list itself has no touch mapping, so touches there return 0.
            if(this.subState == 3) {
               ;
            } else if(this.subState == 21) {
               // Only a touch inside the 30 by 30 square at the bottom-right corner maps to -7,
               // which closes the panel. For example, with a 240 by 320 screen, (230, 310) gives
               // -7 and (200, 310) gives 0.
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            } else if(this.subState == 22) {
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            } else if(this.subState == 24) {
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            } else if(this.subState == 25) {
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            } else if(this.subState == 26) {
               // The bottom-left 30 px square is tested first and returns -6 at once, so it never
               // falls through to the right-corner test.
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > 0 && x < 30) {
                  return -6;
               }

               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            } else if(this.subState == 23) {
               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > 0 && x < 30) {
                  return -6;
               }

               if(y > GameCanvas.screenHeight - 30 && y < GameCanvas.screenHeight && x > GameCanvas.screenWidth - 30 && x < GameCanvas.screenWidth) {
                  key = -7;
               }
            }
         }

         return key;
      }
   }

   public void handleKey(int keyCode) {
      // Keys take effect only when no transition is pending and input is enabled.
      if(this.state == 999) {
         if(this.active) {
            if(this.mode == 1) {
               if(keyCode == -5) {
                  this.setState(1, false);
               }

            } else {
               if(this.mode == 3) {
                  if(this.subState == 3) {
                     this.pressedKey = keyCode;
                     // Selection sets state 5, which opens the panel for menuSelection on the next
                     // stepState.
                     if(keyCode == -5 || keyCode == this.canvas.key5) {
                        this.setState(5, false);
                     } else if(keyCode == -1 || keyCode == this.canvas.key2 || keyCode == -2 || keyCode == this.canvas.key8) {
                        this.setState(3, false);
                     }
                  } else if(this.subState == 21) {
                     if(keyCode == -7) {
                        // -7 closes any panel through state 7, which releases the panel's
                        // resources and returns to the menu list.
                        this.setState(7, false);
                     } else if(keyCode == -5 || keyCode == this.canvas.key5 || keyCode == -1 || keyCode == this.canvas.key2 || keyCode == -2 || keyCode == this.canvas.key8) {
                        // The key is stored and handed to canvas.handleLoadSlotKey by state 17 on
                        // the next stepState.
                        this.pressedKey = keyCode;
                        this.setState(17, false);
                     }
                  } else if(this.subState == 22) {
                     if(keyCode == -7) {
                        this.setState(7, false);
                     } else if(keyCode == -5 || keyCode == this.canvas.key5 || keyCode == -3 || keyCode == this.canvas.key4 || keyCode == -4 || keyCode == this.canvas.key6 || keyCode == -1 || keyCode == this.canvas.key2 || keyCode == -2 || keyCode == this.canvas.key8) {
                        // The key is stored and handed to canvas.handleMethodKey by state 13.
                        this.pressedKey = keyCode;
                        this.setState(13, false);
                     }
                  } else if(this.subState == 24) {
                     if(keyCode == -7) {
                        this.setState(7, false);
                     } else {
                        // Options keys go straight to the canvas, with no state change or input
                        // lock.
                        this.canvas.handleOptionKey(keyCode);
                     }
                  } else if(this.subState == 25) {
                     if(keyCode == -7) {
                        this.setState(7, false);
                     } else if(keyCode == -5 || keyCode == this.canvas.key5 || keyCode == -4 || keyCode == this.canvas.key6) {
                        // Pages through the notice text with a count of 5. drawInfoPanel uses
                        // noticeIndex to pick both the text page and an image slot.
                        this.noticeIndex = this.canvas.cycleUp(this.noticeIndex, 5);
                     } else if(keyCode == -3 || keyCode == this.canvas.key4) {
                        this.noticeIndex = this.canvas.cycleDown(this.noticeIndex, 5);
                     }
                  } else if(this.subState == 26) {
                     this.handleExitDialogKey(keyCode);
                  } else if(this.subState == 23) {
                     this.handleNetDialogKey(keyCode);
                  }

               }
            }
         }
      }
   }

   public void paint(Graphics g) {
      // Stored first because every draw helper called below uses this.graphics.
      this.graphics = g;
      // Counters advance before drawing, so this frame shows the new values.
      this.updateAnim();
      if(this.mode == 1) {
         this.drawTitleScreen();
      } else if(this.mode == 3) {
         this.drawBackground();
         // Menu rows start 33 px down during sub-state 20 (the new-game load) and 17 px down
         // otherwise. For example, with originY 10, row 2 sits at 20 + 17 + 10 + 34 = 81.
         this.menuOffset = 33;
         if(this.subState != 20) {
            // The fade step runs for every sub-state except 20.
            this.updateFade();
            this.menuOffset = 17;
         }

         if(this.subState == 3 || this.subState == 27) {
            this.drawMenu();
         } else if(this.subState == 21) {
            this.drawLoadPanel();
            this.graphics.drawImage(this.canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
         } else if(this.subState == 22) {
            this.drawHelpPanel();
            this.graphics.drawImage(this.canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
         } else if(this.subState == 24) {
            this.drawOptionsPanel();
            this.graphics.drawImage(this.canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
         } else if(this.subState == 25) {
            this.drawInfoPanel();
            this.graphics.drawImage(this.canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
         } else if(this.subState == 26) {
            this.drawExitDialog(this.graphics);
         } else if(this.subState == 23) {
            this.drawNetDialog(this.graphics);
         }
      }

      // Transitions run after drawing, so a change of mode or sub-state shows from the next frame.
      this.stepState();
   }

   public void stepState() {
      // Set by handleKey on the title. It swaps the title art for the background, clears fadeTick
      // and enters sub-state 14, where updateAnim drives the fade.
      if(this.state == 1) {
         this.unloadTitleImages();
         this.loadBackgroundImage();
         this.onIdle();
         this.fadeTick = 0;
         this.canvas.loadSendCounts();
         this.setMode(3);
         this.setSubState(14);
         // Input is re-enabled during the fade, but handleKey has no branch for sub-state 14, so
         // keys do nothing until the menu appears.
         this.setState(999, true);
         // Drops the lazily loaded title header so drawTitleScreen reloads it if the title is
         // shown again.
         this.headerImage = null;
      } else if(this.state == 2) {
         // Set by updateAnim when the fade reaches 30. It loads the menu labels, frame images and
         // selection arrows needed by the menu and its panels.
         this.loadMenuImages();
         this.canvas.loadFrameImages();
         this.loadArrowImages();
         // If savedSlots 0 and 2 are both -1 the cursor starts on row 0; otherwise it starts on row
         // 1.
         if(this.canvas.savedSlots[0] == -1 && this.canvas.savedSlots[2] == -1) {
            this.menuSelection = 0;
         } else {
            this.menuSelection = 1;
         }

         this.canvas.loadSendCounts();
         this.setMode(3);
         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 3) {
         if(this.pressedKey == -1 || this.pressedKey == this.canvas.key2) {
            this.menuSelection = this.canvas.cycleDown(this.menuSelection, 6);
         } else if(this.pressedKey == -2 || this.pressedKey == this.canvas.key8) {
            this.menuSelection = this.canvas.cycleUp(this.menuSelection, 6);
         }

         this.boxScale = -1;
         this.pressedKey = 999;
         this.setState(4, false);
      } else if(this.state == 4) {
         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 5) {
         if(this.menuSelection == 0) {
            this.canvas.selectedSaveSlot = -1;
            this.canvas.beginLoading();
            this.setSubState(20);
            // Row 0 sets state 15 with input off. The check below then leaves that state in place,
            // so the next stepState runs the new-game load.
            this.setState(15, false);
            this.exitImage = null;
         } else if(this.menuSelection == 1) {
            this.canvas.loadMapNames();
            this.canvas.slotCursor = 0;
         } else if(this.menuSelection == 2) {
            this.canvas.methodIndex = 0;
            this.canvas.scrollOffset = 0;
            this.canvas.setTextArray(this.canvas.readTextLine("/data/method_" + this.canvas.methodIndex + ".txt", 0), this.canvas.methodSizes[this.canvas.methodIndex], 3);
            this.canvas.loadMethodIcons();
            this.canvas.methodsRead = new int[13];
         } else if(this.menuSelection == 3) {
            // Rows 3 and 6 both load the dialog images and become the network dialog (23) and the
            // exit dialog (26).
            this.loadDialogImages();
         } else if(this.menuSelection == 4) {
            this.canvas.menuCursor = 0;
            this.canvas.loadOptionIcons();
         } else if(this.menuSelection == 5) {
            this.noticeIndex = 0;
            this.loadNoticeImages();
            this.canvas.setTextArray(this.canvas.readTextLine("/data/com_info.txt", 0), 5, 0);
         } else if(this.menuSelection == 6) {
            this.loadDialogImages();
         }

         this.setSubState(this.menuSelection + 20);
         this.pressedKey = 999;
         if(this.state != 15) {
            this.setState(999, true);
         }
      } else if(this.state == 7) {
         // Closing a panel releases the notice images, option icons and method icons whichever
         // panel was open, and saves the options each time.
         this.canvas.saveOptions();
         this.unloadNoticeImages();
         this.canvas.releaseOptionIcons();
         this.canvas.releaseMethodIcons();
         // methodsRead is allocated on entering sub-state 22 (menu row 2) and released here on
         // leaving it.
         if(this.subState == 22) {
            this.canvas.checkAllMethodsRead();
            this.canvas.methodsRead = null;
         } else if(this.subState == 24 && this.canvas.optionsChanged) {
            this.canvas.playSoundEffect(true, 15, this.canvas.volumeLevel);
            this.canvas.optionsChanged = false;
         }

         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 13) {
         // Forwards the key saved by handleKey to the method panel, then returns to idle.
         this.canvas.handleMethodKey(this.pressedKey);
         this.setState(999, true);
      } else {
         if(this.state == 15) {
            // drawProgress is called between load steps with a page number that rises from 1 to 9.
            this.canvas.drawProgress(1);
            this.releaseTitlePanels();
            this.canvas.drawProgress(2);
            this.unloadMenuImages();
            this.canvas.drawProgress(3);
            this.canvas.releaseFrameImages();
            this.canvas.drawProgress(4);
            this.unloadBackgroundImage();
            this.canvas.drawProgress(5);
            this.unloadArrowImages();
            this.canvas.drawProgress(6);
            this.canvas.resetGameState();
            this.canvas.drawProgress(7);
            GameState.playerSpriteBase = 0;
            // Each entry appends one element to each of bag 0 to 3, which keeps the four
            // lists the same length. Adding an entry to only some of the lists would misalign
            // them.
            GameState.bag[0].addElement(new Integer(200));
            // equipped[k] holds an item code and equipped[k + 8] holds the bag position it was
            // appended at: 0 here, then 1, 2 and 3 below, in append order.
            GameState.equipped[1] = 200;
            GameState.equipped[9] = 0;
            GameState.bag[1].addElement(new Integer(-1));
            GameState.bag[2].addElement(new Integer(1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.weaponType = 0;
            GameState.bag[0].addElement(new Integer(400));
            GameState.bag[1].addElement(new Integer(-1));
            GameState.bag[2].addElement(new Integer(1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.equipped[2] = 400;
            GameState.equipped[10] = 1;
            GameState.bag[0].addElement(new Integer(800));
            GameState.bag[1].addElement(new Integer(-1));
            GameState.bag[2].addElement(new Integer(1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.equipped[4] = 800;
            GameState.equipped[12] = 2;
            GameState.bag[0].addElement(new Integer(1000));
            GameState.bag[1].addElement(new Integer(-1));
            GameState.bag[2].addElement(new Integer(1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.equipped[5] = 1000;
            GameState.equipped[13] = 3;
            GameState.bag[0].addElement(new Integer(3200));
            GameState.bag[1].addElement(new Integer(10));
            GameState.bag[2].addElement(new Integer(-1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.shortcuts[0][0] = 3200;
            // shortcuts[0] holds item codes and shortcuts[1] holds their bag positions; 4 and 5
            // are the fifth and sixth entries appended in this block.
            GameState.shortcuts[1][0] = 4;
            GameState.bag[0].addElement(new Integer(3206));
            GameState.bag[1].addElement(new Integer(10));
            GameState.bag[2].addElement(new Integer(-1));
            GameState.bag[3].addElement(new Integer(-1));
            GameState.shortcuts[0][1] = 3206;
            GameState.shortcuts[1][1] = 5;
            this.canvas.drawProgress(8);
            GameState.questList.removeAllElements();
            this.canvas.drawProgress(9);
            // After the starting inventory is built and the quest list is emptied, the canvas
            // loading is started and the game begins. State then returns to idle.
            this.canvas.loadingStep = 99;
            this.canvas.beginLoading();
            this.setState(17, false);
            this.canvas.startNewGame();
            this.setState(999, true);
         } else if(this.state == 17) {
            // Forwards the key saved by handleKey to the load-slot panel.
            this.canvas.handleLoadSlotKey(this.pressedKey);
            this.setState(999, true);
         } else if(this.state == 25) {
            // Returns from the menu to the title. It frees every menu-side image group and reloads
            // the title art, and resets fadeTick and maxCount so the next title-to-menu fade
            // starts from the beginning.
            this.unloadBackgroundImage();
            this.unloadMenuImages();
            this.canvas.releaseFrameImages();
            this.unloadArrowImages();
            this.releaseTitlePanels();
            this.loadTitleImages();
            this.fadeTick = 0;
            this.maxCount = 20;
            this.setMode(1);
            this.setState(999, true);
         }
      }

   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void setSubState(int subState) {
      this.subState = subState;
   }

   /**
    * Passing false locks out input until stepState finishes and sets state 999 with true again.
    */
   public void setState(int state, boolean active) {
      this.state = state;
      this.active = active;
   }

   /**
    * Called once per paint. The sway counter runs in every mode; the pulse, fade, sway phases and
    * box growth run only in mode 3.
    */
   public void updateAnim() {
      this.swayTick = this.canvas.cycleUp(this.swayTick, 5);
      if(this.mode == 3) {
         if(this.pulseDir == 0) {
            // The direction flips on the frame the limit is reached, so pulseTick rests for one
            // frame at 6 and at 0. For example: 5, 6, 6, 5, …, 0, 0, 1.
            if(this.pulseTick < 6) {
               ++this.pulseTick;
            } else {
               this.pulseDir = 1;
            }
         } else if(this.pulseDir == 1) {
            if(this.pulseTick > 0) {
               --this.pulseTick;
            } else {
               this.pulseDir = 0;
            }
         }

         // Sub-state 14 is the fade between title and menu. fadeTick rises by one per frame up
         // to 30, and then state 2 loads the menu.
         if(this.subState == 14) {
            if(this.fadeTick < 30) {
               ++this.fadeTick;
               if(this.fadeTick == 10) {
                  this.setScrollLimit();
               }
            } else {
               // fadeTick stays at 30, but state 2 is handled later in the same paint and leaves
               // sub-state 14, so the menu loads only once.
               this.setState(2, false);
            }
         }

         for(int i = 0; i < 2; ++i) {
            if(this.swayPhases[2 * i + 1] == 0) {
               // At 15 with the direction rising, the value steps back to 14 and the direction
               // flips, so the value moves every frame with no pause at either end.
               if(this.swayPhases[2 * i] < 15) {
                  ++this.swayPhases[2 * i];
               } else {
                  --this.swayPhases[2 * i];
                  this.swayPhases[2 * i + 1] = 1;
               }
            } else if(this.swayPhases[2 * i + 1] == 1) {
               if(this.swayPhases[2 * i] > 0) {
                  --this.swayPhases[2 * i];
               } else {
                  ++this.swayPhases[2 * i];
                  this.swayPhases[2 * i + 1] = 0;
               }
            }
         }

         // boxScale grows back to 4 by one step per frame after state 3 sets it to -1, so the
         // box pops in over five frames.
         if(this.boxScale < 4) {
            ++this.boxScale;
         }

      }
   }

   /**
    * Only titleImages slots 3 to 6 are filled, because drawTitleScreen reads only those. The loop
    * maps i = 3, 4, 5 to files 8, 9 and 10.
    */
   public void loadTitleImages() {
      this.loadBackgroundImage();
      this.titleImages = new Image[7];
      this.titleLogo = this.canvas.loadImage("/img/title/zb");

      for(int i = 3; i < 6; ++i) {
         this.titleImages[i] = this.canvas.loadImage("/img/title/" + (i + 5));
      }

      this.titleImages[6] = this.canvas.loadImage("/img/title/12");
   }

   public void unloadTitleImages() {
      this.titleImages = null;
      this.titleLogo = null;
   }

   public void loadBackgroundImage() {
      this.backgroundImages = new Image[1];
      this.backgroundImages[0] = this.canvas.loadImage("/img/title/14");
   }

   public void unloadBackgroundImage() {
      this.backgroundImages = null;
   }

   /**
    * Each of the seven menu rows uses a pair of labels: 2 × row for normal and 2 × row + 1 for
    * highlighted.
    */
   public void loadMenuImages() {
      this.menuImages = new Image[14];

      for(int i = 0; i < 14; ++i) {
         this.menuImages[i] = this.canvas.loadImage("/img/title/m_" + i);
      }

   }

   public void unloadMenuImages() {
      this.menuImages = null;
   }

   public void onIdle() {
   }

   public void releaseTitlePanels() {
      this.titleImages = null;
   }

   public void loadArrowImages() {
      this.arrowImages = new Image[2];

      for(int i = 0; i < 2; ++i) {
         // The two arrows are files m_14 and m_15, just past the fourteen label images.
         this.arrowImages[i] = this.canvas.loadImage("/img/title/m_" + (14 + i));
      }

   }

   public void unloadArrowImages() {
      this.arrowImages = null;
   }

   public void loadNoticeImages() {
      // Only slots 2 to 10 are filled; slots 0 and 1 stay null, and drawInfoPanel reads only 2 to
      // 10.
      this.noticeImages = new Image[11];
      this.noticeImages[2] = this.canvas.loadImage("/img/title/n_10");
      this.noticeImages[3] = this.canvas.loadImage("/img/title/m_22");
      this.noticeImages[4] = this.canvas.loadImage("/img/title/m_23");
      this.noticeImages[5] = this.canvas.loadImage("/img/title/n_1");
      this.noticeImages[6] = this.canvas.loadImage("/img/title/n_2");
      this.noticeImages[7] = this.canvas.loadImage("/img/title/n_3");
      this.noticeImages[8] = this.canvas.loadImage("/img/title/n_4");
      this.noticeImages[9] = this.canvas.loadImage("/img/title/n_5");
      this.noticeImages[10] = this.canvas.loadImage("/img/title/n_6");
   }

   public void unloadNoticeImages() {
      this.noticeImages = null;
   }

   public void setScrollLimit() {
      this.maxCount = 130;
   }

   public void drawBackground() {
      // backgroundImages must have been loaded, since the title and menu views both draw it first.
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public void drawTitleScreen() {
      // The header is loaded on first use. If loading fails it stays null and is tried again on
      // the next frame.
      if(this.headerImage == null) {
         try {
            this.headerImage = Image.createImage("/sjm/3.png");
         } catch (IOException e) {
            ;
         }
      }

      this.drawBackground();
      this.drawOverlay();
      this.graphics.drawImage(this.titleImages[6], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 44, Graphics.TOP | Graphics.HCENTER);
      // The same sway frame is drawn twice, 161 px apart, bottom-anchored 28 px above the screen
      // bottom.
      this.graphics.drawImage(this.titleImages[3 + this.swayTick / 2], this.originX, GameCanvas.screenHeight - 28, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.titleImages[3 + this.swayTick / 2], this.originX + 161, GameCanvas.screenHeight - 28, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.headerImage, GameCanvas.screenWidth / 2, 61, Graphics.TOP | Graphics.HCENTER);
   }

   public void drawOverlay() {
   }

   public void drawMenu() {
      // The selection box is drawn before the labels so it sits behind them, and only on the live
      // menu list, not in sub-state 27.
      if(this.subState == 3) {
         this.drawSelectionBox(this.menuSelection);
      }

      for(int i = 0; i < 7; ++i) {
         if(this.menuSelection == i) {
            // Row i is drawn at originY × 2 + menuOffset + 10 + 17i. For example, with originY 0
            // and menuOffset 17, row 3 is at y = 78.
            this.graphics.drawImage(this.menuImages[i * 2 + 1], GameCanvas.screenWidth / 2, this.originY * 2 + this.menuOffset + 10 + i * 17, Graphics.TOP | Graphics.HCENTER);
         } else {
            this.graphics.drawImage(this.menuImages[i * 2], GameCanvas.screenWidth / 2, this.originY * 2 + this.menuOffset + 10 + i * 17, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   public void drawSelectionBox(int row) {
      // The box is 48 + 8 * boxScale wide, centred on the screen. A scale of 4 gives 80 px and a
      // scale of -1 gives 40 px. The arrows below follow the box edges at the same 4 px per step.
      fillTranslucentRect(65535, GameCanvas.screenWidth / 2 - 24 - this.boxScale * 4, this.originY * 2 + this.menuOffset + 10 + row * 17, 48 + this.boxScale * 8, 16, 120 + this.pulseTick * 5);
      // The arrows sit 12 px above the top of the box (menuOffset − 2 against + 10).
      this.graphics.drawImage(this.arrowImages[0], GameCanvas.screenWidth / 2 - 45 - this.boxScale * 4, this.originY * 2 + this.menuOffset - 2 + row * 17, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.arrowImages[1], GameCanvas.screenWidth / 2 + 19 + this.boxScale * 4, this.originY * 2 + this.menuOffset - 2 + row * 17, Graphics.TOP | Graphics.LEFT);
   }

   public void drawSideArrows(int x, int rightX, int y) {
      // Both sides use the same arrow image, chosen by swayTick / 2. This needs swayTick below 4
      // because only two arrows are loaded.
      this.graphics.drawImage(this.arrowImages[this.swayTick / 2], x, y, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.arrowImages[this.swayTick / 2], rightX, y, Graphics.BOTTOM | Graphics.LEFT);
   }

   public void updateFade() {
      if(this.subState == 14) {
         if(this.fadeTick <= 5) {
            // Fade-out: a fadeTick of 0 gives alpha 255 and 5 gives 0. Counts 6 to 9 leave both
            // the alpha and the overlay untouched.
            GameCanvas.globalAlpha = 255 - 51 * this.fadeTick;
         } else if(this.fadeTick >= 10) {
            // Fade-in: fadeTick 10 gives alpha 12 and 30 gives 12 × 21 = 252.
            GameCanvas.globalAlpha = 12 * (this.fadeTick - 9);
         }
      }

      if(this.fadeTick <= 5 || this.fadeTick >= 10) {
         this.drawOverlay();
      }

      if(this.subState == 14) {
         // Restores full opacity so the rest of the frame draws opaque.
         GameCanvas.globalAlpha = 255;
      }

   }

   public void drawLoadPanel() {
      // Needs the menu labels and canvas frame images from state 2. The card shows the highlighted
      // label of the open row.
      this.canvas.drawTitleCard(this.menuImages[this.menuSelection * 2 + 1], this.originX + 5, this.originY * 2 + this.menuOffset, 166, 140);
      this.canvas.drawSaveSlots(this.canvas.frameImages[4], this.canvas.frameImages[5], this.originY * 2 + this.menuOffset, 0, this.canvas.slotCursor);
   }

   public void setHighlightColor(int x, int row) {
      // The row argument does not affect the colour; only a match between x and highlightIndex
      // does.
      if(x == this.highlightIndex) {
         this.graphics.setColor(16577220);
      } else {
         this.graphics.setColor(7168321);
      }

   }

   public void drawHelpPanel() {
      this.canvas.drawTitleCard(this.menuImages[this.menuSelection * 2 + 1], this.originX + 5, this.originY * 2 + this.menuOffset, 166, 170);
      this.canvas.drawMethodPanel(this.originY * 2 + this.menuOffset - 2);
   }

   public void drawOptionsPanel() {
      this.canvas.drawTitleCard(this.menuImages[this.menuSelection * 2 + 1], this.originX + 5, this.originY * 2 + this.menuOffset, 166, 170);
      this.canvas.drawOptionRows(this.canvas.frameImages[4], this.canvas.frameImages[5], this.originY * 2 + this.menuOffset - 5);
   }

   public void drawInfoPanel() {
      this.canvas.drawTitleCard(this.menuImages[this.menuSelection * 2 + 1], this.originX + 5, this.originY * 2 + this.menuOffset, 166, 170);
      this.graphics.setColor(16445378);

      for(int i = 0; i < 5; ++i) {
         // Needs noticeTexts to hold at least noticeIndex × 5 + 5 entries. Lines are spaced by the
         // canvas lineHeight, starting 32 px below the panel top.
         this.graphics.drawString(this.canvas.noticeTexts[i + this.noticeIndex * 5].trim(), GameCanvas.screenWidth / 2, this.originY * 2 + this.menuOffset + 32 + i * this.canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      this.graphics.drawImage(this.noticeImages[3], this.originX + 72, this.originY * 2 + this.menuOffset + 154, Graphics.TOP | Graphics.LEFT);
      // Only noticeImages 5 to 10 are loaded, so noticeIndex must stay within 0..5. Names are read
      // in pages of five, starting at noticeTexts[noticeIndex * 5].
      this.graphics.drawImage(this.noticeImages[5 + this.noticeIndex], this.originX + 80, this.originY * 2 + this.menuOffset + 154, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.noticeImages[2], this.originX + 86, this.originY * 2 + this.menuOffset + 154, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.noticeImages[10], this.originX + 92, this.originY * 2 + this.menuOffset + 154, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.noticeImages[4], this.originX + 101, this.originY * 2 + this.menuOffset + 154, Graphics.TOP | Graphics.LEFT);
   }

   public void drawResultPanel(Image img, Image rightImg, int width, int height) {
      this.panelOffset = 0;
      if(width > 110) {
         // The bar widens symmetrically when width exceeds 110. For example, width 130 gives
         // panelOffset 10, a bar starting at originX + 16 and 150 + 10 − 16 = 144 px wide.
         this.panelOffset = (width - 110) / 2;
      }

      this.canvas.fillRectColor(0, this.originX + 26 - this.panelOffset, this.originY * 2 + this.menuOffset + 1, 150 + this.panelOffset - (26 - this.panelOffset), 16);
      this.graphics.drawImage(this.menuImages[this.menuSelection * 2 + 1], GameCanvas.screenWidth / 2, this.originY * 2 + this.menuOffset + 3, Graphics.TOP | Graphics.HCENTER);
      this.graphics.drawImage(img, this.originX + 35, this.originY * 2 + this.menuOffset + 4, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(rightImg, this.originX + 124, this.originY * 2 + this.menuOffset + 4, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.menuImages[14], this.originX + 33, this.originY * 2 + this.menuOffset + 17, Graphics.TOP | Graphics.LEFT);
   }

   // The color is passed with the top bit set; the scale argument is not used.
   public void fillTranslucentRect(int color, int x, int y, int w, int h, int scale) {
      GameMenu.fillAlphaRect(this.graphics, -2147483648 + color, x, y, w, h);
   }

   public void drawImageAt(Image img, int frame, int x, int y, int anchor, Graphics graphics) {
      // Draws on the Graphics passed in, not the one stored by paint.
      graphics.drawImage(img, x, y, anchor);
   }

   /**
    * Returns null on any load failure after printing the name. drawNetDialog and the first exit
    * step check for null before drawing.
    */
   public Image loadLogoImage(String name) {
      try {
         return Image.createImage("/img/logo/" + name + ".png");
      } catch (Exception e) {
         System.out.println("load_Image:" + name + " don't exist!");
         return null;
      }
   }

   public void drawExitDialog(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // In the MIDP Graphics anchors used here, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 17 is
      // TOP|HCENTER and 3 is VCENTER|HCENTER. The corner images therefore sit at the two soft-key
      // corners.
      switch(this.exitStep) {
      case 0:
         g.setColor(16777215);
         g.drawString("确认退出", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10, 17);
         if(this.dialogImages != null && this.dialogImages[0] != null) {
            g.drawImage(this.dialogImages[0], 0, GameCanvas.screenHeight, 36);
         }

         if(this.dialogImages != null && this.dialogImages[1] != null) {
            g.drawImage(this.dialogImages[1], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
         }
         break;
      // The second step uses dialog images 3 and 2 at the corners and the exit label at the screen
      // centre.
      case 1:
         g.drawImage(this.exitLabelImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
         g.drawImage(this.dialogImages[3], 0, GameCanvas.screenHeight, 36);
         g.drawImage(this.dialogImages[2], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
      }

   }

   public void handleExitDialogKey(int keyCode) {
      System.out.println("11111111111111111111111111111111");
      // A left soft press in the first step returns to the menu. In the second step it only clears
      // isRunning.
      if(keyCode == -6) {
         switch(this.exitStep) {
         case 0:
            this.unloadDialogImages();
            this.setState(7, false);
            break;
         case 1:
            this.canvas.isRunning = false;
         }
      } else if(keyCode == -7) {
         switch(this.exitStep) {
         case 0:
            this.exitStep = 1;
            break;
         case 1:
            this.canvas.game.destroyApp(true);
         }
      }

   }

   /**
    * Loaded from the logo folder as files 00 to 03 plus exit. Menu rows 3 and 6 load them before
    * their dialogs open.
    */
   public void loadDialogImages() {
      this.exitLabelImage = this.loadLogoImage("exit");
      this.dialogImages = new Image[4];

      for(int i = 0; i < 4; ++i) {
         this.dialogImages[i] = this.loadLogoImage("0" + i);
      }

   }

   /**
    * The dialog key handlers call this before returning to the menu; state 7 does not release
    * these images itself.
    */
   public void unloadDialogImages() {
      this.exitLabelImage = null;
      this.dialogImages = null;
   }

   public void drawNetDialog(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(16777215);
      g.drawString("确认联网", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10, 17);
      // Image 1 goes bottom-left and image 0 bottom-right, the reverse of the first exit step.
      if(this.dialogImages != null && this.dialogImages[1] != null) {
         g.drawImage(this.dialogImages[1], 0, GameCanvas.screenHeight, 36);
      }

      if(this.dialogImages != null && this.dialogImages[0] != null) {
         g.drawImage(this.dialogImages[0], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
      }

   }

   public void handleNetDialogKey(int keyCode) {
      // The left corner, -6, clears canvas.isRunning, and -7 frees the dialog images and returns
      // to the menu list through state 7.
      if(keyCode == -6) {
         this.canvas.isRunning = false;
      } else if(keyCode == -7) {
         this.unloadDialogImages();
         this.setState(7, false);
      }

   }
}
