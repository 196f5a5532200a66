/*
 * Runs a set of game screens as one state machine driven from paint: forging and gem work,
 * crafting lists, save-point binding and paid rest, NPC talk and record lists, a shop, a world
 * map, scripted walks and the ending and credits scenes. onKey and onKeyReleased only turn keys
 * into a state number through setState, and only while the screen is active and both state and
 * pendingState are idle at 999. On the next paint, runStateMachine does that state's work and
 * usually ends with setState(999, true). updateTimers runs at the top of paint, advances the
 * alert, progress, fade and scroll counters, and queues states itself when they run out. The craft
 * states share itemIds, materialIds, their bag-slot vectors, selectedSlots, costParts and cost,
 * and edit the four parallel GameData.bag columns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CraftScreen extends BaseScreen
{

    /**
     * Scene codes held in sceneCode. onKey, paint, updateTimers and runStateMachine test sceneCode
     * against these same numbers written as literals, so a renumbered constant changes nothing on
     * its own.
     */
    public final short sceneForgePick = 110;
    public final short sceneCraftList = 113;
    public final short sceneNpcMessage  = 114;
    public final short sceneForgeAlert = 115;
    public final short sceneForgeConfirm = 116;
    public final short sceneForgeProgress = 117;
    public final short sceneForgeResult = 118;
    public final short sceneForgeEmpty = 119;
    public final short sceneCraftAlert = 120;
    public final short sceneCraftConfirm = 121;
    public final short sceneCraftProgress = 122;
    public final short sceneCraftResult  = 123;
    public final short sceneBindPrompt = 124;
    public final short sceneBindDone = 125;
    public final short sceneRestPrompt  = 126;
    public final short sceneRestNoGold = 128;
    public final short sceneRecovered = 129;
    public final short screenEndingScript = 151;
    public final short sceneRestFade = 163;

    /**
     * Two-slot image array created when the forge pick scene opens (case 35/37) and set to null by
     * states 23 and 51 when the screen is left.
     */
    Image[] forgeImages;
    /**
     * Left and right button images drawn by drawArrows, filled by loadButtonImages and cleared by
     * releaseButtonImages.
     */
    Image[] buttonImages;
    Image[] pendingImages;
    /**
     * Allocated with two slots on forge entry and set to null again on state 23.
     */
    Image[] panelImages;

    /**
     * Gold price of the pending forge or gem operation. State 47 computes it once both rows are
     * picked, state 49 checks it against GameData.money, and states 57, 59 and 63 subtract it.
     * States 57 and 59 then reset it to 0.
     */
    short cost;

    /**
     * Positions into itemIds (index 0) and materialIds (index 1) that the player picked for each
     * row, indexed by cursor. -1 means that row has no pick yet, which state 49 uses to choose its
     * alert.
     */
    short[] selectedSlots;
    /**
     * One row read from the jewel or cooking material file. Index 0 is the number of materials.
     * Each material k then has its item id at 1+2k and its needed amount at 2+2k. State 69 counts
     * the amounts down to 0 while it takes materials from the bag.
     */
    short[] materialNeeds;
    /**
     * Bag totals per material, in the same order as materialNeeds, summed by loadMaterialInfo.
     * State 67 compares these totals against the needed amounts.
     */
    short[] materialHave;

    /**
     * Two per-row values whose meaning depends on craftType. For type 0, [0] is the scaled base
     * price. For type 1, they are the two gems' grades. For type 2, they are calcSuccessChance
     * results. State 47 fills them, and state 47 and rollSuccess mode 1 read them.
     */
    int[] costParts;
    /**
     * Bag index (row in GameData.bag) of the entry most recently picked in state 47.
     */
    int pickedBagIndex;
    /**
     * Column-2 value of the entry at pickedBagIndex, read through getFacingFlag(2, …).
     */
    int itemGrade;
    /**
     * Item ids of the two gems picked for craftType 1, one per cursor row.
     */
    int[] selectedItemIds;
    /**
     * Grade of the row-0 item, copied from itemGrade in state 47. rollSuccess mode 0 uses it to
     * choose the chance when no special material is used.
     */
    int targetGrade;
    /**
     * Larger of costParts[0] and costParts[1], recorded by rollSuccess mode 1.
     */
    int topValue;
    /**
     * Amount offered for the picked item on screens 3 and 4. It is 1 for item codes up to 1599,
     * otherwise the stack count from bag column 1.
     */
    int sellableCount;

    /**
     * Chooses the operation path. The states compare it with 0 and 1 (forge and gem lists, two-row
     * pick), 2 (two-row pick with inlay on completion) and 3 (single list with materials).
     */
    int craftType;

    /**
     * Scripted walk state for script 2002. [0] is the current scroll direction 0..3 and [1] the
     * direction it started from. The walk ends when [0] steps round back to [1].
     */
    int[] walkDirs;

    /**
     * Display strings for the rows. The forge pick scene uses two, one per cursor row. The craft
     * list uses one per visible line, indexed by cursor, and shiftItemNames moves them when the
     * list scrolls.
     */
    String[] labels;
    /**
     * Names of the materials in materialNeeds order, loaded by loadMaterialInfo.
     */
    String[] materialNames;
    /**
     * Outcome text set by states 57, 59, 63 and 69 before the result scene is shown.
     */
    String resultText;

    /**
     * Outcome of the last rollSuccess call. State 69 sets it to true directly.
     */
    boolean success;
    /**
     * Makes the special-NPC check in findNearbyNpc run at most once for this screen instance.
     */
    boolean npcEventChecked;

    /**
     * Row selector. In the two-row pick scene, 0 is the item row and 1 the material row. In the
     * craft list it is the highlighted visible line, 0..3.
     */
    short cursor;
    /**
     * Column of the item row within its visible window. cursorIndex is cursorRow + cursorCol.
     */
    short cursorCol;
    /**
     * Column of the material row within its visible window. combinedIndex is combinedRow +
     * materialCol.
     */
    short materialCol;

    /**
     * Frame counter for the progress scenes 117 and 122. updateTimers starts the result state when
     * it reaches 29.
     */
    int progressTimer;
    int tabIndex;
    int auxValue;
    /**
     * Highlighted option (0 or 1) in the two-option menu of screen 6. Screens 3 to 5 use it only
     * to place arrowY.
     */
    int selectedTab;
    /**
     * Step of the scene-163 fade, 0..10. drawFade turns it into alpha 255 − 20·step.
     */
    int fadeStep;

    /**
     * Stores the canvas and the drawing origin that every draw call offsets from. Counters and
     * selections start at zero.
     */
    public CraftScreen(GameCanvas canvas, int originX, int originY)
    {
        cost = 0;
        costParts = new int[]{0, 0};
        pickedBagIndex = 0;
        itemGrade = 0;
        selectedItemIds = new int[]{0, 0};
        targetGrade = 0;
        topValue = 0;
        craftType = 0;
        npcEventChecked = false;
        cursor = 0;
        cursorCol = 0;
        materialCol = 0;
        progressTimer = 0;
        tabIndex = 0;
        auxValue = 0;
        selectedTab = 0;
        fadeStep = 0;
        this.canvas = canvas;
        this.originX = originX;
        this.originY = originY;
    }

    // Key codes: -1..-4 are the direction keys, -5 fire, -6/-7 the soft keys.
    public void onKey(int keycode)
    {
        // While a state is being processed, a state is queued, or the screen is not yet active,
        // keys are dropped. Each accepted key therefore causes at most one transition before
        // runStateMachine returns to 999.
        if (!(active && state == 999 && pendingState == 999))
        {
            return;
        }
        // An open dialog takes every key, so the screen handlers below never see input meant for
        // it.
        if (canvas.dialogOpen)
        {
            onDialogKey(keycode);
            return;
        }
        // Screen 102 is the walking screen that paint draws with the world and nearby-NPC lookup.
        // The left soft key opens the game menu (state 3) and the right one opens dialog mode 1000
        // (state 995).
        if (screenId == 102)
        {
            if (keycode == -6)
            {
                setState(3, false);
            }
            else if (keycode == -7)
            {
                setState(995, false);
            }
            else
            {
                // Keys other than the direction keys, their number-pad twins, 106, 117 and star go
                // to onActionKey (fire, 1/3/7/9 and the rest). Movement keys go to
                // handleMenuButton.
                if (keycode != -1 && keycode != -2 && keycode != -3 && keycode != -4
                        && keycode != canvas.keyNum2 && keycode != canvas.keyNum4
                        && keycode != canvas.keyNum6 && keycode != canvas.keyNum8
                        && keycode != 106 && keycode != 117 && keycode != canvas.keyStar)
                {
                    onActionKey(0, keycode);
                    return;
                }
                handleMenuButton(0, keycode);
            }
        }
        else if (screenId == 3 || screenId == 4)
        {
            // Screens 3 and 4 are the menus entered through states 5 and 7. Scene 103 is their top
            // menu, and the other scene codes reuse the shared record, confirm and quest-chat
            // handlers.
            if (sceneCode == 103)
            {
                // In the top menu, the right soft key leaves through state 23 (free images, back
                // to the field). Fire opens talk with the selected NPC through state 97.
                if (keycode == -7)
                {
                    setState(23, false);
                }
                else if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(97, false);
                }
            }
            else if (sceneCode == 7 || sceneCode == 162)
            {
                onRecordListKey(keycode);
            }
            else if (sceneCode == 114 || sceneCode == 136 || sceneCode == 135)
            {
                onConfirmKey(keycode);
            }
            else if (sceneCode == 134)
            {
                onQuestChatKey(keycode);
            }
            else if (sceneCode == 161)
            {
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == canvas.keyNum8
                        || keycode == -2 || keycode == canvas.keyNum2 || keycode == -1 || keycode == -7)
                {
                    onRecordPageKey(keycode);
                }
            }
            else if (sceneCode == 500)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(93, false);
                }
            }
            else if (sceneCode == 201)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(110, false);
                }
            }
        }
        else if (screenId == 5)
        {
            if (sceneCode == 103)
            {
                if (keycode == -7)
                {
                    setState(23, false);
                }
                else if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    // arrowY is derived from selectedTab before talking. Case 31 leaves
                    // selectedTab at 0 on this screen, so arrowY becomes 35.
                    arrowY = 35 + selectedTab * 2;
                    setState(97, false);
                }
            }
            else if (sceneCode == 110)
            {
                // Two-row pick scene. Up/down change the row (state 61), left/right move the
                // column (state 45) and fire picks (state 47). Key 1 asks for confirmation (state
                // 49). Key 3 or the right soft key leaves (state 51). lastKey carries the
                // direction into the state.
                if (keycode == -1 || keycode == canvas.keyNum2 || keycode == -2 || keycode == canvas.keyNum8)
                {
                    lastKey = keycode;
                    setState(61, false);
                }
                else if (keycode == -3 || keycode == canvas.keyNum4 || keycode == -4 || keycode == canvas.keyNum6)
                {
                    lastKey = keycode;
                    setState(45, false);
                }
                else if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(47, false);
                }
                else if (keycode == canvas.keyNum1)
                {
                    setState(49, false);
                }
                else if (keycode == canvas.keyNum3 || keycode == -7)
                {
                    setState(51, false);
                }
            }
            else if (sceneCode == 115)
            {
                // An alert on scene 115 closes on fire, 5 or the right soft key. updateTimers also
                // closes it through state 53 after its timer runs out.
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
                {
                    setState(53, false);
                }
            }
            else if (sceneCode == 116 || sceneCode == 121)
            {
                // && binds tighter than ||, so yes means key 1 or fire while choice is 0, and no
                // means key 3, the right soft key or fire while choice is 1. Left/right step
                // choice with wrap limit 1, so it flips between 0 and 1.
                if (keycode == canvas.keyNum1 || (keycode == -5 || keycode == canvas.keyNum5) && choice == 0)
                {
                    setState(55, false);
                }
                else if (keycode == canvas.keyNum3 || keycode == -7
                        || (keycode == -5 || keycode == canvas.keyNum5) && choice == 1)
                {
                    setState(53, false);
                }
                else if (keycode == -3 || keycode == canvas.keyNum4)
                {
                    choice = canvas.decrementWrap(choice, 1);
                }
                else if (keycode == -4 || keycode == canvas.keyNum6)
                {
                    choice = canvas.incrementWrap(choice, 1);
                }
            }
            else if (sceneCode == 118)
            {
                // After a result, the lists are rebuilt by re-entering the setup state that
                // matches craftType: 35, 37 or 39. For craftType 3 no branch fires and the result
                // scene stays up.
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
                {
                    if (craftType == 0)
                    {
                        setState(35, false);
                    }
                    else if (craftType == 1)
                    {
                        setState(37, false);
                    }
                    else if (craftType == 2)
                    {
                        setState(39, false);
                    }
                }
            }
            else if (sceneCode == 119)
            {
                // Scene 119 (no eligible items) closes on any key at all, not only fire.
                setState(51, false);
            }
            else if (sceneCode == 113)
            {
                // Craft list. Star steps tabIndex back with wrap limit 1. Up/down scroll the list
                // in state 65, fire checks materials in state 67, and the right soft key leaves
                // through state 51.
                if (keycode == canvas.keyStar)
                {
                    tabIndex = canvas.decrementWrap(tabIndex, 1);
                }
                else if (keycode == -1 || keycode == canvas.keyNum2 || keycode == -2 || keycode == canvas.keyNum8)
                {
                    lastKey = keycode;
                    setState(65, false);
                }
                else if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(67, false);
                }
                else if (keycode == -7)
                {
                    setState(51, false);
                }
            }
            else if (sceneCode == 120)
            {
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
                {
                    setState(73, false);
                }
            }
            else if (sceneCode == 123)
            {
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
                {
                    setState(71, false);
                }
            }
            else if (sceneCode == 7 || sceneCode == 162)
            {
                onRecordListKey(keycode);
            }
            else if (sceneCode == 114 || sceneCode == 136 || sceneCode == 135)
            {
                onConfirmKey(keycode);
            }
            else if (sceneCode == 134)
            {
                onQuestChatKey(keycode);
            }
            else if (sceneCode == 161)
            {
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == canvas.keyNum8
                        || keycode == -2 || keycode == canvas.keyNum2 || keycode == -1 || keycode == -7)
                {
                    onRecordPageKey(keycode);
                }
            }
            else if (sceneCode == 500)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(93, false);
                }
            }
        }
        else if (screenId == 6)
        {
            // Screen 6, entered through state 33. Up/down move the highlight between its two
            // options. Fire on option 0 opens the rest prompt (state 81) and option 1 opens NPC
            // talk (state 97).
            if (sceneCode == 103)
            {
                if (keycode == -7)
                {
                    setState(23, false);
                }
                else if (keycode == -1 || keycode == canvas.keyNum2)
                {
                    selectedTab = canvas.decrementWrap(selectedTab, 1);
                }
                else if (keycode == -2 || keycode == canvas.keyNum8)
                {
                    selectedTab = canvas.incrementWrap(selectedTab, 1);
                }
                else if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    if (selectedTab == 0)
                    {
                        setState(81, false);
                    }
                    else if (selectedTab == 1)
                    {
                        setState(97, false);
                    }
                }
            }
            else if (sceneCode == 124 || sceneCode == 126)
            {
                // One yes/no handler serves both prompts. Yes on scene 124 binds through state 79
                // and yes on scene 126 rests through state 87. No returns to the menu through
                // state 77.
                if (keycode == canvas.keyNum1 || (keycode == -5 || keycode == canvas.keyNum5) && choice == 0)
                {
                    if (sceneCode == 124)
                    {
                        setState(79, false);
                    }
                    else
                    {
                        setState(87, false);
                    }
                }
                else if (keycode == canvas.keyNum3 || keycode == -7
                        || (keycode == -5 || keycode == canvas.keyNum5) && choice == 1)
                {
                    setState(77, false);
                }
                else if (keycode == -3 || keycode == canvas.keyNum4)
                {
                    choice = canvas.decrementWrap(choice, 1);
                }
                else if (keycode == -4 || keycode == canvas.keyNum6)
                {
                    choice = canvas.incrementWrap(choice, 1);
                }
            }
            else if (sceneCode == 125)
            {
                // Only the -5 fire key closes scene 125. Key 5 and the soft keys do nothing here,
                // unlike the neighbouring scenes.
                if (keycode == -5)
                {
                    setState(80, false);
                }
            }
            else if (sceneCode == 128 || sceneCode == 129)
            {
                // The not-enough-gold notice (128) and the recovered notice (129) both return to
                // the top menu through state 77.
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
                {
                    setState(77, false);
                }
            }
            else if (sceneCode == 7 || sceneCode == 162)
            {
                onRecordListKey(keycode);
            }
            else if (sceneCode == 114 || sceneCode == 136 || sceneCode == 135)
            {
                onConfirmKey(keycode);
            }
            else if (sceneCode == 134)
            {
                onQuestChatKey(keycode);
            }
            else if (sceneCode == 161)
            {
                if (keycode == -5 || keycode == canvas.keyNum5 || keycode == canvas.keyNum8
                        || keycode == -2 || keycode == canvas.keyNum2 || keycode == -1 || keycode == -7)
                {
                    onRecordPageKey(keycode);
                }
            }
            else if (sceneCode == 500)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(93, false);
                }
            }
        }
        else if (screenId == 7 || screenId == 162)
        {
            if (sceneCode == 7 || sceneCode == 162)
            {
                onRecordListKey(keycode);
            }
            else if (sceneCode == 500)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(93, false);
                }
            }
        }
        else if (screenId == 114 || screenId == 136 || screenId == 135)
        {
            // Screens 114, 135 and 136 show a single message. Closing it goes to state 103, which
            // returns to the field when not reloading.
            if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
            {
                setState(103, false);
            }
        }
        else if (screenId == 134)
        {
            // Screen 134 pages through quest chat. Script 201 on this screen advances through
            // state 110 instead.
            if (sceneCode == 201)
            {
                if (keycode == -5 || keycode == canvas.keyNum5)
                {
                    setState(110, false);
                }
            }
            else if (keycode == -5 || keycode == canvas.keyNum5)
            {
                // Each fire press shows the next page. On reaching lineCount the index steps back
                // one, so the last page stays drawn while state 108 or 107 runs, depending on
                // whether the NPC's task is done.
                canvas.lineIndex++;
                if (canvas.lineIndex == canvas.lineCount)
                {
                    canvas.lineIndex--;
                    if (isTaskDone(GameData.selectedNpc))
                    {
                        setState(108, false);
                    }
                    else
                    {
                        setState(107, false);
                    }
                }
            }
        }
        else if (screenId == 8)
        {
            // Shop list. Up/down wrap over shopItemCount. Fire opens the buy confirmation (state
            // 902) only if the money left would not go negative, otherwise the too-poor notice
            // (state 903). No gold is taken here.
            if (keycode == -7)
            {
                setState(115, false);
            }
            else if (keycode == -1 || keycode == canvas.keyNum2)
            {
                shopCursor = canvas.decrementWrap(shopCursor, shopItemCount);
            }
            else if (keycode == -2 || keycode == canvas.keyNum8)
            {
                shopCursor = canvas.incrementWrap(shopCursor, shopItemCount);
            }
            else if (keycode == -5 || keycode == canvas.keyNum5)
            {
                if (GameData.money - prices[shopCursor] >= 0)
                {
                    GameData.shopOpen = true;
                    setState(902, false);
                }
                else
                {
                    setState(903, false);
                }
            }
        }
        else if (screenId == 157)
        {
            // Buy confirmation. Yes subtracts the price of the item at shopCursor before state 899
            // runs, and no closes the shop through state 905.
            if (keycode == canvas.keyNum1 || (keycode == -5 || keycode == canvas.keyNum5) && choice == 0)
            {
                GameData.money -= prices[shopCursor];
                setState(899, false);
            }
            else if (keycode == canvas.keyNum3 || keycode == -7
                    || (keycode == -5 || keycode == canvas.keyNum5) && choice == 1)
            {
                setState(905, false);
            }
            else if (keycode == -3 || keycode == canvas.keyNum4)
            {
                choice = canvas.decrementWrap(choice, 1);
            }
            else if (keycode == -4 || keycode == canvas.keyNum6)
            {
                choice = canvas.incrementWrap(choice, 1);
            }
        }
        else if (screenId == 139)
        {
            if (keycode == -5 || keycode == canvas.keyNum5)
            {
                setState(905, false);
            }
        }
        else if (screenId == 201)
        {
            // Script dialog pages advance on fire through state 110. Script 2002 is skipped
            // because updateTimers drives its scripted walk and ends it itself.
            if ((keycode == -5 || keycode == canvas.keyNum5) && scriptId != 2002)
            {
                setState(110, false);
            }
        }
        else if (screenId == 151)
        {
            if (keycode == -5 || keycode == canvas.keyNum5)
            {
                // Ending scenes. Scripts 256–273 and 276–289 step through state 119, 274 ends
                // through state 121 and 290 through state 125. Other ids, such as 275, ignore
                // fire.
                if (scriptId >= 256 && scriptId <= 273 || scriptId >= 276 && scriptId <= 289)
                {
                    setState(119, false);
                }
                else if (scriptId == 274)
                {
                    setState(121, false);
                }
                else if (scriptId == 290)
                {
                    setState(125, false);
                }
            }
        }
        else if (screenId == 141)
        {
            if (keycode == canvas.keyStar || keycode == -7)
            {
                setState(909, false);
            }
        }
        else if (screenId == 140)
        {
            // World map. The right soft key always closes it through state 915. Key 117 closes it
            // when worldFlag is 1. When worldFlag is 0, key 117 is passed to state 913 together
            // with the direction keys, and fire is passed only when worldFlag is 1.
            if (keycode == -7)
            {
                setState(915, false);
            }
            else if (keycode == 117 && worldFlag == 1)
            {
                setState(915, false);
            }
            else if ((keycode == -5 || keycode == canvas.keyNum5) && worldFlag == 1
                    || keycode == -1 || keycode == canvas.keyNum2
                    || keycode == -2 || keycode == canvas.keyNum8
                    || keycode == -3 || keycode == canvas.keyNum4
                    || keycode == -4 || keycode == canvas.keyNum6
                    || keycode == 117 && worldFlag == 0)
            {
                lastKey = keycode;
                setState(913, false);
            }
        }
        else if (screenId == 152)
        {
            // On the credits screen only key 106 ends early. Otherwise updateTimers ends it when
            // the scroll finishes.
            if (keycode == 106)
            {
                setState(127, false);
            }
        }
        else if (screenId == 9)
        {
            // Closing screen 9 applies queued changes through state 129 when a queued state exists
            // or the NPC has no records. Otherwise it reopens the NPC's record list through state
            // 1007. updateTimers makes the same choice when the timer runs out.
            if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
            {
                if (queuedState != 999)
                {
                    setState(129, false);
                }
                else if (entities[GameData.selectedNpc].recordCount == 0)
                {
                    setState(129, false);
                }
                else
                {
                    setState(1007, false);
                }
            }
        }
        else if (screenId == 161)
        {
            if (keycode == -5 || keycode == canvas.keyNum5 || keycode == canvas.keyNum8
                    || keycode == -2 || keycode == canvas.keyNum2 || keycode == -1 || keycode == -7)
            {
                onRecordPageKey(keycode);
            }
        }
        else if (screenId == 300)
        {
            // Screen 300 hands fire to state 1009, which calls showReward.
            if (keycode == -5 || keycode == canvas.keyNum5)
            {
                setState(1009, false);
            }
        }
    }

    /**
     * Record list keys. Up/down move recordCursor within 0..recordMax without wrapping. Key 1 and
     * key 3 (or the right soft key) start different states for list scene 7 and detail scene 162.
     */
    public void onRecordListKey(int keycode)
    {
        if (keycode == -1 || keycode == canvas.keyNum2)
        {
            if (recordCursor > 0)
            {
                recordCursor--;
            }
        }
        else if (keycode == -2 || keycode == canvas.keyNum8)
        {
            if (recordCursor < recordMax)
            {
                recordCursor++;
            }
        }
        else if (keycode == canvas.keyNum1)
        {
            // Scene 7 marks the selected NPC's task through state 89. Otherwise state 1005 marks
            // the record at itemPage + pageOffset.
            if (sceneCode == 7)
            {
                setState(89, false);
            }
            else
            {
                setState(1005, false);
            }
        }
        else if (keycode == canvas.keyNum3 || keycode == -7)
        {
            // Leaving scene 7 runs handleSellAll through state 91. Leaving scene 162 goes to state
            // 1003, which returns to the list or closes when there is a single record.
            if (sceneCode == 7)
            {
                setState(91, false);
            }
            else
            {
                setState(1003, false);
            }
        }
    }

    public void onConfirmKey(int keycode)
    {
        // Any of the close keys returns to the top menu scene 103 through state 99.
        if (keycode == -5 || keycode == canvas.keyNum5 || keycode == -7)
        {
            setState(99, false);
        }
    }

    /**
     * On the field, releasing a movement key while the hero's action is 1001 or 1002 queues state
     * 993, which sets action 1001 and actionIndex 0 again. States 900 and 901 are excluded so a
     * menu return in progress is not overridden.
     */
    public void onKeyReleased(int keycode)
    {
        if (screenId == 102)
        {
            if (keycode == -1 || keycode == canvas.keyNum2 || keycode == -3 || keycode == canvas.keyNum4
                    || keycode == -2 || keycode == canvas.keyNum8 || keycode == -4 || keycode == canvas.keyNum6)
            {
                if ((entities[0].newIndex == 1001 || entities[0].newIndex == 1002) && state != 900 && state != 901)
                {
                    setState(993, false);
                }
            }
        }
    }

    /**
     * Draws one frame and then advances the state machine. The order matters: timers first (they
     * may queue a state), then world and screen layers, then runStateMachine after drawing, so a
     * state's visible result appears on the following frame.
     */
    public void paint(Graphics g)
    {
        graphics = g;
        clearFrame();
        updateTimers();
        // Screen 101 requests the full load in state 1 from every paint until state 1 chooses
        // another screen.
        if (screenId == 101)
        {
            setState(1, false);
        }
        // The world, sprites and HUD are drawn beneath every screen except the loading screen 101
        // and the credits screen 152, so menus and dialogs sit on top of the map.
        if (screenId != 101 && screenId != 152)
        {
            graphics.setColor(0);
            drawWorldLayer();
            drawTiles();
            drawStatusPanel();
            drawSprites();
            if (screenId == 150)
            {
                drawEndingText();
            }
            drawHud();
            if (screenId == 159)
            {
                drawPriceTag(pendingIndex);
            }
            drawNearbyNpcName();
            drawStatusBar(0);
            drawBackdrop();
            if (screenId == 102)
            {
                drawRestPanel();
            }
        }
        if (screenId == 102)
        {
            drawTextWindow(true, true, false);
            // The nearby NPC is searched after drawing, so drawNearbyNpcName and onActionKey see
            // the result from the previous frame.
            findNearbyNpc();
        }
        if (screenId == 3 || screenId == 4)
        {
            if (sceneCode == 103)
            {
                // Top menu background box. Each screen type places it at a slightly different
                // height: 71 here, 56 on screen 5 and 63 on screen 6.
                canvas.drawBox(originX + 10, originY + 71, 155, 54, 1);
            }
            else if (sceneCode != 114 && sceneCode != 134 && sceneCode != 500 && sceneCode != 135
                    && sceneCode != 136 && sceneCode != 201 && sceneCode != 161)
            {
                // The item slot row is drawn only for scene codes that do not take over the panel
                // with a message, dialog or record page.
                drawSlotRow(0, 9);
            }
            drawShopPanel(9);
        }
        else if (screenId == 5)
        {
            if (sceneCode == 103)
            {
                canvas.drawBox(originX + 10, originY + 56, 155, 54, 1);
            }
            else if (sceneCode != 119 && sceneCode != 117 && sceneCode != 118 && sceneCode != 122
                    && sceneCode != 123 && sceneCode != 114 && sceneCode != 134 && sceneCode != 500
                    && sceneCode != 135 && sceneCode != 136 && sceneCode != 201 && sceneCode != 161)
            {
                drawSlotRow(0, 1);
            }
            drawJewelPanel(1);
            if (sceneCode != 119 && sceneCode != 117 && sceneCode != 118 && sceneCode != 122
                    && sceneCode != 123 && sceneCode != 114 && sceneCode != 134 && sceneCode != 500
                    && sceneCode != 135 && sceneCode != 136 && sceneCode != 201 && sceneCode != 161)
            {
                // The same corner image, 45 pixels in from the right and 40 up from the bottom, is
                // drawn on many screens. It is left out exactly for the scene codes that also skip
                // the slot row.
                graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
            }
        }
        else if (screenId == 6)
        {
            if (sceneCode == 103)
            {
                // The box grows 3 pixels per canvas.optionCount, so longer option lists get a
                // taller frame.
                canvas.drawBox(originX + 10, originY + 63, 155, 54 + canvas.optionCount * 3, 1);
            }
            else if (sceneCode == 124 || sceneCode == 125 || sceneCode == 126 || sceneCode == 129)
            {
                canvas.drawBox(originX + 10, originY + 70, 155, 72 + canvas.optionCount * 3, 1);
            }
            else if (sceneCode != 128 && sceneCode != 114 && sceneCode != 134 && sceneCode != 500
                    && sceneCode != 135 && sceneCode != 136 && sceneCode != 201 && sceneCode != 161
                    && sceneCode != 163)
            {
                drawSlotRow(0, 1);
            }
            drawInnPanel(9);
            if (sceneCode != 128 && sceneCode != 114 && sceneCode != 134 && sceneCode != 500
                    && sceneCode != 135 && sceneCode != 136 && sceneCode != 201 && sceneCode != 161
                    && sceneCode != 163)
            {
                graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
            }
        }
        else if (screenId == 7 || screenId == 162)
        {
            if (sceneCode == 7 || sceneCode == 162)
            {
                drawRecordList();
                graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
            }
            else if (sceneCode == 500)
            {
                drawMessage();
            }
        }
        else if (screenId == 114 || screenId == 134)
        {
            // On screen 134, script 201 shows the script dialog box except while states 107/109
            // are closing the chat. Everything else uses the NPC dialog.
            if (screenId == 134 && sceneCode == 201 && state != 107 && state != 109)
            {
                drawDialogBox();
            }
            else
            {
                drawNpcDialog();
            }
        }
        else if (screenId == 135 || screenId == 136 || screenId == 139)
        {
            drawMessage();
        }
        else if (screenId == 9)
        {
            drawEquipInfo();
        }
        else if (screenId == 8)
        {
            drawShopList();
        }
        else if (screenId == 157)
        {
            drawBuyConfirm();
        }
        else if (screenId == 201)
        {
            // Scripts 2000, 2002 and 2009 show no dialog box: 2002 is the scripted walk, and 2000
            // and 2009 only hand over to the next id in state 108.
            if (scriptId != 2000 && scriptId != 2002 && scriptId != 2009)
            {
                drawDialogBox();
            }
        }
        else if (screenId == 151)
        {
            drawEndingText();
        }
        else if (screenId == 140)
        {
            drawWorldMap();
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        }
        else if (screenId == 141)
        {
            drawWallSprites();
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        }
        else if (screenId == 152)
        {
            drawCreditsText();
        }
        else if (screenId == 161)
        {
            drawShopEntry(9);
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        }
        else if (screenId == 300)
        {
            drawMessage();
        }
        // Dialog panels are drawn after the screen content so they cover it. drawInfoPanel below
        // is skipped while a dialog is open.
        if (canvas.dialogOpen)
        {
            drawPanelB();
            drawPanelA();
        }
        // The first field frame sets introShown and turns input on. Until then the guard at the
        // top of onKey drops every key.
        if (screenId == 102 && !canvas.introShown)
        {
            canvas.introShown = true;
            active = true;
        }
        drawPlayerEffect();
        updateIdleMonsters();
        runStateMachine();
        drawCursor();
        if (!canvas.dialogOpen)
        {
            drawInfoPanel();
        }
        // Pause overlay for pausePending. setColor keeps only the low 24 bits, so the fill is
        // black, with a fixed caption. On the 30th frame the screen switches to 999, the canvas
        // moves to its state 4 and the counter and flag reset.
        if (pausePending)
        {
            pauseTimer++;
            if (pauseTimer < 30)
            {
                graphics.setColor(0xD0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u5f85\u7eed", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
            }
            else
            {
                graphics.setColor(0xD0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0x00FFFFFF);
                graphics.drawString("\u5f85\u7eed", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
                setScreen(999);
                canvas.changeState(4);
                pauseTimer = 0;
                pausePending = false;
            }
        }
    }

    /**
     * Runs the work for the current state code, once per paint. Most cases end with setState(999,
     * true). A few assign state directly (121→123, 35/37→51, 129, 901) so the next case runs on
     * the next frame without passing through idle. setState(x, false) makes state equal x at once,
     * which the checks for 108, 96 and 117 right after such calls rely on.
     */
    public void runStateMachine()
    {
        switch (state)
        {
        // Full level load. canvas.setBackgroundFrame(1..9) marks load progress between steps. A
        // save load restores the map. A fresh start rebuilds the entities, map data and scene.
        case 1:
        {
            canvas.setBackgroundFrame(1);
            if (canvas.loadFromSave)
            {
                canvas.setBackgroundFrame(2);
                loadSavedMap(0);
                canvas.setBackgroundFrame(3);
                canvas.loadFromSave = false;
                // When the save was made in ending mode, the load resumes the ending at script 275
                // on screen 150, and the screen choice further down leaves 150 in place.
                if (canvas.endingMode)
                {
                    enterScript(275, 0, 0);
                    setScreen(150);
                }
                canvas.setBackgroundFrame(4);
            }
            else
            {
                canvas.setBackgroundFrame(2);
                resetEntities();
                loadMapData();
                placeEntities(0);
                canvas.setBackgroundFrame(3);
                loadScene();
                reloadLevel();
                canvas.setBackgroundFrame(4);
            }
            cleanupPopups();
            canvas.setBackgroundFrame(5);
            updateEntities();
            canvas.setBackgroundFrame(6);
            initPlayer();
            hintState = 0;
            canvas.busy = false;
            canvas.disableDebug();
            canvas.selectedIndex = 99;
            canvas.setBackgroundFrame(7);
            // With tutorialStage 0, the opening script 2000 starts on screen 201 with state 108
            // already set. Otherwise the field screen 102 opens, unless the ending screen was
            // chosen above.
            if (GameData.tutorialStage == 0)
            {
                enterScript(2000, 27, 27);
                setState(108, false);
                setScreen(201);
            }
            else if (screenId != 150)
            {
                setScreen(102);
            }
            finalizeScene();
            canvas.setBackgroundFrame(8);
            GameData.battleFlag = false;
            GameData.shopOpen = false;
            // Forcing state to 999 would drop the queued 108, so the tutorial step is kept and
            // runs on the next frame.
            if (state != 108)
            {
                state = 999;
            }
            finishLoad();
            canvas.setBackgroundFrame(9);
            canvas.loadStage = 99;
            canvas.loadSound();
        }
        break;

        case 3:
        {
            // Map indexes 1–14, 24, 89 and 90 are set to -1 before the game menu opens. State 907
            // does the same, and state 995 does it for 1–14 and 24 only.
            if (mapIndex >= 1 && mapIndex <= 14 || mapIndex == 24 || mapIndex == 89 || mapIndex == 90)
            {
                mapIndex = -1;
            }
            openGameMenu();
        }
        break;

        // Entry to menu screen 3 (state 5) and, below, screen 4 (state 7). The hero is reset to
        // action 1001, map images are released, and menu text row 0 is loaded. States 31 and 33
        // repeat this with rows 1 and 2 for screens 5 and 6.
        case 5:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            freeMapImages();
            System.gc();
            loadMenuRows(0);
            selectedTab = 0;
            resetSelection();
            setScreen(3);
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 7:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            freeMapImages();
            System.gc();
            loadMenuRows(0);
            selectedTab = 0;
            resetSelection();
            setScreen(4);
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 9:
        {
            System.gc();
        }
        break;

        case 13:
        {
            showTrade();
            setState(999, true);
        }
        break;

        case 15:
        {
            showFlag();
            setSceneCode(103);
            setState(999, true);
        }
        break;

        // Leaves a service screen for the field. Every list and image array the screen may have
        // loaded is dropped, with System.gc before and after the clears, and the field screen 102
        // is restored.
        case 23:
        {
            releaseResources();
            frameImage = null;
            panelImages = null;
            canvas.menuItems = null;
            materialIds = null;
            itemIds = null;
            materialSlots = null;
            itemSlots = null;
            forgeImages = null;
            labels = null;
            releaseImages();
            System.gc();
            clearLists();
            clearPanels();
            clearCache();
            System.gc();
            setScreen(102);
            setState(999, true);
        }
        break;

        case 25:
        {
            // Item pick for comparison on screens 3/4. An item whose flag is 1, or one worn by any
            // party member whose state is not 8001 (checked across three equipment slots each), is
            // silently refused.
            if (itemFlags[cursorIndex] != 1)
            {
                // The item may only be picked when no party member has it equipped.
                boolean free = true;
                for (int member = 0; member < GameData.members.size(); member++)
                {
                    for (int slot = 0; slot < 3; slot++)
                    {
                        if (GameData.memberStates[member] != 8001)
                        {
                            short equippedId = GameData.memberEquip[member][slot];
                            if (equippedId == ((Integer) GameData.bag[0].elementAt(cursorIndex)).shortValue())
                            {
                                free = false;
                            }
                        }
                    }
                }
                if (free)
                {
                    selectedCompare = 1;
                    choice = 0;
                    // On the menu screens, gear codes up to 1599 count as one piece and other
                    // codes use the stack count in bag column 1.
                    if (screenId == 3 || screenId == 4)
                    {
                        if (selectedItemCode <= 1599)
                        {
                            sellableCount = 1;
                        }
                        else
                        {
                            sellableCount = ((Integer) GameData.bag[1].elementAt(cursorIndex)).intValue();
                        }
                    }
                    // Required level is the stat value × 20 / 1000, from statValues[7] for ids
                    // 3240–3248 and 3424–3437 and from statValues[9] otherwise. Example: 120 gives
                    // 2, while 40 gives 0 and is raised to the minimum of 1.
                    if (itemIds[cursorIndex] >= 3240 && itemIds[cursorIndex] <= 3248
                            || itemIds[cursorIndex] >= 3424 && itemIds[cursorIndex] <= 3437)
                    {
                        reqLevel = statValues[7] * 20 / 1000;
                    }
                    else
                    {
                        reqLevel = statValues[9] * 20 / 1000;
                    }
                    if (reqLevel == 0)
                    {
                        reqLevel = 1;
                    }
                }
            }
            setState(999, true);
        }
        break;

        case 31:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            freeMapImages();
            System.gc();
            loadMenuRows(1);
            selectedTab = 0;
            resetSelection();
            setScreen(5);
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 33:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            freeMapImages();
            System.gc();
            loadMenuRows(2);
            selectedTab = 0;
            resetSelection();
            setScreen(6);
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 35:
        case 37:
        {
            // Forge or gem setup, also re-entered after each result. collectItems is called with
            // id ranges 0–1599 (craftType 0) or 2200–2399 (craftType 1) and modes 1 and 3 or 1 and
            // 4.
            loadResources();
            loadButtonImages();
            frameImage = canvas.loadImage("/img/ui/41");
            panelImages = new Image[2];
            if (craftType == 0)
            {
                collectItems(0, 1599, 1);
                collectItems(0, 1599, 3);
            }
            else if (craftType == 1)
            {
                collectItems(2200, 2399, 1);
                collectItems(2200, 2399, 4);
            }
            // Both lists need at least one entry for the pick scene. Otherwise a re-entry from the
            // result scene 118 closes through state 51, and a first entry shows alert 4 or 5 on
            // scene 119.
            if (itemIds.length > 0 && materialIds.length > 0)
            {
                forgeImages = new Image[2];
                labels = new String[2];
                if (craftType == 0)
                {
                    labels[0] = "\u6b32\u5f3a\u5316\u88c5\u5907";
                    labels[1] = "\u5f3a\u5316\u6750\u6599";
                }
                else
                {
                    labels[0] = "\u6b32\u5f3a\u5316\u5b9d\u77f3";
                    labels[1] = "\u5f3a\u5316\u6750\u6599";
                }
                // Both rows start unpicked at -1. All cursors and windows return to the first
                // column so moveCursor starts from index 0.
                selectedSlots = new short[]{-1, -1};
                success = false;
                cursor = 0;
                cursorIndex = 0;
                cursorRow = 0;
                cursorCol = 0;
                combinedIndex = 0;
                combinedRow = 0;
                materialCol = 0;
                // The first item of the list, at cursorIndex 0, is previewed through setDistribute
                // with mode 102.
                if (craftType == 0 && cursor == 0)
                {
                    setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
                }
                else
                {
                    setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
                }
                cost = 0;
                setSceneCode(110);
                setState(999, true);
            }
            else if (sceneCode == 118)
            {
                // State is assigned directly, so case 51 runs on the next frame and returns to the
                // top menu without an idle frame.
                state = 51;
            }
            else
            {
                // Alert 4 for craftType 0 and 5 for craftType 1. alertTimer restarts so
                // updateTimers closes scene 119 through state 51 after about 20 frames.
                if (craftType == 0)
                {
                    alertCode = 4;
                }
                else if (craftType == 1)
                {
                    alertCode = 5;
                }
                canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                alertTimer = 0;
                setSceneCode(119);
                setState(999, true);
            }
        }
        break;

        case 39:
        {
            if (itemIds.length > 0 && materialIds.length > 0)
            {
            }
        }
        break;

        case 43:
        {
            setSceneCode(114);
            setState(999, true);
        }
        break;

        case 45:
        {
            // Left/right move within the current row. Row 0 always uses itemIds. Row 1 uses
            // materialIds for types 0–2. The entry under the cursor is then previewed with mode
            // 102.
            if ((craftType == 0 || craftType == 1 || craftType == 2) && cursor == 0)
            {
                moveCursor(itemIds, cursorCol, cursorRow);
                setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
            }
            else if ((craftType == 0 || craftType == 1) && cursor == 1)
            {
                moveCursor(materialIds, materialCol, combinedRow);
                if (materialIds[combinedIndex] >= 0 && materialIds[combinedIndex] < 1600)
                {
                    setDistribute(materialIds[combinedIndex], ((Integer) materialSlots.elementAt(combinedIndex)).shortValue(), 102, true, true);
                }
                else
                {
                    setDistribute(materialIds[combinedIndex], ((Integer) materialSlots.elementAt(combinedIndex)).shortValue(), 102, true, true);
                }
            }
            else if (craftType == 2 && cursor == 1)
            {
                moveCursor(materialIds, materialCol, combinedRow);
                setDistribute(materialIds[combinedIndex], ((Integer) materialSlots.elementAt(combinedIndex)).shortValue(), 102, true, true);
            }
            setState(999, true);
        }
        break;

        case 47:
        {
            short itemId;
            short slotIndex;
            // For types 0–2 the picked entry comes from the row under cursor: the material list
            // for row 1, the item list otherwise.
            if ((craftType == 0 || craftType == 1 || craftType == 2) && cursor == 1)
            {
                itemId = materialIds[combinedIndex];
                slotIndex = combinedIndex;
            }
            else
            {
                itemId = itemIds[cursorIndex];
                slotIndex = cursorIndex;
            }
            // The label shows the item's level in brackets, with -1 shown as 1. Ids 2200–2399 show
            // "[level]name", ids 3432–3437 show the name only, and others prefix statValues[0].
            if (itemId >= 2200 && itemId <= 2399)
            {
                if (specialEffectRange == -1)
                {
                    specialEffectRange = 1;
                }
                labels[cursor] = "[" + specialEffectRange + "]" + canvas.menuSubtitle;
            }
            else if (itemId >= 3432 && itemId <= 3437)
            {
                labels[cursor] = canvas.menuSubtitle;
            }
            else
            {
                if (specialEffectRange == -1)
                {
                    specialEffectRange = 1;
                }
                labels[cursor] = statValues[0] + "[" + specialEffectRange + "]" + canvas.menuSubtitle;
            }
            selectedSlots[cursor] = slotIndex;
            // For craftType 0 only the item row sets a price part: calcSuccessChance scaled by
            // grade × 10 %, left unscaled at grade 9. Example: 500 at grade 3 gives 500 × 30 / 100
            // = 150.
            if (craftType == 0)
            {
                if (cursor == 0)
                {
                    costParts[0] = calcSuccessChance(statValues);
                    pickedBagIndex = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
                    itemGrade = getFacingFlag(2, pickedBagIndex);
                    targetGrade = itemGrade;
                    if (itemGrade != 9)
                    {
                        costParts[0] = costParts[0] * (itemGrade * 10) / 100;
                    }
                }
            }
            else if (craftType == 1)
            {
                // For craftType 1 each row stores its gem's grade as the price part. A material
                // whose base id is 3435–3437 counts as grade 1 whatever its stored grade.
                if (cursor == 0)
                {
                    pickedBagIndex = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
                    itemGrade = getFacingFlag(2, pickedBagIndex);
                    selectedItemIds[cursor] = itemIds[selectedSlots[cursor]];
                    costParts[cursor] = itemGrade;
                }
                else if (cursor == 1)
                {
                    pickedBagIndex = ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue();
                    itemGrade = getFacingFlag(2, pickedBagIndex);
                    selectedItemIds[cursor] = materialIds[selectedSlots[cursor]];
                    int baseId = getFacingFlag(0, pickedBagIndex);
                    if (baseId >= 3435 && baseId <= 3437)
                    {
                        costParts[cursor] = 1;
                    }
                    else
                    {
                        costParts[cursor] = itemGrade;
                    }
                }
            }
            else if (craftType == 2)
            {
                // For craftType 2 both rows store a calcSuccessChance result. Only the item row
                // also records targetGrade for rollSuccess.
                if (cursor == 0)
                {
                    costParts[0] = calcSuccessChance(statValues);
                    pickedBagIndex = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
                    itemGrade = getFacingFlag(2, pickedBagIndex);
                    targetGrade = itemGrade;
                }
                else if (cursor == 1)
                {
                    costParts[1] = calcSuccessChance(statValues);
                }
            }
            // The price is set only once both rows have a pick. For types 0 and 1 the two ids must
            // also differ, otherwise cost keeps its previous value.
            if (selectedSlots[0] != -1 && selectedSlots[1] != -1)
            {
                if (craftType == 0 && itemIds[selectedSlots[0]] != materialIds[selectedSlots[1]])
                {
                    cost = (short) costParts[0];
                }
                else if (craftType == 1 && itemIds[selectedSlots[0]] != materialIds[selectedSlots[1]])
                {
                    // Gem upgrade price is ten gold per combined grade. Example: grades 2 and 3
                    // give (2 + 3) × 10 = 50.
                    cost = (short) ((costParts[0] + costParts[1]) * 10);
                }
                else if (craftType == 2)
                {
                    // Inlay price is ten percent of each part, each rounded down separately.
                    // Example: 250 and 84 give 25 + 8 = 33.
                    cost = (short) (costParts[0] * 10 / 100 + costParts[1] * 10 / 100);
                }
            }
            setState(999, true);
        }
        break;

        case 49:
        {
            // Confirmation checks, in order: money against cost (alert 3), then for both rows
            // picked the same-entry rules, else the yes/no prompt on scene 116. A missing pick
            // gives alert 8 or 9. Every alert goes to scene 115 with alertTimer reset.
            int[] levels = new int[2];
            if (craftType == 1 && selectedSlots[0] != -1 && selectedSlots[1] != -1)
            {
                levels[0] = getFacingFlag(2, ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue());
                levels[1] = getFacingFlag(2, ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue());
            }
            int[] slots = {0, 0};
            if (craftType == 0 && selectedSlots[0] != -1 && selectedSlots[1] != -1)
            {
                slots[0] = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
                slots[1] = ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue();
            }
            if (GameData.money - cost < 0)
            {
                alertCode = 3;
                canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                alertTimer = 0;
                setSceneCode(115);
            }
            else if (selectedSlots[0] != -1 && selectedSlots[1] != -1)
            {
                // For craftType 0, picking the very same bag entry in both rows (same id and same
                // bag index) is refused with alert 13.
                if (craftType != 2 && craftType != 1 && itemIds[selectedSlots[0]] == materialIds[selectedSlots[1]]
                        && slots[0] == slots[1] && selectedSlots[0] != -1 && selectedSlots[1] != -1)
                {
                    alertCode = 13;
                    canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                    alertTimer = 0;
                    setSceneCode(115);
                }
                else if (craftType == 1 && itemIds[selectedSlots[0]] == materialIds[selectedSlots[1]]
                        && levels[0] == levels[1] && selectedSlots[0] != -1 && selectedSlots[1] != -1)
                {
                    // For craftType 1, two gems with the same id and the same grade are refused
                    // with alert 14.
                    alertCode = 14;
                    canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                    alertTimer = 0;
                    setSceneCode(115);
                }
                else
                {
                    // choice starts at 0, so the yes option is highlighted when the prompt opens.
                    choice = 0;
                    setSceneCode(116);
                }
            }
            else
            {
                // Type 0 and type 1 always report alert 8 and 9 respectively. Type 2 reports which
                // row is still empty: 8 for the item row, 9 for the material row.
                if (craftType == 0)
                {
                    alertCode = 8;
                }
                else if (craftType == 1)
                {
                    alertCode = 9;
                }
                else if (craftType == 2)
                {
                    if (selectedSlots[0] == -1)
                    {
                        alertCode = 8;
                    }
                    else if (selectedSlots[1] == -1)
                    {
                        alertCode = 9;
                    }
                }
                canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                alertTimer = 0;
                setSceneCode(115);
            }
            setState(999, true);
        }
        break;

        case 51:
        {
            // Drops the pick lists and labels and returns to the top menu. States 35/37 reload
            // them if the screen is entered again.
            itemIds = null;
            materialIds = null;
            itemSlots = null;
            materialSlots = null;
            forgeImages = null;
            labels = null;
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 53:
        {
            // On screen 5, an alert or a "no" returns to the craft list (craftType 3) or to the
            // two-row pick scene. On other screens only the state returns to idle.
            if (screenId == 5)
            {
                if (craftType == 3)
                {
                    setSceneCode(113);
                }
                else
                {
                    setSceneCode(110);
                }
            }
            setState(999, true);
        }
        break;

        case 55:
        {
            // Starts the progress scene. updateTimers counts progressTimer up to 29 and then runs
            // 57, 59, 63 or 69 according to craftType.
            progressTimer = 0;
            if (screenId == 5)
            {
                if (craftType == 3)
                {
                    setSceneCode(122);
                }
                else
                {
                    setSceneCode(117);
                }
            }
            setState(999, true);
        }
        break;

        case 57:
        {
            // Forge execution. The price is paid before the roll, so it is spent on failure too.
            GameData.money -= cost;
            rollSuccess(0);
            refreshItem(itemIds[selectedSlots[0]], -1, true);
            int bagIndex = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
            boolean equippedItem = false;
            // GameData.equipped[0..7] is compared against item ids (column 0 of the bag), while
            // indexes 8..15 hold bag positions elsewhere.
            for (int slot = 0; slot < 8; slot++)
            {
                if (GameData.equipped[slot] == getFacingFlag(0, bagIndex))
                {
                    equippedItem = true;
                    break;
                }
            }
            // For a worn item, setDistribute mode 101 and applyEquipStats run before the level
            // changes. Mode 102 and recalcStats run after it, so the wearer's stats are rebuilt
            // around the new level.
            if (equippedItem)
            {
                setDistribute(itemIds[selectedSlots[0]], (short) bagIndex, 101, true, true);
                applyEquipStats();
            }
            // The level goes up by one on success and down by one on failure, and stays within
            // 1..9.
            if (success)
            {
                if (specialEffectRange < 9)
                {
                    specialEffectRange++;
                }
                resultText = "\u5f3a\u5316\u6210\u529f";
            }
            else if (!success)
            {
                if (specialEffectRange > 1)
                {
                    specialEffectRange--;
                }
                resultText = "\u5f3a\u5316\u5931\u8d25";
            }
            setDistribute(itemIds[selectedSlots[0]], (short) bagIndex, 102, true, false);
            if (equippedItem)
            {
                recalcStats();
            }
            // The new level is written to bag column 2 of the item's entry, and the row-0 label is
            // rebuilt to show it.
            GameData.bag[2].setElementAt(new Integer(specialEffectRange), bagIndex);
            labels[0] = statValues[0] + "[" + specialEffectRange + "]" + canvas.menuSubtitle;
            int materialIndex = ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue();
            boolean consumeMaterial = true;
            // Materials 3432–3434 with a stack above one lose a single count. Any other material,
            // or a last one, removes the whole entry. updateSlotsAfterRemoval runs first so
            // shortcut and equipment indexes above it shift down.
            if (materialIds[selectedSlots[1]] >= 3432 && materialIds[selectedSlots[1]] <= 3434)
            {
                int count = ((Integer) GameData.bag[1].elementAt(materialIndex)).intValue();
                if (count > 1)
                {
                    count--;
                    GameData.bag[1].setElementAt(new Integer(count), materialIndex);
                    consumeMaterial = false;
                }
            }
            if (consumeMaterial)
            {
                updateSlotsAfterRemoval(materialIndex, materialIds[selectedSlots[1]]);
                for (int column = 0; column < 4; column++)
                {
                    GameData.bag[column].removeElementAt(materialIndex);
                }
            }
            // Reaching level 9 on an item with id 200–349 unlocks achievement 6.
            if (itemIds[selectedSlots[0]] >= 200 && itemIds[selectedSlots[0]] <= 349 && specialEffectRange == 9)
            {
                canvas.unlockAchievement(6);
            }
            // The bag is sorted and the game saved right after the change, so a crash afterwards
            // cannot undo the payment or the material use.
            sortBag(1);
            saveGame(canvas.saveSlot);
            canvas.loadMapNames();
            cost = 0;
            setSceneCode(118);
            setState(999, true);
        }
        break;

        case 59:
        {
            // Gem upgrade. rollSuccess(1) decides the outcome from the two grades and the
            // material.
            short gemId = -1;
            rollSuccess(1);
            boolean stored = false;
            if (success)
            {
                gemId = itemIds[selectedSlots[0]];
                // The new gem has the row-0 gem's id and its grade (costParts[0]) plus one, capped
                // at 9. Example: grade 4 gives level 5.
                if (costParts[0] < 9)
                {
                    gemLevel = (short) (costParts[0] + 1);
                }
                else
                {
                    gemLevel = 9;
                }
                resultText = "\u5f3a\u5316\u5b9d\u77f3\u6210\u529f";
            }
            else if (!success)
            {
                resultText = "\u5f3a\u5316\u5b9d\u77f3\u5931\u8d25";
            }
            int[] bagIndexes = {-1, -1};
            bagIndexes[0] = ((Integer) itemSlots.elementAt(selectedSlots[0])).intValue();
            bagIndexes[1] = ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue();
            if (success)
            {
                // Stack onto a matching gem, else add a new entry or reuse a source slot.
                for (int index = 0; index < GameData.bag[0].size(); index++)
                {
                    short id = getBagShort(0, index);
                    short count = getBagShort(1, index);
                    short level = getBagShort(2, index);
                    // The gem is stacked onto an entry with the same id and level while that stack
                    // is below maxStack.
                    if (gemId == id && gemLevel == level && count < maxStack)
                    {
                        GameData.bag[1].setElementAt(new Integer((short) (count + 1)), index);
                        stored = true;
                        break;
                    }
                }
                if (!stored)
                {
                    // Otherwise a new entry is appended while the bag holds fewer than bagPages ×
                    // 7 entries. Example: 3 pages allow 21 entries.
                    if (GameData.bag[0].size() < GameData.bagPages * 7)
                    {
                        GameData.bag[0].addElement(new Integer(gemId));
                        GameData.bag[1].addElement(new Integer(1));
                        GameData.bag[2].addElement(new Integer(gemLevel));
                        GameData.bag[3].addElement(new Integer(-1));
                        stored = true;
                    }
                    else if (((Integer) GameData.bag[1].elementAt(bagIndexes[0])).intValue() == 1)
                    {
                        // With the bag full, the result takes over a source entry that holds
                        // exactly one gem. That source's index becomes -1 so the removal loop
                        // below does not take from it again.
                        GameData.bag[0].setElementAt(new Integer(gemId), bagIndexes[0]);
                        GameData.bag[1].setElementAt(new Integer(1), bagIndexes[0]);
                        GameData.bag[2].setElementAt(new Integer(gemLevel), bagIndexes[0]);
                        GameData.bag[3].setElementAt(new Integer(-1), bagIndexes[0]);
                        stored = true;
                        bagIndexes[0] = -1;
                    }
                    else if (((Integer) GameData.bag[1].elementAt(bagIndexes[1])).intValue() == 1)
                    {
                        GameData.bag[0].setElementAt(new Integer(gemId), bagIndexes[1]);
                        GameData.bag[1].setElementAt(new Integer(1), bagIndexes[1]);
                        GameData.bag[2].setElementAt(new Integer(gemLevel), bagIndexes[1]);
                        GameData.bag[3].setElementAt(new Integer(-1), bagIndexes[1]);
                        stored = true;
                        bagIndexes[1] = -1;
                    }
                }
            }
            if (success)
            {
                if (stored)
                {
                    // Only a stored result is charged. Each remaining source then loses one gem.
                    GameData.money -= cost;
                    for (int source = 0; source < 2; source++)
                    {
                        if (bagIndexes[source] != -1 && takeFromBag(bagIndexes[source], 1))
                        {
                            updateSlotsAfterRemoval(bagIndexes[source], -1);
                            // When the first source's entry is removed and it sat before the
                            // second, the second index moves down one. Example: sources at 2 and 5
                            // become 2 removed and 4.
                            if (source == 0 && bagIndexes[0] < bagIndexes[1])
                            {
                                bagIndexes[1]--;
                            }
                        }
                    }
                    setDistribute(gemId, (short) -1, 102, false, false);
                    labels[0] = "[" + gemLevel + "]" + canvas.menuSubtitle;
                    setSceneCode(118);
                }
                else
                {
                    // No room anywhere: alert 0 is shown and nothing is charged or taken.
                    alertCode = 0;
                    canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                    alertTimer = 0;
                    setSceneCode(115);
                }
            }
            else
            {
                // A failed upgrade still charges the price and uses up one of each source gem,
                // with the same index shift.
                GameData.money -= cost;
                for (int source = 0; source < 2; source++)
                {
                    if (takeFromBag(bagIndexes[source], 1))
                    {
                        updateSlotsAfterRemoval(bagIndexes[source], -1);
                        if (source == 0 && bagIndexes[0] < bagIndexes[1])
                        {
                            bagIndexes[1]--;
                        }
                    }
                }
                setSceneCode(118);
            }
            saveGame(canvas.saveSlot);
            cost = 0;
            setState(999, true);
        }
        break;

        case 61:
        {
            // Up/down flip between the item row and the material row (wrap limit 1). The entry
            // already under that row's cursor is previewed.
            if (lastKey == -1 || lastKey == canvas.keyNum2)
            {
                cursor = (short) canvas.decrementWrap(cursor, 1);
            }
            else if (lastKey == -2 || lastKey == canvas.keyNum8)
            {
                cursor = (short) canvas.incrementWrap(cursor, 1);
            }
            if (craftType == 0)
            {
                if (cursor == 0)
                {
                    setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
                }
                else if (cursor == 1)
                {
                    short slot = ((Integer) materialSlots.elementAt(combinedIndex)).shortValue();
                    if (materialIds[combinedIndex] >= 0 && materialIds[combinedIndex] < 1600)
                    {
                        setDistribute(materialIds[combinedIndex], slot, 102, true, true);
                    }
                    else
                    {
                        setDistribute(materialIds[combinedIndex], slot, 102, true, true);
                    }
                }
            }
            else if (craftType == 1)
            {
                if (cursor == 0)
                {
                    setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
                }
                else if (cursor == 1)
                {
                    setDistribute(materialIds[combinedIndex], ((Integer) materialSlots.elementAt(combinedIndex)).shortValue(), 102, true, true);
                }
            }
            else if (craftType == 2)
            {
                if (cursor == 0)
                {
                    setDistribute(itemIds[cursorIndex], ((Integer) itemSlots.elementAt(cursorIndex)).shortValue(), 102, true, true);
                }
                else if (cursor == 1)
                {
                    setDistribute(materialIds[combinedIndex], ((Integer) materialSlots.elementAt(combinedIndex)).shortValue(), 102, true, true);
                }
            }
            setState(999, true);
        }
        break;

        case 63:
        {
            // Gem inlay. The price is paid before the roll. rollSuccess(0) uses the chance from
            // the gem material id or the item's grade.
            GameData.money -= cost;
            rollSuccess(0);
            if (success)
            {
                resultText = "\u9576\u5d4c\u5b9d\u77f3\u6210\u529f";
                boolean equippedItem = false;
                // The equipment's bag index is checked against equipped[8..15], which hold bag
                // positions of worn items.
                short bagIndex = ((Integer) itemSlots.elementAt(selectedSlots[0])).shortValue();
                int oldGem = getFacingFlag(1, bagIndex);
                getFacingFlag(3, bagIndex);
                for (int slot = 0; slot < 8; slot++)
                {
                    if (GameData.equipped[slot + 8] == bagIndex)
                    {
                        equippedItem = true;
                        break;
                    }
                }
                if (equippedItem)
                {
                    // For worn gear, the old gem's stats (column 1, -1 when none) are handled with
                    // applyGem mode 102 along with the item's own stats. The gear is then
                    // re-applied with the new gem through mode 101 and recalcStats.
                    if (oldGem != -1)
                    {
                        setDistribute(itemIds[selectedSlots[0]], bagIndex, 101, true, true);
                        applyGem((short) oldGem, 102);
                        applyEquipStats();
                    }
                    else
                    {
                        setDistribute(itemIds[selectedSlots[0]], bagIndex, 101, true, true);
                        applyEquipStats();
                    }
                    setDistribute(itemIds[selectedSlots[0]], bagIndex, 102, true, true);
                    short gemSlot = ((Integer) materialSlots.elementAt(selectedSlots[1])).shortValue();
                    setDistribute(materialIds[selectedSlots[1]], gemSlot, 101, true, true);
                    recalcStats();
                }
                // On success the equipment entry stores the gem id in column 1 and the gem's level
                // in column 3.
                GameData.bag[1].setElementAt(new Integer(materialIds[selectedSlots[1]]), bagIndex);
                GameData.bag[3].setElementAt(new Integer(getFacingFlag(2, ((Integer) materialSlots.elementAt(selectedSlots[1])).shortValue())), bagIndex);
            }
            else if (!success)
            {
                resultText = "\u9576\u5d4c\u5b9d\u77f3\u5931\u8d25";
            }
            // The gem is used up whether the inlay succeeds or fails.
            int gemIndex = ((Integer) materialSlots.elementAt(selectedSlots[1])).intValue();
            if (takeFromBag(gemIndex, 1))
            {
                updateSlotsAfterRemoval(gemIndex, -1);
            }
            saveGame(canvas.saveSlot);
            canvas.loadMapNames();
            setSceneCode(118);
            setState(999, true);
        }
        break;

        case 65:
        {
            // Craft list scrolling with four visible lines. itemPage is the index of the top line
            // and cursor the highlighted line. Moving past the top or bottom scrolls one item at a
            // time and wraps to the other end.
            if (lastKey == -1 || lastKey == canvas.keyNum2)
            {
                if (cursor > 0)
                {
                    cursor--;
                }
                else if (itemPage > 0)
                {
                    itemPage--;
                    shiftItemNames(0);
                }
                else
                {
                    itemPage = itemIds.length - 4;
                    cursor = 3;
                    shiftItemNames(2);
                }
            }
            else if (lastKey == -2 || lastKey == canvas.keyNum8)
            {
                if (cursor < 3)
                {
                    cursor++;
                }
                else if (itemPage < itemIds.length - 4)
                {
                    itemPage++;
                    shiftItemNames(1);
                }
                else
                {
                    cursor = 0;
                    itemPage = 0;
                    shiftItemNames(2);
                }
            }
            cursorIndex = (short) (itemPage + cursor);
            setListState(false, false, false);
            loadMaterialInfo();
            int nameIndex = itemIds[cursorIndex] % 200;
            int group = itemIds[cursorIndex] / 200;
            canvas.setTextList(canvas.readTextLine("/data/item/item_name_" + group + ".txt", nameIndex, 12), 12, 1, 104);
            labels[cursor] = canvas.menuNote;
            setState(999, true);
        }
        break;

        case 67:
        {
            // Only the first three material amounts ([2], [4], [6]) are compared with the bag
            // totals. Enough of each opens the yes/no prompt on scene 121, otherwise alert 10 on
            // scene 120.
            if (materialHave[0] >= materialNeeds[2] && materialHave[1] >= materialNeeds[4] && materialHave[2] >= materialNeeds[6])
            {
                if (screenId == 5)
                {
                    choice = 0;
                    setSceneCode(121);
                }
            }
            else
            {
                alertCode = 10;
                canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                alertTimer = 0;
                if (screenId == 5)
                {
                    setSceneCode(120);
                }
            }
            setState(999, true);
        }
        break;

        case 69:
        {
            // Crafting always succeeds. The result is stacked onto an entry with the same id and
            // level 1 whose count is below maxStack. Screen 6 treats every entry's level as 1.
            success = true;
            boolean stored = false;
            short itemId = itemIds[cursorIndex];
            short level = 0;
            if (success)
            {
                if (screenId == 5)
                {
                    resultText = "\u52a0\u5de5\u5b9d\u77f3\u6210\u529f";
                }
                else if (screenId == 6)
                {
                    resultText = "\u70f9\u996a\u5b8c\u6210";
                }
                for (int index = 0; index < GameData.bag[0].size(); index++)
                {
                    short id = getBagShort(0, index);
                    short count = getBagShort(1, index);
                    if (screenId == 5)
                    {
                        level = getBagShort(2, index);
                    }
                    else if (screenId == 6)
                    {
                        level = 1;
                    }
                    if (itemIds[cursorIndex] == id && level == 1 && count < maxStack)
                    {
                        GameData.bag[1].setElementAt(new Integer((short) (count + 1)), index);
                        stored = true;
                        break;
                    }
                }
                if (!stored)
                {
                    // Otherwise a new entry is appended if the bag has room, with level 1 on
                    // screen 5 or statValues[0] on screen 6.
                    if (GameData.bag[0].size() < GameData.bagPages * 7)
                    {
                        GameData.bag[0].addElement(new Integer(itemId));
                        GameData.bag[1].addElement(new Integer(1));
                        if (screenId == 5)
                        {
                            GameData.bag[2].addElement(new Integer(1));
                        }
                        else if (screenId == 6)
                        {
                            GameData.bag[2].addElement(new Integer(statValues[0]));
                        }
                        GameData.bag[3].addElement(new Integer(-1));
                        stored = true;
                    }
                }
                // With no room, alert 0 is shown and screen 5 moves to scene 120. The consumption
                // step below is skipped only when the scene is 120.
                if (!stored)
                {
                    alertCode = 0;
                    canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                    alertTimer = 0;
                    if (screenId == 5)
                    {
                        setSceneCode(120);
                    }
                }
            }
            if (sceneCode != 120)
            {
                // Take the needed materials out of the bag, counting them down.
                boolean consumed = false;
                while (!consumed)
                {
                    // Materials are taken in needed order. For each matching bag entry, min(count,
                    // still needed) is removed and subtracted. Example: need 5 with stacks of 3
                    // and 4 takes 3 (entry removed) and then 2, leaving 2 in the second stack.
                    for (int material = 0; material < materialNeeds[0]; material++)
                    {
                        for (int index = 0; index < GameData.bag[0].size(); index++)
                        {
                            short id = getBagShort(0, index);
                            short count = getBagShort(1, index);
                            if (id == materialNeeds[1 + material * 2] && materialNeeds[2 + material * 2] > 0)
                            {
                                short used = (short) Math.min(count, materialNeeds[2 + material * 2]);
                                if (count >= materialNeeds[2 + material * 2])
                                {
                                    materialNeeds[2 + material * 2] = 0;
                                }
                                else
                                {
                                    materialNeeds[2 + material * 2] = (short) (materialNeeds[2 + material * 2] - count);
                                }
                                if (takeFromBag(index, used))
                                {
                                    updateSlotsAfterRemoval(index, -1);
                                }
                            }
                        }
                        // The outer loop ends once all three needed amounts are zero.
                        if (materialNeeds[2] == 0 && materialNeeds[4] == 0 && materialNeeds[6] == 0)
                        {
                            consumed = true;
                            break;
                        }
                    }
                }
                // Saved immediately, so the crafted item and the material use stay together.
                saveGame(canvas.saveSlot);
                canvas.loadMapNames();
                if (screenId == 5)
                {
                    setSceneCode(123);
                }
            }
            setState(999, true);
        }
        break;

        case 71:
        {
            // Counts changed, so material totals are read again before returning to the list.
            loadMaterialInfo();
            if (screenId == 5)
            {
                setSceneCode(113);
            }
            setState(999, true);
        }
        break;

        case 73:
        {
            if (screenId == 5)
            {
                setSceneCode(113);
            }
            setState(999, true);
        }
        break;

        case 75:
        {
            choice = 0;
            setSceneCode(124);
            setState(999, true);
        }
        break;

        case 77:
        {
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 79:
        {
            // The save point combines world and map as (world + 1) × 100 + map. Example: world 2,
            // map 7 gives 307.
            GameData.savePoint = (short) ((GameData.currentWorld + 1) * 100 + GameData.currentMap);
            setSceneCode(125);
            alertTimer = 0;
            setState(999, true);
        }
        break;

        case 80:
        {
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 81:
        {
            choice = 0;
            setSceneCode(126);
            setState(999, true);
        }
        break;

        case 87:
        {
            // Rest costs five gold per player level (level 12 pays 60). It sets current health and
            // mana to the values held at index 1 and shows scene 129. Without enough gold, alert 3
            // is shown on scene 128.
            if (GameData.money - GameData.playerLevel * 5 >= 0)
            {
                GameData.money = GameData.money - GameData.playerLevel * 5;
                GameData.health[0] = GameData.health[1];
                GameData.mana[0] = GameData.mana[1];
                setSceneCode(129);
                setState(999, true);
            }
            else
            {
                alertCode = 3;
                canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
                alertTimer = 0;
                setSceneCode(128);
                setState(999, true);
            }
        }
        break;

        case 88:
        {
            // Reached from the scene-163 fade in updateTimers. It charges and restores like state
            // 87 but without the money check.
            GameData.money = GameData.money - GameData.playerLevel * 5;
            GameData.health[0] = GameData.health[1];
            GameData.mana[0] = GameData.mana[1];
            setSceneCode(129);
            setState(999, true);
        }
        break;

        case 89:
        {
            // Marks the selected NPC's task with value 0. State 1005 passes a record index and
            // value 1 instead.
            setTaskDone(GameData.selectedNpc, 0);
            setState(999, true);
        }
        break;

        case 91:
        {
            handleSellAll();
            setState(999, true);
        }
        break;

        case 93:
        {
            handleSellAll();
            setState(999, true);
        }
        break;

        case 95:
        {
            // Opens the record list for the selected NPC at its first page and first line.
            freeMapImages();
            System.gc();
            loadFromEntity(GameData.selectedNpc);
            setScreen(7);
            setSceneCode(7);
            itemPage = 0;
            pageOffset = 0;
            setState(999, true);
        }
        break;

        case 96:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            // One slot per record of the selected NPC. Option images fill slots 0, 1 and 6–9.
            // Slots 2–5 stay null here.
            idsPage = new int[entities[GameData.selectedNpc].recordCount];
            loadPage(GameData.selectedNpc - 1, GameData.selectedNpc, 1);
            pageOffset = 0;
            itemPage = 0;
            optionImages = new Image[10];
            optionImages[0] = canvas.loadImage("/img/ui_text/46");
            optionImages[1] = canvas.loadImage("/img/ui_text/47");
            optionImages[6] = canvas.loadImage("/img/ui/23");
            optionImages[7] = canvas.loadImage("/img/ui/24");
            optionImages[8] = canvas.loadImage("/img/ui_text/72");
            optionImages[9] = canvas.loadImage("/img/ui_text/73");
            // A single record opens directly in the detail scene 162. Several records open the
            // list scene 161. The screen changes with the scene only when coming from the field.
            if (entities[GameData.selectedNpc].recordCount == 1)
            {
                loadRecord(entities[GameData.selectedNpc].recordCount, 1, idsPage[0]);
                readByte(idsPage[itemPage + pageOffset], 1);
                actionImage = canvas.loadImage("/img/ui_text/14");
                if (screenId == 102)
                {
                    setScreen(162);
                }
                setSceneCode(162);
            }
            else
            {
                loadRecord(entities[GameData.selectedNpc].recordCount, 2, 0);
                if (screenId == 102)
                {
                    setScreen(161);
                }
                setSceneCode(161);
            }
            setState(999, true);
        }
        break;

        case 97:
        {
            if (entities[GameData.selectedNpc].questChatId != -1 && entities[GameData.selectedNpc].questChatId != -2)
            {
                nameTimer = 99;
                canvas.loadStageInfo(entities[GameData.selectedNpc].questChatId % 40, "/data/quest_com_chat_"
                        + (entities[GameData.selectedNpc].questChatId / 40) + ".txt", 108);
                lastChoice = 0;
                setSceneCode(134);
            }
            else if (entities[GameData.selectedNpc].recordId != -1)
            {
                setState(96, false);
            }
            else
            {
                showMessage(520);
                setSceneCode(114);
            }
            // State 96 was set above and must survive so the record list loads on the next frame.
            // Every other branch returns to idle.
            if (state != 96)
            {
                setState(999, true);
            }
        }
        break;

        case 99:
        {
            setSceneCode(103);
            setState(999, true);
        }
        break;

        case 101:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            // Plain NPC message: npcType 3 uses message 520 and the others message 0, shown on
            // screen 114.
            if (entities[GameData.selectedNpc].npcType == 3)
            {
                showMessage(520);
            }
            else
            {
                showMessage(0);
            }
            setScreen(114);
            setSceneCode(114);
            setState(999, true);
        }
        break;

        case 103:
        {
            canvas.stageNames = null;
            // After an ending script, the walking sprites for scripts 251–254 are prepared.
            // Without reloading, control returns to the field.
            if (reloading)
            {
                if (scriptId == 251)
                {
                    spriteImages = new Image[3];
                    for (int frame = 0; frame < 3; frame++)
                    {
                        spriteImages[frame] = canvas.loadImage("/img/mon/34_" + (frame + 9));
                    }
                    layoutPos = new int[2];
                    // Script 251 walks a sprite upward. It starts scrollLimit × 12 pixels below
                    // its end point, and drawEndingText subtracts scrollPos × 12. Example: screen
                    // height 208 and end y 88 give limit (208 − 88) / 12 + 1 = 11 and start y 220.
                    layoutPos[0] = charPos[0] + 168 + 4;
                    layoutPos[1] = charPos[1] + 264 + 4 + 16;
                    scrollPos = 0;
                    scrollLimit = (GameCanvas.screenHeight - layoutPos[1]) / 12 + 1;
                    layoutPos[1] = layoutPos[1] + scrollLimit * 12;
                }
                else if (scriptId == 252 || scriptId == 253)
                {
                    spriteImages = new Image[3];
                    for (int frame = 0; frame < 3; frame++)
                    {
                        spriteImages[frame] = canvas.loadImage("/img/mon/34_" + frame);
                    }
                    layoutPos = new int[2];
                    // Scripts 252 and 253 walk a sprite leftward from the right edge the same way,
                    // with different end points and scrollLimit measured in 12-pixel steps from
                    // the end x to the screen width.
                    if (scriptId == 252)
                    {
                        layoutPos[0] = charPos[0] + 168 + 4 + 1;
                        layoutPos[1] = charPos[1] + 216 + 4 + 1;
                    }
                    else
                    {
                        layoutPos[0] = charPos[0] + 240 + 4 + 1;
                        layoutPos[1] = charPos[1] + 144 + 4 + 1;
                    }
                    scrollPos = 0;
                    scrollLimit = (GameCanvas.screenWidth - layoutPos[0]) / 12 + 1;
                    layoutPos[0] = layoutPos[0] + scrollLimit * 12;
                }
                else if (scriptId == 254)
                {
                    spriteImages = new Image[3];
                    // The CRC table is built only around these PNG loads and released right after.
                    canvas.initCrcTable();
                    for (int frame = 0; frame < 3; frame++)
                    {
                        spriteImages[frame] = loadImage("/img/mon/4_" + frame + ".png", 0, -1, -1, -1);
                    }
                    canvas.releaseCrcTable();
                    // Two sprites, 12 pixels apart and 8 pixels apart in height, start scrollLimit
                    // steps left of the point 24 pixels left of the hero. drawEndingText adds
                    // scrollPos × 12, so the first sprite stops 24 pixels left of the hero when
                    // scrollPos reaches scrollLimit.
                    layoutPos = new int[4];
                    layoutPos[1] = charPos[1] + 312;
                    layoutPos[3] = layoutPos[1] + 8;
                    scrollPos = 0;
                    scrollLimit = (entities[0].pos[0] - 24) / 12 + 1;
                    layoutPos[0] = entities[0].pos[0] - 24 - scrollLimit * 12;
                    layoutPos[2] = layoutPos[0] - 12;
                }
                else if (scriptId == 20000)
                {
                    // Script 20000 skips the walk and rebuilds the level at once through state
                    // 117.
                    setState(117, false);
                }
                // For the walking scripts, input is turned off and the ending screen 150 takes
                // over. updateTimers advances scrollPos there.
                if (state != 117)
                {
                    active = false;
                    setScreen(150);
                }
            }
            else
            {
                setScreen(102);
            }
            if (state != 117)
            {
                setState(999, true);
            }
        }
        break;

        case 105:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            nameTimer = 99;
            canvas.loadStageInfo(entities[GameData.selectedNpc].questChatId % 40, "/data/quest_com_chat_"
                    + (entities[GameData.selectedNpc].questChatId / 40) + ".txt", 108);
            lastChoice = 0;
            setScreen(134);
            setSceneCode(134);
            setState(999, true);
        }
        break;

        case 107:
        case 109:
        {
            leaveNpc(GameData.selectedNpc);
            clearSprites();
            clearLayoutText();
            setState(999, true);
        }
        break;

        case 108:
        {
            // Scripts 2000 and 2009 only hand over to their successors 2001 and 2010 here.
            if (scriptId == 2000 || scriptId == 2009)
            {
                scriptId++;
            }
            // These script ids load their dialog lines from stageIndex in script_chat_quest.txt.
            if (scriptId == 21 || scriptId == 23 || scriptId == 26 || scriptId == 27 || scriptId == 32 || scriptId == 34
                    || scriptId == 35 || scriptId == 41 || scriptId == 42 || scriptId == 2001 || scriptId == 2010)
            {
                canvas.loadStageInfo(stageIndex, "/data/script_chat_quest.txt", 107);
            }
            setStageFlags();
            applyChatEntry();
            // Script 34 with hintLevel of at least 1 and no open dialog sets scriptPending.
            if (scriptId == 34 && canvas.hintLevel >= 1 && !canvas.dialogOpen)
            {
                scriptPending = true;
            }
            setSceneCode(201);
            setState(999, true);
        }
        break;

        case 110:
        {
            // Next dialog page. When the last page is passed, the script chain decides what
            // follows. Scripts that end the conversation close through state 107 (quest chat
            // screen) or 109 and set scriptId to 9999, which drawDialogBox treats as nothing to
            // show.
            canvas.lineIndex++;
            if (canvas.lineIndex == canvas.lineCount)
            {
                if (scriptId == 21)
                {
                    enterScript(22, 1, 1);
                }
                else if (scriptId == 22 || scriptId == 25 || scriptId == 26 || scriptId == 31 || scriptId == 32
                        || scriptId == 34 || scriptId == 36 || scriptId == 41 || scriptId == 43)
                {
                    if (screenId == 134)
                    {
                        setState(107, false);
                    }
                    else
                    {
                        setState(109, false);
                    }
                    scriptId = 9999;
                }
                else if (scriptId == 37 || scriptId == 38 || scriptId == 40 || scriptId == 45 || scriptId == 2007
                        || scriptId == 2012)
                {
                    clearSprites();
                    // These scripts return to the field from most screens, or to the top menu on
                    // screens 3–6. Finishing 2007 sets tutorialStage to 1, so the load in state 1
                    // stops starting the tutorial.
                    if (screenId != 3 && screenId != 4 && screenId != 5 && screenId != 6)
                    {
                        if (scriptId == 2007)
                        {
                            GameData.tutorialStage = 1;
                        }
                        setScreen(102);
                    }
                    else
                    {
                        setSceneCode(103);
                    }
                }
                else if (scriptId == 23)
                {
                    // Each branch starts the next script in the chain with its own stage indexes.
                    // Example: 23 goes to 24 and 24 to 25.
                    enterScript(24, 3, 3);
                }
                else if (scriptId == 24)
                {
                    enterScript(25, 4, 4);
                }
                else if (scriptId == 27)
                {
                    enterScript(28, 7, 7);
                }
                else if (scriptId == 28)
                {
                    enterScript(29, 8, 8);
                }
                else if (scriptId == 29)
                {
                    enterScript(30, 9, 9);
                }
                else if (scriptId == 30)
                {
                    enterScript(31, 10, 10);
                }
                else if (scriptId == 35)
                {
                    enterScript(36, 15, 15);
                }
                else if (scriptId == 39)
                {
                    enterScript(40, 19, 19);
                }
                else if (scriptId == 42)
                {
                    enterScript(43, 22, 22);
                }
                else if (scriptId == 44)
                {
                    enterScript(45, 25, 25);
                }
                else if (scriptId == 2001)
                {
                    // Script 2001 turns into the scripted walk 2002. A single empty page is set
                    // up, and both walk directions start at the hero's facing, so the walk runs
                    // until the direction wraps back to it.
                    scriptId++;
                    canvas.lineIndex = 0;
                    canvas.lineCount = 1;
                    walkDirs = new int[2];
                    walkDirs[0] = walkDirs[1] = entities[0].charIndex;
                }
                else if (scriptId == 2002)
                {
                    enterScript(2003, 29, 29);
                }
                else if (scriptId == 2003)
                {
                    enterScript(2005, 30, 30);
                }
                else if (scriptId == 2005)
                {
                    enterScript(2007, 31, 31);
                }
                else if (scriptId == 2010)
                {
                    enterScript(2011, 33, 33);
                }
                else if (scriptId == 2011)
                {
                    enterScript(2012, 34, 34);
                }
                // After a chain step, the new script's dialog lines are loaded when its id is in
                // this set.
                if (scriptId == 22 || scriptId == 24 || scriptId == 25 || scriptId == 28 || scriptId == 29
                        || scriptId == 30 || scriptId == 31 || scriptId == 36 || scriptId == 40 || scriptId == 43
                        || scriptId == 45 || scriptId >= 2003 && scriptId <= 2007 || scriptId >= 2010 && scriptId <= 2012)
                {
                    canvas.loadStageInfo(stageIndex, "/data/script_chat_quest.txt", 107);
                }
                if (scriptId == 30 && canvas.hintLevel >= 1 && !canvas.dialogOpen)
                {
                    scriptPending = true;
                }
            }
            setStageFlags();
            if (state == 110 && scriptId != 2001)
            {
                setState(999, true);
            }
        }
        break;

        case 111:
        {
            // Sets the hero's action to 1005 with actionIndex -1 and gotoIndex 2.
            entities[0].newIndex = 1005;
            entities[0].actionIndex = -1;
            entities[0].gotoIndex = 2;
            setState(999, true);
        }
        break;

        case 113:
        {
            resetRoomBoard();
            resetSelection();
            setScreen(8);
            setState(999, true);
        }
        break;

        case 115:
        {
            releaseImages();
            shopData = null;
            shopImages = null;
            setScreen(102);
            setState(999, true);
        }
        break;

        case 117:
        {
            // Rebuilds the level while keeping the hero. Position and facing are parked in
            // canvas.saveHelper, created on first use, and copied back after the entities are
            // reloaded.
            if (canvas.saveHelper == null)
            {
                canvas.saveHelper = new GameState();
            }
            canvas.saveHelper.pos[0] = entities[0].pos[0];
            canvas.saveHelper.pos[1] = entities[0].pos[1];
            canvas.saveHelper.charIndex = entities[0].charIndex;
            entities = null;
            npcImages = null;
            GameData.npcIds = null;
            GameData.npcProps = null;
            resetEntities();
            loadScene();
            reloadLevel();
            entities[0].pos[0] = canvas.saveHelper.pos[0];
            entities[0].pos[1] = canvas.saveHelper.pos[1];
            System.out.println(" ch[0].cXY[0] = gm.ch.cXY[0]====" + entities[0].pos[0]);
            entities[0].charIndex = canvas.saveHelper.charIndex;
            reloading = false;
            initPlayer();
            setScreen(102);
            setState(999, true);
        }
        break;

        case 119:
        {
            // Advances an ending script. A finished page, or scripts 254, 275 and 287 which have
            // none, read the next script from row scriptId − 254 of script_info_end.txt (three
            // values: id and two stage indexes). Example: 256 reads row 2.
            canvas.lineIndex++;
            if (canvas.lineIndex == canvas.lineCount || scriptId == 254 || scriptId == 275 || scriptId == 287)
            {
                short[] info = canvas.readShortArray("/data/script_info_end.txt", 3, scriptId - 254);
                enterScript(info[0], info[1], info[2]);
                if (scriptId == 274)
                {
                    canvas.stageNames = new String[11];
                    for (int line = 0; line < 11; line++)
                    {
                        canvas.setPlayerName(canvas.readTextLine("/data/script_chat_end2.txt", line, 24), 24, 1, line);
                    }
                }
                else if (scriptId == 287)
                {
                    canvas.stageNames = new String[8];
                    for (int line = 0; line < 8; line++)
                    {
                        canvas.setPlayerName(canvas.readTextLine("/data/script_chat_end2.txt", line + 12, 24), 24, 1, line);
                    }
                }
                else
                {
                    canvas.loadStageInfo(stageIndex, "/data/script_chat_end.txt", 164);
                    // Scripts 256 and 276 also switch to screen 151. For 276 the hero is first
                    // moved up by scrollPos × 8, the distance drawEndingText drew it risen during
                    // script 275.
                    if (scriptId == 256 || scriptId == 276)
                    {
                        if (scriptId != 256 && scriptId == 276)
                        {
                            entities[0].pos[1] = (short) (entities[0].pos[1] - scrollPos * 8);
                        }
                        setStageFlags();
                        applyChatEntry();
                        setScreen(151);
                    }
                }
            }
            setState(999, true);
        }
        break;

        case 121:
        {
            canvas.enableDebug();
            // State is assigned directly so case 123 runs on the next frame without passing
            // through idle.
            state = 123;
        }
        break;

        case 123:
        case 125:
        {
            // Clears the ending sprites and text. State 123 sets endingMode and reopens the menu.
            // State 125 starts the credits: scrollLimit 366 frames, two lines from thanks.txt, one
            // corner image and screen 152.
            spriteImages = null;
            layoutPos = null;
            clearLayoutText();
            clearSprites();
            if (state == 123)
            {
                canvas.endingMode = true;
                reopenMenu();
            }
            else if (state == 125)
            {
                scrollPos = 0;
                scrollLimit = 366;
                canvas.stageNames = new String[2];
                for (int line = 0; line < 2; line++)
                {
                    canvas.setPlayerName(canvas.readTextLine("/data/thanks.txt", line, 18), 18, 1, line);
                }
                spriteImages = new Image[1];
                spriteImages[0] = canvas.loadImage("/img/ui/63");
                canvas.showDialog(true, 15, canvas.soundOption);
                setScreen(152);
            }
            if (state == 123)
            {
                state = 999;
            }
            else
            {
                setState(999, true);
            }
        }
        break;

        case 127:
        {
            canvas.endingMode = false;
            spriteImages = null;
            setScreen(102);
            canvas.loadSound();
            setState(999, true);
        }
        break;

        case 129:
        {
            // Applies what was queued for after an info screen. Each of delayTicks (screen),
            // queuedAction (scene) and queuedState (state) counts as empty at 999. The first two
            // are reset to 999 after use.
            actionImage = null;
            resetLayoutState();
            if (delayTicks != 999)
            {
                setScreen(delayTicks);
                delayTicks = 999;
            }
            if (queuedAction != 999)
            {
                setSceneCode(queuedAction);
                queuedAction = 999;
            }
            if (queuedState != 999)
            {
                state = queuedState;
            }
            // A queued 103 or 117 must run on the next frame, so the state is not sent back to
            // idle.
            if (state != 103 && state != 117)
            {
                setState(999, true);
            }
        }
        break;

        case 131:
        {
            // With the hero standing still, keys 1, 3, 7 and 9 pick shortcut facing × 4 + 0, 1, 2
            // or 3. Example: facing 2 and key 7 give index 10.
            if (entities[0].moveState == 0)
            {
                short index = (short) (facing * 4);
                if (lastKey == canvas.keyNum3)
                {
                    index++;
                }
                else if (lastKey == canvas.keyNum7)
                {
                    index += 2;
                }
                else if (lastKey == canvas.keyNum9)
                {
                    index += 3;
                }
                if (GameData.shortcuts[0][index] != -1)
                {
                }
            }
            setState(999, true);
        }
        break;

        case 899:
        {
            // After a purchase, the shop images are released and scene 24 starts on screen 159,
            // with the price tag index cleared to -1.
            releaseImages();
            prepareScene();
            pendingIndex = -1;
            startScene(24, false);
            setScreen(159);
            setState(999, false);
        }
        break;

        case 900:
        {
            // Waits one frame in 900, then state 901 clears input and reopens the menu.
            state++;
        }
        break;

        case 901:
        {
            canvas.resetInput();
            reopenMenu();
            state = 999;
        }
        break;

        case 902:
        {
            releaseImages();
            choice = 0;
            setScreen(157);
            setState(999, true);
        }
        break;

        case 903:
        {
            releaseImages();
            // Not enough gold: alert 23 on screen 139, which updateTimers or a fire press closes
            // through state 905.
            alertCode = 23;
            canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", alertCode, 50), 25, 2, 3);
            alertTimer = 0;
            setScreen(139);
            setState(999, true);
        }
        break;

        case 905:
        {
            GameData.shopOpen = false;
            releaseImages();
            setScreen(102);
            setState(999, true);
        }
        break;

        case 907:
        {
            if (mapIndex >= 1 && mapIndex <= 14 || mapIndex == 24 || mapIndex == 89 || mapIndex == 90)
            {
                mapIndex = -1;
            }
            // Opens the world map for the current world and map. Six ints are read from row mapNo
            // of world_map_(world).txt and the map name from the world's map_name.txt.
            worldId = GameData.currentWorld;
            mapNo = GameData.currentMap;
            worldFlag = 0;
            worldPos = new int[6];
            worldPos = canvas.readIntArray("/data/map/world_map_" + worldId + ".txt", 6, mapNo);
            for (int index = 0; index < worldPos.length; index++)
            {
                System.out.println("2222wPos[" + index + "]===" + worldPos[index]);
            }
            canvas.setTextList(canvas.readTextLine("/data/map/a" + worldId + "/map_name.txt", mapNo, 15), 15, 1, 3);
            loadWorldMap();
            setScreen(140);
            setState(999, true);
        }
        break;

        case 913:
        {
            handleGiftKey(lastKey);
            setState(999, true);
        }
        break;

        case 915:
        {
            drawLabels();
            worldPos = null;
            setScreen(102);
            setState(999, true);
        }
        break;

        case 909:
        {
            drawFadeSteps();
            setState(999, true);
        }
        break;

        case 990:
        {
            showSaveMenu();
            setState(999, true);
        }
        break;

        case 993:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            setState(999, true);
        }
        break;

        case 995:
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
            if (mapIndex >= 1 && mapIndex <= 14 || mapIndex == 24)
            {
                mapIndex = -1;
            }
            canvas.resetInput();
            resetSelection();
            canvas.dialogOpen = true;
            dialogMode = 1000;
            choice = 0;
            setState(999, true);
        }
        break;

        case 1000:
        {
            // Closes the record views. From screen 161 it returns to the field, otherwise to the
            // top menu scene.
            idsPage = null;
            resetLayoutState();
            optionImages = null;
            if (screenId == 161)
            {
                setScreen(102);
            }
            else
            {
                setSceneCode(103);
            }
            setState(999, true);
        }
        break;

        case 1001:
        {
            // Opens the record at itemPage + pageOffset in detail scene 162.
            readByte(idsPage[itemPage + pageOffset], 1);
            actionImage = canvas.loadImage("/img/ui_text/14");
            if (screenId == 161)
            {
                setScreen(162);
            }
            setSceneCode(162);
            setState(999, true);
        }
        break;

        case 1003:
        {
            // Backing out of a record: with only one record there is no list, so handleSellAll
            // runs. Otherwise the list scene 161 returns.
            if (entities[GameData.selectedNpc].recordCount == 1)
            {
                handleSellAll();
            }
            else
            {
                if (screenId == 162)
                {
                    setScreen(161);
                }
                setSceneCode(161);
            }
            setState(999, true);
        }
        break;

        case 1005:
        {
            setTaskDone(itemPage + pageOffset, 1);
            setState(999, true);
        }
        break;

        case 1007:
        {
            resetLayoutState();
            idsPage = null;
            // Rebuilds the record list after screen 9. Without a delayed screen, screenId and
            // sceneCode are assigned directly rather than through setScreen/setSceneCode.
            idsPage = new int[entities[GameData.selectedNpc].recordCount];
            loadPage(GameData.selectedNpc - 1, GameData.selectedNpc, 1);
            loadRecord(entities[GameData.selectedNpc].recordCount, 2, 0);
            pageOffset = 0;
            itemPage = 0;
            if (delayTicks == 999)
            {
                screenId = 161;
            }
            else
            {
                setScreen(delayTicks);
                delayTicks = 999;
            }
            sceneCode = 161;
            setState(999, true);
        }
        break;

        case 1009:
        {
            showReward();
            setState(999, true);
        }
        break;

        default:
        {

        }

        }
    }

    /**
     * Field action keys. Fire near an NPC opens the service that matches its npcType, with talk
     * and record fallbacks. With no NPC near, fire at the exit area opens the shop. Keys 1, 3, 7
     * and 9 go to the shortcut state 131.
     */
    public void onActionKey(int mode, int keycode)
    {
        if (keycode == -5 || keycode == canvas.keyNum5)
        {
            if (GameData.selectedNpc != -1)
            {
                GameState npc = entities[GameData.selectedNpc];
                // npcType 0 or 15 opens menu screen 4 (state 7). Types 1, 2, 4, 16 and 17 open
                // screen 3 (state 5). Type 5 opens screen 6 (state 33) and type 6 opens screen 5
                // (state 31).
                if (npc.npcType == 0 || npc.npcType == 15)
                {
                    setState(7, false);
                }
                else if (npc.npcType == 1 || npc.npcType == 2 || npc.npcType == 4 || npc.npcType == 16 || npc.npcType == 17)
                {
                    setState(5, false);
                }
                else if (npc.npcType == 5)
                {
                    setState(33, false);
                }
                else if (npc.npcType == 6)
                {
                    setState(31, false);
                }
                else if (npc.questChatId != -1 && npc.questChatId != -2)
                {
                    // Other NPCs use quest chat, then records, then a plain message. npcType 14
                    // gets nothing.
                    setState(105, false);
                }
                else if (npc.recordId != -1)
                {
                    setState(96, false);
                }
                else if (npc.npcType != 14)
                {
                    setState(101, false);
                }
            }
            else if (exitPos[0] != -1 && exitPos[1] != -1 && entities[0].pos[0] >= charPos[0] + exitPos[0]
                    && entities[0].pos[0] <= charPos[0] + exitPos[0] + 36 && entities[0].pos[1] >= charPos[1] + exitPos[1]
                    && entities[0].pos[1] <= charPos[1] + exitPos[1] + 36)
            {
                // The exit area is a 36 × 36 box at charPos + exitPos, and both exitPos values
                // must not be -1. Example: exitPos (48, 96) with charPos (−24, −40) covers x
                // 24..60 and y 56..92.
                setState(113, false);
            }
        }
        else if (keycode == canvas.keyNum1 || keycode == canvas.keyNum3 || keycode == canvas.keyNum7 || keycode == canvas.keyNum9)
        {
            lastKey = keycode;
            setState(131, false);
        }
        // Any transition started here first resets the hero to action 1001, so the service screen
        // does not open mid-walk.
        if (state == 7 || state == 5 || state == 33 || state == 31 || state == 105 || state == 96 || state == 101
                || state == 113 || state == 131)
        {
            resetCraftState();
            entities[0].newIndex = 1001;
            entities[0].actionIndex = 0;
        }
    }

    /**
     * Picks the first entity, in index order from 1 to entityCount[0], whose position lies within
     * 32 pixels of the hero on both axes, or -1 when none does. Entity index i matches npcIds[i −
     * 1].
     */
    public void findNearbyNpc()
    {
        int rangeX = 32;
        int rangeY = 32;
        GameData.selectedNpc = -1;
        for (int index = 1; index < GameData.entityCount[0] + 1; index++)
        {
            if (entities[index].pos[0] >= entities[0].pos[0] - rangeX && entities[index].pos[0] <= entities[0].pos[0] + rangeX
                    && entities[index].pos[1] >= entities[0].pos[1] - rangeY && entities[index].pos[1] <= entities[0].pos[1] + rangeY)
            {
                GameData.selectedNpc = (short) index;
                break;
            }
        }
        if (GameData.selectedNpc != -1)
        {
            // Meeting NPC id 9014 is checked once per screen instance. If switch 20 is 1, script
            // 2009 starts on screen 201 with state 108. The flag is set either way.
            if (GameData.npcIds[GameData.selectedNpc - 1] == 9014 && !npcEventChecked)
            {
                if (GameData.switches[20] == 1)
                {
                    entities[0].newIndex = 1001;
                    entities[0].actionIndex = 0;
                    resetCraftState();
                    enterScript(2009, 32, 32);
                    setScreen(201);
                    setState(108, false);
                }
                npcEventChecked = true;
            }
        }
    }

    /**
     * Loads the materials for the highlighted craft item. The row is item id % 200 of the jewel
     * file (screen 5) or the cooking file (screen 6). Every bag entry whose id matches a material
     * adds its count, skipping -1 counts, and the material names are then read.
     */
    public void loadMaterialInfo()
    {
        scratch = itemIds[cursorIndex] % 200;
        materialHave = new short[3];
        if (screenId == 5)
        {
            materialNeeds = canvas.readShortArray("/data/item/jewel_material_no.txt", 7, scratch);
        }
        else if (screenId == 6)
        {
            materialNeeds = canvas.readShortArray("/data/item/cooking_material_no.txt", 7, scratch);
        }
        // arrowY and scratch are used as temporaries here, so afterwards arrowY holds the last
        // material's name line.
        arrowY = 0;
        for (int index = 0; index < GameData.bag[0].size(); index++)
        {
            arrowY = getFacingFlag(0, index);
            for (int material = 0; material < materialNeeds[0]; material++)
            {
                if (arrowY == materialNeeds[1 + material * 2])
                {
                    scratch = getFacingFlag(1, index);
                    if (scratch != -1)
                    {
                        materialHave[material] = (short) (materialHave[material] + scratch);
                    }
                }
            }
        }
        materialNames = new String[materialNeeds[0]];
        for (int material = 0; material < materialNeeds[0]; material++)
        {
            itemGroup = (short) (materialNeeds[1 + material * 2] / 200);
            arrowY = (short) (materialNeeds[1 + material * 2] % 200);
            canvas.setTextList(canvas.readTextLine("/data/item/item_name_" + itemGroup + ".txt", arrowY, 12), 12, 1, 104);
            materialNames[material] = canvas.menuNote;
        }
    }

    /**
     * Keeps the four visible labels aligned with itemPage. Direction 0 moves labels down one line
     * for scrolling up, direction 1 moves them up one line, and direction 2 reloads all four from
     * itemPage. After 0 or 1, the caller fills the freed line at labels[cursor].
     */
    public void shiftItemNames(int direction)
    {
        if (direction == 0)
        {
            for (int index = 3; index > 0; index--)
            {
                labels[index] = labels[index - 1];
            }
        }
        else if (direction == 1)
        {
            for (int index = 0; index < 3; index++)
            {
                labels[index] = labels[index + 1];
            }
        }
        else if (direction == 2)
        {
            // Needs at least four items from itemPage onward, since exactly four names are read.
            scratch = 0;
            for (int index = itemPage; index < itemPage + 4; index++)
            {
                arrowY = itemIds[index] % 200;
                int group = itemIds[index] / 200;
                canvas.setTextList(canvas.readTextLine("/data/item/item_name_" + group + ".txt", arrowY, 12), 12, 1, 104);
                labels[scratch] = canvas.menuNote;
                scratch++;
            }
        }
    }

    /**
     * Loads one line of menu_list.txt as the menu text. Rows 0, 1 and 2 are used by the menu
     * screens.
     */
    public void loadMenuRows(int index)
    {
        canvas.setTextList(canvas.readTextLine("/data/chat/menu_list.txt", index, 40), 8, 5, 2);
    }

    /**
     * Per-frame counters. Nothing advances while a dialog is open. Some counters end a scene by
     * queuing a state, which runStateMachine runs later in the same paint.
     */
    public void updateTimers()
    {
        if (canvas.dialogOpen)
        {
            return;
        }
        // alertTimer counts to 20 and then stays at 99, so from then on every idle frame closes
        // the open alert scene. Each alert therefore sets alertTimer to 0 when it is shown, which
        // gives it about 20 frames.
        if (alertTimer < 20)
        {
            alertTimer++;
        }
        else
        {
            alertTimer = 99;
            if (state == 999)
            {
                if (screenId == 5)
                {
                    if (sceneCode == 115)
                    {
                        setState(53, false);
                    }
                    else if (sceneCode == 120)
                    {
                        setState(73, false);
                    }
                    else if (sceneCode == 119)
                    {
                        setState(51, false);
                    }
                    else if (sceneCode == 500)
                    {
                        setState(93, false);
                    }
                    else if (sceneCode == 135)
                    {
                        setState(99, false);
                    }
                }
                else if (screenId == 6)
                {
                    if (sceneCode == 128)
                    {
                        setState(77, false);
                    }
                    else if (sceneCode == 500)
                    {
                        setState(93, false);
                    }
                    else if (sceneCode == 135)
                    {
                        setState(99, false);
                    }
                    else if (sceneCode == 125)
                    {
                        setState(80, false);
                    }
                }
                else if (screenId == 3 || screenId == 4)
                {
                    if (sceneCode == 500)
                    {
                        setState(93, false);
                    }
                    else if (sceneCode == 135)
                    {
                        setState(99, false);
                    }
                }
                else if (screenId == 139)
                {
                    setState(905, false);
                }
                else if (screenId == 9)
                {
                    // Screen 9 closes on timeout with the same choice as a fire press: apply
                    // queued changes, or reopen the record list.
                    if (queuedState != 999)
                    {
                        setState(129, false);
                    }
                    else if (entities[GameData.selectedNpc].recordCount == 0)
                    {
                        setState(129, false);
                    }
                    else
                    {
                        setState(1007, false);
                    }
                }
                else if (screenId == 135)
                {
                    setState(103, false);
                }
            }
        }
        // nameTimer must reach 99 before drawNearbyNpcName draws the name strip. States 97 and 105
        // set it to 99 directly.
        if (screenId == 102)
        {
            if (nameTimer < 20)
            {
                nameTimer++;
            }
            else
            {
                nameTimer = 99;
            }
        }
        // blinkTimer cycles through 0..5 on the four menu screens.
        if (screenId == 3 || screenId == 5 || screenId == 6 || screenId == 4)
        {
            if (blinkTimer < 5)
            {
                blinkTimer++;
            }
            else
            {
                blinkTimer = 0;
            }
        }
        if (screenId == 5)
        {
            if (sceneCode == 117 || sceneCode == 122)
            {
                // The progress scene runs about 29 frames, then starts the result state chosen by
                // craftType.
                progressTimer = canvas.incrementWrap(progressTimer, 29);
                if (progressTimer == 29)
                {
                    if (craftType == 0)
                    {
                        setState(57, false);
                    }
                    else if (craftType == 1)
                    {
                        setState(59, false);
                    }
                    else if (craftType == 2)
                    {
                        setState(63, false);
                    }
                    else if (craftType == 3)
                    {
                        setState(69, false);
                    }
                }
            }
        }
        else if (screenId == 6)
        {
            // Fade before resting: ten steps, then state 88 charges and restores.
            if (sceneCode == 163)
            {
                if (fadeStep < 10)
                {
                    fadeStep++;
                }
                else
                {
                    setState(88, false);
                }
            }
        }
        else if (screenId == 150)
        {
            // Ending scroll: scrollPos advances until scrollLimit. Script 254 and 275 then move on
            // through state 119 (275 also sets hintState 99), and 251–253 rebuild the level
            // through state 117.
            if (scrollPos < scrollLimit)
            {
                scrollPos++;
            }
            else if (scriptId == 254)
            {
                setState(119, false);
            }
            else if (scriptId == 275)
            {
                hintState = 99;
                setState(119, false);
            }
            else if (scriptId >= 251 && scriptId <= 253)
            {
                setState(117, false);
            }
        }
        else if (screenId == 152)
        {
            // Credits advance one scroll step per frame and return to the field through state 127
            // when finished.
            if (scrollPos < scrollLimit)
            {
                scrollPos++;
            }
            else
            {
                setState(127, false);
            }
        }
        else if (screenId == 201 && scriptId == 2002)
        {
            // Scripted walk: scroll the map one direction at a time until the start direction is reached again.
            int deltaX = 0;
            // Each step moves charPos by 8 pixels in the current direction until a bound is met,
            // then turns to the next direction (0, 1, 2, 3, back to 0). Every entity is moved by
            // the same amount.
            int deltaY = 0;
            boolean moved = false;
            if (walkDirs[0] == 0)
            {
                // Direction 0 raises charPos[0] while it stays below 0. Example: −40 steps through
                // −32 … −8 and stops there because −8 + 8 is not below 0.
                if (charPos[0] + 8 < 0)
                {
                    moved = true;
                    // Java's remainder is negative for negative positions, so −1 and −17 mark
                    // crossings of a 24-pixel tile, such as −25. tileOffset is adjusted at the
                    // crossing, within the map's tile count.
                    if (charPos[0] % 24 == -1 && tileOffset[0] > 0)
                    {
                        tileOffset[0]--;
                    }
                    charPos[0] = (short) (charPos[0] + 8);
                    deltaX = 8;
                }
                else if (walkDirs[0] == 3)
                {
                    walkDirs[0] = 0;
                }
                else
                {
                    walkDirs[0]++;
                }
            }
            if (walkDirs[0] == 1)
            {
                if (charPos[1] - 8 >= scrollBounds[3])
                {
                    moved = true;
                    if (charPos[1] % 24 == -17 && tileOffset[1] + viewTiles[0] < mapTiles[0])
                    {
                        tileOffset[1]++;
                    }
                    charPos[1] = (short) (charPos[1] - 8);
                    deltaY = -8;
                }
                else
                {
                    if (walkDirs[0] == 3)
                    {
                        walkDirs[0] = 0;
                    }
                    else
                    {
                        walkDirs[0]++;
                    }
                    // Directions 1 and 3 also check whether turning has brought the walk back to
                    // its start direction. If so, scrolling stops and state 110 ends the walk.
                    if (walkDirs[0] == walkDirs[1])
                    {
                        moved = false;
                        setState(110, false);
                    }
                }
            }
            // Direction 2 is skipped once state 110 has been set above in this frame.
            if (walkDirs[0] == 2 && state != 110)
            {
                if (charPos[0] - 8 >= scrollBounds[1])
                {
                    moved = true;
                    if (charPos[0] % 24 == -17 && tileOffset[0] + viewTiles[1] < mapTiles[1])
                    {
                        tileOffset[0]++;
                    }
                    charPos[0] = (short) (charPos[0] - 8);
                    deltaX = -8;
                }
                else if (walkDirs[0] == 3)
                {
                    walkDirs[0] = 0;
                }
                else
                {
                    walkDirs[0]++;
                }
            }
            if (walkDirs[0] == 3)
            {
                if (charPos[1] + 8 < 0)
                {
                    moved = true;
                    if (charPos[1] % 24 == -1 && tileOffset[1] > 0)
                    {
                        tileOffset[1]--;
                    }
                    charPos[1] = (short) (charPos[1] + 8);
                    deltaY = 8;
                }
                else
                {
                    if (walkDirs[0] == 3)
                    {
                        walkDirs[0] = 0;
                    }
                    else
                    {
                        walkDirs[0]++;
                    }
                    if (walkDirs[0] == walkDirs[1])
                    {
                        moved = false;
                        setState(110, false);
                    }
                }
            }
            // All entities, including the hero at index 0, move with charPos so they keep their
            // place on the map.
            if (moved)
            {
                for (int index = 0; index < GameData.entityCount[0] + 1; index++)
                {
                    entities[index].pos[0] = (short) (entities[index].pos[0] + deltaX);
                    entities[index].pos[1] = (short) (entities[index].pos[1] + deltaY);
                }
            }
        }
    }

    /**
     * Horizontal cursor over a list shown in a window of up to seven columns. Lists of three or
     * fewer simply clamp col. Otherwise col moves freely up to 3, and at col 3 the window offset
     * scrolls first until it reaches length − 7, after which col goes on to the end. Example:
     * length 10 moving right goes col 0–3, then offset 1–3, then col 4–6, ending at index 9.
     */
    public void moveCursor(short[] list, short col, short offset)
    {
        if (lastKey == -3 || lastKey == canvas.keyNum4)
        {
            if (list.length <= 3)
            {
                if (col > 0)
                {
                    col--;
                }
            }
            else if (col > 0 && col < 3)
            {
                col--;
            }
            else if (col == 3)
            {
                // Moving left at col 3 scrolls the window back before col moves below 3.
                if (offset > 0)
                {
                    offset--;
                }
                else
                {
                    col--;
                }
            }
            else if (col > 3)
            {
                col--;
            }
        }
        else if (lastKey == -4 || lastKey == canvas.keyNum6)
        {
            if (list.length <= 3)
            {
                if (col < list.length - 1)
                {
                    col++;
                }
            }
            else if (col < 3)
            {
                col++;
            }
            else if (col == 3)
            {
                if (offset < list.length - 7)
                {
                    offset++;
                }
                else if (col + 1 < list.length - offset)
                {
                    col++;
                }
            }
            else if (col > 3 && col + offset < list.length - 1)
            {
                col++;
            }
        }
        // col and offset are local copies, so the result is written back to the row being edited:
        // material fields for row 1 of types 0–2, item fields otherwise.
        if ((craftType == 0 || craftType == 1 || craftType == 2) && cursor == 1)
        {
            materialCol = col;
            combinedRow = offset;
            combinedIndex = (short) (combinedRow + materialCol);
        }
        else
        {
            cursorCol = col;
            cursorRow = offset;
            cursorIndex = (short) (cursorRow + cursorCol);
        }
    }

    /**
     * Sets success when a random value from canvas.random(100) is below the chosen chance.
     */
    public void rollSuccess(int mode)
    {
        roll = canvas.random(100);
        int chance = 0;
        // Mode 0 (forge and inlay): material ids 3432, 3433 and 3434 give 60, 80 and 100.
        // Otherwise targetGrade 1..8 gives 100, 80, 60, 40, 20, 10, 5 and 2, grade 9 gives −1, and
        // any other grade keeps 0.
        if (mode == 0)
        {
            if (materialIds[selectedSlots[1]] == 3432)
            {
                chance = 60;
            }
            else if (materialIds[selectedSlots[1]] == 3433)
            {
                chance = 80;
            }
            else if (materialIds[selectedSlots[1]] == 3434)
            {
                chance = 100;
            }
            else if (targetGrade == 1)
            {
                chance = 100;
            }
            else if (targetGrade == 2)
            {
                chance = 80;
            }
            else if (targetGrade == 3)
            {
                chance = 60;
            }
            else if (targetGrade == 4)
            {
                chance = 40;
            }
            else if (targetGrade == 5)
            {
                chance = 20;
            }
            else if (targetGrade == 6)
            {
                chance = 10;
            }
            else if (targetGrade == 7)
            {
                chance = 5;
            }
            else if (targetGrade == 8)
            {
                chance = 2;
            }
            else if (targetGrade == 9)
            {
                chance = -1;
            }
            if (roll < chance)
            {
                success = true;
            }
            else
            {
                success = false;
            }
        }
        else if (mode == 1)
        {
            // Mode 1 (gem upgrade) weighs the higher grade ninefold: chance = 100 − (lower + 9 ×
            // higher). Example: grades 2 and 3 give 100 − 29 = 71, and 5 and 5 give 50. Materials
            // 3435–3437 then override it with 60, 80 or 100.
            if (costParts[0] >= costParts[1])
            {
                topValue = costParts[0];
                chance = 100 - (costParts[1] + costParts[0] * 9);
            }
            else if (costParts[0] < costParts[1])
            {
                topValue = costParts[1];
                chance = 100 - (costParts[0] + costParts[1] * 9);
            }
            if (materialIds[selectedSlots[1]] == 3435)
            {
                chance = 60;
            }
            else if (materialIds[selectedSlots[1]] == 3436)
            {
                chance = 80;
            }
            else if (materialIds[selectedSlots[1]] == 3437)
            {
                chance = 100;
            }
            if (roll < chance)
            {
                success = true;
            }
            else
            {
                success = false;
            }
        }
    }

    /**
     * Loads the forge screen's shared images: panels, four cursor frames from /img/ui/81..84 and
     * the note image. releaseResources drops them again in state 23.
     */
    void loadResources()
    {
        clearMenu();
        loadPanelImages();
        cursorImages = new Image[4];
        for (int i = 0; i < 4; i++)
        {
            cursorImages[i] = canvas.loadImage("/img/ui/" + (81 + i));
        }
        noteImage = canvas.loadImage("/img/no/15");
    }

    void releaseResources()
    {
        releasePanelImages();
        releaseButtonImages();
        cursorImages = null;
        noteImage = null;
    }

    void loadButtonImages()
    {
        this.buttonImages = new Image[2];
        this.buttonImages[0] = canvas.loadImage("/img/ui/47");
        this.buttonImages[1] = canvas.loadImage("/img/ui/48");
    }

    void releaseButtonImages()
    {
        this.buttonImages = null;
    }

    /**
     * Sets the tutorial pointer for the current script. arrowType or markerType takes a value for
     * listed ids, and both stay −1 for others.
     */
    public void setStageFlags()
    {
        markerType = -1;
        arrowType = -1;
        if (scriptId == 30 || scriptId == 35 || scriptId == 41)
        {
            arrowType = 0;
        }
        else if (scriptId == 32)
        {
            arrowType = 2;
        }
        else if (scriptId == 21 || scriptId == 26 || scriptId == 27 || scriptId == 29 || scriptId == 34)
        {
            arrowType = 3;
        }
        else if (scriptId == 24)
        {
            markerType = 0;
        }
        else if (scriptId == 28 || scriptId == 31)
        {
            markerType = 1;
        }
        else if (scriptId == 22 || scriptId == 36)
        {
            markerType = 2;
        }
    }

    // Takes amount from the bag entry at bagIndex; an entry left with none goes from all four
    // columns (the later entries move up one) and gives true, and the caller then calls updateSlotsAfterRemoval.
    public boolean takeFromBag(int bagIndex, int amount)
    {
        // Example: a stack of 3 taking 1 keeps the entry with 2 and returns false. A stack of 1
        // taking 1, or any amount that reaches or passes the count, removes the entry.
        int count = ((Integer) GameData.bag[1].elementAt(bagIndex)).intValue() - amount;
        if (count > 0)
        {
            GameData.bag[1].setElementAt(new Integer(count), bagIndex);
            return false;
        }
        for (int column = 0; column < 4; column++)
        {
            GameData.bag[column].removeElementAt(bagIndex);
        }
        return true;
    }

    // Fixes shortcut and equipment indexes after the bag entry at bagIndex goes away.
    public void updateSlotsAfterRemoval(int bagIndex, int itemId)
    {
        // Shortcut slots (shortcuts[1]) hold bag indexes, so those after the removed entry shift
        // down by one.
        for (int slot = 0; slot < 8; slot++)
        {
            if (bagIndex < GameData.shortcuts[1][slot])
            {
                GameData.shortcuts[1][slot]--;
            }
        }
        // equipped[8..15] hold bag indexes of worn gear and equipped[0..7] the matching ids. Gear
        // at the removed index is taken off with setDistribute mode 101 and applyEquipStats, and
        // both halves are cleared to −1.
        for (int slot = 8; slot < 16; slot++)
        {
            if (GameData.equipped[slot] == bagIndex)
            {
                setDistribute((short) itemId, (short) bagIndex, 101, true, true);
                applyEquipStats();
                GameData.equipped[slot - 8] = -1;
                GameData.equipped[slot] = -1;
            }
        }
        // The remaining worn-gear indexes above the removed one shift down, so they still point at
        // the same items.
        for (int slot = 8; slot < 16; slot++)
        {
            if (GameData.equipped[slot] > bagIndex)
            {
                GameData.equipped[slot]--;
            }
        }
    }

    /**
     * Draws the hero and NPCs in drawOrder sequence, each with a shadow 3 pixels below its
     * position.
     */
    public void drawSprites()
    {
        for (int order = 0; order < GameData.entityCount[0] + 1; order++)
        {
            drawIndex = drawOrder[order];
            drawX = entities[drawIndex].pos[0];
            drawY = entities[drawIndex].pos[1];
            if (drawIndex == 0)
            {
                // The hero is drawn for action 1002, or for action 1001 unless ending script 275
                // is running, which draws its own rising hero. Layers 0 and 1 frame the hero when
                // layerMode is 4 or less.
                if ((!canvas.endingMode || canvas.endingMode && scriptId != 275) && entities[0].newIndex == 1001
                        || entities[0].newIndex == 1002)
                {
                    drawShadow(entities[0].pos[0], entities[0].pos[1] + 3);
                    if (layerMode <= 4)
                    {
                        drawLayer(0);
                    }
                    // At action 1001 the idle frame is drawn while animFrame / 3 is 0, i.e.
                    // animFrame 0–2.
                    if (entities[drawIndex].newIndex == 1001 && animFrame / 3 == 0)
                    {
                        drawHeroIdle();
                    }
                    else
                    {
                        drawHero();
                    }
                    if (layerMode <= 4)
                    {
                        drawLayer(1);
                    }
                }
            }
            else
            {
                drawShadow(drawX, drawY + 3);
                // npcType 13 and every type from 15 up use image 13, drawn 5 left and 9 lower.
                // Other types use their own image at the position.
                if (entities[drawIndex].npcType == 14)
                {
                    graphics.drawImage(npcImages[entities[drawIndex].npcType], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                else if (entities[drawIndex].npcType == 13)
                {
                    graphics.drawImage(npcImages[entities[drawIndex].npcType], drawX - 5, drawY + 9, Graphics.HCENTER | Graphics.BOTTOM);
                }
                else if (entities[drawIndex].npcType >= 15)
                {
                    graphics.drawImage(npcImages[13], drawX - 5, drawY + 9, Graphics.HCENTER | Graphics.BOTTOM);
                }
                else
                {
                    graphics.drawImage(npcImages[entities[drawIndex].npcType], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // The name is drawn above the NPC at a height given by column 9 of its npcProps
                // row.
                drawNpcName(drawIndex, drawX, drawY - GameData.npcProps[drawIndex - 1][9]);
            }
        }
    }

    /**
     * Panel for menu screens 3/4. Scene 103 highlights the single menu entry, and other scenes
     * show lists, messages or dialogs. The corner image is left out under messages and dialogs.
     */
    public void drawShopPanel(int mode)
    {
        if (sceneCode == 103)
        {
            canvas.drawHighlight(9207904, highlightFrames[0], highlightFrames[1], originX + 36, originY + 78 + 0 * canvas.lineHeight, 104);
            graphics.setColor(0);
            graphics.setColor(16510917);
            graphics.drawString(canvas.menuItems[0], GameCanvas.screenWidth / 2,
                    originY + 78 + 0 * canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        }
        else if (sceneCode == 7 || sceneCode == 162)
        {
            drawRecordList();
        }
        else if (sceneCode == 500 || sceneCode == 135 || sceneCode == 136)
        {
            drawMessage();
        }
        else if (sceneCode == 114 || sceneCode == 134 && state != 107 && state != 109)
        {
            drawNpcDialog();
        }
        else if (sceneCode == 201)
        {
            drawDialogBox();
        }
        else if (sceneCode == 161)
        {
            drawShopEntry(9);
        }
        if (sceneCode != 500 && sceneCode != 135 && sceneCode != 136 && sceneCode != 201 && sceneCode != 114
                && (sceneCode != 134 || state == 107 || state == 109))
        {
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        }
    }

    /**
     * Panel for screen 5. Progress, result, list and confirm scenes draw nothing here. Scenes 119
     * and 120 show their alert text.
     */
    public void drawJewelPanel(int mode)
    {
        if (sceneCode == 103)
        {
            canvas.drawHighlight(9207904, highlightFrames[0], highlightFrames[1], originX + 41, originY + 61 + 0 * canvas.lineHeight, 94);
            graphics.setColor(0);
            graphics.setColor(16510917);
            graphics.drawString(canvas.menuItems[0], GameCanvas.screenWidth / 2,
                    originY + 61 + 0 * canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        }
        else if (sceneCode == 119 || sceneCode == 120)
        {
            drawMessage();
        }
        else if (sceneCode != 117 && sceneCode != 118 && sceneCode != 113 && sceneCode != 121
                && sceneCode != 122 && sceneCode != 123)
        {
            if (sceneCode == 7 || sceneCode == 162)
            {
                drawRecordList();
            }
            else if (sceneCode == 500 || sceneCode == 135 || sceneCode == 136)
            {
                drawMessage();
            }
            else if (sceneCode == 114 || sceneCode == 134 && state != 107 && state != 109)
            {
                drawNpcDialog();
            }
            else if (sceneCode == 161)
            {
                drawShopEntry(9);
            }
        }
    }

    /**
     * Panel for screen 6. Both options are drawn and the one at selectedTab is highlighted with
     * its own text color. Each prompt, notice and fade scene has its own draw method.
     */
    public void drawInnPanel(int mode)
    {
        if (sceneCode == 103)
        {
            canvas.drawHighlight(9207904, highlightFrames[0], highlightFrames[1], originX + 36, originY + 68 + selectedTab * canvas.lineHeight, 114);
            graphics.setColor(0);
            for (int option = 0; option < 2; option++)
            {
                if (option == selectedTab)
                {
                    graphics.setColor(16510917);
                }
                else
                {
                    graphics.setColor(7102787);
                }
                graphics.drawString(canvas.menuItems[option], GameCanvas.screenWidth / 2,
                        originY + 68 + option * canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if (sceneCode == 124)
        {
            drawBindPrompt();
        }
        else if (sceneCode == 125)
        {
            drawBindDone();
        }
        else if (sceneCode == 126)
        {
            drawRestPrompt();
        }
        else if (sceneCode == 128)
        {
            drawMessage();
        }
        else if (sceneCode == 129)
        {
            drawRecovered();
        }
        else if (sceneCode == 7 || sceneCode == 162)
        {
            drawRecordList();
        }
        else if (sceneCode == 500 || sceneCode == 135 || sceneCode == 136)
        {
            drawMessage();
        }
        else if (sceneCode == 114 || sceneCode == 134 && state != 107 && state != 109)
        {
            drawNpcDialog();
        }
        else if (sceneCode == 161)
        {
            drawShopEntry(9);
        }
        else if (sceneCode == 163)
        {
            drawFade();
        }
    }

    /**
     * Bind prompt: two fixed lines and the yes/no pair, 60 pixels either side of centre, with
     * choice marking the active one.
     */
    public void drawBindPrompt()
    {
        graphics.setColor(16445378);
        graphics.drawString("\u5728\u8fd9\u4e2a\u6751\u5b50", GameCanvas.screenWidth / 2, originY + 79 + canvas.textOffset,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u7ed1\u5b9a\u5417\uff1f", GameCanvas.screenWidth / 2,
                originY + 79 + canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        drawYesNo("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60,
                originY + 79 + canvas.lineHeight * 2 + canvas.textOffset, choice);
    }

    public void drawBindDone()
    {
        graphics.setColor(16445378);
        graphics.drawString("\u7ed1\u5b9a", GameCanvas.screenWidth / 2, originY + 88 + canvas.textOffset,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u662f", GameCanvas.screenWidth / 2, originY + 88 + canvas.lineHeight + canvas.textOffset,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void drawRestPrompt()
    {
        graphics.setColor(16445378);
        // The shown price, playerLevel × 5, is the same amount states 87 and 88 charge.
        graphics.drawString(GameData.playerLevel * 5 + " \u652f\u4ed8\u91d1\u94b1", GameCanvas.screenWidth / 2, originY + 79 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u8981\u4f11\u606f\u5417\uff1f", GameCanvas.screenWidth / 2,
                originY + 79 + canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        drawYesNo("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60,
                originY + 79 + canvas.lineHeight * 2, choice);
    }

    /**
     * Alpha goes from 255 at fadeStep 0 down to 55 at step 10.
     */
    public void drawFade()
    {
        fillAlphaRect(0, 255 - fadeStep * 20, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawRecovered()
    {
        graphics.setColor(16445378);
        graphics.drawString("\u4f53\u529b\u5168\u90e8", GameCanvas.screenWidth / 2, originY + 88 + canvas.textOffset,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u6062\u590d\u4e86\u3002", GameCanvas.screenWidth / 2,
                originY + 88 + canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Left and right buttons, each gap pixels from the screen centre.
     */
    public void drawArrows(int y, int gap)
    {
        graphics.drawImage(buttonImages[0], GameCanvas.screenWidth / 2 - gap, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(buttonImages[1], GameCanvas.screenWidth / 2 + gap, y, Graphics.RIGHT | Graphics.TOP);
    }

    public void drawRecordList()
    {
        drawRecordPanel(1);
        drawRecordButtons(1, optionImages[8], optionImages[9]);
    }

    /**
     * Name strip at y 38, one line high, over a translucent band (alpha 155). It is shown only on
     * the field with no dialog open and nameTimer at 99.
     */
    public void drawNearbyNpcName()
    {
        if (GameData.selectedNpc != -1 && screenId == 102 && !canvas.dialogOpen && nameTimer == 99)
        {
            if (hintState != 99)
            {
                hintState = 99;
            }
            fillAlphaRect(0, 155, 0, 38, GameCanvas.screenWidth, canvas.lineHeight + 2);
            graphics.setColor(16777215);
            graphics.drawString(entities[GameData.selectedNpc].name, GameCanvas.screenWidth / 2, 39 + canvas.textOffset,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the ending scenes by script range. Scripts 251–253 walk one sprite, 254–274 walk two,
     * and 275 and later place six figures.
     */
    public void drawEndingText()
    {
        drawX = 0;
        drawY = 0;
        if (scriptId >= 251 && scriptId <= 253)
        {
            if (scriptId == 251)
            {
                // Script 251 moves the sprite up by 12 pixels per scroll step. Scripts 252/253
                // move it left, toward the end point set in state 103.
                drawY = scrollPos * 12;
            }
            else if (scriptId == 252 || scriptId == 253)
            {
                drawX = scrollPos * 12;
            }
            drawWalkFrame(scrollPos, layoutPos[0] - drawX, layoutPos[1] - drawY);
        }
        else if (scriptId >= 254 && scriptId <= 274)
        {
            for (int sprite = 0; sprite < 2; sprite++)
            {
                // Two sprites walk right by 12 pixels per step from their layoutPos pairs.
                drawWalkFrame(scrollPos, layoutPos[sprite * 2] + scrollPos * 12, layoutPos[sprite * 2 + 1]);
            }
            if (scriptId >= 256 && scriptId < 274)
            {
                drawDialogBox();
            }
            else if (scriptId == 274)
            {
                canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                for (int line = 0; line < 11; line++)
                {
                    graphics.drawString(canvas.stageNames[line], originX + 19,
                            originY + 13 + line * canvas.lineHeight + canvas.textOffset, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        else if (scriptId >= 275)
        {
            // Six figures are drawn at charPos plus six layoutPos pairs.
            for (int sprite = 0; sprite < 6; sprite++)
            {
                drawShadow(charPos[0] + layoutPos[sprite * 2], charPos[1] + layoutPos[sprite * 2 + 1] + 3);
                graphics.drawImage(spriteImages[sprite], charPos[0] + layoutPos[sprite * 2], charPos[1] + layoutPos[sprite * 2 + 1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            // During 275 the hero rises 8 pixels per scroll step, with walk frames base, +1, base,
            // +2 following scrollPos % 4.
            if (scriptId == 275)
            {
                drawShadow(entities[0].pos[0], entities[0].pos[1] - scrollPos * 8 + 3);
                if (scrollPos % 4 != 0 && scrollPos % 4 != 2)
                {
                    if (scrollPos % 4 == 1)
                    {
                        drawFrame(entities[0].pos[0], entities[0].pos[1] - scrollPos * 8,
                                GameData.heroFrameBase + 1 + entities[0].charIndex * 3, false);
                    }
                    else if (scrollPos % 4 == 3)
                    {
                        drawFrame(entities[0].pos[0], entities[0].pos[1] - scrollPos * 8,
                                GameData.heroFrameBase + 2 + entities[0].charIndex * 3, false);
                    }
                }
                else
                {
                    drawFrame(entities[0].pos[0], entities[0].pos[1] - scrollPos * 8,
                            GameData.heroFrameBase + entities[0].charIndex * 3, false);
                }
            }
            // Scripts 276–286 and 289 show the dialog box (289 over black). Scripts 287 and 290
            // show white text on black: 8 stored lines, or two dialog lines per page.
            if (!(scriptId >= 276 && scriptId <= 286) && scriptId != 289)
            {
                if (scriptId == 287 || scriptId == 290)
                {
                    canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(16777215);
                    if (scriptId == 287)
                    {
                        for (int line = 0; line < 8; line++)
                        {
                            graphics.drawString(canvas.stageNames[line], originX + 19,
                                    originY + 37 + line * canvas.lineHeight + canvas.textOffset, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    else if (scriptId == 290)
                    {
                        for (int line = 0; line < 2; line++)
                        {
                            if (canvas.lineIndex * 2 + line <= canvas.dialogLines.length - 1)
                            {
                                graphics.drawString(canvas.dialogLines[canvas.lineIndex * 2 + line].trim(), GameCanvas.screenWidth / 2,
                                        GameCanvas.screenHeight / 2 - 6 + line * canvas.lineHeight + canvas.textOffset,
                                        Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                }
            }
            else
            {
                if (scriptId == 289)
                {
                    canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                drawDialogBox();
            }
        }
    }

    /**
     * Frame sequence follows frame % 4: 0 gives image 0, 1 gives image 1, 2 gives image 0 again, 3
     * gives image 2.
     */
    public void drawWalkFrame(int frame, int x, int y)
    {
        if (frame % 4 != 0 && frame % 4 != 2)
        {
            if (frame % 4 == 1)
            {
                graphics.drawImage(spriteImages[1], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else if (frame % 4 == 3)
            {
                graphics.drawImage(spriteImages[2], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            graphics.drawImage(spriteImages[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Bottom dialog box three lines tall plus 12 pixels. A speaker name comes first, then two text
     * lines for page lineIndex, i.e. lines lineIndex × 2 and lineIndex × 2 + 1.
     */
    public void drawDialogBox()
    {
        if (scriptId == 9999)
        {
            return;
        }
        canvas.drawBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 12, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
        graphics.setColor(0);
        int nameY = GameCanvas.screenHeight - canvas.lineHeight * 3 - 11 + canvas.textOffset;
        // The speaker is chosen by script id. Listed tutorial ids and every odd id from 256 use
        // the first fixed name, specific even ids use other fixed names, and any other id uses the
        // selected NPC's name when there is one.
        if (scriptId == 21 || scriptId == 23 || scriptId == 25 || scriptId == 26 || scriptId == 27 || scriptId == 29
                || scriptId == 30 || scriptId == 32 || scriptId == 34 || scriptId == 35 || scriptId == 38 || scriptId == 39
                || scriptId == 41 || scriptId == 42 || scriptId >= 256 && scriptId % 2 == 1)
        {
            graphics.drawString("\u7c73\u4e3d\u5a05\u5a1c", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (scriptId == 256 || scriptId == 258 || scriptId == 264 || scriptId == 268 || scriptId == 270 || scriptId == 272)
        {
            graphics.drawString("\u8003\u535a\u6797", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (scriptId == 260 || scriptId == 262 || scriptId == 266)
        {
            graphics.drawString("\u54c8\u574e", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (scriptId == 276 || scriptId == 280 || scriptId == 282)
        {
            graphics.drawString("\u6d77\u56e0\u514b", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (scriptId == 278 || scriptId == 284)
        {
            graphics.drawString("\u8bf6\u5229", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (scriptId == 286)
        {
            graphics.drawString("\u5e02\u6c11", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        else if (GameData.selectedNpc != -1)
        {
            graphics.drawString("" + entities[GameData.selectedNpc].name + "", 15, nameY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(16777215);
        // A page at the end of the text may have only one line. The bound check skips the missing
        // second line.
        for (int line = 0; line < 2; line++)
        {
            if (canvas.lineIndex * 2 + line <= canvas.dialogLines.length - 1)
            {
                graphics.drawString(canvas.dialogLines[line + canvas.lineIndex * 2], 10,
                        GameCanvas.screenHeight - canvas.lineHeight * 2 - 5 + line * canvas.lineHeight + canvas.textOffset,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Credits: text starts 160 pixels below originY and rises 2 pixels per scroll step. Drawing is
     * clipped to a 120-pixel band starting 40 below originY.
     */
    public void drawCreditsText()
    {
        canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setClip(0, originY + 40, GameCanvas.screenWidth, 120);
        graphics.setColor(16777215);
        for (int line = 0; line < canvas.stageNames.length; line++)
        {
            graphics.drawString(canvas.stageNames[line].trim(), GameCanvas.screenWidth / 2,
                    originY + 160 + line * canvas.lineHeight - scrollPos * 2 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        }
        // The clip is reset before the corner image is drawn, so the image sits outside the band.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(spriteImages[0], GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 9, Graphics.LEFT | Graphics.TOP);
    }

}
