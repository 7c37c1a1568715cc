/*
 * Runs a paged showcase screen whose text is drawn with a bitmap font cut from a sprite sheet.
 * Each update call first performs one loading step (record store, sprite sheet, one splash image
 * per game) and draws a progress bar; once loading ends, each call draws one frame and acts on the
 * key code passed in. Pages are indexed 0..gameCount, the last being the operator entry: arrows
 * flip pages, one key toggles a yes/no overlay drawn by the listener, and select opens the page's
 * URL through the midlet. Text goes through wrapText, which marks breaks with '^', then
 * drawWrappedText, drawTextLine and drawGlyph, all measured with the charWidths table that
 * loadStep builds for the screen width. Static state (record store name and state, blink timer,
 * badge image) is shared with the static isFirstRun and drawNewBadge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The static members below are shared by every instance and by the static helpers isFirstRun and
 * drawNewBadge. Everything else is per-instance layout, loading and animation state.
 */
public final class AdSplashScreen {

	/**
	 * Both values drive layout and clipping. Only widths 128, 176, 240 and 352 get sprite and font
	 * settings; any other width keeps the zero or one defaults below.
	 */
	int screenWidth;
	int screenHeight;
	
    /**
     * defaultCharWidth fills every charWidths slot before the per-width overrides; fontHeight is
     * the glyph height and, plus 2, the wrapped title line spacing.
     */
    int defaultCharWidth = 0;
	int fontHeight = 0;
	int titleOffsetY = 0;
	/**
	 * Indexed by the glyph index from mapCharCode, with 100 slots. It is null between
	 * releaseResources and the next load step 0.
	 */
	int charWidths[];
	
	// some text to be displayed
	String urls[];
	/**
	 * One upper-cased label per page, gameCount+1 in all, the last for the operator page.
	 */
	String labels[];
	/**
	 * Entry 0 is the blinking banner text on game pages, entry 1 the one on the operator page.
	 */
	String bannerTexts [];
	
	// Resources
	Graphics graphics;
	/**
	 * Holds the font glyphs and every arrow, icon and soft key region; loaded at step 1.
	 */
	Image spriteSheet = null;
	/**
	 * Entry i is loaded at step i+2 from the resource "/ig_" plus i, and nulled by
	 * releaseResources.
	 */
	Image splashImages[];
	static Image newBadgeImage = null;
	/**
	 * Static and set only while still null, so the suffix given to the first constructor fixes the
	 * store name for all later instances.
	 */
	static String recordStoreName = null;
	/**
	 * -1 means not checked yet, 0 means the store has records, 1 means it was found empty.
	 */
	static int recordStoreState = -1;

    /**
     * The arrows drift one pixel per scrollInterval milliseconds for scrollSteps ticks, then
     * reverse direction.
     */
    long lastScrollTime;
    int scrollStep = 0;
    int scrollSteps = 5;
    long scrollInterval = 50;
    int scrollOffset = 0;
    int scrollDirection = 1;
    /**
     * Counts frames showing a pressed arrow; both pressed states clear once it exceeds 4.
     */
    int animTick = 0;
    
    /**
     * loadStep is the next step to run while loaded is false.
     */
    boolean loaded;
    int loadStep;
    /**
     * menuOkSelected is the current yes/no choice in the overlay; it resets to true whenever the
     * screen closes.
     */
    boolean menuOpen;
    boolean menuOkSelected;
    boolean leftAnimating;
    boolean rightAnimating;

	static boolean adsEnabled = true;  // draw the soft key icons
    static boolean pauseOnLaunch = false; // pause the midlet after opening an ad link
    static boolean destroyOnLaunch = true; // close midlet on ad button click
	/**
	 * Key code of the current frame, stored by update only after loading has finished.
	 */
	int keyAction;	
	/**
	 * Ranges over 0..gameCount; gameCount itself selects the operator page.
	 */
	int selectedIndex = 0;
 	int gameCount = 0;
	/**
	 * Static so that renderFrame and drawNewBadge toggle the same blink phase every blinkInterval
	 * milliseconds.
	 */
	static long blinkTime = 0;
    static boolean blinkOn = false;
    static long blinkInterval = 500;
    
	/**
	 * Source rectangle of the icon in the sprite sheet. The 1x1 defaults remain for unsupported
	 * widths.
	 */
	int iconSrcX = 0;
	int iconSrcY = 0;
	int iconW = 1;
	int iconH = 1;
	int iconY;

	/**
	 * Source rectangles of the idle and pressed arrow regions in the sprite sheet.
	 */
	int leftArrowX = 0;
	int leftArrowY = 0;
	int leftArrowW = 0;
	int leftArrowH = 0;

	int rightArrowX = 0;
	int rightArrowY = 0;
	int rightArrowW = 0;
	int rightArrowH = 0;

	int leftArrowPressedX = 0;
	int leftArrowPressedY = 0;
	int leftArrowPressedW = 0;
	int leftArrowPressedH = 0;

	int rightArrowPressedX = 0;
	int rightArrowPressedY = 0;
	int rightArrowPressedW = 0;
	int rightArrowPressedH = 0;

