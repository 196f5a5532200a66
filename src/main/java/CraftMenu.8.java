import javax.microedition.lcdui.Image;

public class CraftMenu extends BaseScreen {
   int countdownSteps;
   int menuCursor;
  Image[] flankImages;
   short cursor;
  String[] itemNames;


   public void handleState(int offset) {
      // The prompt states share the main menu layout; only 103 draws the four-entry menu itself.
      if(this.state == 103 || this.state == 124 || this.state == 125 || this.state == 126 || this.state == 128 || this.state == 129) {
         if(this.state == 103) {
            // The highlight uses the same row formula as the labels below, so it always sits on
            // the entry at menuCursor.
            this.canvas.drawHighlight(9207904, this.anchor[0], this.anchor[1], this.originX + 36, this.originY + 68 + this.menuCursor * this.canvas.lineHeight, 114);
            this.graphics.setColor(0);

            // Exactly four labels are drawn, so menuLabels must hold at least four.
            for(int i = 0; i < 4; ++i) {
               if(i == this.menuCursor) {
                  this.graphics.setColor(16510917);
               } else {
                  this.graphics.setColor(7102787);
               }

               // Anchor 0|1|16 is HCENTER|TOP, centering each label on the screen.
               TextRenderer.getInstance().drawString(this.graphics, this.canvas.menuLabels[i], GameCanvas.screenWidth / 2, this.originY + 68 + i * this.canvas.lineHeight, 0 | 1 | 16);
            }
         } else if(this.state == 124) {
            this.drawBindVillagePrompt();
         } else if(this.state == 125) {
            this.drawBindConfirm();
         } else if(this.state == 126) {
            this.drawRestPrompt();
         } else if(this.state == 128) {
            this.drawSubWindow();
         } else if(this.state == 129) {
            this.drawRecoveryMessage();
         }
      } else if(this.state != 127 && this.state != 130 && this.state != 131) {
         if(this.state == 132 || this.state == 133) {
            if(this.state == 132) {
               this.drawProgress();
            } else if(this.state == 133) {
               this.drawSelectedName();
            }
         } else if(this.state == 7 || this.state == 162) {
            this.beginTransition();
         } else if(this.state != 500 && this.state != 135 && this.state != 136) {
            // The talk window is shown for state 114, and for 134 unless subState is 107 or 109.
            if(this.state != 114 && (this.state != 134 || this.subState == 107 || this.subState == 109)) {
               if(this.state == 161) {
                  this.drawPanel(9);
               } else if(this.state == 163) {
                  this.drawFadeOverlay();
               }
            } else {
               this.drawTalkWindow();
            }
         } else {
            this.drawSubWindow();
         }
      } else {
         // States 127, 130 and 131 draw the list 10 px up, with their prompt or sub window on top.
         this.drawListPanel(offset - 10);
         if(this.state == 130) {
            this.drawCraftPrompt();
         } else if(this.state == 131) {
            this.drawSubWindow();
         }
      }

   }

