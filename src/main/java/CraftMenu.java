import javax.microedition.lcdui.Image;

public class CraftMenu extends BaseScreen {
    public final short STATE_105 = 105;
    public final short STATE_108 = 108;
    public final short STATE_109 = 109;
    public final short STATE_110 = 110;
    public final short STATE_113 = 113;
    public final short STATE_114 = 114;
    public final short STATE_115 = 115;
    public final short STATE_116 = 116;
    public final short STATE_117 = 117;
    public final short STATE_118 = 118;
    public final short STATE_119 = 119;
    public final short STATE_120 = 120;
    public final short STATE_121 = 121;
    public final short STATE_122 = 122;
    public final short STATE_123 = 123;
    public final short STATE_124 = 124;
    public final short STATE_125 = 125;
    public final short STATE_126 = 126;
    public final short STATE_127 = 127;
    public final short STATE_128 = 128;
    public final short STATE_129 = 129;
    public final short STATE_130 = 130;
    public final short STATE_131 = 131;
    public final short STATE_132 = 132;
    public final short STATE_133 = 133;
    public final short STATE_151 = 151;
    public final short STATE_154 = 154;
    public final short STATE_156 = 156;
    public final short STATE_163 = 163;
    short cost = 0, cursor = 0, scrollX = 0, localScrollX = 0;
    short[] selectedSlots, itemCounts, haveCounts;
    int[] rollValues = {0, 0}, slotItemIds = {0, 0};
    int selectedItemId = 0, grade = 0, skillLevel = 0, bestValue = 0, mode = 0;
    int tabIndex = 0, rowIndex = 0, countdownSteps = 0;
    int[] values;
    String[] itemNames, labels;

    int shiftState = 0;
    int subState = 0;
    int counter = 0;
    boolean canSucceed = false;
    String message;
    boolean hasShownHint = false;
    Image[] flankImages, slotImages, buttonImages, iconImages;

    public CraftMenu(GameCanvas canvas, int screenId, int option) {
        this.canvas = canvas;
        this.screenId = screenId;
        this.option = option;
    }

    // -------------------------------------------------------------------------
    // Maps a tap at (x, y) to a key code by comparing it against the
    // hotspot rects of the current menuId and its sub-state. While the
    // canvas is busy the tap is handed to defaultPointerKey instead.
    // -------------------------------------------------------------------------
    public int pointerKey(int x, int y) {
        // Zero is returned when no hotspot matches.
        int i = 0;

        // Taps are mapped here only while the canvas is idle; otherwise defaultPointerKey decides,
        // so no hotspot below applies during busy frames.
        if (!canvas.busy) {
            // Bottom-right corner above the soft-key strip.
            if (y > GameCanvas.height - 40 && y < GameCanvas.height - 20
                    && x > GameCanvas.width - 30 && x < GameCanvas.width) {
                // A later match in the menu branch overwrites this value, so the corner only wins
                // when nothing else is hit.
                i = -7;
            }
            if (menuId == 102) {
                // The bottom strip is split into 22-pixel cells. Bounds are strict, so a tap
                // exactly on a cell edge such as x = 22 matches no cell.
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 0   && x < 22)  return 42;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 22  && x < 44)  return canvas.leftSoftKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 44  && x < 66)  return canvas.rightSoftKey;
                if (y > GameCanvas.height - 33 && y < GameCanvas.height - 20 && x > 95 && x < 145) return canvas.centerKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 174 && x < 195) return canvas.upKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 195 && x < 217) return canvas.downKey;
                // Unlike the other cells, this one falls through to the final return instead of
                // returning at once.
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 217 && x < 240) i = 35;
            } else if (menuId == 3 || menuId == 4) {
                // && binds before ||, so this holds exactly when keyCode is 7 or 162.
                if      (keyCode != 103 && keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) i = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) i = canvas.rightSoftKey;
                }
            } else if (menuId == 5) {
                // Here keyCode selects the sub-state. The soft-key rects use fixed pixels and do
                // not follow GameCanvas.height the way menu 102 does.
                if      (keyCode == 110) { if (y > 240 && y < 270 && x > 33 && x < 90) i = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) i = canvas.rightSoftKey; }
                else if (keyCode == 113) { if (y > 164 && y < 181 && x > 135 && x < 189) i = canvas.centerKey; }
                else if (keyCode == 120) { if (y > 164 && y < 181 && x > 135 && x < 189) i = canvas.centerKey; }
                else if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) i = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) i = canvas.rightSoftKey;
                }
            } else if (menuId == 6) {
                // This centre rect reaches y 182, one pixel lower than the one in menu 5.
                if      (keyCode == 127) { if (y > 164 && y < 182 && x > 135 && x < 189) i = canvas.centerKey; }
                else if (keyCode == 130) { if (y > 164 && y < 182 && x > 135 && x < 189) i = canvas.centerKey; }
                else if (keyCode == 131) { if (y > 164 && y < 182 && x > 135 && x < 189) i = canvas.centerKey; }
                else if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) i = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) i = canvas.rightSoftKey;
                }
            } else if (menuId == 7 || menuId == 162) {
                if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) i = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) i = canvas.rightSoftKey;
                }
            } else if (menuId == 114 || menuId == 136) {
                // no hotspots
            } else if (menuId == 135) {
                // no hotspots
            } else if (menuId == 8 || menuId == 157) {
                // no hotspots
            } else if (menuId == 141) {
                // This is the same centre-key rect as in menu 102.
                if (y > GameCanvas.height - 33 && y < GameCanvas.height - 20 && x > 95 && x < 145)
                    i = canvas.centerKey;
            } else if (menuId == 140) {
                // This is the same cell as the first one in menu 102.
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 0 && x < 22)
                    i = 42;
            }
            // Menus without hotspots still return the corner value or 0.
            return i;
        }
        return defaultPointerKey(x, y);
    }
}