	/**
	 * Source rectangles of the soft key, its pressed form and the ad bar region.
	 */
	int softKeyX = 0;
	int softKeyY = 0;
	int softKeyW = 0;
	int softKeyH = 0;
	int adBarX = 0;
	int adBarY = 0;
	int adBarW = 0;
	int adBarH = 0;
	int softKeyPressedX = 0;
	int softKeyPressedY = 0;
	int softKeyPressedW = 0;
	int softKeyPressedH = 0;
	/**
	 * Banner sizes; the heights are fixed per screen width, and the widths are measured each
	 * blinking frame.
	 */
	int topBannerWidth = 0;
	int topBannerHeight = 0;
	int bottomBannerWidth = 0;
	int bottomBannerHeight = 0;
	/**
	 * Chooses which bottom corner gets the ad bar; the soft key goes in the opposite corner.
	 */
	boolean isLeftLayout = true;

	GloftBRAR midlet;
	World listener;
    
    /**
     * urlNumSuffixes needs gameCount entries and shortGameNames gameCount+1. Resources are not
     * loaded here; the first update calls do that one step at a time.
     */
    public AdSplashScreen(int screenWidth, int screenHeight, 
						  GloftBRAR midlet, World listener, int gameCount, 
						  boolean isLeftLayout, String recordStoreSuffix, 
						  String urlNumSuffixes[], String shortGameNames[], 
						  String dlPlayTxt, String lawTxt) {

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
		this.isLeftLayout = isLeftLayout;
		
		this.midlet = midlet;
		this.listener = listener;
		this.gameCount = gameCount;
		
        // Only the first construction sets this static name.
        if (this.recordStoreName == null)
			this.recordStoreName = "ig_ads"+recordStoreSuffix;

        // ---- SPRITES ----
	    // define specific startup parameters for all screens (based on screen width)
	    if (screenWidth == 352) {
			
			iconSrcX = 0;
			iconSrcY = 194;
			iconW = 260;
			iconH = 66;
			
			leftArrowX = 262;
			leftArrowY = 194;
			leftArrowW = 32;
			leftArrowH = 54;
			rightArrowX = 296;
			rightArrowY = 194;
			rightArrowW = 32;
			rightArrowH = 52;
			leftArrowPressedX = 376;
			leftArrowPressedY = 194;
			leftArrowPressedW = 32;
			leftArrowPressedH = 54;
			rightArrowPressedX = 410;
			rightArrowPressedY = 194;
			rightArrowPressedW = 32;
			rightArrowPressedH = 54;
			
			softKeyX = 330;
			softKeyY = 194;
			softKeyW = 22;
			softKeyH = 14;
			adBarX = 352;
			adBarY = 194;
			adBarW = 20;
			adBarH = 20;
			softKeyPressedX = 330;
			softKeyPressedY = 216;
			softKeyPressedW = 24;
			softKeyPressedH = 20;
			
			defaultCharWidth = 14;
			fontHeight = 24;

			iconY = 20;
			// The top banner fits two lines plus padding, for example 10+48 = 58 pixels at width
			// 352; the bottom banner fits one line, 34 pixels.
			topBannerHeight = 10+(fontHeight<<1);
			bottomBannerHeight = 10+fontHeight;
			
			titleOffsetY = 2;
		}
		
		// Widths 176 and 240 share the sprite coordinates; their font sizes and offsets are set in
		// the two blocks that follow.
		if (screenWidth == 176 || screenWidth == 240) {
			
			iconSrcX = 0;
			iconSrcY = 97;
			iconW = 130;
			iconH = 33;
			
			leftArrowX = 131;
			leftArrowY = 97;
			leftArrowW = 16;
			leftArrowH = 27;
			rightArrowX = 148;
			rightArrowY = 97;
			rightArrowW = 16;
			rightArrowH = 27;
			leftArrowPressedX = 188;
			leftArrowPressedY = 97;
			leftArrowPressedW = 16;
			leftArrowPressedH = 27;
			rightArrowPressedX = 205;
			rightArrowPressedY = 97;
			rightArrowPressedW = 16;
			rightArrowPressedH = 27;
			
			softKeyX = 165;
			softKeyY = 97;
			softKeyW = 11;
			softKeyH = 7;
			adBarX = 176;
			adBarY = 97;
			adBarW = 10;
			adBarH = 10;
			softKeyPressedX = 165;
			softKeyPressedY = 108;
			softKeyPressedW = 12;
			softKeyPressedH = 10;
		}
		
		if (screenWidth == 176) {

			defaultCharWidth = 7;
			fontHeight = 12;

			iconY = 10;
			topBannerHeight = 5+(fontHeight<<1);
			bottomBannerHeight = 5+fontHeight;
			
			titleOffsetY = 1;
		}
		
		if (screenWidth == 240) {

			defaultCharWidth = 8;
			fontHeight = 16;

			iconY = 30;
			topBannerHeight = 5+(fontHeight<<1);
			bottomBannerHeight = 5+fontHeight;
			
			titleOffsetY = 1;
		}

		if (screenWidth == 128) {

			iconSrcX = 0;
			iconSrcY = 97;
			iconW = 94;
			iconH = 24;
			
			leftArrowX = 95;
			leftArrowY = 97;
			leftArrowW = 15;
			leftArrowH = 24;
			rightArrowX = 110;
			rightArrowY = 97;
			rightArrowW = 15;
			rightArrowH = 24;
			leftArrowPressedX = 151;
			leftArrowPressedY = 97;
			leftArrowPressedW = 15;
			leftArrowPressedH = 24;
			rightArrowPressedX = 168;
			rightArrowPressedY = 97;
			rightArrowPressedW = 15;
			rightArrowPressedH = 24;
			
			softKeyX = 128;
			softKeyY = 97;
			softKeyW = 10;
			softKeyH = 7;
			adBarX = 140;
			adBarY = 98;
			adBarW = 10;
			adBarH = 9;
			softKeyPressedX = 130;
			softKeyPressedY = 109;
			softKeyPressedW = 10;
			softKeyPressedH = 9;

			defaultCharWidth = 5;
			fontHeight = 9;

			iconY = 0;
			topBannerHeight = 6+(fontHeight<<1);
			bottomBannerHeight = 6+fontHeight;
			
			titleOffsetY = 2;
		}
		
		// one url per game, plus the operator url as last entry
		this.urls = new String[this.gameCount+1];

		// Reads application properties named "URL-" plus each suffix. A missing property gives
		// null, and that page then shows no banner and opens nothing.
		for (int i = 0; i < this.gameCount; i++)
			urls[i] = midlet.getAppProperty("URL-"+urlNumSuffixes[i]);
		urls[urls.length-1] = midlet.getAppProperty("URL-OPERATOR");
		
		this.labels = new String[this.gameCount+1];
		// shortGameNames must hold gameCount+1 names or this loop throws.
		for (int i = 0; i < this.gameCount+1; i++)
			this.labels[i] = shortGameNames[i].toUpperCase();
		
		this.bannerTexts = new String[2];
		this.bannerTexts[0] = dlPlayTxt.toUpperCase();
		this.bannerTexts[1] = lawTxt.toUpperCase();
		
		// splash images for games only (not for the operator entry)
		this.splashImages = new Image[this.gameCount];			

		// -------- LOAD RESOURCES IN PIECES --------
		
		this.loaded = false;
	    this.menuOpen = false;
	    this.menuOkSelected = true;
		this.loadStep = 0;
		// Both timers start now, so the first blink toggle and scroll tick come one interval after
		// construction.
		this.blinkTime = System.currentTimeMillis();
		lastScrollTime = System.currentTimeMillis();
    }	
    