   public void drawBindVillagePrompt() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u5728\u8fd9\u4e2a\u6751\u5b50", GameCanvas.screenWidth / 2, this.originY + 79, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u7ed1\u5b9a\u5417\uff1f", GameCanvas.screenWidth / 2, this.originY + 79 + this.canvas.lineHeight, 0 | 1 | 16);
      // The two choices sit 60 px either side of center on the third line.
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 79 + this.canvas.lineHeight * 2, this.optionColor);
   }

   public void drawBindConfirm() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u7ed1\u5b9a", GameCanvas.screenWidth / 2, this.originY + 88, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u662f", GameCanvas.screenWidth / 2, this.originY + 88 + this.canvas.lineHeight, 0 | 1 | 16);
   }

   public void drawRestPrompt() {
      this.graphics.setColor(16445378);
      // The displayed price is five units, so a restPriceUnit of 20 shows 100.
      TextRenderer.getInstance().drawString(this.graphics, this.data.restPriceUnit * 5 + " \u652f\u4ed8\u91d1\u94b1", GameCanvas.screenWidth / 2, this.originY + 79, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u8981\u4f11\u606f\u5417\uff1f", GameCanvas.screenWidth / 2, this.originY + 79 + this.canvas.lineHeight, 0 | 1 | 16);
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 79 + this.canvas.lineHeight * 2, this.optionColor);
   }

   public void drawFadeOverlay() {
      // overlay becomes more transparent as the countdown advances
      int alpha = 255 - this.countdownSteps * 20;
      // Alpha runs from 255 at step 0 to 135 at step 6.
      this.fillAlphaRect(0, alpha, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   public void drawRecoveryMessage() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u4f53\u529b\u548c\u6cd5\u529b", GameCanvas.screenWidth / 2, this.originY + 88, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u5168\u90e8\u6062\u590d\u4e86\u3002", GameCanvas.screenWidth / 2, this.originY + 88 + this.canvas.lineHeight, 0 | 1 | 16);
   }

   public void drawCraftPrompt() {
      this.canvas.drawFrame(this.originX + 14, this.originY + 75, 150, 108, 1);
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u60f3\u8981\u5236\u9020", GameCanvas.screenWidth / 2, this.originY + 78, 0 | 1 | 16);
      // cursor indexes itemNames; trim drops padding before the suffix is added.
      TextRenderer.getInstance().drawString(this.graphics, this.itemNames[this.cursor].trim() + "\u5417?", GameCanvas.screenWidth / 2, this.originY + 78 + this.canvas.lineHeight, 0 | 1 | 16);
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 78 + this.canvas.lineHeight * 2, this.optionColor);
   }

   public void drawFlankImages(int y, int halfGap) {
      // Left image anchored TOP|LEFT and right image TOP|RIGHT, so both lie inside the 2*halfGap
      // span around center.
      this.graphics.drawImage(this.flankImages[0], GameCanvas.screenWidth / 2 - halfGap, y, 16 | 4);
      this.graphics.drawImage(this.flankImages[1], GameCanvas.screenWidth / 2 + halfGap, y, 16 | 8);
   }

   public void beginTransition() {
      this.setPhase(1);
      this.moveActorTo(1, this.bounds[8], this.bounds[9]);
   }

   public void drawSelectedItemName() {
      if(this.data.talkTarget != -1 && this.lastKey == 102 && !this.canvas.menuOpen && this.subMode == 99) {
         // markState is forced to 99 while the name banner is showing.
         if(this.markState != 99) {
            this.markState = 99;
         }

         // A translucent strip 20 px high starting at y 38 sits behind the name drawn at y 39.
         this.fillAlphaRect(0, 155, 0, 38, GameCanvas.screenWidth, 20);
         this.graphics.setColor(16777215);
         TextRenderer.getInstance().drawString(this.graphics, this.actors[this.data.talkTarget].name, GameCanvas.screenWidth / 2, 39, 0 | 1 | 16);
      }

   }

   public void drawScript() {
      // Offsets are reset on every call so a value from an earlier script cannot shift this one.
      this.offsetY = 0;
      this.offsetX = 0;
      int i;
      if(this.scriptNo >= 251 && this.scriptNo <= 253) {
         if(this.scriptNo == 251) {
            // Subtracted below, this moves the figure up 12 px per frame (36 px at frame 3); 252
            // and 253 move it left instead.
            this.offsetY = this.frame * 12;
         } else if(this.scriptNo == 252 || this.scriptNo == 253) {
            this.offsetX = this.frame * 12;
         }

         this.drawFacing(this.frame, this.points[0] - this.offsetX, this.points[1] - this.offsetY);
      } else if(this.scriptNo >= 254 && this.scriptNo <= 274) {
         for(i = 0; i < 2; ++i) {
            // Both figures slide right 12 px per frame from their stored points.
            this.drawFacing(this.frame, this.points[i * 2] + this.frame * 12, this.points[i * 2 + 1]);
         }

         if(this.scriptNo >= 256 && this.scriptNo < 274) {
            this.drawBottomBar();
         } else if(this.scriptNo == 274) {
            // The screen is filled before the white text so earlier frames don't show through.
            // textLines needs at least 11 entries here.
            this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.setColor(16777215);

            for(i = 0; i < 11; ++i) {
               TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[i], this.originX + 19, this.originY + 13 + i * this.canvas.lineHeight, 4 | 16);
            }
         }
      } else if(this.scriptNo >= 275) {
         for(i = 0; i < 6; ++i) {
            // Anchors are HCENTER|BOTTOM, so the shadow sits 3 px below each image's foot.
            this.drawShadow(this.basePos[0] + this.points[i * 2], this.basePos[1] + this.points[i * 2 + 1] + 3);
            this.graphics.drawImage(this.images[i], this.basePos[0] + this.points[i * 2], this.basePos[1] + this.points[i * 2 + 1], 1 | 32);
         }

         if(this.scriptNo == 275) {
            // The actor rises 8 px per frame, so at frame 5 it is 40 px up. The shadow stays 3 px
            // below it.
            this.drawShadow(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8 + 3);
            // The walk cycle runs base, +1, base, +2 over four frames. facing*3 picks the
            // three-frame group, so facing 2 at frame 3 draws spriteBase+8.
            if(this.frame % 4 == 0 || this.frame % 4 == 2) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + this.actors[0].facing * 3, false);
            } else if(this.frame % 4 == 1) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + 1 + this.actors[0].facing * 3, false);
            } else if(this.frame % 4 == 3) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + 2 + this.actors[0].facing * 3, false);
            }
         }

         // Java's & binds tighter than |, and none of these operators short-circuit. The test is
         // true for 275, 287, 288 and anything above 289, so 276-286 and 289 take the bottom-bar
         // branch. For example, 280 gives false, 287 true and 290 true.
         if((this.scriptNo < 276 | this.scriptNo > 286) & !(this.scriptNo >= 289) | !(this.scriptNo <= 289)) {
            if(this.scriptNo == 287 || this.scriptNo == 290) {
               this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               this.graphics.setColor(16777215);
               int line;
               if(this.scriptNo == 287) {
                  for(line = 0; line < 8; ++line) {
                     TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[line], this.originX + 19, this.originY + 37 + line * this.canvas.lineHeight, 4 | 16);
                  }
               } else if(this.scriptNo == 290) {
                  for(line = 0; line < 2; ++line) {
                     // Each dialog page holds two lines. The bound check drops the second slot on
                     // a short last page; with 5 lines, page 2 shows line 4 only.
                     if(this.canvas.dialogPage * 2 + line <= this.canvas.dialogLines.length - 1) {
                        TextRenderer.getInstance().drawString(this.graphics, this.canvas.dialogLines[this.canvas.dialogPage * 2 + line].trim(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 6 + line * this.canvas.lineHeight, 0 | 1 | 16);
                     }
                  }
               }
            }
         } else {
            // Only 289 passes this range test; it blanks the screen before the dialog bar.
            if(this.scriptNo >= 289 && this.scriptNo <= 289) {
               this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            this.drawBottomBar();
         }
      }

   }

   public void drawFacing(int step, int x, int y) {
      // Same four-step cycle as the actor sprite: images[0], [1], [0], [2].
      if(step % 4 == 0 || step % 4 == 2) {
         this.graphics.drawImage(this.images[0], x, y, 1 | 32);
      } else if(step % 4 == 1) {
         this.graphics.drawImage(this.images[1], x, y, 1 | 32);
      } else if(step % 4 == 3) {
         this.graphics.drawImage(this.images[2], x, y, 1 | 32);
      }

   }

   public void drawBottomBar() {
      if(this.scriptNo != 9999) {
         // The bar is three text lines plus 12 px tall, pinned to the screen bottom; with
         // lineHeight 16 it is 60 px. 9999 suppresses it entirely.
         this.canvas.drawFrame(0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 12, GameCanvas.screenWidth, this.canvas.lineHeight * 3 + 12, 2);
         this.graphics.setColor(0);
         System.out.println("scriptNo===" + this.scriptNo);
         // speaker portrait and name for the current script line
         if(this.scriptNo == 21 || this.scriptNo == 23 || this.scriptNo == 25 || this.scriptNo == 26 || this.scriptNo == 27 || this.scriptNo == 29 || this.scriptNo == 30 || this.scriptNo == 32 || this.scriptNo == 34 || this.scriptNo == 35 || this.scriptNo == 38 || this.scriptNo == 39 || this.scriptNo == 41 || this.scriptNo == 42 || this.scriptNo >= 256 && this.scriptNo % 2 == 1) {
            this.drawPortrait(this.graphics, 0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            TextRenderer.getInstance().drawString(this.graphics, "\u7c73\u4e3d\u5a05\u5a1c", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
         } else {
            if(this.scriptNo == 44 || this.scriptNo == 45) {
               this.drawPortrait(this.graphics, 0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            } else if(this.scriptNo == 276 || this.scriptNo == 280 || this.scriptNo == 282) {
               this.drawPortrait(this.graphics, 1, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            }

            if(this.scriptNo == 256 || this.scriptNo == 258 || this.scriptNo == 264 || this.scriptNo == 268 || this.scriptNo == 270 || this.scriptNo == 272) {
               TextRenderer.getInstance().drawString(this.graphics, "\u8003\u535a\u6797", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 260 || this.scriptNo == 262 || this.scriptNo == 266) {
               TextRenderer.getInstance().drawString(this.graphics, "\u54c8\u574e", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 276 || this.scriptNo == 280 || this.scriptNo == 282) {
               TextRenderer.getInstance().drawString(this.graphics, "\u6d77\u56e0\u514b", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 278 || this.scriptNo == 284) {
               TextRenderer.getInstance().drawString(this.graphics, "\u8bf6\u5229", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 286) {
               TextRenderer.getInstance().drawString(this.graphics, "\u5e02\u6c11", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.data.talkTarget != -1) {
               TextRenderer.getInstance().drawString(this.graphics, "" + this.actors[this.data.talkTarget].name + "", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            }
         }

         this.graphics.setColor(16777215);

         for(int i = 0; i < 2; ++i) {
            // Same two-lines-per-page rule as the script text; page 1 shows dialogLines[2] and
            // [3].
            if(this.canvas.dialogPage * 2 + i <= this.canvas.dialogLines.length - 1) {
               TextRenderer.getInstance().drawString(this.graphics, this.canvas.dialogLines[i + this.canvas.dialogPage * 2], 10, GameCanvas.screenHeight - this.canvas.lineHeight * 2 - 5 + i * this.canvas.lineHeight, 4 | 16);
            }
         }

         if(this.leftIndex != -1) {
            this.graphics.drawImage(this.arrows[this.leftIndex], this.actors[0].pos[0], this.actors[0].pos[1] - 30, 1 | 32);
         }

         if(this.rightIndex != -1) {
            // This indexes actors with talkTarget, so rightIndex must stay -1 while no target is
            // set.
            this.graphics.drawImage(this.arrows[this.rightIndex], this.actors[this.data.talkTarget].pos[0], this.actors[this.data.talkTarget].pos[1] - 34, 1 | 32);
         }
      }

   }

   public void drawCreditsScroll() {
      this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Clipping limits the scroll to a 120 px band. Text starts at the band's bottom edge
      // (originY+160) and rises 2 px per frame.
      this.graphics.setClip(0, this.originY + 40, GameCanvas.screenWidth, 120);
      this.graphics.setColor(16777215);

      for(int i = 0; i < this.canvas.textLines.length; ++i) {
         TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[i].trim(), GameCanvas.screenWidth / 2, this.originY + 160 + i * this.canvas.lineHeight - this.frame * 2, 0 | 1 | 16);
      }

      // The full-screen clip must be restored before the corner image, or it would be cut off by
      // the scroll band.
      this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.graphics.drawImage(this.images[0], GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 9, 16 | 4);
   }
}
