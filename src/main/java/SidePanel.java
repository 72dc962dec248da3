import javax.microedition.lcdui.Graphics;

public class SidePanel {

	private String title;
	
	/** menu type */
	public byte kind;
	
	/** wrapped menu text */
	public String[] lines;
	
	/** scrolling view used when the text has more lines than fit */
	public ChatLog scrollBar;
	
	/** left and right soft key labels */
	public String[] softKeyLabels = new String[2];
	
	public int highlight;
	
	/** soft key code currently pressed (-6 left, -7 right) */
	public int focusedKey = -999;
	
	public byte flag = 0;
	
	public byte level;
	
	public byte phase;
	
	public byte alignment;

	
	public String hint;
	
	public String footer;

	/** send prompt (kind 4, category 3): 1 sends a message, 2 opens url */
	public byte mode;

	/** kind 4 prompts: 2 update, 3 send or open link */
	public byte category;

	/** 1: the right soft key also exits the program */
	public byte cancelExits;

	public String url;

	public String extra;
	
	private int rowHeight;
	private int listTop;
	private int panelTop;
	private int firstRowY;
	public static short maxVisibleRows;
	
	/** bounds of the left soft key: x, y, width, height */
	public static int[] leftBounds;
	
	/** bounds of the right soft key: x, y, width, height */
	public static int[] rightBounds;
	
	
	/**
	 * Creates a menu panel at the bottom of the screen.
	 * @param kind menu type
	 * @param title panel title
	 * @param menus menu text
	 * @param cmdL left soft key label
	 * @param cmdR right soft key label
	 * @param highlight selected item
	 * @param focusedKey soft key code currently pressed
	 */
	public SidePanel(byte kind, String title,String menus, String cmdL,String cmdR,int highlight, int focusedKey){
		
		this.title = title;
		
		this.kind = kind;
		
		// The same 232 serves as the wrap width here and as the scroll view width below.
		listTop = 232;
		
		this.lines = AppUtils2.wrapString(menus, AppUtils2.menuFont, listTop);
		
		this.focusedKey = focusedKey;
		
		if (cmdL != null && cmdL.length() > 0)
		{
			this.softKeyLabels[0] = cmdL;
		}
		
		if (cmdR != null && cmdR.length() > 0)
		{
			this.softKeyLabels[1] = cmdR;
		}
		
		// Zero or below becomes -1, so paint's early return on 0 happens only if highlight is set
		// to 0 later.
		if(highlight > 0)
		{
			this.highlight = highlight;
		}
		else
		{
			this.highlight = -1;
		}
		
		this.rowHeight = GameScreen2.cjkCharWidth + 4;
		
		int bezel = 8;
		maxVisibleRows = (short)((312 - bezel) / (GameScreen2.cjkCharWidth + 4));
		// Rows that fit in the fixed 64-pixel box. Shorter text is centred in the box; longer text
		// grows the panel upward, up to maxVisibleRows.
		int boxRow =  (64 - bezel) / (rowHeight);
		if(this.lines.length <= boxRow){
			this.panelTop = AppUtils2.screenHeight - 64;
			if(this.lines.length <boxRow) {
				this.firstRowY = this.panelTop + 4 + (64 - this.lines.length * rowHeight) / 2;
			} else {
				this.firstRowY = this.panelTop + 4;
			}
		} else {
			// AppUtils2.screenHeight is the y where the panel ends, with the soft keys
			// drawn below it.
			this.panelTop = AppUtils2.screenHeight - (this.lines.length > maxVisibleRows ? maxVisibleRows : this.lines.length) * (rowHeight) - bezel;
			this.firstRowY = this.panelTop + 4;
		}
		
		// Longer text is drawn through the scroll view, which gets the unwrapped menus string.
		if (this.lines.length > maxVisibleRows)
		{
				this.scrollBar = new ChatLog();
				this.scrollBar.configure(new int[]{8, this.firstRowY, this.listTop, maxVisibleRows * (rowHeight)}, rowHeight, AppUtils2.menuFont, 0x3d5c86);
				this.scrollBar.setTitledText((String) null, menus);					
		}
		// The bounds are static, so each new panel replaces them for every instance; a missing
		// label nulls its side.
		leftBounds = new int[4];
		rightBounds = new int[4];
		leftBounds[0] = 2;
		leftBounds[1] = AppUtils2.screenHeight + 1;
		leftBounds[2] = GameScreen2.cjkCharWidth * 2;
		leftBounds[3] = GameScreen2.cjkCharWidth;
		rightBounds[0] = 238 - leftBounds[2];
		rightBounds[1] = leftBounds[1];
		rightBounds[2] = leftBounds[2];
		rightBounds[3] = leftBounds[3];
		if (cmdL == null || cmdL.length() ==0) leftBounds = null;
		if (cmdR == null || cmdR.length() ==0) rightBounds = null;
	}

	
	public void paint(Graphics g)
	{
		if (this.highlight == 0) return;
		
		
		g.setFont(AppUtils2.menuFont);
		g.setColor(0x104a7e);
		g.fillRect(2, AppUtils2.screenHeight - 4, 236, 4);
		
		g.setColor(0x03213b);
		g.drawRect(0, panelTop, 239, AppUtils2.screenHeight - panelTop -1);
		g.setColor(0x3e94df);
		g.drawRect(1, panelTop +1, 237, AppUtils2.screenHeight - panelTop -3);

		int ec = GameScreen2.overlayColors.length;
		for (int i=0; i< ec; i++)
		{
			g.setColor(GameScreen2.overlayColors[i]);
			g.fillRect(2, panelTop + 2 + 2* i,236, 2);
		}
		// Fills the rest of a panel taller than the 64-pixel box, using the last bar color.
		if (panelTop < AppUtils2.screenHeight - 64)
		{
			g.fillRect(2, panelTop + 2 + 2* ec,236, AppUtils2.screenHeight - 64 - panelTop -2);
		}
		if (this.softKeyLabels[0] != null && this.softKeyLabels[0].length() > 0)
		{						
			// The label is shown as pressed only when its key is held and kind is not 1.
			g.setColor(this.focusedKey == -6 && kind != 1 ? 0x85b8e5 : 0xffffff);
			g.drawString(this.softKeyLabels[0], 2, AppUtils2.screenHeight + ((320- AppUtils2.screenHeight) - GameScreen2.cjkCharWidth) / 2 + GameScreen2.textOffset[1], 0x14);
		}
		if (this.softKeyLabels[1] != null && this.softKeyLabels[1].length() > 0)
		{
			g.setColor(this.focusedKey == -7 && kind != 1 ? 0x85b8e5 : 0xffffff);
			g.drawString(this.softKeyLabels[1], 238, AppUtils2.screenHeight + ((320- AppUtils2.screenHeight) - GameScreen2.cjkCharWidth) / 2 + GameScreen2.textOffset[1], 0x18);
		}
		
		g.setColor(0xa0dffe);

		if (this.lines.length > maxVisibleRows)
		{
				
				// Draw text
				this.scrollBar.paint(g);				
		}
		else
		{
			for (int i = 0; i < lines.length; i += 1)
			{
				g.drawString(this.lines[i], 120 , firstRowY + i * (rowHeight), 17);
			}
		}

		
	}

}