    // return value: true means "program is finished" --> fire the menu
    public final boolean update(Graphics g, int keyAction) {
    	
    	this.graphics = g;
    	
       	if (!this.loaded) {
       		// One step per call keeps each frame short; for gameCount 3, calls for steps 0 to 5
       		// run before loaded turns true.
       		this.loaded = loadStep(this.loadStep++);
       	} else {
			this.keyAction = keyAction;
			if (renderFrame()) {
				releaseResources();
				return true;
			}
       	}
    	
    	return false;
    }
    
    // call which is called in every step of the pieced loading
    private final boolean loadStep(int step) {

		// The bar's maximum is gameCount+2, the step that reports completion, so the bar is full
		// on the last call.
		drawLoadingBar(graphics, step, gameCount+2);
		
    	if (step == 0) {
            // Load recordstore
            // create a record store if it didnt exist (e.g. first launch ever)
			try {
            	// Passing true creates the store if it is missing, so a first launch ends up with
            	// one record written below.
            	RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            	if (rs.getNumRecords() == 0) {
            	    byte[] b;
            	    b = new byte[1]; // ads shown for first time
					b[0] = 0;
            	    rs.addRecord(b, 0, b.length);
            	}
				rs.closeRecordStore();
            } catch(Exception e) {
            	System.out.println("Exception in recordstore: "+e);
            }
            // State 0 means records exist, matching what isFirstRun would now find. A failed store
            // gets it too: the ads are shown now, so the "new" badge stops.
            recordStoreState = 0;
		    
		    menuOpen = false;
		    selectedIndex = 0;
			
			// Get character widths, and the widths of the menu items

			charWidths = new int[100];
			
			// start with default widths
			for (int i = 0; i < charWidths.length; i++)
				charWidths[i] = defaultCharWidth;
				
			if (screenWidth == 352) {

				charWidths[0] = 6;
				charWidths[1] = 6;
				charWidths[2] = 14;

				charWidths[7] = 6;
				charWidths[12] = 8;
				charWidths[14] = 6;
				charWidths[26] = 6;
				charWidths[32] = 18;
				charWidths[41] = 6;
				charWidths[61] = 8;
				charWidths[69] = 8;
				charWidths[72] = 6;
				charWidths[79] = 10;
				charWidths[83] = 10;
			}
			
			if (screenWidth == 176) {

				charWidths[0] = 3;
				charWidths[1] = 3;
				charWidths[2] = 7;

				charWidths[7] = 3;
				charWidths[12] = 4;
				charWidths[14] = 3;
				charWidths[26] = 3;
				charWidths[41] = 3;
				charWidths[61] = 4;
				charWidths[69] = 4;
				charWidths[72] = 3;
				charWidths[79] = 5;
				charWidths[83] = 5;
			}
			
			if (screenWidth == 240) {

				charWidths[0] = 4;
				charWidths[1] = 3;
				charWidths[2] = 5;
				charWidths[3] = 10;
				charWidths[4] = 7;
				charWidths[6] = 10;
				charWidths[7] = 3;
				charWidths[8] = 5;
				charWidths[9] = 5;
				charWidths[10] = 7;
				charWidths[11] = 9;
				charWidths[12] = 3;
				charWidths[13] = 5;
				charWidths[14] = 3;
				charWidths[15] = 6;
				charWidths[17] = 5;
				charWidths[26] = 3;
				charWidths[27] = 3;
				charWidths[31] = 7;
				charWidths[32] = 13;
				charWidths[33] = 11;
				charWidths[35] = 9;
				charWidths[36] = 9;
				charWidths[39] = 10;
				charWidths[41] = 3;
				charWidths[42] = 7;
				charWidths[43] = 10;
				charWidths[45] = 11;
				charWidths[46] = 9;
				charWidths[47] = 10;
				charWidths[48] = 9;
				charWidths[49] = 10;
				charWidths[50] = 9;
				charWidths[51] = 9;
				charWidths[52] = 9;
				charWidths[53] = 9;
				charWidths[54] = 11;
				charWidths[55] = 15;
				charWidths[56] = 9;
				charWidths[57] = 9;
				charWidths[58] = 9;
				charWidths[59] = 11;
				charWidths[60] = 11;
				charWidths[61] = 4;
				charWidths[62] = 9;
				charWidths[63] = 9;
				charWidths[64] = 11;
				charWidths[65] = 10;
				charWidths[66] = 9;
				charWidths[67] = 11;
				charWidths[68] = 10;
				charWidths[69] = 4;
				charWidths[70] = 9;
				charWidths[71] = 9;
				charWidths[72] = 3;
				charWidths[73] = 8;
				charWidths[74] = 9;
				charWidths[75] = 9;
				charWidths[76] = 9;
				charWidths[77] = 11;
				charWidths[78] = 9;
				charWidths[79] = 4;
				charWidths[80] = 10;
				charWidths[81] = 9;
				charWidths[82] = 9;
				charWidths[83] = 5;
				charWidths[84] = 11;
			}

			if (screenWidth == 128) {

				charWidths[0] = 3;
				charWidths[1] = 3;

				charWidths[3] = 7;
				charWidths[6] = 7;
				charWidths[7] = 3;
				charWidths[8] = 4;
				charWidths[9] = 4;
				charWidths[10] = 7;
				charWidths[12] = 3;
				charWidths[14] = 3;
				charWidths[32] = 9;
				charWidths[41] = 3;
				charWidths[45] = 7;
				charWidths[49] = 6;
				charWidths[55] = 7;
				charWidths[61] = 4;
				charWidths[69] = 4;
				charWidths[72] = 3;
				charWidths[74] = 6;
				charWidths[79] = 3;
			}

    	}
		
       	if (step == 1)
       		try {
       			// A failed load is only printed, and spriteSheet stays null.
       			spriteSheet = Image.createImage("/ig_spr");
 			} catch (Exception e) {
 				System.out.println("Exception loading sprites: "+e);
			}
		
   		if (step > 1 && step < gameCount+2)
       		try {
       			// Steps 2 to gameCount+1 fill splash entries 0 to gameCount-1; with gameCount 3,
       			// step 4 loads "/ig_2".
       			splashImages[step-2] = Image.createImage("/ig_"+Integer.toString(step-2));
 			} catch (Exception e) {
				System.out.println("Exception loading games splash: "+"/ig_"+Integer.toString(step-2) + " Exception: "+e);
			}
			
       	// Reached one call after the last splash image, so at least gameCount+3 calls are needed
       	// before loaded turns true.
       	if (step == gameCount+2) {
       		return true;
       	}
   	
		return false;
    }
    
