/*
 * Builds, lays out, animates, paints and drives input for one menu in one of five layouts. MAIN is
 * a list of selectable rows, MULTI_LINE is wrapped scrolling text, DIALOG_MENU hosts child menus
 * and switches between them, LEVEL_SELECT is a 24-slot carousel, and HINT_DIALOG shows icons on an
 * arc. The static setters (setLabels, setArrows, setSideSprites, and loadSprites for the carousel)
 * must run before init, which allocates the per-item arrays and copies the shared fonts and
 * arrows. The item setters come next, then layout or layoutAt fills itemLayout; after that each
 * frame calls update, which returns a pending action once, and paint. Fonts, arrow sprites, slot
 * data, contentOffsetX, textLabel and the nested flag are static, so they are shared by every
 * instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{
	/**
	 * Layout codes passed to init; they choose which branches of layoutInternal, update, paint,
	 * handleKey and handlePointer run. Styles chosen by setType are a separate code.
	 */
	public static final int MAIN=0;
	public static final int MULTI_LINE=1;
	public static final int DIALOG_MENU=3;
	public static final int LEVEL_SELECT=100;
	public static final int HINT_DIALOG=101;

	/**
	 * Alignment bit flags, tested with &. ALIGN_CENTER centers each item and the title
	 * horizontally; ALIGN_MIDDLE centers the content vertically in paint when it is shorter than
	 * the view.
	 */
	public static final int ALIGN_CENTER=1;
	public static final int ALIGN_MIDDLE=2;

	// offsets inside the four ints stored per item in itemLayout
	private static final int ITEM_X=0;
	private static final int ITEM_Y=1;
	private static final int ITEM_WIDTH=2;
	private static final int ITEM_HEIGHT=3;

	/**
	 * Added once per wrapped line in MULTI_LINE, so a line takes bodyLabelHeight + 1 pixels; most
	 * line arithmetic below uses that step.
	 */
	private static final int rowSpacing=1;

	/**
	 * Set by setLabels and copied into each instance by init through setLabelsInst, so setLabels
	 * must run before init.
	 */
	private static Label titleFont;
	private static Label bodyFont;
	private static Label itemFont;
	private static Label unselectedItemFont;

	/**
	 * upArrow and downArrow are templates; init stores their copy() results in the static upIcon
	 * and downIcon, so the most recent init decides which copies every instance draws. upWidth and
	 * downWidth are the vertical room reserved above and below scrolling content.
	 */
	private static Sprite2 upArrow, downArrow;
	private static Sprite2 upIcon, downIcon;
	private static int upWidth, downWidth;

	/**
	 * True only while a DIALOG_MENU is updating its selected child, so the child skips advancing
	 * the shared arrow and side sprites a second time in the same frame.
	 */
	private static boolean nested;

	/**
	 * Side arrows drawn left and right of a DIALOG_MENU that holds more than one child; the widths
	 * are the horizontal margins reserved for them.
	 */
	private static Sprite2 leftIcon, rightIcon;
	private static int leftWidth, rightWidth;

	/**
	 * Implicit argument of wrapLines: callers set it just before the call, and wrapLines sets it
	 * back to null when done.
	 */
	private static Label textLabel;

	/**
	 * Level-select side arrow positions, recomputed on every paint.
	 */
	private static int leftArrowX = 0;
	private static int rightArrowX = 0;
	private static int sideArrowY = 0;
	/**
	 * Horizontal start of the content area. It is static and rewritten by every layoutInternal
	 * call, including calls a DIALOG_MENU makes for its children.
	 */
	private static int contentOffsetX;

	/**
	 * Delta of the latest update call; drawIcon uses it to advance item sprites while painting.
	 */
	private static int lastDelta;
	/**
	 * Current carousel slot, 0 to 23. It is static, so it survives across instances. slotAngles
	 * holds each slot's angle in degrees and is shifted by startMove.
	 */
	private static int slotIndex = 0;
	private static int[] slotAngles = new int[24];

	/**
	 * Per-slot template id, where 0 means empty: unlockSlot fills only empty slots, canAdvance
	 * stops before an empty slot and handleKey refuses to confirm one. The id indexes slotSprites
	 * and selectedSlotSprites. dotVerBest holds each slot's best score, which only recordBest
	 * raises.
	 */
	public static byte[] dotverSlots = new byte[24];
	public static byte[] dotVerBest = new byte[24];

	/**
	 * resetLevels sets this to the number of filled slots, and startMove then overwrites it with
	 * slotIndex.
	 */
	private static int unlockedCount;
	private static String dotverMothership;

	/**
	 * Eight ids repeated across the 24 slots by index % templateCount; for example, slot 11 maps
	 * to entry 3 and gets id 2. Only slots whose id is 1 show stars and record bests.
	 */
	private static final byte[] slotTemplate = {1, 1, 1, 2, 1, 1, 1, 3};
	private static byte[] templateIds;
	public static int templateCount;
	/**
	 * Entries 0 to 3 are drawn per slot id, entry 4 at the carousel center every frame, and
	 * entries 5 and 6 are the side arrows. The side arrows use frame 1 while pressed, 0 after
	 * release and 2 at either end.
	 */
	public static Sprite2[] slotSprites;
	private static Sprite2[] selectedSlotSprites;
	public static Sprite2 starSprite;
	public static Sprite2 bgSprite;

	/**
	 * scrollDir is 0 when idle, 1 while scrolling down (scrollY grows) and 2 while scrolling up.
	 * scrollRemainder carries leftover milliseconds between updates. contentHeight is the total
	 * height of the stacked items.
	 */
	private int scrollDir;
	private int scrollY;
	private int scrollRemainder;
	private int contentHeight;
	/**
	 * Centers of the up and down arrows relative to the menu origin; only the scrollable pass of
	 * layoutInternal sets them.
	 */
	private int iconX, upIconY, downIconY;
	/**
	 * Handshake between key press, key release and update; see update.
	 */
	private int scrollLock;

	/**
	 * Scratch state for updateMarquee, loaded from the title or item scroll fields before the call
	 * and copied back afterwards.
	 */
	private int marqueeOffset;
	private int marqueeDir;
	private int marqueeTimer;

	private Label titleLabel;
	private int titleLabelHeight;
	private Label bodyLabel;
	private int bodyLabelHeight;
	private Label itemLabel;
	private int itemLabelHeight;
	private Label unselectedItemLabel;
	/**
	 * Optional per-item font overrides, allocated on first setItemLabel; getLabelFor falls back to
	 * itemLabel.
	 */
	private Label[] itemLabels;

	private int type;
	/**
	 * Style flags written by setType; padX and padY are the content insets, 1 when indented and 5
	 * otherwise.
	 */
	private boolean fullColor;
	private boolean indented;
	private boolean compact;
	private boolean fullFrame;
	private int backColor;
	private int blendedColor;
	private int titleTopColor;
	private int titleBottomColor;
	private boolean scrollable;
	private int padX;
	private int padY;

	/**
	 * titleX and titleY are the origin of a compact title bar. A DIALOG_MENU parent overwrites
	 * them, together with screenW, screenH and bottomReserve, to confine a child to the parent's
	 * content area.
	 */
	private int titleX;
	private int titleY;
	private int screenW, screenH;
	private int bottomReserve;

	private int layout;
	/**
	 * centerX and centerY are the origin that paint(Graphics) uses, set by layoutAt. x and y are
	 * the last painted origin, which handlePointer subtracts to get local coordinates.
	 */
	private int centerX;
	private int centerY;
	private int width, height;
	private int itemCount;

	/**
	 * A single pending result. action[0] is 1 for an activation, with action[1] holding the item's
	 * value, or 0, with action[1] holding the key code. While hasAction is true, new key input is
	 * ignored.
	 */
	private boolean hasAction;
	private final int[] action = new int[2];
	private int x;
	private int y;
	/**
	 * Soft key codes: entry 0 activates, entry 1 yields result 0. A value of -1 means unset, and
	 * such a key gets no soft-key command.
	 */
	private final int[] keyCodes = new int[2];

	private boolean hasTitle;
	private int titleAlign;
	private int titleScroll;
	private int titleScrollDir;
	private int titleScrollTimer;
	private String titleText;
	/**
	 * layoutInternal turns titleText into a one-element titleLines array; after a non-measuring
	 * layout titleText is null, so later layouts reuse titleLines.
	 */
	private String[] titleLines;
	private Image titleImage;
	private Sprite2 titleSprite;
	private int titleLeft;
	private int titleHeight;
	private int titleTextWidth;
	private int titleIconWidth;

	private int contentY;
	private int contentWidth;
	private int viewHeight;
	private int alignment;

	/**
	 * Per-item arrays sized to itemCount by init; an itemTypes entry of -1 marks an empty index.
	 */
	private int[] itemTypes;
	private int[] itemLayout;
	/**
	 * For MULTI_LINE, the number of wrapped lines that sit beside the item's icon.
	 */
	private int[] itemIconLines;
	private int[] textWidths;
	private int[] iconWidths;
	private Image[][] imageItems;
	private Sprite2[] iconSprites;
	private String[] itemTexts;
	/**
	 * items holds the wrapped lines. itemTexts keeps the raw text until a non-measuring layout
	 * wraps it and clears it.
	 */
	private String[][] items;
	private int selectedItemIndex;
	/**
	 * A state of 1 blocks activation and hides the primary soft key; any nonzero state selects
	 * icon frame 2.
	 */
	private int[] states;
	private int[] values;

	/**
	 * Number of whole rows that fit in the MAIN view; setSelected scrolls by rows.
	 */
	private int scrollPitch;
	private int rowHeight;
	private int itemScroll;
	private int itemScrollDir;
	private int itemScrollTimer;

	/**
	 * Value-item arrays, allocated lazily by setValueItem and layoutInternal.
	 */
	private int[] valueTextWidths;
	private int[] valueIconWidths;
	private int[] selectedValues;
	private int[] valueItemCount;
	private String[][] valueStrings;
	private Image[][] valueImages;
	private Sprite2[] valueSprites;

	/**
	 * Child menus, allocated by init only for DIALOG_MENU.
	 */
	private MenuItem[] menuItems;
	private boolean hasSubmenus;
	private int[][] blinkPatterns;
	private int animPos;

	/**
	 * Progress of the hint arc swing in milliseconds, from 0 to 300. It starts at 300 so nothing
	 * swings until a key sets it to 0.
	 */
	private int hintTransition = 300;
	private boolean hintForward;
	private int hintDelay;

	/**
	 * Carousel center, fixed when the instance is created.
	 */
	private int slotCenterX = Screen.getWidth() / 2;
	private int slotCenterY = Screen.getHeight() / 2;
	/**
	 * Carousel geometry: slotAngleStep is degrees per slot, slotSpacing is pixels per slot, and
	 * waveAmplitude scales the vertical wave.
	 */
	private int slotAngleStep;
	private int slotSpacing;
	private int waveAmplitude;
	/**
	 * Bits 1 and 2 hold the two carousel move keys while they are down; update moves one slot per
	 * update while idle.
	 */
	private int heldKeys;
	private boolean slotMoving;
	/**
	 * moveProgress runs from 0 to 4096 during a slot move; moveDir is the sign of the angle shift.
	 */
	private int moveProgress;
	private int moveDir;

	/**
	 * Horizontal scrolling of an over-wide hint line: hintOverflow is negative by the overflow,
	 * and hintStartX is where the scroll starts.
	 */
	private int hintOverflow;
	private boolean hintScrolling;
	private int hintStartX;
	private int hintScrollDir;
	private int hintScroll;
	private int hintScrollTimer;

	static
	{
		byte[] unused = {1, 1, 1, 1, 1, 2};
	}

	/**
	 * Must run before init, which copies these fonts into the instance.
	 */
	public static void setLabels( Label titleFont, Label bodyFont, Label itemFont, Label unselectedItemFont )
	{
		MenuItem.titleFont = titleFont;
		MenuItem.bodyFont = bodyFont;
		MenuItem.itemFont = itemFont;
		MenuItem.unselectedItemFont = unselectedItemFont;
	}

	/**
	 * Sets the shared arrow templates. Must run before init, which copies them.
	 */
	public static void setArrows( Sprite2 up, Sprite2 down )
	{
		upArrow = up;
		downArrow = down;

		upWidth = 0;
		// Sets each animation index in turn and keeps the largest height plus 2, so the reserved
		// room fits the tallest one.
		for ( int i=0; i<up.getFrameCount(); ++i )
		{
			up.setAnimation( i, -1, true );
			upWidth = Math.max( upWidth, up.getHeight() + 2 );
		}

		downWidth = 0;
		for ( int i=0; i<down.getFrameCount(); ++i )
		{
			down.setAnimation( i, -1, true );
			downWidth = Math.max( downWidth, down.getHeight() + 2 );
		}
	}

	/**
	 * Measures the widest animation of each side sprite plus 2; the results become the side
	 * margins of a DIALOG_MENU with several children.
	 */
	public static void setSideSprites( Sprite2 left, Sprite2 right )
	{
		leftWidth = 0;
		rightWidth = 0;

		for ( int i=0; i<left.getFrameCount(); ++i )
		{
			left.setAnimation( i, -1, true );
			leftWidth = Math.max( leftWidth, left.getWidth() + 2 );
		}
		for ( int i=0; i<right.getFrameCount(); ++i )
		{
			right.setAnimation( i, -1, true );
			rightWidth = Math.max( rightWidth, right.getWidth() + 2 );
		}

		leftIcon = left;
		rightIcon = right;
	}

	/**
	 * Resets the instance and allocates every per-item array at countItemTexts entries, all
	 * indices starting empty (-1). It then applies style 2 (compact, scrollable) and takes the
	 * screen size and soft-key height as its bounds. upArrow must already be set because its
	 * copy() is taken here. Selection stays -1 until a layout picks one.
	 */
	public final void init( int layout, int countItemTexts, int alignment )
	{
		this.layout = layout;
		selectedItemIndex = -1;
		scrollY = 0;
		scrollDir = 0;
		this.alignment = alignment;
		scrollRemainder = 0;
		titleAlign = alignment;
		this.itemTypes = new int[countItemTexts];
		for ( int i=0; i<countItemTexts; ++i )
		{
			this.itemTypes[i] = -1;
		}
		this.itemTexts = new String[countItemTexts];
		this.items = new String[countItemTexts][];
		this.values = new int[countItemTexts];
		this.states = new int[countItemTexts];
		this.imageItems = new Image[countItemTexts][];
		this.iconSprites = new Sprite2[countItemTexts];
		upIcon = upArrow.copy();
		downIcon = downArrow.copy();
		this.itemCount = countItemTexts;
		this.titleScrollDir = 1;
		this.hasTitle = false;
		this.itemScrollDir = 1;
		if ( layout == DIALOG_MENU )
		{
			this.menuItems = new MenuItem[countItemTexts];
		}
		this.keyCodes[0] = -1;
		this.keyCodes[1] = -1;

		setLabelsInst( titleFont, bodyFont, itemFont, unselectedItemFont );
		setType( 2 );

		screenW = Screen.getWidth();
		screenH = Screen.getHeight();
		bottomReserve = Screen.getSoftKeyHeight();
	}

	/**
	 * Index 0 is the activation key and index 1 the back key; see handleKey and onEnter.
	 */
	public final void setKeyCode( int key, int index )
	{
		this.keyCodes[index] = key;
	}

	/**
	 * Applies a style preset. Cases assign only some fields, so colors not set keep earlier
	 * values; unknown codes change no flags but still recompute the padding and store the code.
	 */
	public final void setType( int type )
	{
		switch( type )
		{
			case 1:
				fullColor = true;
				backColor = 0xFFFFFF;
				blendedColor = 0xFFFFFF;
				compact = false;
				fullFrame = false;
				indented = false;
				scrollable = true;
				break;

			case 2:
				fullColor = false;
				compact = true;
				indented = false;
				scrollable = true;
				break;

			case 3:
				fullColor = true;
				backColor = 0xCCFFCC;
				blendedColor = 0x99CC99;
				compact = false;
				fullFrame = true;
				titleTopColor = 0xCCCCFF;
				titleBottomColor = 0x9999FF;
				indented = false;
				scrollable = true;
				break;

			case 4:
				fullColor = true;
				backColor = 0xCCFFCC;
				blendedColor = 0x99CC99;
				compact = true;
				fullFrame = true;
				titleTopColor = 0xCCCCFF;
				titleBottomColor = 0x9999FF;
				indented = true;
				scrollable = false;
				break;

			case 5:
				fullColor = true;
				backColor = 0xCCFFCC;
				blendedColor = 0x99CC99;
				compact = false;
				fullFrame = true;
				indented = true;
				scrollable = false;
				break;

			case 6:
				fullColor = false;
				compact = false;
				indented = false;
				scrollable = false;
				break;

			case 7:
				fullColor = false;
				compact = false;
				fullFrame = true;
				titleTopColor = 0xCCCCFF;
				titleBottomColor = 0x9999FF;
				indented = true;
				scrollable = false;
				break;

			case 9:
				fullColor = false;
				compact = false;
				fullFrame = false;
				indented = false;
				scrollable = false;
				break;

			default:
				break;
		}

		if ( indented )
		{
			padX = 1;
			padY = 1;
		}
		else
		{
			padX = 5;
			padY = 5;
		}

		this.type = type;
	}

	public final int getType()
	{
		return this.type;
	}

	/**
	 * A title exists when it has text or an image.
	 */
	public final void setTitle( String titleText, Image titleImage, int align )
	{
		this.hasTitle = titleText != null || titleImage != null;
		this.titleText = titleText;
		this.titleImage = titleImage;
		titleAlign = align;
	}

	/**
	 * Clears any title image through the other overload, then adds the sprite.
	 */
	public final void setTitle( String titleText, Sprite2 titleSprite, int align )
	{
		setTitle( titleText, ( Image )null, align );
		this.hasTitle = this.hasTitle || titleSprite != null;
		this.titleSprite = titleSprite;
	}

	/**
	 * Fills one index, first clearing any previous content through removeItem, which may move the
	 * selection. value is what handleKey reports in action[1] when this item is activated.
	 */
	public final void setItem( int index, int type, String item, Image[] images, int value )
	{
		if ( this.itemTypes[index] != -1 )
		{
			this.removeItem( index );
		}

		if ( type == 0 || type == 5 || type == 4 )
		{
			item = item.toUpperCase();
		}

		this.itemTypes[index] = type;
		this.values[index] = value;
		this.imageItems[index] = images;
		this.itemTexts[index] = item;
	}

	/**
	 * Sets an item whose icon is a sprite; the sprite is released when the item is removed.
	 */
	public final void setItemSprite( int index, int type, String item, Sprite2 icon, int value )
	{
		setItem( index, type, item, null, value );

		this.iconSprites[index] = icon;
	}

	/**
	 * Creates a type-5 item that cycles through values. The value strings are uppercased in the
	 * caller's array. The cycle length is the larger of the string count and the image count, and
	 * the shown value restarts at 0 whatever defaultValue is; defaultValue goes to values[] and is
	 * reported on activation.
	 */
	public final void setValueItem( int index, String item, Image[] images, String[] valueStrings, Image[] imagesValues, int defaultValue )
	{
		setItem( index, 5, item, images, defaultValue );
		if ( valueStrings != null )
		{
			for ( int i=0; i<valueStrings.length; ++i )
			{
				valueStrings[i] = valueStrings[i].toUpperCase();
			}
		}

		if ( this.selectedValues == null )
		{
			this.selectedValues = new int[this.itemCount];
			this.valueItemCount = new int[this.itemCount];
		}

		this.selectedValues[index] = 0;
		this.valueItemCount[index] = valueStrings != null ? valueStrings.length : 0;

		if ( this.valueStrings == null )
		{
			this.valueStrings = new String[this.itemCount][];
		}
		this.valueStrings[index] = valueStrings;

		this.valueItemCount[index] = Math.max( this.valueItemCount[index], imagesValues != null ? imagesValues.length : 0 );
		if ( this.valueImages == null )
		{
			this.valueImages = new Image[this.itemCount][];
		}
		this.valueImages[index] = imagesValues;

		if ( this.valueSprites == null )
		{
			this.valueSprites = new Sprite2[this.itemCount];
		}
	}

	/**
	 * Same as setValueItem, but a sprite's frame count can lengthen the value cycle and the
	 * sprite's animation index shows the current value.
	 */
	public final void setValueItemSprites( int index, String item, Sprite2 sprite, String[] valueStrings, Sprite2 imgValues, int defaultValue )
	{
		setValueItem( index, item, null, valueStrings, null, defaultValue );

		this.valueItemCount[index] = Math.max( this.valueItemCount[index], imgValues != null ? imgValues.getFrameCount() : 0 );

		this.iconSprites[index] = sprite;
		this.valueSprites[index] = imgValues;
	}

	/**
	 * Only valid for DIALOG_MENU, since menuItems is allocated only for that layout; type 7 is
	 * selectable.
	 */
	public final void setSubItem( int index, MenuItem item )
	{
		if ( this.itemTypes[index] != -1 )
		{
			this.removeItem( index );
		}

		this.itemTypes[index] = 7;
		this.menuItems[index] = item;
	}

	/**
	 * If the removed index is selected, the selection first moves to the next selectable item. If
	 * that search wraps to a lower index, it uses the previous one instead. The slot's sprites are
	 * then released and its child menu disposed.
	 */
	public final void removeItem( int index )
	{
		if ( this.itemTypes[index] != -1 && this.selectedItemIndex == index )
		{
			this.selectedItemIndex = this.nextSelectable( index );
			if ( this.selectedItemIndex < index )
			{
				this.selectedItemIndex = this.prevSelectable( index );
			}
		}

		if ( this.imageItems != null )
		{
			this.imageItems[index] = null;
		}

		if ( this.valueImages != null )
		{
			this.valueImages[index] = null;
		}

		if ( this.iconSprites != null && this.iconSprites[index] != null )
		{
			this.iconSprites[index].release();
			this.iconSprites[index] = null;
		}

		if ( this.valueSprites != null && this.valueSprites[index] != null )
		{
			this.valueSprites[index].release();
			this.valueSprites[index] = null;
		}

		this.itemTexts[index] = null;
		this.items[index] = null;
		this.itemTypes[index] = -1;

		if ( this.valueStrings != null )
		{
			this.valueStrings[index] = null;
		}

		if ( this.menuItems != null && this.menuItems[index] != null )
		{
			this.menuItems[index].dispose();
			this.menuItems[index] = null;
		}
	}

	/**
	 * Any null argument keeps the current font; heights are cached for layout.
	 */
	public final void setLabelsInst( Label titleLabel, Label bodyLabel, Label itemLabel, Label unselectedItemLabel )
	{
		if ( titleLabel != null )
		{
			this.titleLabel = titleLabel;
			this.titleLabelHeight = titleLabel.getHeight();
		}

		if ( bodyLabel != null )
		{
			this.bodyLabel = bodyLabel;
			this.bodyLabelHeight = bodyLabel.getHeight();
		}

		if ( itemLabel != null )
		{
			this.itemLabel = itemLabel;
			this.itemLabelHeight = itemLabel.getHeight();
		}

		if ( unselectedItemLabel != null )
		{
			this.unselectedItemLabel = unselectedItemLabel;
		}
	}

	/**
	 * Runs a measuring layout, so item texts are kept for the real layout. A DIALOG_MENU takes its
	 * widest child plus side margins and padding. Otherwise the result is this.width minus the
	 * unused part of contentWidth: width 100, contentWidth 90 and widest item 60 give 70. An
	 * indented frame adds 8.
	 */
	public final int getMinWidth( int max )
	{
		this.layoutInternal( max, Integer.MAX_VALUE, true );

		int titleWidth = 0;
		if ( !this.compact )
		{
			titleWidth = Math.max( 0, this.titleTextWidth + this.titleIconWidth );
		}

		int width;
		if ( this.layout == DIALOG_MENU )
		{
			if ( this.indented )
			{
				max -= 8;
			}

			int margin = this.hasSubmenus ? leftWidth + rightWidth : 0;
			margin += this.padX << 1;

			int minWidth = 0;
			for ( int item = 0; item < this.itemCount; ++item )
			{
				MenuItem sub = this.menuItems[item];
				if ( sub != null )
				{
					minWidth = Math.max( minWidth, sub.getMinWidth( max - margin ) );
				}
			}

			width = Math.max( titleWidth, minWidth + margin );
		}
		else
		{
			int maxWidth = 0;
			for ( int index = 0; index < this.itemCount; ++index )
			{
				maxWidth = Math.max( maxWidth, this.itemLayout[( index << 2 ) + ITEM_WIDTH] );
			}

			width = Math.max( titleWidth, this.width - ( this.contentWidth - maxWidth ) );
		}

		if ( this.indented )
		{
			width += 8;
		}

		return width;
	}

	public final int getMinHeight( int maxWidth, int maxHeight )
	{
		layoutInternal( maxWidth, maxHeight, true );

		int minHeight;
		if ( this.layout == DIALOG_MENU )
		{
			if ( this.indented )
			{
				maxWidth -= 8;
				maxHeight -= 8;
			}

			int leftMargin = this.hasSubmenus ? leftWidth + rightWidth : 0;
			leftMargin += this.padX << 1;
			int topMargin = this.titleHeight;

			int subHeight = 0;
			for ( int item = 0; item < this.itemCount; ++item )
			{
				MenuItem sub = this.menuItems[item];
				if ( sub != null )
				{
					subHeight = Math.max( subHeight, sub.getMinHeight( maxWidth - leftMargin, maxHeight - topMargin ) );
				}
			}

			minHeight = subHeight + topMargin;
		}
		else
		{
			int visible = Math.min( this.viewHeight, this.contentHeight );

			if ( this.layout == MULTI_LINE )
			{
				boolean hasLines = false;
				int index = this.itemCount;
				while ( --index >= 0 )
				{
					hasLines = hasLines || this.items[index] != null;
				}

				if ( hasLines )
				{
					int line = this.bodyLabelHeight + 1;
					int rounded = visible / line * line;
					if ( rounded < visible )
					{
						rounded += line;
					}
					visible = rounded;
				}
			}
			else if ( this.layout == MAIN )
			{
				int rowHeight = this.rowHeight;
				visible = visible / rowHeight * rowHeight;
			}

			minHeight = this.height - ( this.viewHeight - visible );
		}

		if ( this.indented )
		{
			minHeight += 8;
		}

		return minHeight;
	}

	public final void layout( int width, int height )
	{
		layoutInternal( width, height, false );
	}

	// measure only computes sizes and keeps the raw item texts for a later layout
	private void layoutInternal( int width, int height, boolean measure )
	{
		// The indented frame takes 4 pixels on each side.
		if ( this.indented )
		{
			width -= 8;
			height -= 8;
		}
		this.width = width;
		this.height = height;
		// Side arrows and their margins apply only when more than one child is present.
		if ( this.layout == DIALOG_MENU )
		{
			int count = 0;
			for ( int i = 0; i < this.menuItems.length; ++i )
			{
				count += this.menuItems[i] != null ? 1 : 0;
			}
			this.hasSubmenus = count > 1;
		}
		contentOffsetX = this.padX;
		this.contentWidth = width - ( this.padX << 1 );
		if ( this.layout == DIALOG_MENU && this.hasSubmenus )
		{
			this.contentWidth -= leftWidth + rightWidth;
			contentOffsetX += leftWidth;
		}

		// Measures the title: icon width plus 6, height plus 4 (plus 2 for style 9), and text
		// width capped by the room left.
		if ( this.hasTitle )
		{
			int iconWidth = 0;
			int iconHeight = 0;
			if ( this.titleImage != null )
			{
				iconWidth = this.titleImage.getWidth() + 6;
				iconHeight = this.titleImage.getHeight();
			}
			if ( this.titleSprite != null )
			{
				iconWidth = this.titleSprite.getWidth() + 6;
				iconHeight = this.titleSprite.getHeight();
			}
			this.titleIconWidth = iconWidth;
			if ( this.type == 9 )
			{
				this.titleHeight = Math.max( this.titleLabelHeight, iconHeight ) + 2;
			}
			else
			{
				this.titleHeight = Math.max( this.titleLabelHeight, iconHeight ) + 4;
			}
			int used = iconWidth;
			// A compact title spans the whole screen width rather than the menu width.
			int available = this.compact ? this.screenW : this.width;
			if ( this.titleText != null )
			{
				this.titleLines = new String[] { this.titleText };
			}
			int textWidth = 0;
			boolean hasText = false;
			if ( this.titleLines != null )
			{
				for ( int i = 0; i < this.titleLines.length; ++i )
				{
					textWidth = Math.max( textWidth, this.titleLabel.stringWidth( this.titleLines[i] ) );
				}
				hasText = true;
				if ( !measure )
				{
					this.titleText = null;
				}
			}
			if ( hasText )
			{
				// Caps the text at the room left beside the icon; when a background sprite is set
				// and the text is at least as wide as it, the text is capped to the sprite's
				// width. The 6 is padding.
				int min = Math.min( textWidth, available - used - 6 );
				if ( bgSprite != null )
				{
					SpriteBounds bounds = bgSprite.getBounds();
					if ( min >= bounds.width )
					{
						min = bgSprite.getBounds().width;
					}
				}
				this.titleTextWidth = min + 6;
				used += this.titleTextWidth;
			}
			else
			{
				this.titleTextWidth = 0;
			}
			this.titleLeft = 0;
			// Centered title offset: available 176 and used 100 give titleLeft 38.
			if ( ( this.titleAlign & ALIGN_CENTER ) != 0 )
			{
				this.titleLeft = available - used >> 1;
			}
		}
		else
		{
			this.titleHeight = 0;
		}

		int top;
		if ( this.hasTitle )
		{
			top = this.titleHeight;
			if ( this.compact )
			{
				top += this.padY;
			}
		}
		else
		{
			top = this.padY;
		}
		this.contentY = top;
		// fullHeight is the content room without arrows; arrowedHeight also subtracts the arrow
		// heights at both ends. Both are kept inside the screen bottom less the soft-key strip.
		int screenBottom = this.titleY + this.screenH - this.bottomReserve;
		int fullHeight = Math.min( this.height - this.contentY - this.padY, screenBottom - this.contentY );
		int arrowedHeight = Math.min( this.height - this.padY - downWidth, screenBottom ) - this.contentY - upWidth;
		int iconCellWidth = 0;
		int iconCellHeight = 0;
		boolean hasValues = false;
		// Each layout of a carousel rebuilds its slot angles and geometry.
		if ( this.layout == LEVEL_SELECT )
		{
			this.resetLevels( true );
		}
		// MAIN rows share one icon cell, sized from the largest image, from every sprite animation
		// index and from value icon heights across all items.
		if ( this.layout == MAIN )
		{
			for ( int i = 0; i < this.itemCount; ++i )
			{
				Image[] images;
				if ( ( images = this.imageItems[i] ) != null )
				{
					for ( int j = 0; j < images.length; ++j )
					{
						if ( images[j] != null )
						{
							iconCellWidth = Math.max( iconCellWidth, images[j].getWidth() + 6 );
							iconCellHeight = Math.max( iconCellHeight, images[j].getHeight() + 4 );
						}
					}
				}
				Sprite2 sprite;
				if ( ( sprite = this.iconSprites[i] ) != null )
				{
					for ( int k = 0; k < sprite.getFrameCount(); ++k )
					{
						sprite.setAnimation( k, -2, true );
						iconCellWidth = Math.max( iconCellWidth, sprite.getWidth() + 6 );
						iconCellHeight = Math.max( iconCellHeight, sprite.getHeight() + 4 );
					}
				}
				hasValues = hasValues || this.itemTypes[i] == 5;
				if ( this.itemTypes[i] == 5 )
				{
					Image[] valueImages;
					if ( ( valueImages = this.valueImages[i] ) != null )
					{
						for ( int l = 0; l < valueImages.length; ++l )
						{
							if ( valueImages[l] != null )
							{
								iconCellHeight = Math.max( iconCellHeight, valueImages[l].getHeight() + 4 );
							}
						}
					}
					Sprite2 valueSprite;
					if ( ( valueSprite = this.valueSprites[i] ) != null )
					{
						for ( int m = 0; m < valueSprite.getFrameCount(); ++m )
						{
							valueSprite.setAnimation( m, -2, true );
							iconCellHeight = Math.max( iconCellHeight, valueSprite.getHeight() + 4 );
						}
					}
				}
			}
		}
		this.itemLayout = new int[this.itemCount << 2];
		this.iconWidths = new int[this.itemCount];
		this.textWidths = new int[this.itemCount];
		if ( this.layout == MULTI_LINE )
		{
			this.itemIconLines = new int[this.itemCount];
		}
		if ( hasValues )
		{
			this.valueIconWidths = new int[this.itemCount];
			this.valueTextWidths = new int[this.itemCount];
		}
		if ( this.layout == MAIN )
		{
			// Row height is the tallest of the icon cell and any item font plus 4.
			this.rowHeight = Math.max( iconCellHeight, this.itemLabelHeight + 4 );
			if ( this.itemLabels != null )
			{
				for ( int i = 0; i < this.itemCount; ++i )
				{
					if ( this.itemLabels[i] != null )
					{
						this.rowHeight = Math.max( this.rowHeight, this.itemLabels[i].getHeight() + 4 );
					}
				}
			}
		}
		// Children are laid out only on a real layout, inside this menu's content area and below
		// its title; measuring recurses through getMinWidth and getMinHeight instead.
		if ( this.layout == DIALOG_MENU )
		{
			if ( !measure )
			{
				this.contentY = this.titleHeight;
				this.viewHeight = this.height - this.titleHeight;
				int subX = 0;
				int subY = this.contentY;
				int subScreenW = this.width;
				int subHeight = this.viewHeight;
				if ( this.indented )
				{
					subX += 4;
					subY += 4;
				}
				for ( int i = 0; i < this.itemCount; ++i )
				{
					MenuItem sub;
					if ( ( sub = this.menuItems[i] ) != null )
					{
						sub.titleX = subX;
						sub.titleY = subY;
						sub.screenW = subScreenW;
						sub.screenH = subHeight;
						sub.bottomReserve = this.bottomReserve;
						sub.layoutInternal( this.contentWidth, subHeight, false );
					}
				}
			}
		}
		else
		{
			for ( int index = 0; index < this.itemCount; ++index )
			{
				// Per-item measuring: width accumulates icon, text and value parts, and
				// ITEM_HEIGHT gets the item's height.
				Label label = this.getLabelFor( index );
				int labelHeight = label.getHeight();
				int iconWidth = 0;
				int iconHeight = 0;
				if ( this.layout == MAIN )
				{
					iconWidth = iconCellWidth;
					iconHeight = iconCellHeight;
				}
				else
				{
					// Outside MAIN the icon is the item's first image, or its sprite when one is
					// set.
					if ( this.imageItems[index] != null )
					{
						iconWidth = this.imageItems[index][0].getWidth() + 6;
						iconHeight = this.imageItems[index][0].getHeight();
					}
					if ( this.iconSprites[index] != null )
					{
						iconWidth = this.iconSprites[index].getWidth() + 6;
						iconHeight = this.iconSprites[index].getHeight();
					}
				}
				this.iconWidths[index] = iconWidth;
				int itemWidth = 0;
				// A value item reserves the widest value icon plus the widest value string plus 6
				// on its right.
				if ( this.itemTypes[index] == 5 )
				{
					int valueIconWidth = 0;
					Image[] valueImages;
					if ( ( valueImages = this.valueImages[index] ) != null )
					{
						for ( int i = 0; i < valueImages.length; ++i )
						{
							if ( valueImages[i] != null )
							{
								valueIconWidth = Math.max( valueIconWidth, valueImages[i].getWidth() + 6 );
							}
						}
					}
					Sprite2 valueSprite;
					if ( ( valueSprite = this.valueSprites[index] ) != null )
					{
						for ( int i = 0; i < valueSprite.getFrameCount(); ++i )
						{
							valueSprite.setAnimation( i, -2, true );
							valueIconWidth = Math.max( valueIconWidth, valueSprite.getWidth() + 6 );
						}
					}
					this.valueIconWidths[index] = valueIconWidth;
					int valueTextWidth = 0;
					if ( this.valueStrings[index] != null )
					{
						for ( int i = 0; i < this.valueStrings[index].length; ++i )
						{
							String s;
							if ( ( s = this.valueStrings[index][i] ) != null )
							{
								valueTextWidth = Math.max( valueTextWidth, label.stringWidth( s ) );
							}
						}
						valueTextWidth += 6;
					}
					this.valueTextWidths[index] = valueTextWidth;
					itemWidth = valueIconWidth + valueTextWidth;
				}
				int indent = 0;
				int indentLines = 0;
				// Number of lines beside the icon, rounded up: an image 30 high with
				// bodyLabelHeight 11 gives (29 / 12) + 1 = 3 indented lines.
				if ( this.layout == MULTI_LINE )
				{
					if ( this.imageItems[index] != null )
					{
						indent = this.imageItems[index][0].getWidth() + 6;
						int imageHeight = this.imageItems[index][0].getHeight();
						indentLines = ( imageHeight - 1 ) / ( this.bodyLabelHeight + 1 ) + 1;
					}
					if ( this.iconSprites[index] != null )
					{
						indent = this.iconSprites[index].getWidth() + 6;
						int spriteHeight = this.iconSprites[index].getHeight();
						indentLines = ( spriteHeight - 1 ) / ( this.bodyLabelHeight + 1 ) + 1;
					}
					this.itemIconLines[index] = indentLines;
				}
				else if ( this.layout == MAIN )
				{
					itemWidth += iconWidth;
				}
				String[] lines = this.items[index];
				String text;
				if ( ( text = this.itemTexts[index] ) != null )
				{
					// MAIN keeps each text on one line; other layouts wrap it to the content width
					// less the value part.
					if ( this.layout == MAIN )
					{
						lines = new String[] { text };
					}
					else
					{
						int wrapWidth = this.contentWidth - 6 - itemWidth;
						textLabel = this.layout == MAIN ? label : this.bodyLabel;
						lines = wrapLines( text, wrapWidth, indent, indentLines );
					}
				}
				if ( lines != null )
				{
					int textWidth = 0;
					for ( int i = 0; i < lines.length; ++i )
					{
						String line = lines[i];
						int lineWidth;
						if ( this.layout == MAIN )
						{
							lineWidth = label.stringWidth( line );
						}
						else
						{
							lineWidth = this.bodyLabel.stringWidth( line );
						}
						if ( i < indentLines )
						{
							lineWidth += indent;
						}
						textWidth = Math.max( textWidth, lineWidth );
					}
					// Text width is capped to the room left in the row, and 6 is added as padding.
					int min = Math.min( textWidth, this.contentWidth - itemWidth - 6 );
					this.textWidths[index] = min + 6;
					itemWidth += this.textWidths[index];
					int textHeight;
					if ( this.layout == MAIN )
					{
						textHeight = labelHeight + 4;
					}
					else
					{
						textHeight = this.bodyLabelHeight * lines.length + rowSpacing * lines.length;
					}
					iconHeight = Math.max( iconHeight, textHeight );
					// When measuring, the raw text is kept so the final layout can wrap it again
					// at its real width.
					if ( !measure )
					{
						this.itemTexts[index] = null;
					}
					this.items[index] = lines;
				}
				else if ( this.imageItems[index] == null && this.iconSprites[index] == null )
				{
					iconHeight = 0;
				}

				if ( this.layout == MULTI_LINE && lines == null )
				{
					itemWidth += iconWidth;
				}

				// All visible MAIN rows take the same height.
				if ( this.layout == MAIN && iconHeight > 0 )
				{
					iconHeight = this.rowHeight;
				}

				this.itemLayout[( index << 2 ) + ITEM_WIDTH] = itemWidth;
				this.itemLayout[( index << 2 ) + ITEM_HEIGHT] = iconHeight;
			}

			// Without ALIGN_CENTER, ITEM_X stays 0 from the new array.
			for ( int index = 0; index < this.itemCount; ++index )
			{
				if ( ( this.alignment & ALIGN_CENTER ) != 0 )
				{
					this.itemLayout[( index << 2 ) + ITEM_X] = this.contentWidth - this.itemLayout[( index << 2 ) + ITEM_WIDTH] >> 1;
				}
			}

			// a second pass reserves room for the scroll arrows
			boolean useScrollableLayout = false;
			// The first pass uses fullHeight. A second pass with arrow room runs if content
			// overflows, or for a scrollable style when the arrowed view still holds at least
			// three rows or lines. The second pass always ends the loop, so there are at most two
			// passes.
			do
			{
				if ( useScrollableLayout )
				{
					this.contentY = top + upWidth;
					this.viewHeight = arrowedHeight;
					this.iconX = this.width >> 1;
					this.upIconY = this.contentY - upWidth + ( upWidth >> 1 );
					this.downIconY = this.contentY + this.viewHeight + ( downWidth >> 1 );
				}
				else
				{
					this.viewHeight = fullHeight;
				}

				if ( this.layout == MULTI_LINE )
				{
					this.contentY += 2;
					this.viewHeight -= 4;

					if ( !measure )
					{
						boolean hasLines = false;
						int index = this.itemCount;
						while ( --index >= 0 )
						{
							hasLines = hasLines || this.items[index] != null;
						}

						if ( hasLines )
						{
							int line = this.bodyLabelHeight + 1;
							this.contentY += this.viewHeight % line >> 1;
							this.viewHeight = this.viewHeight / line * line;
						}
					}
				}

				int currentY = 0;
				for ( int index = 0; index < this.itemCount; ++index )
				{
					this.itemLayout[( index << 2 ) + ITEM_Y] = currentY;

					currentY += this.itemLayout[( index << 2 ) + ITEM_HEIGHT];

					if ( this.layout == MULTI_LINE && currentY != 0 )
					{
						currentY = ( ( currentY - 1 ) / ( this.bodyLabelHeight + 1 ) + 1 ) * ( this.bodyLabelHeight + 1 );
					}
				}

				// contentHeight is the bottom of the last item; with no items it keeps its earlier
				// value.
				if ( this.itemCount > 0 )
				{
					this.contentHeight = this.itemLayout[( ( this.itemCount - 1 ) << 2 ) + ITEM_Y] + this.itemLayout[( ( this.itemCount - 1 ) << 2 ) + ITEM_HEIGHT];
				}

				if ( useScrollableLayout )
				{
					useScrollableLayout = false;
				}
				else if ( this.contentHeight > this.viewHeight )
				{
					useScrollableLayout = true;
				}
				else if ( this.scrollable )
				{
					if ( this.layout == MAIN && arrowedHeight / this.rowHeight >= 3 )
					{
						useScrollableLayout = true;
					}
					else if ( this.layout == MULTI_LINE && arrowedHeight / ( this.bodyLabelHeight + 1 ) >= 3 )
					{
						useScrollableLayout = true;
					}
				}
			}
			while ( useScrollableLayout );
		}

		// A measuring pass stops here and leaves selection and scrolling untouched.
		if ( measure )
		{
			return;
		}

		if ( this.layout == MAIN )
		{
			// When scrolling, the space left under the whole rows is split above and below: view
			// 100 with rows of 22 gives pitch 4 and moves contentY down 6.
			this.scrollPitch = this.viewHeight / this.rowHeight;

			if ( this.viewHeight < this.contentHeight )
			{
				this.contentY += this.viewHeight - this.scrollPitch * this.rowHeight >> 1;
			}
		}

		// Stepping forward then back lands on the starting index when it is selectable. Otherwise
		// the backward search starts from the next selectable item and wraps: with types {-1, 0,
		// 0} and start 0, the forward step gives 1 and the backward step wraps to 2.
		if ( this.selectedItemIndex == -1 )
		{
			this.selectedItemIndex = 0;
		}

		this.selectedItemIndex = this.nextSelectable( this.selectedItemIndex );
		if ( this.selectedItemIndex != -1 )
		{
			this.selectedItemIndex = this.prevSelectable( this.selectedItemIndex );
		}

		// Scrolling restarts from the top, and setSelected then scrolls the selection into view.
		this.scrollY = 0;
		if ( this.selectedItemIndex != -1 )
		{
			this.setSelected( this.selectedItemIndex );
		}

		// Until the first paint, pointer events map to positions far outside the menu.
		this.x = Integer.MAX_VALUE;
		this.y = Integer.MAX_VALUE;
	}

	/**
	 * Lays out at origin 0,0, then stores x and y as the origin for paint(Graphics) and pointer
	 * mapping.
	 */
	public final void layoutAt( int x, int y, int width, int height )
	{
		this.centerX = 0;
		this.centerY = 0;
		this.x = 0;
		this.y = 0;

		layoutInternal( width, height, false );

		this.centerX = x;
		this.centerY = y;
		this.x = x;
		this.y = y;
	}

	public final int getWidth()
	{
		return this.width;
	}

	public final int getHeight()
	{
		return this.height;
	}

	/**
	 * Refreshes the soft keys through onEnter and returns the arrows to animation 0.
	 */
	public final void reset()
	{
		onEnter( true );

		this.scrollDir = 0;
		this.titleScrollTimer = 0;
		this.animPos = 0;
		upIcon.setAnimation( 0, -1, true );
		downIcon.setAnimation( 0, -1, true );
	}

	/**
	 * Per-frame step: advances the carousel, hint, scroll, marquee and sprite animations, and then
	 * returns the pending action once. A DIALOG_MENU returns its selected child's result instead
	 * of its own.
	 */
	public final int[] update( int delta )
	{
		lastDelta = delta;
		if ( this.layout == LEVEL_SELECT )
		{
			// The selected slot's sprite plays only while no move is running and stops when
			// finished.
			if ( !selectedSlotSprites[dotverSlots[slotIndex]].isFinished() && !this.slotMoving )
			{
				selectedSlotSprites[dotverSlots[slotIndex]].update( delta );
			}

			slotSprites[4].update( delta );

			// While bit 1 is held, each idle update steps to the lower slot and turns the angles
			// by one step. At slot 0 the move is 0, so nothing animates, but the soft keys are
			// still refreshed.
			if ( ( this.heldKeys & 1 ) != 0 )
			{
				if ( !this.slotMoving )
				{
					slotSprites[5].setFrame( 1 );
					--slotIndex;
					int move = 0;
					if ( slotIndex < 0 )
					{
						slotIndex = 0;
					}
					else
					{
						move = this.slotAngleStep;
					}

					startMove( move, true );
				}
			}
			else if ( ( this.heldKeys & 2 ) != 0 )
			{
				// The higher slot is reachable only when it is filled; see canAdvance.
				if ( !this.slotMoving && canAdvance() )
				{
					slotSprites[6].setFrame( 1 );
					++slotIndex;
					int move = 0;
					if ( slotIndex >= 24 )
					{
						slotIndex = 23;
					}
					else
					{
						move = -this.slotAngleStep;
					}

					startMove( move, true );
				}
			}

			if ( this.slotMoving )
			{
				// Fixed-point progress at 12.5 units per millisecond. With delta 40 each update
				// adds 500, so reaching 4096 takes 9 updates, about 330 ms.
				this.moveProgress += delta * 12800 >> 10;

				if ( this.moveProgress >= 4096 )
				{
					this.slotMoving = false;
				}
			}
		}

		if ( this.layout == HINT_DIALOG )
		{
			// The hint line scrolls 1 pixel each time more than 40 ms have built up.
			if ( this.hintScrolling )
			{
				this.hintScrollTimer += delta;

				if ( this.hintScrollTimer > 40 )
				{
					this.hintScroll += this.hintScrollDir;
					this.hintScrollTimer = 0;
				}
			}

			this.hintDelay -= delta;
			if ( this.hintDelay < 0 )
			{
				this.hintDelay = 0;
			}

			this.hintTransition = Math.min( this.hintTransition + delta, 300 );
		}

		this.animPos += delta;
		// Masking keeps the animation clock non-negative for the modulo in isHidden.
		this.animPos &= 0xFFFFFFF;

		if ( this.scrollDir != 0 && this.contentHeight > this.viewHeight )
		{
			this.scrollRemainder += delta;
			int step = this.scrollRemainder * ( this.bodyLabelHeight + 1 ) / 300;
			this.scrollRemainder -= step * 300 / ( this.bodyLabelHeight + 1 );

			if ( this.scrollDir == 2 )
			{
				this.scrollY -= step;
			}
			else if ( this.scrollDir == 1 )
			{
				this.scrollY += step;
			}
			// A press sets scrollLock to 0 and the first update sets it to 1, so a later release
			// stops scrolling. If the release comes before any update, it sets 2 and this update
			// stops after one step, so a short tap still scrolls once.
			if ( this.scrollLock == 2 )
			{
				this.scrollDir = 0;
			}
			else
			{
				this.scrollLock = 1;
			}
			// Keeps scrollY within 0 and contentHeight - viewHeight.
			this.scrollY = Math.max( this.scrollY, 0 );
			this.scrollY = Math.min( this.scrollY, this.contentHeight - this.viewHeight );
		}

		if ( this.hasTitle )
		{
			if ( this.titleSprite != null )
			{
				this.titleSprite.update( delta );
			}

			String[] titleLines = null;
			if ( this.titleLines != null )
			{
				titleLines = this.titleLines;
			}

			// The title marquee compares the first line's width with the title box less its
			// 6-pixel padding.
			if ( titleLines != null )
			{
				this.marqueeTimer = this.titleScrollTimer;
				this.marqueeOffset = this.titleScroll;
				this.marqueeDir = this.titleScrollDir;
				this.updateMarquee( delta, this.titleLabel.stringWidth( titleLines[0] ), this.titleTextWidth - 6 );
				this.titleScroll = this.marqueeOffset;
				this.titleScrollDir = this.marqueeDir;
				this.titleScrollTimer = this.marqueeTimer;
			}
		}

		for ( int index = 0; index < this.itemCount; ++index )
		{
			if ( this.iconSprites[index] != null )
			{
				this.iconSprites[index].update( delta );
			}

			if ( this.valueSprites != null && this.valueSprites[index] != null )
			{
				this.valueSprites[index].update( delta );
			}

			// Only the selected item's first line scrolls as a marquee; its timer is kept across
			// frames.
			if ( index == this.selectedItemIndex && this.items[index] != null )
			{
				this.marqueeTimer = this.itemScrollTimer;
				String[] items;
				if ( ( items = this.items[index] ) != null )
				{
					this.marqueeOffset = this.itemScroll;
					this.marqueeDir = this.itemScrollDir;
					this.updateMarquee( delta, this.getLabelFor( index ).stringWidth( items[0] ), this.textWidths[index] - 6 );
					this.itemScroll = this.marqueeOffset;
					this.itemScrollDir = this.marqueeDir;
				}
				this.itemScrollTimer = this.marqueeTimer;
			}
		}

		if ( !nested )
		{
			upIcon.update( delta );
			downIcon.update( delta );
		}

		// MULTI_LINE arrows show animation 2 while scrolling in their direction and 0 otherwise.
		if ( this.layout == MULTI_LINE )
		{
			int newState = this.scrollDir == 2 ? 2 : 0;
			if ( newState != upIcon.getAnimation() )
			{
				upIcon.setAnimation( newState, -1, true );
			}

			newState = this.scrollDir == 1 ? 2 : 0;
			if ( newState != downIcon.getAnimation() )
			{
				downIcon.setAnimation( newState, -1, true );
			}
		}
		else
		{
			// Elsewhere the one-shot press animation 1 returns to 0 once it finishes.
			if ( upIcon.isFinished() )
			{
				upIcon.setAnimation( 0, -1, true );
			}

			if ( downIcon.isFinished() )
			{
				downIcon.setAnimation( 0, -1, true );
			}
		}

		if ( this.layout == DIALOG_MENU && this.hasSubmenus && leftIcon != null )
		{
			if ( !nested )
			{
				leftIcon.update( delta );
				rightIcon.update( delta );
			}

			if ( leftIcon.isFinished() )
			{
				leftIcon.setAnimation( 0, -1, true );
			}

			if ( rightIcon.isFinished() )
			{
				rightIcon.setAnimation( 0, -1, true );
			}
		}

		// The child's update runs with nested set, so the shared sprites above advance only once
		// per frame.
		if ( this.layout == DIALOG_MENU && this.selectedItemIndex != -1 )
		{
			MenuItem sub = this.menuItems[this.selectedItemIndex];
			nested = true;

			int[] newResult = sub.update( delta );

			nested = false;

			return newResult;
		}

		// The action is handed out once; the next key press can set a new one.
		if ( this.hasAction )
		{
			this.hasAction = false;
			return this.action;
		}

		return null;
	}

	/**
	 * Paints the frame, title and layout-specific content at x,y, then the scroll arrows. It
	 * restores the caller's clip and records x,y for handlePointer.
	 */
	public final void paint( Graphics g, int x, int y )
	{
		if ( this.indented )
		{
			x += 4;
			y += 4;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int titleBarX = 0;
		int titleBarY = 0;
		int titleBarW = 0;
		int titleBarH = 0;

		int elementX = x;
		int elementY = y;
		int elementWidth = this.width;
		int elementHeight = this.height;

		// A compact title bar sits at titleX, titleY across the full screen width instead of at
		// the menu origin.
		if ( this.hasTitle )
		{
			if ( this.compact )
			{
				titleBarX = this.titleX;
				titleBarY = this.titleY;
				titleBarW = this.screenW;
			}
			else
			{
				titleBarX = x;
				titleBarY = y;
				titleBarW = this.width;
			}

			titleBarH = this.titleHeight;
		}

		// The gradient title bar takes its height out of the background area below it.
		if ( this.hasTitle && this.fullFrame )
		{
			g.setClip( titleBarX, titleBarY, titleBarW, titleBarH );
			fillGradient( g, titleBarX, titleBarY, titleBarW, titleBarH, this.titleTopColor, this.titleBottomColor, 2 );

			elementY += titleBarH;
			elementHeight -= titleBarH;
		}

		if ( this.fullColor )
		{
			g.setClip( elementX, elementY, elementWidth, elementHeight );
			fillGradient( g, elementX, elementY, elementWidth, elementHeight, this.backColor, this.blendedColor, 2 );
		}

		// The background area is widened back over the 4-pixel frame. The frame is drawn as four
		// 1-pixel rings: three in 0xFF and the ring at offset 2 in the background color.
		if ( this.indented )
		{
			if ( !this.compact && this.fullFrame )
			{
				elementY -= titleBarH;
				elementHeight += titleBarH;
			}

			elementX -= 4;
			elementY -= 4;
			elementWidth += 8;
			elementHeight += 8;

			int borderClipX = g.getClipX();
			int borderClipY = g.getClipY();
			int borderClipW = g.getClipWidth();
			int borderClipH = g.getClipHeight();
			g.setClip( elementX, elementY, elementWidth, elementHeight );
			g.setColor( 0xFF );
			g.drawRect( elementX, elementY, elementWidth - 1, elementHeight - 1 );
			g.drawRect( elementX + 1, elementY + 1, elementWidth - 3, elementHeight - 3 );
			g.drawRect( elementX + 3, elementY + 3, elementWidth - 7, elementHeight - 7 );
			g.setColor( this.backColor );
			g.drawRect( elementX + 2, elementY + 2, elementWidth - 5, elementHeight - 5 );
			g.setClip( borderClipX, borderClipY, borderClipW, borderClipH );
		}

		int contentTop = y;
		if ( this.hasTitle )
		{
			int titleStartX = titleBarX + this.titleLeft;

			// When GameView.lastKey is 0 the title is drawn 10 pixels lower.
			if ( GameView.lastKey == 0 )
			{
				g.setClip( titleStartX, titleBarY + 10, titleBarW, this.titleHeight );
				drawTitle( g, titleStartX, titleBarY + 10, titleBarH );
			}
			else
			{
				g.setClip( titleStartX, titleBarY, titleBarW, this.titleHeight );
				drawTitle( g, titleStartX, titleBarY, titleBarH );
			}

			contentTop += this.titleHeight;
		}

		g.setClip( x, contentTop, this.width, this.height - this.titleHeight );
		// With ALIGN_MIDDLE, content shorter than the view is shifted down by half the gap.
		if ( ( this.alignment & ALIGN_MIDDLE ) != 0
				&& this.contentHeight < this.viewHeight
				&& this.layout != DIALOG_MENU )
		{
			y += this.viewHeight - this.contentHeight >> 1;
		}

		// The carousel draws over the whole screen: star row, slot label with the 1-based slot
		// number, side arrows, then every slot placed relative to the current one.
		if ( this.layout == LEVEL_SELECT )
		{
			int screenWidth = Screen.getWidth();
			int screenHeight = Screen.getHeight();
			g.setClip( 0, 0, screenWidth, screenHeight );

			if ( starSprite != null )
			{
				int starWidth = starSprite.getWidth();
				// Centers a row of five stars below the label and title.
				drawStars( g, ( starSprite.getWidth() >> 1 ) + ( screenWidth - starWidth * 5 >> 1 ), starSprite.getHeight() + 2 + this.titleHeight + 4 + 5 + 5 + this.itemLabel.getHeight(), starWidth, slotIndex );
			}
			this.itemLabel.drawString( g, new StringBuffer().append( dotverMothership ).append( " " ).append( Integer.toString( slotIndex + 1 ) ).toString(), screenWidth >> 1, 5, 17 );

			leftArrowX = screenWidth / 10;
			rightArrowX = screenWidth - leftArrowX;
			sideArrowY = starSprite.getHeight() + 2;
			// At either end the corresponding arrow shows frame 2.
			if ( slotIndex == 23 )
			{
				slotSprites[6].setFrame( 2 );
			}

			if ( slotIndex == 0 )
			{
				slotSprites[5].setFrame( 2 );
			}
			if ( slotIndex > 0 )
			{
				slotSprites[5].draw( leftArrowX, sideArrowY );
			}
			if ( canAdvance() )
			{
				slotSprites[6].draw( rightArrowX, sideArrowY );
			}

			// Slot positions are relative to the current slot: x is (slot - current) * slotSpacing
			// and y is the difference of their wave offsets, so the current slot sits at the
			// center.
			int currentWave = this.waveOffset( slotAngles[slotIndex] );
			int currentX = slotIndex * this.slotSpacing;

			slotSprites[4].draw( g, this.slotCenterX, this.slotCenterY );

			for ( int slot = 0; slot < 24; ++slot )
			{
				// The current slot is drawn with the others only while moving; when idle,
				// selectedSlotSprites draws it at the center.
				if ( slotIndex != slot || this.slotMoving )
				{
					int slotX = slot * this.slotSpacing;
					int wave = this.waveOffset( slotAngles[slot] );
					int dstX = this.slotCenterX + ( slotX - currentX );
					int dstY = this.slotCenterY + ( wave - currentWave );

					if ( this.slotMoving )
					{
						// Rebuilds each slot's position from before startMove shifted the angles
						// by one step, and moves from it toward the new position by moveProgress.
						int startX = ( slot - this.moveDir ) * this.slotSpacing;
						int startWave = this.waveOffset( slotAngles[slot] - this.moveDir * this.slotAngleStep );
						int fromX = this.slotCenterX + ( startX - currentX );
						int fromY = this.slotCenterY + ( startWave - currentWave );

						dstX = MathUtil.lerp( fromX, dstX, this.moveProgress );
						dstY = MathUtil.lerp( fromY, dstY, this.moveProgress );
					}

					MathUtil.inRect( dstX, dstY, screenWidth, screenHeight );
					slotSprites[dotverSlots[slot]].draw( g, dstX, dstY );
				}
			}

			if ( !this.slotMoving )
			{
				selectedSlotSprites[dotverSlots[slotIndex]].draw( this.slotCenterX, this.slotCenterY );
			}
		}

		if ( this.layout == HINT_DIALOG )
		{
			drawDialog( g );
		}
		else if ( this.layout == MAIN )
		{
			// MAIN draws only rows that fit completely inside the view; partly visible rows are
			// skipped.
			for ( int index = 0; index < this.itemCount; ++index )
			{
				int itemX = x + contentOffsetX + this.itemLayout[( index << 2 ) + ITEM_X];
				int itemY = this.itemLayout[( index << 2 ) + ITEM_Y] - this.scrollY;

				int itemW = this.itemLayout[( index << 2 ) + ITEM_WIDTH];
				int itemH = this.itemLayout[( index << 2 ) + ITEM_HEIGHT];

				if ( itemY >= 0 && itemY + itemH <= this.viewHeight )
				{
					int drawY = itemY + ( y + this.contentY );
					g.setClip( x + contentOffsetX, y + this.contentY, this.contentWidth, this.viewHeight );
					drawItem( g, index, itemX, drawY, itemW, itemH );
				}
			}
		}
		else if ( this.layout == MULTI_LINE )
		{
			// MULTI_LINE draws every item that overlaps the view and lets the clip crop partial
			// lines.
			for ( int index = 0; index < this.itemCount; ++index )
			{
				int itemX = contentOffsetX + this.itemLayout[( index << 2 ) + ITEM_X];
				int itemY = this.contentY + this.itemLayout[( index << 2 ) + ITEM_Y] - this.scrollY;

				int itemW = this.itemLayout[( index << 2 ) + ITEM_WIDTH];
				int itemH = this.itemLayout[( index << 2 ) + ITEM_HEIGHT];

				if ( itemY + itemH >= this.contentY && itemY < this.contentY + this.viewHeight )
				{
					g.setClip( x + contentOffsetX, y + this.contentY, this.contentWidth, this.viewHeight );
					drawItem( g, index, x + itemX, y + itemY, itemW, itemH );
				}
			}
		}
		else if ( this.layout == DIALOG_MENU )
		{
			// Only the selected child is painted, at this menu's content origin.
			if ( this.selectedItemIndex != -1 )
			{
				MenuItem sub = this.menuItems[this.selectedItemIndex];

				g.setClip( x + contentOffsetX, y + this.contentY, this.contentWidth, this.viewHeight );

				sub.paint( g, x + contentOffsetX, y + this.contentY );
			}

			// Side arrows are centered vertically beside the content, each inside its reserved
			// margin.
			if ( this.hasSubmenus )
			{
				g.setClip( x + contentOffsetX - leftWidth, y + this.contentY, this.contentWidth + leftWidth + rightWidth, this.viewHeight );

				int leftCenterX = x + contentOffsetX - leftWidth + ( leftWidth >> 1 );
				int rightCenterX = x + contentOffsetX + this.contentWidth + rightWidth - leftWidth + ( leftWidth >> 1 );
				int arrowCenterY = y + this.contentY + ( this.viewHeight >> 1 );

				int leftX = leftCenterX - ( leftIcon.getWidth() >> 1 );
				int leftY = arrowCenterY - ( leftIcon.getHeight() >> 1 );
				leftIcon.draw( g, leftX + leftIcon.getOffsetX(), leftY + leftIcon.getOffsetY() );

				int rightX = rightCenterX - ( rightIcon.getWidth() >> 1 );
				int rightY = arrowCenterY - ( rightIcon.getHeight() >> 1 );
				rightIcon.draw( g, rightX + rightIcon.getOffsetX(), rightY + rightIcon.getOffsetY() );
			}
		}

		if ( this.layout == HINT_DIALOG )
		{
			drawDialog( g );
		}

		// An arrow shows while content lies beyond that edge, or while its press animation 1
		// plays.
		boolean needUpIcon = this.scrollY > 0;
		boolean needDownIcon = this.scrollY + this.viewHeight < this.contentHeight;

		if ( needUpIcon || upIcon.getAnimation() == 1 )
		{
			int arrowX = x + this.iconX - ( upIcon.getWidth() >> 1 );
			int arrowY = y + this.upIconY - ( upIcon.getHeight() >> 1 );

			g.setClip( clipX, clipY, clipW, clipH );

			upIcon.draw( g, arrowX + upIcon.getOffsetX(), arrowY + upIcon.getOffsetY() );
		}

		if ( needDownIcon || downIcon.getAnimation() == 1 )
		{
			int arrowX = x + this.iconX - ( downIcon.getWidth() >> 1 );
			int arrowY = y + this.downIconY - ( downIcon.getHeight() >> 1 );

			g.setClip( clipX, clipY, clipW, clipH );

			downIcon.draw( g, arrowX + downIcon.getOffsetX(), arrowY + downIcon.getOffsetY() );
		}

		g.setClip( clipX, clipY, clipW, clipH );

		// handlePointer converts screen coordinates with this origin.
		this.x = x;
		this.y = y;
	}

	/**
	 * Paints at the origin stored by layoutAt.
	 */
	public final void paint( Graphics g )
	{
		this.paint( g, this.centerX, this.centerY );
	}

	// keyEvent: 0 pressed, 1 released, 3 soft key
	public final void handleKey( int key, int keyEvent )
	{
		// A DIALOG_MENU with several children switches child on mapped 52 and 54 presses, then
		// forwards every key to the selected child and handles none itself.
		if ( this.layout == DIALOG_MENU )
		{
			if ( this.hasSubmenus && keyEvent == 0 )
			{
				int mapped = Screen.mapKey( key );
				if ( mapped == 52 )
				{
					int prev;
					if ( ( prev = this.prevSelectable( this.selectedItemIndex ) ) != -1 )
					{
						this.setSelected( prev );
						onEnter( true );
					}
					leftIcon.setAnimation( 1, 1, true );
				}
				else if ( mapped == 54 )
				{
					int next;
					if ( ( next = this.nextSelectable( this.selectedItemIndex ) ) != -1 )
					{
						this.setSelected( next );
						onEnter( true );
					}
					rightIcon.setAnimation( 1, 1, true );
				}
			}

			if ( this.selectedItemIndex != -1 )
			{
				MenuItem sub = this.menuItems[this.selectedItemIndex];
				sub.handleKey( key, keyEvent );
				return;
			}
		}

		int result = -1;

		// Input is ignored while an action is still waiting to be collected by update.
		if ( !this.hasAction )
		{
			switch ( keyEvent )
			{
				case 0:
				{
					int mapped = Screen.mapKey( key );
					// On a MAIN value item, 52 and 54 step the value and wrap with (v + n) % n:
					// with 3 values, stepping down from 0 gives 2. Result 1 is reported only if
					// the value changed.
					if ( this.layout == MAIN
							&& this.selectedItemIndex != -1
							&& this.itemTypes[this.selectedItemIndex] == 5
							&& this.states[this.selectedItemIndex] != 1 )
					{
						int lastValue = this.selectedValues[this.selectedItemIndex];

						if ( mapped == 52 )
						{
							--this.selectedValues[this.selectedItemIndex];
						}
						else if ( mapped == 54 )
						{
							++this.selectedValues[this.selectedItemIndex];
						}

						this.selectedValues[this.selectedItemIndex] = ( this.selectedValues[this.selectedItemIndex] + this.valueItemCount[this.selectedItemIndex] ) % this.valueItemCount[this.selectedItemIndex];
						if ( this.selectedValues[this.selectedItemIndex] != lastValue )
						{
							result = 1;
						}
					}

					// In the carousel, 52 and 54 only set the held bits that update acts on.
					// Mapped 53 confirms a filled slot, except that a nonzero game mode cancels
					// ids 2 and 3.
					if ( this.layout == LEVEL_SELECT )
					{
						if ( mapped == 52 )
						{
							this.heldKeys |= 1;
							break;
						}
						if ( mapped == 54 )
						{
							this.heldKeys |= 2;
							break;
						}
						if ( mapped == 53 && dotverSlots[slotIndex] != 0 )
						{
							result = 1;
							if ( LevelScreen.getGameMode() != 0 && ( dotverSlots[slotIndex] == 2 || dotverSlots[slotIndex] == 3 ) )
							{
								result = -1;
							}
						}
						break;
					}

					// Outside MAIN and HINT_DIALOG, 53 reports result 0 with keyCodes[0] as the
					// key. Inside them it activates a type-0 item, or advances a value item and
					// activates it.
					if ( mapped == 53 )
					{
						if ( this.layout != MAIN && this.layout != HINT_DIALOG )
						{
							result = 0;
							key = this.keyCodes[0];
							break;
						}
						if ( this.selectedItemIndex != -1 && this.states[this.selectedItemIndex] != 1 )
						{
							if ( this.itemTypes[this.selectedItemIndex] == 0 )
							{
								result = 1;
								break;
							}
							if ( this.itemTypes[this.selectedItemIndex] == 5 )
							{
								this.selectedValues[this.selectedItemIndex] = ( this.selectedValues[this.selectedItemIndex] + 1 ) % this.valueItemCount[this.selectedItemIndex];
								result = 1;
							}
						}
						break;
					}

					// The previous-item key is 50, or 52 in HINT_DIALOG, where it also restarts
					// the arc swing backwards. MULTI_LINE starts scrolling up; MAIN and
					// HINT_DIALOG move the selection.
					if ( ( mapped == 50 && this.layout != HINT_DIALOG )
							|| ( this.layout == HINT_DIALOG && mapped == 52 ) )
					{
						if ( this.layout == HINT_DIALOG )
						{
							this.hintForward = false;
							this.hintTransition = 0;
						}

						if ( this.layout != MAIN && this.layout != HINT_DIALOG )
						{
							if ( this.layout == MULTI_LINE )
							{
								this.scrollDir = 2;
								this.scrollLock = 0;
							}
						}
						else
						{
							int prev;
							if ( ( prev = this.prevSelectable( this.selectedItemIndex ) ) != -1 )
							{
								this.setSelected( prev );

								if ( this.scrollY > 0 )
								{
									upIcon.setAnimation( 1, 1, true );
								}

								onEnter( true );
							}
						}

						resetHintScroll();
						break;
					}

					// Mirror of the branch above for 56 (54 in HINT_DIALOG), swinging forward,
					// scrolling down or selecting the next item.
					if ( ( mapped == 56 && this.layout != HINT_DIALOG )
							|| ( this.layout == HINT_DIALOG && mapped == 54 ) )
					{
						if ( this.layout == HINT_DIALOG )
						{
							this.hintForward = true;
							this.hintTransition = 0;
						}

						if ( this.layout != MAIN && this.layout != HINT_DIALOG )
						{
							if ( this.layout == MULTI_LINE )
							{
								this.scrollDir = 1;
								this.scrollLock = 0;
							}
						}
						else
						{
							int next;
							if ( ( next = this.nextSelectable( this.selectedItemIndex ) ) != -1 )
							{
								this.setSelected( next );
								if ( this.scrollY + this.viewHeight < this.contentHeight )
								{
									downIcon.setAnimation( 1, 1, true );
								}

								onEnter( true );
							}
						}

						resetHintScroll();
					}
					break;
				}

				// A release resets the carousel arrow frames, completes the scroll handshake
				// described in update, and clears the held carousel bits.
				case 1:
				{
					if ( slotSprites != null )
					{
						slotSprites[5].setFrame( 0 );
						slotSprites[6].setFrame( 0 );
					}

					if ( this.scrollLock == 1 )
					{
						this.scrollDir = 0;
					}
					else
					{
						this.scrollLock = 2;
					}

					if ( this.layout == LEVEL_SELECT )
					{
						int mapped = Screen.mapKey( key );

						if ( mapped == 52 )
						{
							this.heldKeys &= ~1;
							break;
						}
						if ( mapped == 54 )
						{
							this.heldKeys &= ~2;
						}
					}
					break;
				}

				case 3:
				{
					if ( this.layout == LEVEL_SELECT )
					{
						if ( key == this.keyCodes[1] )
						{
							result = 0;
							break;
						}
						if ( key == this.keyCodes[0] && dotverSlots[slotIndex] != 0 )
						{
							result = 1;
							if ( LevelScreen.getGameMode() != 0 && ( dotverSlots[slotIndex] == 2 || dotverSlots[slotIndex] == 3 ) )
							{
								result = -1;
							}
						}
						break;
					}

					// Outside MAIN, HINT_DIALOG and the carousel, any soft key reports result 0.
					if ( this.layout != MAIN && this.layout != HINT_DIALOG )
					{
						result = 0;
						break;
					}

					// keyCodes[1] gives 0, but the activation test below can still replace it with
					// 1 when both codes are equal.
					if ( key == this.keyCodes[1] )
					{
						result = 0;
					}

					if ( this.selectedItemIndex != -1
							&& this.states[this.selectedItemIndex] != 1
							&& key == this.keyCodes[0] )
					{
						if ( this.itemTypes[this.selectedItemIndex] == 5 )
						{
							this.selectedValues[this.selectedItemIndex] = ( this.selectedValues[this.selectedItemIndex] + 1 ) % this.valueItemCount[this.selectedItemIndex];
						}

						result = 1;
					}
					break;
				}

				default:
					break;
			}
		}

		// Result 1 reports the selected item's value; result 0 reports the key code.
		if ( result != -1 )
		{
			this.hasAction = true;
			this.action[0] = result;

			if ( result == 1 )
			{
				this.action[1] = this.values[this.selectedItemIndex];
				return;
			}

			this.action[1] = key;
		}
	}

	// pointerEvent: 0 pressed, 1 released
	public final void handlePointer( int px, int py, int pointerEvent )
	{
		// Coordinates become local to the origin of the last paint.
		int localX = px - this.x;
		int localY = py - this.y;

		if ( this.layout == DIALOG_MENU )
		{
			if ( this.hasSubmenus && pointerEvent == 0 )
			{
				// Tapping a side arrow switches child like the 52 and 54 keys do; the tap is then
				// also passed to the child.
				if ( this.selectedItemIndex != -1 )
				{
					int leftCenterX = contentOffsetX - leftWidth + ( leftWidth >> 1 );
					int rightCenterX = contentOffsetX + this.contentWidth + rightWidth - ( leftWidth >> 1 );
					int arrowCenterY = this.contentY + ( this.viewHeight >> 1 );

					int leftX = leftCenterX - ( leftIcon.getWidth() >> 1 );
					int arrowY = arrowCenterY - ( leftIcon.getHeight() >> 1 );

					int leftW = leftIcon.getWidth();
					int leftH = leftIcon.getHeight();

					int rightX = rightCenterX - ( rightIcon.getWidth() >> 1 );

					int rightW = rightIcon.getWidth();
					int rightH = rightIcon.getHeight();

					if ( localX >= leftX
							&& localX < leftX + leftW
							&& localY >= arrowY
							&& localY < arrowY + leftH )
					{
						int prev;
						if ( ( prev = this.prevSelectable( this.selectedItemIndex ) ) != -1 )
						{
							this.setSelected( prev );
							onEnter( true );
						}
						leftIcon.setAnimation( 1, 1, true );
					}
					else if ( localX >= rightX
							&& localX < rightX + rightW
							&& localY >= arrowY
							&& localY < arrowY + rightH )
					{
						int next;
						if ( ( next = this.nextSelectable( this.selectedItemIndex ) ) != -1 )
						{
							this.setSelected( next );
							onEnter( true );
						}
						rightIcon.setAnimation( 1, 1, true );
					}
				}
			}

			if ( this.selectedItemIndex != -1 )
			{
				MenuItem sub = this.menuItems[this.selectedItemIndex];
				// The child gets screen coordinates back, since it subtracts its own painted
				// origin.
				sub.handlePointer( localX + this.x, localY + this.y, pointerEvent );
				return;
			}
		}

		if ( pointerEvent == 0 )
		{
			// Arrow hit areas are enlarged: horizontally half of (size + 30) on each side, and
			// vertically a quarter above and a half below. A 10-pixel arrow accepts 20 pixels
			// either side, 10 above and 20 below.
			if ( this.contentHeight > this.viewHeight )
			{
				boolean needUpIcon = this.scrollY > 0;
				boolean needDownIcon = this.scrollY + this.viewHeight < this.contentHeight;

				if ( needUpIcon
						&& localX >= this.iconX - ( upIcon.getWidth() + 30 >> 1 ) && localX < this.iconX + ( upIcon.getWidth() + 30 >> 1 )
						&& localY >= this.upIconY - ( upIcon.getHeight() + 30 >> 2 ) && localY < this.upIconY + ( upIcon.getHeight() + 30 >> 1 ) )
				{
					// In MAIN an arrow tap moves the selection one item; in other layouts it
					// starts scrolling until the pointer is released.
					if ( this.layout == MAIN )
					{
						int prev;
						if ( ( prev = this.prevSelectable( this.selectedItemIndex ) ) != -1 )
						{
							this.setSelected( prev );
							upIcon.setAnimation( 1, 1, true );
							onSelectionChanged();
							return;
						}
					}
					else
					{
						this.scrollDir = 2;
					}

					return;
				}

				if ( needDownIcon
						&& localX >= this.iconX - ( downIcon.getWidth() + 30 >> 1 ) && localX < this.iconX + ( downIcon.getWidth() + 30 >> 1 )
						&& localY >= this.downIconY - ( downIcon.getHeight() + 30 >> 2 ) && localY < this.downIconY + ( downIcon.getHeight() + 30 >> 1 ) )
				{
					if ( this.layout == MAIN )
					{
						int next;
						if ( ( next = this.nextSelectable( this.selectedItemIndex ) ) != -1 )
						{
							this.setSelected( next );
							if ( needDownIcon )
							{
								downIcon.setAnimation( 1, 1, true );
							}

							onSelectionChanged();
							return;
						}
					}
					else
					{
						this.scrollDir = 1;
					}

					return;
				}
			}

			// A tap on a MAIN row selects it; a tap on the already selected row activates it,
			// advancing a value item first.
			if ( this.layout == MAIN )
			{
				int relX = localX - contentOffsetX;
				int relY = localY - this.contentY;

				if ( relX >= 0 && relX < this.contentWidth && relY >= 0 && relY < this.viewHeight )
				{
					int contentPos = relY + this.scrollY;

					for ( int index = 0; index < this.itemCount; ++index )
					{
						int itemY = this.itemLayout[( index << 2 ) + ITEM_Y];
						int itemH = this.itemLayout[( index << 2 ) + ITEM_HEIGHT];

						if ( contentPos >= itemY && contentPos < itemY + itemH )
						{
							if ( this.selectedItemIndex == index )
							{
								if ( this.states[this.selectedItemIndex] != 1 )
								{
									boolean activate = false;

									if ( this.itemTypes[index] == 0 )
									{
										activate = true;
									}
									else if ( this.itemTypes[index] == 5 )
									{
										this.selectedValues[index] = ( this.selectedValues[index] + 1 ) % this.valueItemCount[index];

										activate = true;
									}

									if ( activate )
									{
										this.hasAction = true;
										this.action[0] = 1;
										this.action[1] = this.values[index];
										return;
									}
								}
							}
							else
							{
								this.setSelected( index );
								onSelectionChanged();
							}

							return;
						}
					}
				}
			}
		}
		else if ( pointerEvent == 1 )
		{
			this.scrollDir = 0;
		}
	}

	/**
	 * Selects index, or the next selectable item when index is not selectable, then scrolls by
	 * whole rows to keep it near the middle of the view. With pitch 4, selected row 6, top row 0
	 * and 10 rows: max(0, 4) = 4, min(4, 5) = 4, and clamping to 0..6 gives scrollY = 4 rows.
	 */
	public final void setSelected( int index )
	{
		this.selectedItemIndex = this.nextSelectable( index - 1 );

		if ( this.selectedItemIndex == -1 )
		{
			return;
		}

		this.itemScrollTimer = 0;
		this.itemScroll = 0;
		this.itemScrollDir = 0;

		if ( this.contentHeight > this.viewHeight )
		{
			int topRow = this.scrollY / this.rowHeight;
			int totalRows = this.contentHeight / this.rowHeight;
			int selRow = this.itemLayout[( index << 2 ) + ITEM_Y] / this.rowHeight;

			this.scrollY = Math.min( Math.max( Math.min( Math.max( topRow, selRow - ( this.scrollPitch >> 1 ) ), selRow - ( this.scrollPitch - 1 >> 1 ) ), 0 ), totalRows - this.scrollPitch ) * this.rowHeight;
		}
		else
		{
			this.scrollY = 0;
		}

		this.itemScrollDir = 0;
		this.itemScroll = 0;
	}

	public final int getSelected()
	{
		return this.selectedItemIndex;
	}

	public final void setValue( int index, int defaultValue )
	{
		this.selectedValues[index] = defaultValue;
	}

	public final int getValue( int index )
	{
		return this.selectedValues[index];
	}

	/**
	 * Fills a vertical gradient in bands numSlices rows high, each colour channel interpolated by
	 * yy / (h - 1). With h = 5 and numSlices 2, bands start at rows 0, 2 and 4, and the last is
	 * one row high. Equal colours or h of 1 or less fill one solid rectangle.
	 */
	public static void fillGradient( Graphics g, int x, int y, int w, int h, int backColor, int blendedColor, int numSlices )
	{
		if ( backColor != blendedColor && h > 1 )
		{
			int startR = ( backColor >> 16 ) & 0xFF;
			int startG = ( backColor >> 8 ) & 0xFF;
			int startB = backColor & 0xFF;

			int deltaR = ( ( blendedColor >> 16 ) & 0xFF ) - startR;
			int deltaG = ( ( blendedColor >> 8 ) & 0xFF ) - startG;
			int deltaB = ( blendedColor & 0xFF ) - startB;

			for ( int yy = 0; yy < h; yy += numSlices )
			{
				if ( yy + numSlices > h )
				{
					numSlices = h - yy;
				}

				g.setColor( startR + yy * deltaR / ( h - 1 ), startG + yy * deltaG / ( h - 1 ), startB + yy * deltaB / ( h - 1 ) );
				g.fillRect( x, y + yy, w, numSlices );
			}
		}
		else
		{
			g.setColor( backColor );
			g.fillRect( x, y, w, h );
		}
	}

	/**
	 * Public wrapper that supplies the font through textLabel and wraps without indentation.
	 */
	public static String[] wrapText( String text, Label label, int width )
	{
		textLabel = label;
		return wrapLines( text, width, 0, 0 );
	}

	/**
	 * Uses the per-item override font when one is set, otherwise the shared item font.
	 */
	private Label getLabelFor( int index )
	{
		if ( this.itemLabels != null && this.itemLabels[index] != null )
		{
			return this.itemLabels[index];
		}
		return this.itemLabel;
	}

	public final void setItemLabel( int index, Label label )
	{
		if ( this.itemLabels == null )
		{
			this.itemLabels = new Label[this.itemCount];
		}
		this.itemLabels[index] = label;
	}

	// ping-pong scrolling of text that is wider than its box
	private void updateMarquee( int delta, int textWidth, int boxWidth )
	{
		// Text 120 wide in a box of 100 gives maxScroll 45, so the offset travels 1 pixel per 40
		// ms between -25 and 45. drawText shifts only by the clamped overflow, so each end is held
		// for 25 steps, about one second.
		int maxScroll;
		if ( ( maxScroll = textWidth - boxWidth ) <= 0 )
		{
			this.marqueeOffset = 0;
			return;
		}

		maxScroll += 25;

		this.marqueeTimer -= delta;

		while ( this.marqueeTimer < 0 )
		{
			if ( this.marqueeDir == 1 )
			{
				++this.marqueeOffset;
			}
			else
			{
				--this.marqueeOffset;
			}

			if ( this.marqueeOffset > maxScroll )
			{
				this.marqueeOffset = maxScroll;
				this.marqueeDir = 0;
			}
			else if ( this.marqueeOffset < -25 )
			{
				this.marqueeOffset = -25;
				this.marqueeDir = 1;
			}

			this.marqueeTimer += 40;
		}
	}

	private void drawTitle( Graphics g, int x, int y, int h )
	{
		// The title icon sits left of the text, which is drawn 2 pixels lower.
		int textWidth = this.titleTextWidth;
		int iconWidth = this.titleIconWidth;
		this.drawIcon( g, -2, x, y, iconWidth, h );
		this.drawText( g, -2, x + iconWidth, y + 2, textWidth, h );
	}

	private void drawItem( Graphics g, int index, int x, int y, int w, int h )
	{
		// In MULTI_LINE with text, the icon sits inside the indented first lines, so the text
		// starts at the item's left edge.
		int textWidth = this.textWidths[index];
		int iconWidth = this.iconWidths[index];
		if ( this.layout == MULTI_LINE && textWidth > 0 )
		{
			iconWidth = 0;
		}
		// Blinking items skip drawing during their hidden phases.
		if ( this.isHidden( index ) )
		{
			return;
		}
		this.drawIcon( g, index, x, y, this.iconWidths[index], h );
		this.drawText( g, index, x + iconWidth, y, textWidth, h );
		// A value item draws its current value image, sprite animation and string right-aligned in
		// the row.
		if ( this.itemTypes[index] == 5 )
		{
			int valueTextWidth = this.valueTextWidths[index];
			int valueIconWidth = this.valueIconWidths[index];
			int valueX = x + w - valueTextWidth - valueIconWidth;
			int value = this.selectedValues[index];
			Image image;
			if ( this.valueImages[index] != null && ( image = this.valueImages[index][value] ) != null )
			{
				g.drawImage( image, valueX + ( valueIconWidth >> 1 ), y + ( h >> 1 ), 3 );
			}
			if ( this.valueSprites[index] != null )
			{
				Sprite2 sprite = this.valueSprites[index];
				if ( value != sprite.getAnimation() )
				{
					sprite.setAnimation( value, -2, true );
				}
				sprite.draw( g, valueX + sprite.getOffsetX() + ( valueIconWidth - sprite.getWidth() >> 1 ), y + sprite.getOffsetY() + ( h - sprite.getHeight() >> 1 ) );
			}
			if ( this.valueStrings[index] != null )
			{
				Label label = this.getLabelFor( index );
				int labelHeight = label.getHeight();
				String s;
				if ( ( s = this.valueStrings[index][value] ) != null )
				{
					label.drawString( g, s, valueX + valueIconWidth + 3, y + ( h - labelHeight >> 1 ), 20 );
				}
			}
		}
	}

	// index -2 draws the title icon
	private void drawIcon( Graphics g, int index, int x, int y, int w, int h )
	{
		// The title icon is drawn with a full-screen clip, and the caller's clip is restored at
		// the end.
		boolean title = index == -2;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		if ( title )
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
			g.setClip( 0, 0, Screen.getWidth(), Screen.getHeight() );
		}
		int frame;
		// Item frame: 1 when selected and 0 when not, for state 0; 2 for any other state; and 3
		// for a value item whose current value is 0.
		if ( !title && this.layout != MULTI_LINE )
		{
			if ( this.states[index] == 0 )
			{
				frame = this.selectedItemIndex == index ? 1 : 0;
			}
			else
			{
				frame = 2;
			}
			if ( this.itemTypes[index] == 5 && this.selectedValues[index] == 0 )
			{
				frame = 3;
			}
		}
		else
		{
			frame = 0;
		}
		Image image = null;
		if ( title )
		{
			image = this.titleImage;
		}
		else if ( this.imageItems[index] != null )
		{
			image = this.imageItems[index][frame];
		}
		if ( image != null )
		{
			int imageX = x + ( w - image.getWidth() >> 1 );
			int imageY = y;
			// With more text lines than icon lines, the icon is centered over its own lines. Three
			// lines with bodyLabelHeight 11 span 35 pixels, so an image 30 high moves down 2; an
			// image taller than 35 uses 36. Otherwise the icon is centered in the row height.
			if ( !title && this.layout != MAIN )
			{
				if ( this.items[index] != null && this.items[index].length > this.itemIconLines[index] )
				{
					int lineSpan = this.itemIconLines[index] * ( this.bodyLabelHeight + 1 ) - 1;
					if ( image.getHeight() > lineSpan )
					{
						lineSpan++;
					}
					imageY += lineSpan - image.getHeight() >> 1;
				}
			}
			else
			{
				imageY += h - image.getHeight() >> 1;
			}
			g.drawImage( image, imageX, imageY, 20 );
		}
		Sprite2 sprite;
		if ( title )
		{
			sprite = this.titleSprite;
		}
		else
		{
			sprite = this.iconSprites[index];
		}
		if ( sprite != null )
		{
			if ( frame != sprite.getAnimation() )
			{
				sprite.setAnimation( frame, -2, true );
			}
			int iconLeft = x + ( w - sprite.getWidth() >> 1 );
			int iconTop = y;
			if ( !title && this.layout != MAIN )
			{
				if ( this.items[index] != null && this.items[index].length > this.itemIconLines[index] )
				{
					int lineSpan = this.itemIconLines[index] * ( this.bodyLabelHeight + 1 ) - 1;
					if ( sprite.getHeight() > lineSpan )
					{
						lineSpan++;
					}
					iconTop += lineSpan - sprite.getHeight() >> 1;
				}
			}
			else
			{
				iconTop += h - sprite.getHeight() >> 1;
			}
			// Sprites advance again by the last update delta while being drawn.
			sprite.update( lastDelta );
			sprite.draw( g, iconLeft + sprite.getOffsetX(), iconTop + sprite.getOffsetY() );
		}
		if ( title )
		{
			g.setClip( clipX, clipY, clipW, clipH );
		}
	}

	// index -2 draws the title text
	private void drawText( Graphics g, int index, int x, int y, int w, int h )
	{
		// MULTI_LINE draws only the lines crossing the clip. Elsewhere one line is centered
		// vertically, and text wider than the box is clipped and shifted by its marquee offset.
		String[] lines;
		if ( index == -2 )
		{
			lines = this.titleLines;
		}
		else
		{
			lines = this.items[index];
		}
		if ( lines != null )
		{
			x += 3;
			int lineHeight = this.bodyLabelHeight;
			Label label = this.bodyLabel;
			if ( index == -2 )
			{
				lineHeight = this.titleLabelHeight;
				label = this.titleLabel;
			}
			else if ( this.layout == MAIN )
			{
				label = this.getLabelFor( index );
				if ( this.layout == MAIN && index != this.selectedItemIndex )
				{
					label = this.unselectedItemLabel;
				}
				lineHeight = label.getHeight();
			}
			if ( index != -2 && this.layout == MULTI_LINE )
			{
				int lineStep = lineHeight + 1;
				int top = y;
				int clipY = g.getClipY();
				int clipHeight = g.getClipHeight();
				int first = 0;
				if ( top < clipY )
				{
					first = ( clipY - top ) / lineStep;
				}
				int rest;
				// Lines crossing the clip: top 0, clipY 30 and step 12 give first = 2; clip height
				// 50 leaves rest = 56, so 5 lines are drawn, up to the line count.
				int last = Math.min( first + ( ( rest = clipY + clipHeight - ( top + first * lineStep ) ) == 0 ? 0 : ( rest - 1 ) / lineStep + 1 ),
						this.items[index].length );
				int indent = 0;
				int indentLines = 0;
				if ( this.layout == MULTI_LINE )
				{
					indent = this.iconWidths[index];
					indentLines = this.itemIconLines[index];
				}
				for ( int i = first; i < last; ++i )
				{
					String s = this.items[index][i];
					int lineX = x;
					int lineY = top + lineStep * i;
					// Lines beside the icon are indented; the rest are centered under
					// ALIGN_CENTER.
					if ( i < indentLines )
					{
						lineX += indent;
					}
					else if ( ( this.alignment & ALIGN_CENTER ) != 0 )
					{
						lineX += ( w - label.stringWidth( s ) >> 1 ) - 3;
					}
					label.drawString( g, s, lineX, lineY, 20 );
				}
			}
			else
			{
				int textY = y + ( h - lineHeight >> 1 );
				int textWidth;
				boolean fits = ( textWidth = label.stringWidth( lines[0] ) ) <= w - 6;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				if ( !fits )
				{
					int clipRight = clipX + clipW;
					int clipBottom = clipY + clipH;
					int left = Math.max( clipX, x );
					int top = Math.max( clipY, y );
					g.setClip( left, top, Math.max( left, Math.min( clipRight, x + ( w - 6 ) ) ) - left,
							Math.max( top, Math.min( clipBottom, y + h ) ) - top );
					if ( index == -2 )
					{
						if ( this.titleScroll >= 0 )
						{
							// Only non-negative marquee offsets move the text, and never past the
							// overflow, which produces the pauses at both ends.
							x -= Math.min( textWidth - ( this.titleTextWidth - 6 ), this.titleScroll );
						}
					}
					else if ( index == this.selectedItemIndex && this.itemScroll >= 0 )
					{
						x -= Math.min( textWidth - ( this.textWidths[index] - 6 ), this.itemScroll );
					}
				}
				label.drawString( g, lines[0], x, textY, 20 );
				g.setClip( clipX, clipY, clipW, clipH );
			}
		}
	}

	private void onSelectionChanged()
	{
		// Rebuilds the soft-key commands: the activation key unless the selected item has state 1,
		// and the back key. A DIALOG_MENU resets its newly selected child instead.
		Screen.clearCommands();
		System.out.println( "Calling selctionchangd" );
		if ( this.layout == DIALOG_MENU )
		{
			if ( this.selectedItemIndex != -1 )
			{
				this.menuItems[this.selectedItemIndex].reset();
			}
		}
		else
		{
			int state = 0;
			if ( this.states != null && this.selectedItemIndex < this.states.length && this.selectedItemIndex != -1 )
			{
				state = this.states[this.selectedItemIndex];
			}

			if ( this.keyCodes[0] != -1 && state != 1 )
			{
				Screen.addCommand( this.keyCodes[0], 0 );
			}

			if ( this.keyCodes[1] != -1 )
			{
				Screen.addCommand( this.keyCodes[1], 0 );
			}

			if ( this.layout == MULTI_LINE )
			{
				this.scrollY = 0;
			}

			this.itemScrollTimer = 0;
		}

		if ( this.layout == DIALOG_MENU && this.hasSubmenus )
		{
			leftIcon.setAnimation( 0, -1, true );
			rightIcon.setAnimation( 0, -1, true );
		}
	}

	private int nextSelectable( int n )
	{
		// Searches forward from n + 1, wrapping, for at most itemCount steps, so n = -1 starts at
		// index 0. Returns -1 when there are no items or none is selectable within those steps.
		if ( this.itemCount == 0 )
		{
			return -1;
		}
		int remaining = this.itemCount;
		do
		{
			n = ( n + 1 ) % this.itemCount;
			if ( remaining-- <= 0 )
			{
				return -1;
			}
		}
		while ( !this.isSelectable( n ) );
		return n;
	}

	private int prevSelectable( int n )
	{
		// Searches backward, wrapping; -1 is treated as 0, so that search starts from the last
		// item.
		if ( this.itemCount == 0 )
		{
			return -1;
		}
		if ( n == -1 )
		{
			n = 0;
		}
		int remaining = this.itemCount;
		do
		{
			n = ( n + this.itemCount - 1 ) % this.itemCount;
			if ( remaining-- <= 0 )
			{
				return -1;
			}
		}
		while ( !this.isSelectable( n ) );
		return n;
	}

	private boolean isSelectable( int n )
	{
		// Only types 0 (action), 5 (value) and 7 (child menu) can be selected.
		if ( this.itemTypes[n] != 0 && this.itemTypes[n] != 5 && this.itemTypes[n] != 7 )
		{
			return false;
		}
		return true;
	}

	// splits text at spaces, '.' or '/' and at the two-character sequence backslash-n;
	// the first indentLines lines are shortened by indent
	private static String[] wrapLines( String s, int width, int indent, int indentLines )
	{
		// Builds each line greedily by character width. A line breaks after the last space (the
		// space is dropped), else after the last '.' or '/', else before the character that
		// overflowed. An empty string yields one empty line.
		char[] breakChars = { '.', '/' };
		Label label = textLabel;
		// Two pixels are kept free unless the label draws from an image under DCColors.useImages
		// or is not outlined.
		int maxWidth = width - ( DCColors.useImages && label.image != null || !label.outlined ? 0 : 2 );
		int start = 0;
		int end = 0;
		int length = s.length();
		Vector vector = new Vector();
		int lineCount = 0;
		if ( s.length() == 0 )
		{
			vector.addElement( s );
		}
		while ( end < length )
		{
			if ( ( end = s.indexOf( "\\n", start ) ) == -1 )
			{
				end = length;
			}
			boolean done = false;
			while ( !done )
			{
				int pos = start;
				int lineWidth = 0;
				int lastSpace = -1;
				int available = maxWidth;
				// The first indentLines lines are narrowed by the indent, matching the icon beside
				// them.
				if ( lineCount < indentLines )
				{
					available -= indent;
				}
				while ( lineWidth <= available && pos < end )
				{
					char ch = s.charAt( pos );
					int charWidth;
					if ( DCColors.useImages && textLabel.image != null )
					{
						int glyph = textLabel.indexOf( ch );
						charWidth = textLabel.advances[glyph] + textLabel.spacing;
					}
					else
					{
						charWidth = textLabel.systemFont.charWidth( ch );
					}
					lineWidth += charWidth;
					pos++;
					if ( ch == ' ' )
					{
						lastSpace = pos;
					}
				}
				if ( pos == end && lineWidth <= available )
				{
					done = true;
				}
				else if ( lastSpace != -1 )
				{
					pos = lastSpace - 1;
				}
				else
				{
					pos--;
					boolean found = false;
					for ( int k = pos; k > start && !found; k-- )
					{
						char ch = s.charAt( k );
						int b = breakChars.length;
						while ( --b >= 0 && !found )
						{
							if ( ch == breakChars[b] )
							{
								pos = k + 1;
								found = true;
							}
						}
					}
				}
				vector.addElement( s.substring( start, pos ) );
				lineCount++;
				// After a segment ends at a newline sequence, its two characters are skipped.
				if ( done && pos < length )
				{
					pos += 2;
				}
				else if ( lastSpace != -1 )
				{
					pos++;
				}
				start = pos;
			}
		}
		String[] result = new String[vector.size()];
		for ( int i = 0; i < result.length; ++i )
		{
			result[i] = ( String )vector.elementAt( i );
		}
		// Cleared so that every caller must set textLabel again before wrapping.
		textLabel = null;
		return result;
	}

	public final void dispose()
	{
		// Removes every item, which releases sprites and disposes child menus recursively, then
		// releases the title sprite.
		if ( this.itemTypes != null )
		{
			for ( int i = 0; i < this.itemCount; ++i )
			{
				this.removeItem( i );
			}
		}
		if ( this.titleSprite != null )
		{
			this.titleSprite.release();
		}
	}

	// pattern holds alternating visible/hidden durations
	public final void setBlinkPattern( int index, int[] pattern )
	{
		// Allocated on first use at one slot per item.
		if ( this.blinkPatterns == null )
		{
			this.blinkPatterns = new int[this.itemCount][];
		}
		this.blinkPatterns[index] = pattern;
	}

	private boolean isHidden( int index )
	{
		// Pattern {500, 250} gives a 750 ms cycle; animPos 600 falls in the second entry, which
		// has an odd index, so the item is hidden.
		if ( this.blinkPatterns == null )
		{
			return false;
		}
		int[] pattern;
		if ( ( pattern = this.blinkPatterns[index] ) == null )
		{
			return false;
		}
		int total = 0;
		for ( int i = 0; i < pattern.length; ++i )
		{
			total += pattern[i];
		}
		int phase = this.animPos % total;
		int sum = 0;
		for ( int j = 0; j < pattern.length; ++j )
		{
			sum += pattern[j];
			if ( phase < sum )
			{
				if ( ( j & 1 ) == 1 )
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Fills every empty slot from the template; slotIndex ends on the last slot filled. Needs
	 * loadSprites first for templateIds.
	 */
	public static void resetSlots()
	{
		for ( int i = 0; i < 24; ++i )
		{
			unlockSlot( i );
		}
	}

	/**
	 * Stores the slot sprites and keeps copy() results of the first four in selectedSlotSprites,
	 * which are used for the current slot. Builds templateIds from slotTemplate.
	 */
	public static void loadSprites( Sprite2[] sprites, Sprite2 star )
	{
		starSprite = star;
		slotSprites = sprites;
		selectedSlotSprites = new Sprite2[4];
		selectedSlotSprites[0] = slotSprites[0].copy();
		selectedSlotSprites[1] = slotSprites[1].copy();
		selectedSlotSprites[2] = slotSprites[2].copy();
		selectedSlotSprites[3] = slotSprites[3].copy();
		templateIds = new byte[8];
		for ( int i = 0; i < templateIds.length; ++i )
		{
			templateIds[i] = slotTemplate[i];
		}
		System.out.println( 24 );
		System.out.println( templateIds.length );
		templateCount = templateIds.length;
	}

	public static void unlockSlot( int index )
	{
		// Only an empty slot is filled, and filling it makes it the current slot.
		if ( index < 24 )
		{
			if ( dotverSlots[index] != 0 )
			{
				return;
			}
			dotverSlots[index] = templateIds[index % templateCount];
			slotIndex = index;
		}
	}

	public static void setUnlockedCount( int count )
	{
		unlockedCount = count;
	}

	public static int getCurrentSlot()
	{
		return slotIndex;
	}

	public static void setCurrentSlot( int level )
	{
		slotIndex = level;
	}

	/**
	 * On first use takes the slot spacing from selected sprite 0, 15 degrees per slot, an
	 * amplitude of a fifth of the screen height, and the label text. Then it counts filled slots,
	 * clamps slotIndex to the last filled index, and rotates the angles so the current slot sits
	 * at angle 0. Soft keys are refreshed only when firstTime is false.
	 */
	private void resetLevels( boolean firstTime )
	{
		if ( firstTime )
		{
			this.slotSpacing = selectedSlotSprites[0].getWidth();
			this.slotAngleStep = 15;
			this.waveAmplitude = 2 * Screen.getHeight() / 10;
			dotverMothership = Screen.getText( 164 );
		}
		unlockedCount = 0;
		for ( int i = 0; i < 24; ++i )
		{
			slotAngles[i] = i * this.slotAngleStep;
			if ( dotverSlots[i] != 0 )
			{
				++unlockedCount;
			}
		}
		slotIndex = slotIndex < unlockedCount - 1 ? slotIndex : unlockedCount - 1;
		this.startMove( -( slotIndex * this.slotAngleStep ), !firstTime );
	}

	public static void drawStars( Graphics g, int x, int y, int spacing, int slot )
	{
		// Stars show only for template id 1. Each of five stars takes 20 points for frame 0,
		// otherwise 10 for frame 1, else frame 2: a best of 55 gives frames 0, 0, 1, 2, 2.
		if ( templateIds[slot % templateCount] != 1 )
		{
			return;
		}
		int best = dotVerBest[slot];

		if ( starSprite != null )
		{
			for ( int i = 0; i < 5; ++i )
			{
				if ( best >= 20 )
				{
					best -= 20;
					starSprite.setFrame( 0 );
				}
				else if ( best >= 10 )
				{
					best -= 10;
					starSprite.setFrame( 1 );
				}
				else
				{
					starSprite.setFrame( 2 );
				}

				starSprite.draw( g, x + i * spacing, y );
			}
		}
	}

	// vertical wave offset for a slot angle in degrees
	private int waveOffset( int angle )
	{
		// Degrees map to 131072 per turn, so 90 degrees becomes 32768. The sine is scaled by
		// waveAmplitude and shifted right by 15.
		return Trig.sin( angle % 360 * 131072 / 360 ) * this.waveAmplitude >> 15;
	}

	private static boolean canAdvance()
	{
		// True only when the current slot is not the last and the next slot is filled.
		if ( slotIndex < 23 && dotverSlots[slotIndex + 1] == 0 )
		{
			return false;
		}
		if ( slotIndex == 23 )
		{
			return false;
		}
		return true;
	}

	private void startMove( int dx, boolean updateSoftKeys )
	{
		// Shifts every slot angle by dx and starts an animated move when dx is nonzero, restarting
		// the current slot's selected sprite. When asked, it rebuilds the soft keys: command 5
		// always, and command 0 only for a filled slot.
		this.slotMoving = dx != 0;
		this.moveProgress = 0;
		this.moveDir = dx >= 0 ? 1 : -1;

		for ( int j = 0; j < 24; ++j )
		{
			slotAngles[j] = slotAngles[j] + dx;
		}

		selectedSlotSprites[dotverSlots[slotIndex]].setTime( 0 );

		if ( updateSoftKeys )
		{
			Screen.clearCommands();
			Screen.addCommand( 5, 0 );

			if ( dotverSlots[slotIndex] != 0 )
			{
				Screen.addCommand( 0, 0 );
			}
		}

		unlockedCount = slotIndex;
	}

	public static boolean recordBest( int slot, int stars )
	{
		// Only template id 1 slots keep a best, and only a higher score replaces it; returns
		// whether it changed. Stored as a byte, so values above 127 wrap negative.
		if ( templateIds[slot % templateCount] != 1 )
		{
			return false;
		}

		if ( stars > dotVerBest[slot] )
		{
			dotVerBest[slot] = ( byte )stars;
			return true;
		}

		return false;
	}

	private void resetHintScroll()
	{
		// Enables horizontal scrolling when the selected first line is wider than the screen less
		// 6. It starts shifted right by half the overflow: screen 176 and text 200 give overflow
		// -30 and start 103.
		if ( this.selectedItemIndex > -1 && this.items != null && this.items.length > 0 )
		{
			int center = Screen.getWidth() >> 1;
			this.hintOverflow = Screen.getWidth() - this.titleLabel.stringWidth( this.items[this.selectedItemIndex][0] ) - 6;
			this.hintScrolling = this.hintOverflow < 0;
			this.hintStartX = this.hintScrolling ? center - ( this.hintOverflow >> 1 ) : center;
			this.hintScrollDir = -1;
			this.hintScroll = 0;
			this.hintScrollTimer = 0;
		}
	}

	public static void setBgSprite( Sprite2 sprite )
	{
		// When set, layoutInternal caps title text at this sprite's width.
		bgSprite = sprite;
	}

	private void onEnter( boolean changed )
	{
		// Refreshes soft keys as onSelectionChanged does; for the carousel it also rebuilds the
		// slot angles around the current slot.
		Screen.clearCommands();
		if ( this.layout == DIALOG_MENU )
		{
			if ( this.selectedItemIndex != -1 )
			{
				this.menuItems[this.selectedItemIndex].reset();
			}
		}
		else
		{
			int state = 0;
			if ( this.states != null && this.selectedItemIndex < this.states.length && this.selectedItemIndex != -1 )
			{
				state = this.states[this.selectedItemIndex];
			}
			if ( this.keyCodes[0] != -1 && state != 1 )
			{
				Screen.addCommand( this.keyCodes[0], 0 );
			}
			if ( this.keyCodes[1] != -1 )
			{
				Screen.addCommand( this.keyCodes[1], 0 );
			}
			if ( this.layout == MULTI_LINE )
			{
				this.scrollY = 0;
			}
			this.itemScrollTimer = 0;
		}
		if ( this.layout == DIALOG_MENU && this.hasSubmenus )
		{
			leftIcon.setAnimation( 0, -1, true );
			rightIcon.setAnimation( 0, -1, true );
		}
		if ( this.layout == LEVEL_SELECT )
		{
			this.resetLevels( false );
		}
	}

	// draws the selected text and the item icons on an arc
	private void drawDialog( Graphics g )
	{
		// Draws the selected item's first line at the top, bouncing it between 0 and overflow - 3
		// with an extra 80 ms hold when it overflows. Icons are then placed on an arc.
		if ( this.selectedItemIndex == -1 )
		{
			return;
		}

		int displayWidth = Screen.getWidth();
		int displayHeight = Screen.getHeight();

		int midX = displayWidth >> 1;
		int bottomY = displayHeight - 88;

		if ( this.items[this.selectedItemIndex] != null && this.hintDelay <= 0 )
		{
			if ( this.hintScrolling )
			{
				g.setClip( 3, 0, displayWidth - 6, displayHeight );

				itemFont.drawString( g, this.items[this.selectedItemIndex][0], this.hintStartX + this.hintScroll + 3, 0, 17 );

				if ( this.hintScrollDir < 0 && this.hintScroll < this.hintOverflow - 3 )
				{
					this.hintScrollDir = -this.hintScrollDir;
					this.hintScroll = this.hintOverflow - 3;
					this.hintScrollTimer -= 80;
				}
				else if ( this.hintScrollDir > 0 && this.hintScroll > 0 )
				{
					this.hintScrollDir = -this.hintScrollDir;
					this.hintScroll = 0;
					this.hintScrollTimer -= 80;
				}
			}
			else
			{
				g.setClip( 0, 0, displayWidth, displayHeight );
				itemFont.drawString( g, this.items[this.selectedItemIndex][0], displayWidth >> 1, 0, 17 );
			}
		}

		// Swing goes from -15 at transition 0 to 0 at 300. Forward starts at 60 degrees and
		// backward at 30, and both settle on 45.
		int swing = 15 * this.hintTransition / 300 - 15;
		int angle;
		if ( this.hintForward )
		{
			angle = 45 - swing;
		}
		else
		{
			angle = swing + 45;
		}

		// Steps back over up to three earlier items that have icons, counting positions before
		// index 0 too. The icons from there are drawn every 15 degrees up to 135, so with
		// contiguous icons the selected one lands at 90.
		int index = this.selectedItemIndex;
		int previousItemCount = 0;

		while ( previousItemCount < 3 )
		{
			if ( --index >= 0 )
			{
				if ( this.iconSprites[index] != null )
				{
					previousItemCount++;
				}
				continue;
			}
			previousItemCount++;
		}

		while ( angle <= 135 )
		{
			if ( this.iconSprites != null )
			{
				if ( index >= 0 && index < this.iconSprites.length )
				{
					if ( this.iconSprites[index] != null )
					{
						int frame;
						if ( this.states[index] == 0 )
						{
							frame = this.selectedItemIndex == index ? 1 : 0;
						}
						else
						{
							frame = 2;
						}

						if ( frame != this.iconSprites[index].getAnimation() )
						{
							this.iconSprites[index].setAnimation( frame, -2, true );
						}

						// Fixed angle uses 65536 per turn, so 90 degrees becomes 16384. Each icon
						// is drawn at midX - rx and bottomY - ry.
						int radius = ( displayWidth >> 2 ) * 15 / 4;
						int fixedAngle = ( angle << 16 ) / 360;
						int rx = Trig.cos( fixedAngle ) * radius >> 15;
						int ry = ( Trig.sin( fixedAngle ) * radius >> 15 ) - radius;

						if ( !this.isHidden( index ) )
						{
							this.iconSprites[index].draw( g, midX - rx, bottomY - ry );
						}
						angle += 15;
					}
				}
				else
				{
					// Positions outside the item range still advance the angle; items without an
					// icon are skipped without using a position.
					angle += 15;
				}
				index++;
			}
		}

		GameView.drawRankSprite( g, 0, 0 );
	}
}
