import javax.microedition.lcdui.Graphics;

public class CraftMenu extends BaseScreen {

    int menuCursor;  // 菜单光标
    
    public void drawUnits() {
        
        // drawOrder must hold at least layerCounts[0] + 1 entries. Later entries paint over
        // earlier ones, so this order is the depth order.
        for (int k = 0; k < data.layerCounts[0] + 1; k++) {
            actorIndex = drawOrder[k];

            actorX = actors[actorIndex].pos[0];
            actorY = actors[actorIndex].pos[1];

            if (actorIndex == 0) {
                // 玩家
                if ((!canvas.charMode || (canvas.charMode && lastKey != 275)) && actors[0].type == 1001 || actors[0].type == 1002) {
                    this.setCursor(actors[0].pos[0], actors[0].pos[1] + 3);
                    // Layer 0 goes before the player sprite and layer 1 after it, so layer 1
                    // covers the player. Both are skipped when layerLevel is above 4.
                    if (layerLevel <= 4) {
                        this.drawLayer(0);
                    }
                    // Integer division, so with a non-negative frame the face version shows only
                    // on frames 0 to 2.
                    if (actors[actorIndex].type == 1001 && frame / 3 == 0){
                        this.drawFaceActor();
                    } else {
                        this.drawPlainActor();
                    }
                    if (layerLevel <= 4) {
                        this.drawLayer(1);
                    }
                }
            } else {
                this.setCursor(actorX, actorY + 3);
                if (actors[actorIndex].kind == 14) {
                    // Two-pose animation whose phase flips every 3 frames; adding kind offsets
                    // actors of different kinds. For kind 14, frame 0 gives 14/3 = 4 (even,
                    // sprites[14]) and frame 1 gives 15/3 = 5 (odd, sprites[29]). The second pose
                    // is drawn from index kind + 15.
                    if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                        graphics.drawImage(sprites[actors[actorIndex].kind], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(sprites[actors[actorIndex].kind + 15], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (actors[actorIndex].kind == 13) {
                    if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                        graphics.drawImage(this.sprites[actors[actorIndex].kind], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(this.sprites[(actors[actorIndex].kind + 15)], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (actors[actorIndex].kind >= 15) {
                    // Kinds 15 and up have no sprite index of their own here. They reuse kind 13's
                    // pair (13 and 28), its phase, and its 5 px left and 9 px down offset.
                    if ((frame + 13) / 3 % 2 == 0) {
                        graphics.drawImage(this.sprites[13], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(this.sprites[28], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                    graphics.drawImage(this.sprites[actors[actorIndex].kind], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    graphics.drawImage(this.sprites[(actors[actorIndex].kind + 15)], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // offsets rows start at actor 1, hence actorIndex - 1; index 0 never reaches this
                // line. Column 9 lifts the label above the sprite.
                this.drawActorLabel(actorIndex, actorX, actorY - data.offsets[actorIndex - 1][9]);
                
            }

        }

    }
    
    
    public void drawMenu(int m2) {
        if (menuType == 103) {
            // 三项菜单
            this.canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 36, originY + 78 + menuCursor * this.canvas.lineHeight, 104);
            this.graphics.setColor(0);
            for (int row = 0; row < 3; row++) {
                if (row == menuCursor) {
                    this.graphics.setColor(16510917);
                } else {
                    this.graphics.setColor(7102787);
                }
                TextRenderer.instance().drawText(graphics, this.canvas.menuLabels[row], GameCanvas.screenWidth / 2, originY + 78 + row * this.canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (menuType != 104 && menuType != 106 && menuType != 155 && menuType != 107 &&
     			menuType != 153 && menuType != 158 && menuType != 164 && menuType != 165) {
            // These five types draw the money row with a quantity overlay.
            if (menuType != 105 &&
         			menuType != 108 && menuType != 156 && 
         			menuType != 109 && menuType != 154) {
         		if (menuType == 7 || menuType == 162) {
                    this.beginTransition();
                } else if (menuType == 500 || menuType == 135 || menuType == 136) {
         			this.confirmDeal();
         		} else if (menuType != 114 && (menuType != 134 || subMenu == 107 || subMenu == 109)) {
                    if (menuType == 201) {
             			this.drawBottomBar();
             		} else if (menuType == 161) {
             			this.changeMenu(9);
             		} else if (menuType == 166) {
             			this.drawBuyItemPrompt();
     				}
     			} else {
         			this.drawPrompt();
         		}
             } else {
                this.showPanel(false, 9);
                this.drawQuantityRow(originX + 14, originY + m2 + 26, sellMoney);
                System.out.println("test   sellMoney");
                if (menuType == 108) {
                	this.drawSellConfirm();
                }
                else if (menuType == 154) {
                    this.drawSellQuantity();                    
                }
                else if (menuType == 156) {        
                    this.selectOption(1);
                }
                else if (menuType == 109) {
        			this.confirmDeal();
        		}
            }
        } else {
        	//进货/出货
        	this.canvas.drawRoundRect(16445378, originX + 14, originY + m2 + 10, 7, 7);
            this.drawIcon(originX + 14 + 1, originY + m2 + 10 + 1, 1);
            this.canvas.drawRoundRect(16445378, originX + 14 + 141, originY + m2 + 10, 7, 7);
            this.drawIcon(originX + 14 + 1 + 141, originY + m2 + 10 + 1, 1);
            // When the player's kind is 4, the last flag of drawStatus and drawPriceList is set.
            if (actors[data.playerIndex].kind == 4) {
                this.drawStatus(originX + 14, originY + m2 + 16 + 10, true);
            }
            else {
                this.drawStatus(originX + 14, originY + m2 + 16 + 10, false);
            }
            this.drawTag(originX + 14 + 70, originY + m2 + 16 + 11);
            
            if (mode == 3) {
            	// Three stacked boxes with a 2 px gap between them. The first spans y+41 to y+88,
            	// the second y+90 to y+127, and the third starts at y+129.
            	this.canvas.drawBox(9602405, originX + 15, originY + m2 + 41, 145, 71 - 24);
                this.canvas.drawBox(9602405, originX + 15, originY + m2 + 41 + 49, 145, 37);
                this.canvas.drawBox(9602405, originX + 10, originY + m2 + 41 + 50 + 38, 145 + 10, 47);
                drawItemList(this.itemSprites, this.canvas.itemIcons, this.itemHeader, originX + 22, originY + m2 + 12 + 24, 0, -1, this.itemIds, this.itemIndex, -1, false);
                this.drawHeading(0);
                this.drawSelector(originX + 24, originY + m2 + 42 + 50, 6, this.maxCount - 1, true);
                if (actors[data.playerIndex].kind == 4) {
                    this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + m2 + 124, 99, -1, this.itemIds, this.itemIndex, -1, true);
                }
                else {
                    this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + m2 + 124, 99, -1, this.itemIds, this.itemIndex, -1, false);
                }
            }
            else if (mode == 4) {
            	// Mode 4 uses one tall box (y+41 to y+112) and a detail box starting at y+126.
            	// Modes other than 3 and 4 draw only the header row and icons.
            	this.canvas.drawBox(9602405, originX + 15, originY + m2 + 41, 145, 71);
                this.canvas.drawBox(9602405, originX + 10, originY + m2 + 41 + 85, 145 + 10, 47 + 15);
                this.drawHeading(0);
                this.drawSelector(originX + 24, originY + m2 + 41 + 2, 6, this.maxCount - 1, true);
                this.drawIcon(originX + 16, originY + m2 + 41 + 10 + 65, 24);
                this.graphics.setColor(0);
                // Both ranges are inclusive: ids 3240..3272 and 3424..3437 show item info instead
                // of the price list. itemIndex must be a valid index into itemIds.
                if ((this.itemIds[this.itemIndex] >= 3240 && this.itemIds[this.itemIndex] <= 3272) || 
                		(this.itemIds[this.itemIndex] >= 3424 && this.itemIds[this.itemIndex] <= 3437)) {
                    this.drawItemInfo(this.itemIds[this.itemIndex], m2);
                }
                else {                
                	this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + m2 + 121, 99, 1, this.itemIds, this.itemIndex, -1, false);
                }
            }
       
        	
        	// The overlay for 106 depends on mode: mode 3 asks for confirmation and mode 4 shows
        	// quantity and total. Other modes, and types 164 and 165, draw no overlay.
        	if (menuType == 106) {
                if (mode == 3) {     
                	this.drawBuyConfirm();
                }
                else if (mode == 4) {                                                      			
                	this.drawBuyTotal();  
                }
                   
            }
            else if (menuType == 153) {
                this.drawBuyQuantity();
            }
            else if (menuType == 158) {
                this.drawSellCount();
            }
            else if (menuType == 155) {
               this.selectOption(0);
            }
            else if (menuType == 107) {
            	this.confirmDeal();
            }
        	// Leaves this colour set for whatever draws after the menu.
        	this.graphics.setColor(16577220);
        }
        // Skips the soft key exactly for the types sent to confirmDeal (500, 135, 136),
        // drawBottomBar (201) and drawPrompt (114, and 134 unless subMenu is 107 or 109). Keep
        // this in step with those branches. Types 107 and 109 also reach confirmDeal but still get
        // the soft key.
        if (!(menuType == 500 || menuType == 135 || menuType == 136 || menuType == 201 || menuType == 114 
        		|| (menuType == 134 && subMenu != 107 && subMenu != 109))) {
			// Anchor 0 is treated as TOP | LEFT, so the image's top-left corner is 45 px from the
			// right edge and 40 px from the bottom.
			graphics.drawImage(canvas.softKeyImage, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
		}
	
    }

    
	public void drawQuantityRow(int startX, int startY, int value) {
		
		graphics.drawImage(panel, startX - 1, startY + 1, Graphics.LEFT | Graphics.TOP);
		
		// The 48 px bar spans startX+20 to startX+68. The number starts 3 px inside it and the
		// icon sits inside it at startX+56.
		drawBar(3813139, 16510660, startX + 20,  startY - 1, 48, 14);
		
		drawNumber(5, value, startX + 23, startY + 1, 6,
				false, false);
		graphics.drawImage(icons[14], startX + 56, startY + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	
//////////////////////////////////////////////////////////////////////////////
    
    
    public void drawBuyConfirm() {
        canvas.drawFrame(originX + 14, originY + 70, 150, 70 + canvas.itemCount * 5, 1);
        graphics.setColor(16577220);
		
		TextRenderer.instance().drawText(graphics, "购买", GameCanvas.screenWidth / 2, originY + 78, Graphics.HCENTER | Graphics.TOP);
		// trim() drops padding so trailing spaces don't shift the centred text.
		TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 78 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
		
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 78 + canvas.lineHeight * 2, buttonStyle);
    }
    
    public void drawBuyQuantity() {
        canvas.drawFrame(originX + 14, originY + 52, 150, 140 + canvas.itemCount * 5, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 136);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight * 3, 136);
        graphics.setColor(16577220);
        TextRenderer.instance().drawText(graphics, canvas.targetName.trim(), GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0);
        String str = "[购买数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
        // The number sits 3 px below where row 2's text would start.
        drawNumber(2, quantity, originX + 80, originY + 63 + canvas.lineHeight*2, 6, false, false);
        drawFlankImages(originY + 63 + canvas.lineHeight*2, 30);
        str = "[购买金额]";
        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
        // prices[9] acts as the unit price. The total is an int product recomputed on every draw
        // and is not stored.
        drawNumber(7, prices[9] * quantity, originX + 56, originY + 60 + canvas.lineHeight * 4, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 4, Graphics.LEFT | Graphics.TOP);
    }
    
    
    public void drawBuyTotal() {    	
        canvas.drawFrame(originX + 14, originY + 52, 150, 150 + canvas.itemCount * 7, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 136);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight * 4, 136);
        graphics.setColor(16577220);
        TextRenderer.instance().drawText(graphics, "购买", GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0);
        
        String str = "[购买数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60  + canvas.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
        drawNumber(2, quantity, originX + 80, originY + 63 + canvas.lineHeight*3, 6, false, false);
        drawFlankImages(originY + 63 + canvas.lineHeight*3, 30);
        str = "[购买金额]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 4, Graphics.HCENTER | Graphics.TOP);
        drawNumber(7, prices[9] * quantity, originX + 56, originY + 60 + canvas.lineHeight *5, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 5, Graphics.LEFT | Graphics.TOP);
        
        // Same layout as drawBuyQuantity shifted one row down, since the question takes two rows.
        // The choices sit 60 px either side of centre.
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 55 + canvas.lineHeight * 6, buttonStyle);
    }
    
	public void drawSellQuantity() {
	        canvas.drawFrame(originX + 14, originY + 52, 150, 140 + canvas.itemCount * 7, 1);
	        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 134);
	        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight *3, 134);
	        graphics.setColor(16577220);
	        TextRenderer.instance().drawText(graphics, canvas.targetName.trim(), GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
	        graphics.setColor(0);
	        String str = "[贩卖数量]";
	        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
	        drawNumber(2, sellCount, originX + 80, originY + 62 + canvas.lineHeight*2, 6, false, false);
	        drawFlankImages(originY + 63 + canvas.lineHeight*2, 30);
	        str = "[贩卖金额]";
	        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
	        drawNumber(6, sellPrice * sellCount, originX + 62, originY + 62 + canvas.lineHeight * 4, 6, false, false);
	        graphics.drawImage(icons[14], originX + 101, originY + 62 + canvas.lineHeight * 4, Graphics.LEFT | Graphics.TOP);
	        
	        System.out.println(" sellMoney2 * sellCnt11111==" + sellPrice * sellCount );		
	}

	public void drawSellConfirm() {
        canvas.drawFrame(originX + 14, originY + 52, 150, 150 + canvas.itemCount * 7, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 134);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight *3, 134);
        graphics.setColor(16577220);
		
		TextRenderer.instance().drawText(graphics, "卖出", GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
	
		graphics.setColor(0);
        String str = "[贩卖数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60  + canvas.lineHeight *2, Graphics.HCENTER | Graphics.TOP);
        drawNumber(2, sellCount, originX + 80, originY + 60 + canvas.lineHeight*3, 6, false, false);
        
        str = "[贩卖金额]";
        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 4, Graphics.HCENTER | Graphics.TOP);
        drawNumber(6, sellPrice * sellCount, originX + 62, originY + 60 + canvas.lineHeight * 5, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 5, Graphics.LEFT | Graphics.TOP);
        
        System.out.println(" sellMoney2 * sellCnt22222==" + sellPrice * sellCount );
        
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 55 + canvas.lineHeight * 6, buttonStyle);
    }
	
	
	public void drawBuyItemPrompt() {
        canvas.drawFrame(originX + 14, originY + 57, 150, 70 + canvas.itemCount * 4, 1);
        graphics.setColor(16577220);
        
		// The prompt is split over three centred rows, one lineHeight apart.
		TextRenderer.instance().drawText(graphics, "购买物品", GameCanvas.screenWidth / 2, originY + 68, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, "时需要支", GameCanvas.screenWidth / 2, originY + 68 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, "付费用", GameCanvas.screenWidth / 2, originY + 68 + canvas.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
    }
	
}