    // draws one frame and handles the key action; true means the screen is to be closed
    private final boolean renderFrame() {

    	
    	// Prepare the screen (clear)
		graphics.setColor(0x000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Clears the screen, then paints a black to blue to black vertical gradient over the full
		// height.
		drawGradient(graphics, 0x000000, 0x0000ff, 0x000000, false, 0, screenHeight);

		if (System.currentTimeMillis() - blinkTime > blinkInterval) {
			blinkOn = !blinkOn;
			blinkTime = System.currentTimeMillis();
    	}
		
		// Moves the arrows one pixel per tick. The second check is a plain if rather than an else,
		// so on the tick that turns the direction to -1 it also takes the first step back.
		if (System.currentTimeMillis() - lastScrollTime > scrollInterval) {
			if (scrollDirection == 1) {
				if (scrollStep < scrollSteps) {
					scrollStep++;
					scrollOffset++;
				}
				else {
					scrollStep = 0;
					scrollDirection = -1;
				}
			}
			if (scrollDirection == -1) {
				if (scrollStep < scrollSteps) {
					scrollStep++;
					scrollOffset--;
				}
				else {
					scrollStep = 0;
					scrollDirection = 1;
				}
			}
	        lastScrollTime = System.currentTimeMillis();
		}
		
		// stop scroll while menu is open
		if (menuOpen) {
			// Pins the arrows at the edges and hides the banner while the overlay is shown; step
			// and direction keep running underneath.
			scrollOffset = 0;
			blinkOn = false;
		}

		// ---- TITLE ----
        // wrap long game titles
		int textLines = 1;

        // Game pages draw the wrapped title at the bottom and the splash image centered in the
        // space above it.
        if (selectedIndex < this.gameCount) {
			// Title
			
	        String drawit = wrapText(labels[selectedIndex], screenWidth-25);
	
			for (int i = 0; i < drawit.length(); i++)
	 			if (drawit.charAt(i) == '^')
	 				textLines++;
				
	        // Lines are fontHeight+2 apart. For example, fontHeight 16 and two lines on a
	        // 320-pixel screen start the title at y = 320-36 = 284, and the splash is centered at
	        // y = 142.
	        drawWrappedText(graphics, drawit, screenWidth >> 1, screenHeight-(textLines*(fontHeight+2)), fontHeight+2, Graphics.HCENTER);
			
			// Game splash/preview
			graphics.drawImage(this.splashImages[selectedIndex], screenWidth >> 1, (screenHeight-(textLines*(fontHeight+2))) >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
		} else {
			// The operator page instead draws the icon at the top and centers its label vertically
			// on the screen.
			graphics.drawRegion(spriteSheet, iconSrcX, iconSrcY, iconW, iconH, Sprite.TRANS_NONE, screenWidth>>1, iconY, Graphics.TOP | Graphics.HCENTER);
			
	        String drawit;
			if (screenWidth == 352)
				drawit = wrapText(labels[selectedIndex], screenWidth-80);
			else 
				drawit = wrapText(labels[selectedIndex], screenWidth-40);
	
			for (int i = 0; i < drawit.length(); i++)
	 			if (drawit.charAt(i) == '^')
	 				textLines++;
				
	        drawWrappedText(graphics, drawit, screenWidth >> 1, (screenHeight-(textLines*(fontHeight+2))) >> 1, fontHeight+2, Graphics.HCENTER);
		}
		
		// ---- BLINKING TEXT in RED BORDER ----
		if (blinkOn) {
        	graphics.setColor(0xff0000);
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	
            if (selectedIndex < gameCount) {
				// The same test, non-null and longer than 6 characters, decides whether the select
				// key opens the URL and whether the ad bar is shown.
				if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6) {
				 	// The banner is sized to the widest '^' separated line plus 8 pixels and
				 	// centered on the screen.
				 	topBannerWidth = 8+measureMaxWidth(bannerTexts[0]);

                	graphics.fillRect(screenWidth-topBannerWidth >> 1, (screenHeight-topBannerHeight) >> 1, topBannerWidth, topBannerHeight );
                	drawWrappedText(graphics, bannerTexts[0], screenWidth >> 1, ((screenHeight-topBannerHeight) >> 1)+titleOffsetY, fontHeight, Graphics.HCENTER);
                }
            } else {
				if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6) {
					// The operator banner is measured as a single line and placed 40 pixels below
					// the center, or 80 at width 352.
					bottomBannerWidth = 8+measureText(bannerTexts[1]);	
					
					if (screenWidth == 352) {
                		graphics.fillRect(screenWidth-bottomBannerWidth >> 1, (screenHeight >> 1)+80, bottomBannerWidth, bottomBannerHeight);
                		drawTextLine(graphics, bannerTexts[1], screenWidth >> 1, (screenHeight >> 1)+80+titleOffsetY, Graphics.HCENTER);
                	} else {
                		graphics.fillRect(screenWidth-bottomBannerWidth >> 1, (screenHeight >> 1)+40, bottomBannerWidth , bottomBannerHeight);
                		drawTextLine(graphics, bannerTexts[1], screenWidth >> 1, (screenHeight >> 1)+40+titleOffsetY, Graphics.HCENTER);
					}
				}
            }
		}
			
		// ---- DRAW ARROWS ---
        if (!leftAnimating) 
        	graphics.drawRegion(spriteSheet, leftArrowX, leftArrowY, leftArrowW, leftArrowH, Sprite.TRANS_NONE, scrollOffset, (screenHeight-leftArrowH) >> 1, Graphics.TOP | Graphics.LEFT);
        else {
        	// The pressed sprite is drawn at the same drifting position as the idle one.
        	graphics.drawRegion(spriteSheet, leftArrowPressedX, leftArrowPressedY, leftArrowPressedW, leftArrowPressedH, Sprite.TRANS_NONE, scrollOffset, (screenHeight-leftArrowPressedH) >> 1, Graphics.TOP | Graphics.LEFT);
        	// animTick counts once per animating arrow per frame, so one press shows the pressed
        	// sprite for five frames.
        	animTick++;
        }

        // Anchored at its right edge at screenWidth-scrollOffset, so this arrow mirrors the left
        // arrow's drift.
        if (!rightAnimating) 
       		graphics.drawRegion(spriteSheet, rightArrowX, rightArrowY, rightArrowW, rightArrowH, Sprite.TRANS_NONE, screenWidth-scrollOffset, (screenHeight-rightArrowH) >> 1, Graphics.TOP | Graphics.RIGHT);
       	else {
       		graphics.drawRegion(spriteSheet, rightArrowPressedX, rightArrowPressedY, rightArrowPressedW, rightArrowPressedH, Sprite.TRANS_NONE, screenWidth-scrollOffset, (screenHeight-rightArrowPressedH) >> 1, Graphics.TOP | Graphics.RIGHT);
       		animTick++;
       	}

        // Both pressed states clear together, whichever arrow started the count.
        if (animTick > 4) {
    		leftAnimating = false;
    		rightAnimating = false;
    		animTick = 0;
        }

        // DRAW SOFTKEYS ---------------------
		if (adsEnabled)
			drawSoftKeys();

		// MENU OVERLAY ----------------------
       	if (menuOpen)
			listener.drawYesNo(graphics, menuOkSelected);

		// KEY HANDLING ----------------------
		// 1 select, 2 open/close menu, 3 left, 4 right, 5 and 6 switch the menu choice
       	switch (keyAction) {
			// Keys 5 and 6 only switch the choice, and only while the overlay is open.
			case 5:
		 		if (menuOpen)  {
					menuOkSelected = !menuOkSelected;
				}
       			break;
			case 6:
		 		if (menuOpen)  {
					menuOkSelected = !menuOkSelected;
				}
       			break;
			case 2:
		 		if (menuOpen)  {
					menuOpen = false;
				} else {
					menuOpen = true;
				}
       			break;
       		// With the overlay closed, left steps back with wraparound; with gameCount 3, index 0
       		// goes to 3, the operator page.
       		case 3:
		 		if (menuOpen)  {
					menuOkSelected = !menuOkSelected;
				} else {
                    leftAnimating = true;
        			if (selectedIndex > 0)
       					selectedIndex--;
       				else
       					selectedIndex = this.gameCount;
				}
       			break;
       		// Right wraps the other way, from gameCount back to 0.
       		case 4:
		 		if (menuOpen)  {
					menuOkSelected = !menuOkSelected;
				} else {
   					rightAnimating = true;
        			if (selectedIndex < this.gameCount)
       					selectedIndex++;
       				else
       					selectedIndex = 0;
				}
       			break;
       		// With the overlay open, select either just closes it or ends the screen, depending on
       		// the current choice.
       		case 1:
	 			if (menuOpen) {
	   				if (menuOkSelected) {
						menuOpen = false;
	  				} else {
                        // Resetting the load state means a later update call reloads everything
                        // from step 0, which rebuilds what releaseResources frees.
                        this.loaded = false;
					    this.loadStep = 0;
					    menuOkSelected = true;
                        return true;
                    }
	   			} else {
		   			// With the overlay closed, select opens the page's URL only when it passes the
		   			// length check.
		   			if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6)
					   	openUrl(selectedIndex);
		   		}
       			break;
		}
        
