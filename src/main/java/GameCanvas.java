/*
 * Runs a 208-by-208 full-screen demo as a numbered state machine: a splash, setup of the panel
 * buffer, a timed wait, a loading bar driven by PageTransition.loadStep, a wait for a key, and
 * then the main frame. In the main state, each paint advances at most one of two phase machines
 * (the slideshow or the pan). It then lets PageTransition update its transition, rebuilds the
 * offscreen menu panel when flagged, and draws that panel sliding at panelY. Key callbacks only
 * set static flags and phases, and paint reads them on the next frame. Every paint ends with
 * repaint, so frames run back to back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side is only the run loop, which keeps asking for repaints; all drawing and state
 * changes happen inside paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Offscreen menu strip, 208 by 34, created in state 2. updateMenu draws into it through
     * bufferGraphics, and drawPanel copies it to the screen.
     */
    private static Image panelImage;
    private static Graphics bufferGraphics;
    
    /**
     * Current step of paint, from 1 (splash) to 6 (main frame).
     */
    public static byte state = 1;
    /**
     * A state change is staged here and applied at the start of the next paint, and that frame
     * draws nothing else.
     */
    public static byte pendingState;
    
    /**
     * Left edges of the seven 23-pixel menu slots, 25 pixels apart. The last entry also positions
     * the chosen-effect marker drawn by drawSelector.
     */
    public static final short[] slotX = {18, 43, 68, 93, 118, 143, 168};
    /**
     * True while a pan direction key is held, which forces the board to be redrawn every frame
     * even when boardDirty is false.
     */
    public static boolean swiping;
    
    public static Image backgroundImage;
    public static Image selectorImage;
    public static Image titleImage;
    public static Image markerImage;
    public static Image tileImage;
    private static Image overlayImage;
    
    /**
     * Selected menu slot, kept in 0 to 6 by wrap-around in keyPressed.
     */
    public static byte menuIndex = 1;
    /**
     * When false, the selected slot is drawn in its pressed look.
     */
    public static boolean slotReleased = true;
    /**
     * Requests a full redraw of PageTransition.fromImage. While it is set, LEFT and RIGHT menu
     * moves are ignored.
     */
    public static boolean boardDirty = true;
    /**
     * Requests a rebuild of the panel buffer and a redraw of the panel.
     * PageTransition.updateTransition runs only on frames where this is false.
     */
    public static boolean menuDirty = true;
    
    public static GameCanvas instance;
    
    private static byte slideSpeed; // >0 slides the panel out, <0 slides it back in
    /**
     * Top edge of the panel. At 174 it rests flush with the bottom of the 208-pixel screen, and at
     * 208 or more it is fully hidden.
     */
    private static short panelY = 174;
    public static byte slideshowPhase; // state: 1 open, 2 opening, 3 active, 4 closing, 0 closed
    private static long startTime;
    private static long stateTimer;
    /**
     * Set when a key asks to end the slideshow while a transition is still running. The phase
     * machines then move to closing on a later frame.
     */
    private static boolean pendingExit;
    private static byte panPhase; // state: 1 open, 2 opening, 3 active, 4 closing, 0 closed
    /**
     * Held pan direction: -2 up, -1 left, 1 right, 2 down, 0 none. It is passed unchanged to
     * PageTransition.scrollView.
     */
    private static byte swipeDirection;
    private static boolean pickerOpen;
    
    /**
     * Value of chosenEffect when the picker opened, so the right soft key can restore it.
     */
    private static byte savedIndex;
    
	public GameCanvas() {

        // instance is set before the threads start, because run synchronizes on it and mapKeyCode
        // calls through it.
        instance = this;
        PageTransition.init();
        PageTransition.frameImage = PageTransition.loadImage(0);
        // Each started thread runs run, which loops requesting repaints.
        new Thread(this).start();
		new Thread(this).start();
    }
	
    /**
     * Each call performs one step of the state machine and then requests the next frame.
     */
    @Override
    public final void paint(final Graphics graphics) {
        try {
            if (pendingState > 0) {
                // On entering the main state, the loaded frame is copied into the transition's
                // from buffer, and the board is flagged so the first main frame draws it.
                if (pendingState == 6) {
                    boardDirty = true;
                    PageTransition.loadFrame(true);
                    PageTransition.fromGraphics.drawImage(PageTransition.frameImage, 0, 0, 0);
                }
                state = pendingState;
                pendingState = 0;
            }
            else if (state == 1) { // splash
                graphics.drawImage(PageTransition.frameImage, 0, 0, 0);
                // State 3 measures its 2500 ms wait from this timestamp.
                stateTimer = System.currentTimeMillis();
                pendingState = 2;
            }
            else if (state == 2) {
            	// The panel buffer is created once here. Its height of 34 matches the strip from y
            	// 174 to the bottom of the screen.
            	panelImage = Image.createImage(208, 34);
            	bufferGraphics = panelImage.getGraphics();
                pendingState = 3;
            }
            else if (state == 3) { // splash done yet?
                if (System.currentTimeMillis() - stateTimer > 2500L) {
                    PageTransition.frameImage = PageTransition.loadImage(1);
                    graphics.drawImage(PageTransition.frameImage, 0, 0, 0);
                    // Starts a thread on PageTransition.instance; state 4 then reads loadStep on
                    // each frame.
                    new Thread(PageTransition.instance).start();
                    pendingState = 4;
                }
            }
            else if (state == 4) { // loading screen
                graphics.setColor(255);
                // Progress bar along the bottom 4 pixels. Its width is 208 * loadStep /
                // (entryCount - 3), so entryCount must be greater than 3. For example, with
                // entryCount 23 and loadStep 10 the bar is 104 pixels wide.
                graphics.fillRect(0, 204, 208 * PageTransition.loadStep / (PageTransition.entryCount - 3), 4);
                PageTransition.loading = false;
                // Loading counts as done two steps before entryCount, one step past the point
                // where the bar reaches full width.
                if (PageTransition.loadStep >= PageTransition.entryCount - 2) {
                    pendingState = 5;
                }
            }
            else if (state == 5) { // intermediate splash
                // State 5 keeps redrawing this image until keyPressed stages state 6.
                graphics.drawImage(PageTransition.frameImage, 0, 0, 0);
            }
            else if (state == 6) { // main UI frame
                // Only one phase advances per frame, and the slideshow takes priority over the pan.
                if (slideshowPhase > 0) {
                    advanceSlideshow();
                }
                else if (panPhase > 0) {
                    advancePan();
                }
                if (!menuDirty) {
                    PageTransition.updateTransition();
                }
                // While either phase is active, the panel is neither rebuilt nor slid.
                if (slideshowPhase != 3 && panPhase != 3) {
                    updateMenu();
                }
                // Because && binds tighter than ||, the board is redrawn when it is dirty and the
                // picker is closed, or at any time during a swipe.
                if (!pickerOpen && boardDirty || swiping) {
                    graphics.drawImage(PageTransition.fromImage, 0, 0, 0); // 0,0,0 = top left anchor
                    // The view offsets and sizes are 16.16 fixed point. Shifting right by 16 keeps
                    // the whole-pixel part, and width and height are rounded up by one pixel.
                    int x = (int)(PageTransition.offsetX >> 16);
                    int y = (int)(PageTransition.offsetY >> 16);
                    int width = (int)((PageTransition.viewWidth >> 16) + 1L);
                    int height = (int)((PageTransition.viewHeight >> 16) + 1L);
                    if (panPhase == 3) {
                        // Maps the held direction to the tile index drawTile uses for that edge:
                        // up gives 1 (top), down 0 (bottom), left 3, right 2. The matching arrow
                        // is then drawn highlighted; -1 highlights none.
                        int dir = -1;
                        if (swipeDirection != 0) {
                            if (swipeDirection == -2) {
                                dir = 1;
                            } else if (swipeDirection == 2) {
                                dir = 0;
                            } else if (swipeDirection == -1) {
                                dir = 3;
                            } else if (swipeDirection == 1) {
                                dir = 2;
                            }
                            swiping = true;
                        } else {
                            swiping = false;
                        }
                        // An edge arrow is shown only while the view does not yet reach that
                        // screen edge. For example, y 0 hides the top arrow, and y 150 with height
                        // 60 gives 211, which is not below 208, so the bottom arrow is hidden.
                        boolean topVisible = y > 0;
                        boolean leftVisible = x > 0;
                        boolean bottomVisible = y + height + 1 < 208;
                        boolean rightVisible = x + width + 1 < 208;
                        if (topVisible) {
                            drawTile(graphics, 1, dir, 99, 0);
                        }
                        if (bottomVisible) {
                            drawTile(graphics, 0, dir, 99, 198);
                        }
                        if (leftVisible) {
                            drawTile(graphics, 3, dir, 0, 99);
                        }
                        if (rightVisible) {
                            drawTile(graphics, 2, dir, 198, 99);
                        }
                    }
                    // The board redraw covers the panel area, so the panel must be redrawn in the
                    // same frame.
                    menuDirty = true;
                }
                if (menuDirty) {
                    drawPanel(graphics);
                    menuDirty = false;
                    // boardDirty is cleared only here. Because a board redraw sets menuDirty, both
                    // flags clear in the same frame.
                    boardDirty = false;
                }
                // The picker is drawn last so it sits over both the board and the panel.
                if (pickerOpen) {
                    drawPicker(graphics);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // repaint runs even after an exception, so the frame loop never stops.
        repaint();
    }

    /**
     * Rebuilds the panel buffer when menuDirty is set, and on every call moves panelY by
     * slideSpeed.
     */
    public static final void updateMenu() {
        if (menuDirty) {
            try {
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                // When slotReleased is false, the selector strip is shifted one 23-pixel cell,
                // which draws the pressed variant of the highlight.
                int labelX = slotReleased ? slotX[menuIndex] : slotX[menuIndex] - 23;
                // The 23-by-23 clip shows only one cell of the selector strip at the selected
                // slot.
                bufferGraphics.setClip(slotX[menuIndex], 8, 23, 23);
                bufferGraphics.drawImage(selectorImage, labelX, 8, 0);
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(titleImage, 25, 12, 0);
                // drawSelector leaves a 10-pixel clip behind, so the full clip is restored
                // afterwards.
                drawSelector(bufferGraphics);
                setFullClip(bufferGraphics);
                // Bar width is frameIndex * 204 / (entryCount - 7), so entryCount must be greater
                // than 7.
                int barWidth = PageTransition.frameIndex * 204 / (PageTransition.entryCount - 7);
                bufferGraphics.setColor(13684747);
                bufferGraphics.fillRect(2, 3, barWidth, 2);
                bufferGraphics.setColor(16776960);
                bufferGraphics.drawLine(2, 2, 2 + barWidth - 1, 2); // top line
                bufferGraphics.drawLine(2, 5, 2 + barWidth - 1, 5); // bottom line
                bufferGraphics.drawLine(1, 3, 1, 4); // left nub
                // The two lines drawn just after this one outline the bar's top and bottom, and
                // these one-pixel nubs close its ends.
                bufferGraphics.drawLine(2 + barWidth, 3, 2 + barWidth, 4); // right nub
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The panel moves 2 pixels per frame. Sliding out from 174, it stops at 210, the first
        // value above 208, after 18 frames. Sliding back, it is clamped to 174 as soon as it
        // passes below it.
        if (slideSpeed != 0) {
            panelY += slideSpeed * 2;
            if (slideSpeed > 0 && panelY > 208) {
                slideSpeed = 0;
            }
            if (slideSpeed < 0 && panelY < 174) {
                panelY = 174;
                slideSpeed = 0;
            }
            // The board is flagged so the area the panel covered or uncovered is repainted.
            boardDirty = true;
        }
    }

    public static final void drawPanel(final Graphics graphics) {
        try {
            // Skipped once the panel has slid fully off the screen.
            if (panelY < 208) {
                // Draw the panel image at its current y position
                graphics.drawImage(panelImage, 0, panelY, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Keys are ignored while a transition runs, while the panel slides, or while the slideshow is
     * opening or closing.
     */
    public final void keyPressed(int keyCode) {

        // Any key on the state-5 screen moves to the main frame.
        if (state == 5) { // after loading screen
            pendingState = 6;
            return;
        }
        else if (state == 6) {
            // While the slideshow is active, any key ends it. If a transition is still running, the
            // exit is deferred through pendingExit.
            if (slideshowPhase == 3) {
            	if(PageTransition.transitionType >= 0) {
            		pendingExit = true;
            	}else {
                    menuDirty = true;
                    slideshowPhase = 4;
            	}
            }
            // When the key above has just set slideshowPhase to 4, this guard returns, so that key
            // only ends the slideshow and does nothing else.
            if(PageTransition.transitionType >= 0 || slideSpeed != 0 || slideshowPhase == 2 || slideshowPhase == 4) {
            	return;
            }
            // The soft keys come back as 200 and 201, and all other keys as game actions.
            int action = mapKeyCode(keyCode);
            if(panPhase == 3) {
                // Only one direction is taken at a time. Other direction keys are ignored until
                // keyReleased clears swipeDirection.
                if (swipeDirection == 0){
                    switch (action){
                        case Canvas.UP:
                            swipeDirection = -2;
                            break;
                        case Canvas.LEFT:
                            swipeDirection = -1;
                            break;
                        case Canvas.RIGHT:
                            swipeDirection = 1;
                            break;
                        case Canvas.DOWN:
                            swipeDirection = 2;
                            break;
                        case Canvas.FIRE:
                        case 200:
                        case 201:
                            panPhase = 4;
                            slotReleased = true;
                            menuDirty = true;
                            break;
                        default:
                            break;
                    }
                }
            }else {
	            if(pickerOpen) {
	                switch (action) {
	                    case Canvas.UP:
	                        // chosenEffect is 1-based. UP moves back by the first row's size only
	                        // when not already in the first row. For example, with splitSizes[0]
	                        // 6, effect 8 becomes 2 and effect 4 stays.
	                        if(PageTransition.chosenEffect > PageTransition.splitSizes[0]) {
	                            PageTransition.chosenEffect -= PageTransition.splitSizes[0];
	                            if(PageTransition.chosenEffect < 1) {
	                                PageTransition.chosenEffect = 1;
	                            }
	                        }
	                        break;
	                    case Canvas.LEFT:
	                        PageTransition.chosenEffect--;
	                        if(PageTransition.chosenEffect < 1) {
	                            PageTransition.chosenEffect = 1;
	                        }
	                        break;
	                    case Canvas.RIGHT:
	                        PageTransition.chosenEffect++;
	                        if(PageTransition.chosenEffect > PageTransition.trueCount) {
	                            PageTransition.chosenEffect = PageTransition.trueCount;
	                        }
	                        break;
	                    case Canvas.DOWN:
	                        // DOWN moves forward by the last row's size only when the result stays
	                        // within trueCount, and it clamps to trueCount after that.
	                        if(PageTransition.chosenEffect <= PageTransition.trueCount - PageTransition.splitSizes[PageTransition.splitSizes.length - 1]) {
	                            PageTransition.chosenEffect += PageTransition.splitSizes[PageTransition.splitSizes.length - 1];
	                            if(PageTransition.chosenEffect > PageTransition.trueCount) {
	                                PageTransition.chosenEffect = PageTransition.trueCount;
	                            }
	                        }
	                        break;
	                    case Canvas.FIRE:
	                    case 200:
	                    case 201:
	                        pickerOpen = false;
	                        slotReleased = true;
	                        menuDirty = true;
	                        boardDirty = true;
	                        // Only key 201 (the right soft key) restores the selection held when
	                        // the picker opened, so it cancels. FIRE and key 200 keep the new
	                        // choice.
	                        if (action == 201)
	                        {
	                            PageTransition.chosenEffect = savedIndex;
	                        }//exit
	                        // The overlay image is released, and buildOverlay makes a new one the
	                        // next time the picker opens.
	                        overlayImage = null;
	                        break;
	                    default:
	                        break;
	                }
	            }
	            else if (keyCode == -6) {
	                if(panelY == 174) {
	                    slideSpeed = 1;
	                }
	                else {
	                    slideSpeed = -1;
	                }
	            }
	            else if (keyCode == -7) {
	                // The right soft key outside the picker and the pan quits the MIDlet.
	                GameMidlet.instance.notifyDestroyed();
	            }
	            else switch (action) {
	                case Canvas.UP:
	                    break;
	                case Canvas.LEFT:
	                    if(!boardDirty)
	                    {
	                        slotReleased = true;
	                        menuIndex--;
	                        // Wraps from 0 back to slot 6, and RIGHT wraps from 6 to 0.
	                        if (menuIndex < 0) {menuIndex = 6;}
	                        menuDirty = true;
	                    }
	                    break;
	                case Canvas.RIGHT:
	                    if(!boardDirty)
	                    {
	                        slotReleased = true;
	                        menuIndex++;
	                        if (menuIndex >= 7) {menuIndex = 0;}
	                        menuDirty = true;
	                    }
	                    break;
	                case Canvas.DOWN:
	                    break;
	                case Canvas.FIRE:
	                    // Slot 1 starts the slideshow, slots 2 to 4 start transition type 2 to 4,
	                    // slot 5 starts the pan, and slot 6 opens the picker.
	                    if(menuIndex == 1) {
	                    	slideshowPhase = 1;
	                    	pendingExit = false;
	                    	slotReleased = false;
	                    	slideSpeed = 1;
	                    }
	                    else if(menuIndex <= 4) {
	                    	PageTransition.transitionType = menuIndex;
	                    	slotReleased = false;
	                    }
	                    else if(menuIndex == 5) {
	                    	panPhase = 1;
	                    	pendingExit = false;
	                    	slotReleased = false;
	                    	slideSpeed = 1;
	                    }else if(menuIndex == 6) {
	                    	buildOverlay();
	                    	pickerOpen = true;
	                    	slotReleased = false;
	                    	// Saved after opening, so a cancel with key 201 can restore the choice
	                    	// made before the picker opened.
	                    	savedIndex = PageTransition.chosenEffect;
	                    }
	                    menuDirty = true;
	                    break;
	                default:
	                    break;
	            }
            }
        }
    }

    /**
     * Releasing any key during the active pan stops the swipe.
     */
    @Override
    public final void keyReleased(int keyCode) {
        if (panPhase == 3) {
            swipeDirection = 0;
        }
    }

    /**
     * Resets the clip to the full 208-by-208 screen.
     */
    public static final void setFullClip(Graphics g )
    {
        g.setClip(0, 0, 208, 208);
    }
	
	/**
	 * Forces a panel rebuild with the selected slot drawn released.
	 */
	public static final void markDirty() {
		menuDirty = true;
        slotReleased = true;
	}

    /**
     * Phase 1 starts the slide-out and the timer. Phase 2 waits until updateMenu stops the panel
     * by setting slideSpeed to 0. Phase 3 starts transition type 1 every 4000 ms and closes once
     * pendingExit is set.
     */
    public static final void advanceSlideshow() {
        if (slideshowPhase == 1) {//open
            slideSpeed = 1;
            slideshowPhase = 2;
            startTime = System.currentTimeMillis();
        }
        else if (slideshowPhase == 2 && slideSpeed == 0) {//opening
            slideshowPhase = 3;
        }
        else if (slideshowPhase == 3) {//active
    		if(System.currentTimeMillis() - startTime >= 4000L) {
    			PageTransition.transitionType = 1;
    			startTime = System.currentTimeMillis();
    		}
    		if (pendingExit) {//closing
        		menuDirty = true;
    			slideshowPhase = 4;
    		}
        }
        else if (slideshowPhase == 4) {
            // Closing slides the panel back in and ends the phase at once.
            slideSpeed = -1;
            slideshowPhase = 0;
        }
    }

    /**
     * Follows the same opening sequence as the slideshow. In the active phase it scrolls the view
     * once per frame while a direction is held. Closing starts the panel sliding back in.
     */
    public static final void advancePan() {
        if (panPhase == 1) {//open
            slideSpeed = 1;
            panPhase = 2;
        }
        else if (panPhase == 2 && slideSpeed == 0) {//opening
            panPhase = 3;
    		// The board is flagged so the edge arrows appear on the first active frame.
    		boardDirty = true;
        }
        else if (panPhase == 3) {//active
    		if (swipeDirection != 0) {
    			PageTransition.scrollView(swipeDirection);
    		}
    		if (pendingExit) {//closing
        		menuDirty = true;
    			panPhase = 4;
    		}
        }
        else if (panPhase == 4) {//closed
            slideSpeed = -1;
            panPhase = 0;
            // Ending the pan also clears slideshowPhase.
            slideshowPhase = 0;
        }
    }

    /**
     * Builds the picker backdrop from the part of fromImage under it, which starts at pickerX and
     * y 59 and is pickerWidth+1 by 56 pixels. A 12-point polygon with 2-pixel cut corners is
     * filled and outlined over it through DirectGraphics, which takes ARGB colours. Two rows of
     * markers are then drawn on top.
     */
    public static final void buildOverlay() {
        overlayImage = Image.createImage(PageTransition.pickerWidth + 1, 56);
        Graphics graphics = overlayImage.getGraphics();
        graphics.drawImage(PageTransition.fromImage, -PageTransition.pickerX, -59, 0);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int[] xs = {0, 1, 2, PageTransition.pickerWidth - 2, PageTransition.pickerWidth - 1, PageTransition.pickerWidth, PageTransition.pickerWidth, PageTransition.pickerWidth - 1, PageTransition.pickerWidth - 2, 2, 1, 0};
        int[] ys = {2, 1, 0, 0, 1, 2, 53, 54, 55, 55, 54, 53};
        directGraphics.fillPolygon(xs, 0, ys, 0, 12, -1435734932);
        directGraphics.drawPolygon(xs, 0, ys, 0, 12, -1442840576);
        graphics.setColor(-1);
        for (int row = 0; row < 2; row++) {
            byte count = PageTransition.splitSizes[row];
            // Centres a short row. For example, halfCount 7 and a row of 6 give (7 - 6) * 23 >> 1
            // = 11 pixels of indent, and cells are 26 pixels apart.
            int startX = (PageTransition.halfCount - count) * 23 >> 1;
            for (int col = 0; col < count; col++) {
                drawMarker(graphics, col + PageTransition.halfCount * row + 1, 3 + col * 26 + startX, 3 + row * 26);
            }
        }
    }

    /**
     * Draws the saved overlay and highlights the cell of chosenEffect using the same row and
     * column layout as buildOverlay.
     */
    public static final void drawPicker(Graphics graphics) {
        graphics.drawImage(overlayImage, PageTransition.pickerX, 59, 0);
        graphics.setColor(-1);
        // For example, halfCount 7 and chosenEffect 9 give col 1 and row 1, so the cell is at
        // pickerX + 29 + offset and y 88.
        int col = (PageTransition.chosenEffect - 1) % PageTransition.halfCount;
        int row = (PageTransition.chosenEffect - 1) / PageTransition.halfCount;
        byte count = PageTransition.splitSizes[row];
        int offset = (PageTransition.halfCount - count) * 23 >> 1;
        int x = PageTransition.pickerX + 3 + col * 26 + offset;
        int y = 62 + row * 26;
        graphics.setClip(x, y, 23, 23);
        // Shifting the selector strip left by 46 shows its third 23-pixel cell as the picker
        // highlight.
        graphics.drawImage(selectorImage, x - 46, y, 0);
        drawMarker(graphics, col + PageTransition.halfCount * row + 1, x, y);
    }

    /**
     * Integer square root by Newton's method from (n+1)/2 with a fixed eight steps. For example, n
     * 100 runs 50, 26, 14, 10, 10.
     */
    public static final int isqrt(int n) {
        int x = n + 1 >> 1;
        for (int i = 0; i < 8; i++) {
            x = x + n / x >> 1;
        }
        return x;
    }

    /**
     * Returns the array index of the n-th true entry of shapeMask, counting from 1, or 0 when
     * there are fewer than n. For example, the mask false, true, true with n 2 gives 2.
     */
    public static final byte nthEnabledIndex(int n) {
        int count = 0;
        byte result = 0;
        for (int i = 0; i < PageTransition.maskLength; i++) {
            if (PageTransition.shapeMask[i]) {
                count++;
                if (count >= n) {
                    result = (byte)i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Soft key codes -6 and -7 become 200 and 201; all other codes go through getGameAction.
     */
    public static final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 200;
        }
        if (keyCode == -7) {
            return 201;
        }
        return instance.getGameAction(keyCode);
    }

    /**
     * markerImage is a strip of 10-pixel frames. The frame for the n-th enabled entry is shown
     * through a 10-by-10 clip centred 6 pixels into a 23-pixel cell.
     */
    public static final void drawMarker(Graphics graphics, int n, int x, int y) {
        byte index = nthEnabledIndex(n);
        graphics.setClip(x + 6, y + 6, 10, 10);
        graphics.drawImage(markerImage, x - index * 10 + 6, y + 6, 0);
    }

    public static final void drawSelector(Graphics graphics) {
        drawMarker(graphics, PageTransition.chosenEffect, slotX[slotX.length - 1], 8);
    }

    /**
     * tileImage holds 10-by-10 arrows, with one column per tile and a second row for the
     * highlighted look. For example, tile 2 selected at (198, 99) draws the image at (178, 89).
     */
    public static final void drawTile(Graphics graphics, int tile, int selected, int px, int py) {
        int yOffset = (selected == tile) ? 10 : 0;
        graphics.setClip(px, py, 10, 10);
        graphics.drawImage(tileImage, px - tile * 10, py - yOffset, 0);
    }

    /**
     * Loops forever requesting repaints while holding the lock on the canvas instance.
     */
    public final void run() {
        while (true) {
            synchronized (instance) {
                repaint();
            }
        }
    }
}
