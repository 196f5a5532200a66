import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CraftMenu extends BaseScreen {
        /*两个条目的图标*/
        Image[] icons;
        
        /*按标签页显示的图片*/
        Image[] slotImages;
        
        /*按键图标
        0为按钮左图标，1为按键右图标
        */
        Image[] buttonImages;
        
        /*数量栏显示的数值*/
        short cost;
        
        /*要显示的物品或说明数量*/
        short[] itemCounts;
        /*要合成或强化显示的背包里有的该物品数量*/
        short[] haveCounts;
        
        /*0为强化，1为合成*/
        int mode;
        
        /*强化或合成中显示的物品名称*/
        String[] itemNames;
        
        /*材料名称*/
        String[] labels;
        
        /*显示的提示文字*/
        String message;
        
        /*合成或强化是否成功*/
        boolean canSucceed;
        
        /*位置等参数*/
        short cursor;
        /**
         * Selected column for the items row. localScrollX plays the same role for the altItems
         * row.
         */
        short scrollX;
        short localScrollX;
        /**
         * Progress fill, 4 px per step, see drawProgress.
         */
        int counter;
        int tabIndex;
        /**
         * Row counter for the list panel, reset on every draw.
         */
        int rowIndex;
        int menuCursor;

        
        public void drawSlot(int x, int y) {
                // The quantity box always shows cost, whatever the mode.
                this.drawQuantityRow(x, y, this.cost);
        }
        
        public void drawEntryPair(final int x, final int y) {
                this.canvas.fillRect(9602405, x, y, 145, 44);
                for (int i = 0; i < 2; ++i) {
                        // The two entries are 24 px apart, so cursor must be 0 or 1 for the cursor
                        // frame to land on one of them.
                        this.canvas.drawRect(3943956, x + 6, y + 2 + i * 24, 16, this.canvas.rowHeight);
                        this.graphics.setColor(0);
                        // A missing icon leaves the frame empty, but the name is still drawn.
                        if (this.icons[i] != null) {
                                this.graphics.drawImage(this.icons[i], x + 7, y + 2 + i * 24, 16 | 4);
                        }
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[i], x + 28, y + i * 24, 16 | 4);
                }
                this.drawCursor(x + 6, y + 2 + this.cursor * 24);
        }
        
        public void drawSlotRow(final int x, final int y, final short start, final short selected, final short[] slots, final Image[] images) {
                /*列计数使用slotIndex字段*/
                this.slotIndex = 0;
                // Always draws seven cells 17 px apart (16 px cell plus 1 px gap). Cells past
                // slots.length stay as empty frames, so a short list still fills the row. images
                // must be at least as long as slots.
                for (int i = start; i < start + 7; ++i) {
                        this.canvas.drawRect(3747604, x + this.slotIndex * 17, y, 16, this.canvas.rowHeight);
                        if (i < slots.length) {
                                this.graphics.drawImage(images[i], x + this.slotIndex * 17 + 1, y + 1, 16 | 4);
                                // The overlay marks slots flagged 1, but only in modes 0 and 2 and
                                // only on the first entry (cursor 0).
                                if ((this.mode == 0 || this.mode == 2) && this.cursor == 0 && this.slotFlags[i] == 1) {
                                        this.graphics.drawImage(this.bottomImage, x + this.slotIndex * 17 + 1, y + 1, 16 | 4);
                                }
                        }
                        ++this.slotIndex;
                }
                // selected is a column within the seven visible cells, not an index into slots.
                this.drawCursor(x + selected * 17, y);
        }
        
        public void drawConfirmPrompt() {
                if (this.mode == 0 || this.mode == 3) {
                        // Modes 0 and 3 show one line less text, so they get a frame 5 lines tall
                        // instead of 6. In both layouts the choice row sits 37 px above the frame
                        // bottom, e.g. 54 + 128 + 5L minus (145 + 5L).
                        this.canvas.drawFrame(this.baseX, this.baseY + 54, 176, 128 + this.canvas.lineHeight * 5, 1);
                        this.graphics.setColor(0);
                        this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.baseY + 145 + this.canvas.lineHeight * 5, this.choiceColor);
                }
                else {
                        this.canvas.drawFrame(this.baseX, this.baseY + 54, 176, 140 + this.canvas.lineHeight * 6, 1);
                        this.graphics.setColor(0);
                        this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.baseY + 157 + this.canvas.lineHeight * 6, this.choiceColor);
                }
                if (this.mode == 0) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u5f3a\u5316\u540e\u7684\u88c5\u5907", GameCanvas.screenWidth / 2, this.baseY + 61, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u653e\u5165\u80cc\u5305", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, "\u8981\u5f3a\u5316", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 2, 16 | 1);
                        // Names are trimmed because they may carry padding that would throw off
                        // the centering.
                        TextRenderer.instance().drawText(this.graphics, String.valueOf(this.itemNames[0].trim()) + "\u5417?", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 3, 16 | 1);
                }
                else if (this.mode == 1) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u5f3a\u5316\u540e\u7684\u88c5\u5907", GameCanvas.screenWidth / 2, this.baseY + 61, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u653e\u5165\u80cc\u5305", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[0].trim(), this.baseX + 30, this.baseY + 61 + this.canvas.rowHeight * 2, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[1].trim(), this.baseX + 30, this.baseY + 61 + this.canvas.rowHeight * 3, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, "\u8981\u5f3a\u5316\u5417\uff1f", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 4, 16 | 1);
                }
                else if (this.mode == 2) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u81ea\u52a8\u4fdd", GameCanvas.screenWidth / 2, this.baseY + 62, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u5b58\u5230\u9053\u5177\u680f", GameCanvas.screenWidth / 2, this.baseY + 62 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, "\u4f60\u60f3\u88c5\u5907", this.baseX + 30, this.baseY + 62 + this.canvas.rowHeight * 2, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, String.valueOf(this.itemNames[1].trim()) + "", this.baseX + 30, this.baseY + 62 + this.canvas.rowHeight * 3, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, "\u5230" + this.itemNames[0].trim(), GameCanvas.screenWidth / 2, this.baseY + 62 + this.canvas.rowHeight * 4, 16 | 1);
                }
                else if (this.mode == 3) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u4fdd\u5b58", GameCanvas.screenWidth / 2, this.baseY + 63, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u5230\u9053\u5177\u680f", GameCanvas.screenWidth / 2, this.baseY + 63 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        // Mode 3 names the item under the cursor; the other modes use fixed
                        // indices 0 and 1.
                        TextRenderer.instance().drawText(this.graphics, String.valueOf("\u8981\u5236\u4f5c\u5417?") + this.itemNames[this.cursor].trim(), GameCanvas.screenWidth / 2, this.baseY + 63 + this.canvas.rowHeight * 2, 16 | 1);
                }
        }
        
        public void drawByState(final int offset) {
                if (this.stateId == 103 || this.stateId == 119) {
                        if (this.stateId == 103) {
                                // The highlight bar follows menuCursor one rowHeight per row, so
                                // menuCursor must stay within 0 to 4 to match the five names
                                // below.
                                this.canvas.drawBar(9207904, this.barPos[0], this.barPos[1], this.baseX + 41, this.baseY + 61 + this.menuCursor * this.canvas.rowHeight, 100);
                                this.graphics.setColor(0);
                                for (int i = 0; i < 5; ++i) {
                                        if (i == this.menuCursor) {
                                                this.graphics.setColor(16510917);
                                        }
                                        else {
                                                this.graphics.setColor(7102787);
                                        }
                                        TextRenderer.instance().drawText(this.graphics, this.canvas.names[i], GameCanvas.screenWidth / 2, this.baseY + 61 + i * this.canvas.rowHeight, 16 | 1);
                                }
                        }
                        else if (this.stateId == 119) {
                                this.drawClose();
                        }
                }
                else if (this.stateId == 117 || this.stateId == 118) {
                        if (this.stateId == 117) {
                                this.drawProgress();
                        }
                        else if (this.stateId == 118) {
                                this.drawSelectedName();
                        }
                }
                else if (this.stateId == 122 || this.stateId == 123) {
                        if (this.stateId == 122) {
                                this.drawProgress();
                        }
                        else if (this.stateId == 123) {
                                this.drawSelectedName();
                        }
                }
                else if (this.stateId == 113 || this.stateId == 120 || this.stateId == 121) {
                        this.drawListPanel(offset);
                        if (this.stateId == 120) {
                                this.drawClose();
                        }
                        else if (this.stateId == 121) {
                                this.drawConfirmPrompt();
                        }
                }
                else if (this.stateId == 110 || this.stateId == 115 || this.stateId == 116) {
                        this.canvas.drawRect(16445378, this.baseX + 14, this.baseY + offset + 10, 7, 7);
                        this.drawIcon(this.baseX + 15, this.baseY + offset + 11, 1);
                        this.canvas.drawRect(16445378, this.baseX + 155, this.baseY + offset + 10, 7, 7);
                        this.drawIcon(this.baseX + 156, this.baseY + offset + 11, 1);
                        this.drawTitle(this.baseX + 84, this.baseY + offset + 27);
                        this.drawSlot(this.baseX + 14, this.baseY + offset + 26);
                        this.drawIcon(this.baseX + 16, this.baseY + offset + 89, 24);
                        this.drawIcon(this.baseX + 16, this.baseY + offset + 114, 24);
                        this.drawEntryPair(this.baseX + 15, this.baseY + offset + 42);
                        if ((this.mode == 0 || this.mode == 1 || this.mode == 2) && this.cursor == 0) {
                                this.drawSlotRow(this.baseX + 30, this.baseY + offset + 96, this.startIndex, this.scrollX, this.items, this.itemImages);
                        }
                        else if ((this.mode == 0 || this.mode == 1 || this.mode == 2) && this.cursor == 1) {
                                this.drawSlotRow(this.baseX + 30, this.baseY + offset + 96, this.altStartIndex, this.localScrollX, this.altItems, this.altImages);
                        }
                        // This panel fill comes before drawItemEntry so the description is drawn
                        // on top of it.
                        this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 132, 155, 55);
                        if ((this.mode == 0 || this.mode == 2) && this.cursor == 0) {
                                this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, -1, this.items, this.listIndex, -1, false);
                        }
                        else if (this.mode == 0 && this.cursor == 1) {
                                this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                this.itemId = (Integer) this.data.tables[0].elementAt(this.slotIndex);
                                // Table 0 decides the path: an id in 0 to 1599 is drawn with id
                                // -1, any other value is replaced by the table 1 entry at the same
                                // index and passed on. slotIndex is borrowed here as a scratch
                                // index, which is safe only because drawSlotRow resets it before
                                // use.
                                if (this.itemId >= 0 && this.itemId < 1600) {
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, -1, this.altItems, this.selIndex, -1, false);
                                }
                                else {
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                                }
                        }
                        else if (this.mode == 1) {
                                // With an empty list the entry is drawn with a null atlas and the
                                // previous itemId.
                                if (this.items.length == 0) {
                                        this.drawItemEntry(this.frame, null, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.items, this.listIndex, -1, false);
                                }
                                else if (this.cursor == 0) {
                                        this.slotIndex = (Integer) this.listIds.elementAt(this.listIndex);
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.items, this.listIndex, -1, false);
                                }
                                else if (this.cursor == 1) {
                                        this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                                }
                        }
                        else if (this.mode == 2 && this.cursor == 1) {
                                this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                        }
                        // The buttons come after the panels, and the close or confirm overlay
                        // comes last so it covers everything beneath it.
                        this.drawButtonRow(offset, this.buttonImages[0], this.buttonImages[1]);
                        if (this.stateId == 115) {
                                this.drawClose();
                        }
                        else if (this.stateId == 116) {
                                this.drawConfirmPrompt();
                        }
                }
                else if (this.stateId == 134 && this.subState != 107 && this.subState != 109 || this.stateId == 114) {
                        this.drawNotice();
                }
                else if (this.stateId == 161) {
                        // This branch switches state while drawing instead of painting anything.
                        this.setState(9);
                }
                else if (this.stateId == 7 || this.stateId == 162) {
                        this.beginTransition();
                }
                else if (this.stateId == 136 || this.stateId == 135 || this.stateId == 500) {
                        this.drawClose();
                }
        }
        
        public void drawProgress() {
                this.canvas.drawFrame(this.baseX + 14, this.baseY + 69, 150, 62, 1);
                this.graphics.setColor(16445378);
                if (this.busyState == 5) {
                        if (this.mode == 0) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u5f3a\u5316\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 1) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u5408\u6210\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 2) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u9576\u5d4c\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 3) {
                                TextRenderer.instance().drawText(this.graphics, "\u52a0\u5de5\u88c5\u5907\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                }
                else if (this.busyState == 6) {
                        TextRenderer.instance().drawText(this.graphics, "\u70f9\u996a\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                }
                this.canvas.drawRect(16445378, this.baseX + 29, this.baseY + 109, 118, 4);
                // Each counter step fills 4 px. The outline is 118 wide with a 1 px border, so the
                // 116 px interior is full at counter 29, and larger values run past the outline.
                this.canvas.drawRect(15482173, this.baseX + 30, this.baseY + 110, this.counter * 4, 2);
        }
        
        public void drawSelectedName() {
                this.canvas.drawFrame(this.baseX + 14, this.baseY + 69, 150, 62, 1);
                this.graphics.setColor(16445378);
                // The message is always shown. The item name line appears only when canSucceed is
                // set, and mode 3 takes the name at the cursor instead of the first.
                TextRenderer.instance().drawText(this.graphics, this.message, GameCanvas.screenWidth / 2, this.baseY + 83, 16 | 1);
                if (this.canSucceed) {
                        if (this.mode == 3) {
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[this.cursor].trim(), GameCanvas.screenWidth / 2, this.baseY + 101, 16 | 1);
                        }
                        else {
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[0].trim(), GameCanvas.screenWidth / 2, this.baseY + 101, 16 | 1);
                        }
                }
        }
        
        public void drawListPanel(final int offset) {
                this.canvas.drawRect(16445378, this.baseX + 14, this.baseY + offset, 7, 7);
                this.drawIcon(this.baseX + 15, this.baseY + offset + 1, 1);
                this.canvas.drawRect(16445378, this.baseX + 155, this.baseY + offset, 7, 7);
                this.drawIcon(this.baseX + 156, this.baseY + offset + 1, 1);
                this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 27, 155, 79);
                // Converts the cursor, which is relative to the visible window, into an absolute
                // index.
                this.selectedIcon = this.firstIcon + this.cursor;
                this.lastIcon = this.items.length - 1;
                this.drawPanelBorder(this.baseX + 13, this.baseY + offset + 28, 138, 77, 3);
                this.drawPanelFill(this.baseX + 13, this.baseY + offset + 28, 138, 77, 3);
                this.graphics.setColor(16777215);
                this.rowIndex = 0;
                // Always draws four rows from firstIcon, with no check against items.length.
                // itemImages needs firstIcon + 4 entries, and itemNames needs four, indexed by row
                // and not by firstIcon.
                for (int i = this.firstIcon; i < this.firstIcon + 4; ++i) {
                        this.graphics.drawImage(this.itemImages[i], this.baseX + 14, this.baseY + offset + 28 + this.rowIndex * 20, 16 | 4);
                        if (this.busyState == 5) {
                                // Only busyState 5 and 6 get a label, 5 with a "[1]" prefix. For
                                // any other value only the icons are drawn.
                                TextRenderer.instance().drawText(this.graphics, "[1]" + this.itemNames[this.rowIndex], this.baseX + 34, this.baseY + offset + 27 + this.rowIndex * 20, 16 | 4);
                        }
                        else if (this.busyState == 6) {
                                // The text is drawn 1 px above the row's icon.
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[this.rowIndex], this.baseX + 34, this.baseY + offset + 27 + this.rowIndex * 20, 16 | 4);
                        }
                        ++this.rowIndex;
                }
                this.drawCursor(this.baseX + 13, this.baseY + offset + 28 + this.cursor * 20);
                this.drawIcon(this.baseX + 15, this.baseY + offset + 112, 14);
                // Anchor 8 | 16 is RIGHT | TOP, so the tab image's right edge sits at baseX + 154.
                this.graphics.drawImage(this.slotImages[this.tabIndex], this.baseX + 154, this.baseY + offset + 109, 8 | 16);
                this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 124, 155, 69);
                this.graphics.setColor(0);
                if (this.tabIndex == 0) {
                        // Tab 0 shows the item description. Any other tab shows the material
                        // counts instead.
                        this.drawItemEntry(this.frame, this.canvas.atlas, (short)1, this.baseX + 22, this.baseY + offset + 119, 99, 1, this.items, this.listIndex, -1, false);
                }
                else {
                        this.drawCountList(this.baseX + 22, this.baseY + offset + 131);
                }
        }
        
        public void drawCountList(final int x, final int y) {
                this.graphics.setColor(0);
                // itemCounts[0] holds the number of materials, and material i's required amount
                // sits at itemCounts[2 + i * 2]. For example, with itemCounts[0] = 2 the rows read
                // itemCounts[2] and itemCounts[4], shown against haveCounts[0] and haveCounts[1].
                // labels and haveCounts need at least itemCounts[0] entries.
                for (int i = 0; i < this.itemCounts[0]; ++i) {
                        TextRenderer.instance().drawText(this.graphics, this.labels[i], x, y + i * this.canvas.rowHeight, 4 | 16);
                        // Right-aligned (8 is RIGHT) at screenWidth - x, so the right margin
                        // mirrors the left one.
                        TextRenderer.instance().drawText(this.graphics, "(" + this.haveCounts[i] + "/" + this.itemCounts[2 + i * 2] + ")", GameCanvas.screenWidth - x, y + i * this.canvas.rowHeight, 8 | 16);
                }
        }
}