        return false;
    }
    
    /**
     * The ad bar corner depends on isLeftLayout. The soft key sits in the other corner and uses
     * its pressed region while the overlay is open.
     */
    public final void drawSoftKeys() {
        // ---- IF URL, DRAW AD BAR ----
		if (this.isLeftLayout) {
	       	// While the overlay is open, the ad bar is drawn even for a page without a URL.
	       	if ((urls[selectedIndex] != null && urls[selectedIndex].length() > 6) || menuOpen)
	       		graphics.drawRegion(spriteSheet, adBarX, adBarY, adBarW, adBarH, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	       	if (menuOpen)
    			graphics.drawRegion(spriteSheet, softKeyPressedX, softKeyPressedY, softKeyPressedW, softKeyPressedH, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    		else
    			graphics.drawRegion(spriteSheet, softKeyX, softKeyY, softKeyW, softKeyH, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    	} else {
	       	if ((urls[selectedIndex] != null && urls[selectedIndex].length() > 6) || menuOpen)
	       		graphics.drawRegion(spriteSheet, adBarX, adBarY, adBarW, adBarH, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	       	if (menuOpen)
    			graphics.drawRegion(spriteSheet, softKeyPressedX, softKeyPressedY, softKeyPressedW, softKeyPressedH, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    		else
    			graphics.drawRegion(spriteSheet, softKeyX, softKeyY, softKeyW, softKeyH, Sprite.TRANS_NONE, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    	}
    }

    // Check if this is the very first time running (the record store has no records yet)
    public final static boolean isFirstRun() {
		// The store is checked once and the result cached. Opening with create set to true makes
		// an empty store on first use, which counts as a first run. The method uses
		// recordStoreName, so it depends on a constructor having set that name.
		if (recordStoreState == -1) {
			try {
            	RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            	if (rs.getNumRecords() > 0) {
					rs.closeRecordStore();
					recordStoreState = 0;
					return false;
				}
				else {
					rs.closeRecordStore();
					recordStoreState = 1;
					return true;
				}
			} catch(Exception e) {
				System.out.println("Exception in recordstore: "+e);
				// A failure reports a first run without caching it, so the next call tries the
				// store again.
				return true;
			}
		} else {
			if (recordStoreState == 0)
				return false;
			else if(recordStoreState==1)
				return true;
		}
		return false;
    }

    // blinking "new" badge, drawn only while the ads were not shown yet
    public final static void drawNewBadge(Graphics g, int x, int y, int anchor) {
    	// The badge is shown only while isFirstRun reports true. loadStep sets the cached state to
    	// 0, so showing the screen stops the badge.
    	if (!isFirstRun()) return;

    	if (System.currentTimeMillis() - blinkTime > blinkInterval) {
			blinkOn = !blinkOn;
			blinkTime = System.currentTimeMillis();
		}		
		
		if (blinkOn) {
	       	// The badge image loads lazily on the first visible blink, and again after
	       	// releaseResources has nulled it.
	       	if (newBadgeImage == null)
    	       	try {
	   	    	    newBadgeImage = Image.createImage("/ig_new");
				} catch(Exception e) {
					System.out.println("Exception loading sprites: "+e);
				}
	    		
   	   		g.drawImage(newBadgeImage, x, y, anchor);
 	   	}
  	}
   	
	/**
	 * Codes below 91 map to glyph index code-32; for example, 'A' (65) becomes 33 and a space
	 * becomes 0. The listed codes map to the glyphs that follow. Any other code is returned
	 * unchanged below 100, the size of the width table, and as glyph 0 (a space) from there on.
	 */
	public final int mapCharCode(int code) {
		if (code < 91)
			return code-32;
		// accented and special Latin-1 characters follow the basic glyphs in the font sprite

		if (code == 193) return 59;
		if (code == 211) return 60;
		if (code == 205) return 61;
		if (code == 201) return 62;
		if (code == 218) return 63;
		if (code == 196) return 64;
		if (code == 214) return 65;
		if (code == 220) return 66;
		if (code == 192) return 67;
		if (code == 210) return 68;
		if (code == 204) return 69;		
		if (code == 200) return 70;
		if (code == 217) return 71;
		if (code == 161) return 72;
		if (code == 191) return 73;
		if (code == 223) return 74;
		if (code == 199) return 75;
		if (code == 209) return 76;
		if (code == 194) return 77;
		if (code == 202) return 78;
		if (code == 206) return 79;
		if (code == 212) return 80;
		if (code == 219) return 81;
		if (code == 203) return 82;
		if (code == 207) return 83;
		if (code == 195) return 84;
				
		// This relies on charWidths being allocated, so it must not be called between
		// releaseResources and the next load step 0.
		return code < charWidths.length ? code : 0;
	}

    /**
     * Sums glyph widths and skips '^', CR and LF. At width 176, "AB" maps to glyphs 33 and 34 with
     * the default width 7, giving 14.
     */
    public final int measureText(String text) {
    	int w = 0;
       	for (int i = 0; i < text.length(); i++)
       		if (text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n')
    	   		w += charWidths[mapCharCode(text.charAt(i))];
   	   	return w;
	}

    /**
     * Breaks lines by replacing the space before a word with '^' once the running width passes the
     * limit. Text without a space, or with a leading space, comes back unchanged.
     */
    public final String wrapText(String text, int maxWidth) {
    	// At width 176 (space 3, letter 7) with maxWidth 32, "AA BB CC" wraps: "AA" adds up to 14,
    	// " BB" to 31, and " CC" would reach 48, so its space becomes '^', giving "AA BB^CC".
    	if (measureText(text) < maxWidth) {
    		return text;
    	} else {
    		String drawit = "", curWord = "";
    		int word = -1, curWidth = 0;
    		int nextWord;
    		word = text.indexOf(' ');
    		if (word > 0) {
    			curWord = text.substring(0, word);
    			curWidth = measureText(curWord);
    			do {
    				drawit += curWord;
   					curWord = text.substring(word,text.length());
    				// distance to the following space, 0 when this is the last word
    				nextWord = curWord.substring(1,curWord.length()).indexOf(' ') + 1;
    				if (nextWord > 0)
    					curWord = text.substring(word,word+nextWord);
    				curWidth += measureText(curWord);
    				// A word that overflows starts a new line; the new line's width restarts from
    				// that word alone, without its leading space.
    				if (curWidth > maxWidth) {
    					curWord = "^" + curWord.substring(1,curWord.length());
    					curWidth = measureText(curWord.substring(1,curWord.length()));
    				}
    				if (nextWord <= 0)
    					drawit += curWord;
    				word += nextWord;
    			} while (nextWord > 0);
			} else {
				drawit = text;
			}
			return drawit;
		}
	}

    /**
     * Draws the segments between '^' marks lineHeight apart, starting at y.
     */
    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int lineHeight, int alignment) {
    	int newLine;

    	// '^' separates the lines
		newLine = text.indexOf('^');
		// A '^' at index 0 ends the loop, so the remaining text is drawn as a single line;
		// drawTextLine skips the '^' itself.
		while (newLine > 0) {
			drawTextLine(graphics, text.substring(0, newLine), x, y, alignment);
	   		text = text.substring(newLine+1, text.length());
	   		newLine = text.indexOf('^');
	   		y += lineHeight;
		}
		drawTextLine(graphics, text, x, y, alignment);
	}

    /**
     * The splitting matches drawWrappedText, so the result is the width of the widest line that
     * would be drawn.
     */
    public final int measureMaxWidth(String text) {
    	int newLine;
    	int maxWidth = 0;

    	// width of the widest '^' separated line
		newLine = text.indexOf('^');
		while (newLine > 0) {
			String textSegment = text.substring(0, newLine);
			if (measureText(textSegment) > maxWidth)
				maxWidth = measureText(textSegment);
	   		text = text.substring(newLine+1, text.length());
	   		newLine = text.indexOf('^');
		}
		if (measureText(text) > maxWidth)
			maxWidth = measureText(text);
		return maxWidth;
	}

    // draws a single line glyph by glyph from the font sprite
    public final void drawTextLine(Graphics graphics, String text, int x, int y, int alignment) {
    	// Each glyph advances the pen by its charWidths entry, the same widths measureText sums,
    	// so alignment matches the drawn text.
    	int renderX;
    	int stringWidth = measureText(text);

    	switch (alignment) {
    		case Graphics.LEFT:
   	    		renderX = x;
       			break;
    		case Graphics.HCENTER:
    			// For example, a 40-pixel line centered at x 120 starts at x 100.
    			renderX = x-(stringWidth >> 1);
       			break;
       		case Graphics.RIGHT:
       			renderX = x-stringWidth;
       			break;
       		default:
       			renderX = x;
    	}

		for (int i = 0; i < text.length(); i++) {
        	if (text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n') {
        		drawGlyph(graphics, text.charAt(i), renderX, y);
        		renderX += charWidths[mapCharCode(text.charAt(i))];
        	}
		}
    }

    public final void drawGlyph(Graphics g, int c, int x, int y) {
   		int number = mapCharCode(c);

		// 16 glyphs per row, just % 16 for X and >> 4 for y
		if (screenWidth == 352)
			g.drawRegion(spriteSheet, (number % 16) << 5, ((number >> 4)) << 5, charWidths[number], fontHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT|Graphics.TOP);
		else
			g.drawRegion(spriteSheet, (number % 16) << 4, ((number >> 4)) << 4, charWidths[number], fontHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
    /**
     * Fills 5-pixel horizontal bands from startY to endY, both rounded down to multiples of 5,
     * blending each color channel linearly.
     */
    public final void drawGradient(Graphics graphics, int startColor, int midColor, int endColor, boolean keepClip, int startY, int endY) {

		if (!keepClip)
			graphics.setClip(0, 0, screenWidth, screenHeight);  
			
        int iStartY = (startY/5)*5;
        int iEndY = (endY/5)*5;
        int iHalfHeight = screenHeight >> 1;
        int red, green, blue;

    	for (int y = iStartY; y <= iEndY; y += 5) {
	        // upper half blends start into middle color, lower half middle into end color
	        if (y < iHalfHeight) {
				// The upper half blends startColor into midColor. With black to blue and
				// screenHeight 320, the band at y 80 gets blue 255*80/160 = 127.
				red = ((midColor >> 16) & 0xFF)*y/iHalfHeight + ((startColor >> 16) & 0xFF)*(iHalfHeight-y)/iHalfHeight;
		    	green = ((midColor >> 8) & 0xFF)*y/iHalfHeight + ((startColor >> 8) & 0xFF)*(iHalfHeight-y)/iHalfHeight;
		    	blue = (midColor & 0xFF)*y/iHalfHeight + (startColor & 0xFF)*(iHalfHeight-y)/iHalfHeight;
	    	} else {
	           	// The lower half blends midColor into endColor, both measured from the screen's
	           	// vertical midpoint.
	           	red = ((endColor >> 16) & 0xFF)*(y-iHalfHeight)/iHalfHeight + ((midColor >> 16) & 0xFF)*(screenHeight-y)/iHalfHeight;
		    	green = ((endColor >> 8) & 0xFF)*(y-iHalfHeight)/iHalfHeight + ((midColor >> 8) & 0xFF)*(screenHeight-y)/iHalfHeight;
		    	blue = (endColor & 0xFF)*(y-iHalfHeight)/iHalfHeight + (midColor & 0xFF)*(screenHeight-y)/iHalfHeight;
	    	}
		    graphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
        	graphics.fillRect(0, y, screenWidth, 5);
    	}
	}

    /**
     * platformRequest hands the URL to the device. Afterwards the midlet is paused or destroyed
     * according to the static flags; an exception is printed and the screen keeps running.
     */
    public final void openUrl(int selectedIndex) {
		try {
	       midlet.platformRequest(this.urls[selectedIndex]);
		
		   if (pauseOnLaunch)
		   		midlet.notifyPaused();
		   if (destroyOnLaunch)
		   		midlet.destroyApp(true);
		} catch (Exception e) {
		   System.out.println("Cannot start download...");
		}
	}

    /**
     * Frees the width table, the badge image and the splash images. The loadStep calls that follow
     * a reset of loadStep rebuild all three.
     */
    public final void releaseResources() {
		// free resources no longer needed (mem optimization)
       	charWidths = null;

		newBadgeImage = null;
		
		for (int i = 0; i < this.gameCount; i++) 
			splashImages[i] = null;
		
		System.gc();
    }

    // progress bar shown while the resources are loaded
    private final void drawLoadingBar(Graphics g, int current, int max) {
		// Redraws the full background gradient each step, then draws the bar over it.
		drawGradient(g, 0x000000, 0x0000ff, 0x000000, false, 0, screenHeight);

    	g.setColor(0xffffff);
        g.drawRect(screenWidth >> 2, (2*screenHeight)/3, screenWidth >> 1, 10);
        // The bar outline spans the middle half of the screen at two-thirds height. Its fill is
        // proportional, for example 120*2/5 = 48 pixels at width 240 for step 2 of max 5.
        g.fillRect(screenWidth >> 2, (2*screenHeight)/3, (screenWidth >> 1)*current/max, 10);
    }
}
