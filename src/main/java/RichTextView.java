/*
 * Lays out and paints a scrollable tree of page nodes taken from a WmlDeck, and moves a focus
 * among its interactive items. render with layout set runs layoutNode over the active root, which
 * gives nodes content-space Rects and lists focusable nodes in state.sentItems and folds in
 * state.receivedItems, both in document order; each render then paints the visible nodes shifted
 * by offset. Focus lives in state.mainRoot, its index state.sequence and the node's isLeaf flag,
 * which the navigation methods keep in step. scrollY is 0 at the top and goes negative moving
 * down; it and lineHeight are static and shared.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextView {
	/**
	 * Screen area used for content: the given area inset by 1 pixel on each side, with 4 more
	 * pixels taken from the right for the scrollbar when it is shown; render's background fill
	 * covers the 1-pixel rim.
	 */
	private Rect bounds=new Rect();
	private short viewHeight=0;
	private short viewWidth=0;
	/**
	 * Height of the laid-out root, set by layoutDocument and changed by plus or minus level2 in
	 * paintFold when a fold opens or closes; the scroll limits compare it with viewHeight.
	 */
	private int contentHeight=0;
	private boolean inlineLayout = true;
	/**
	 * Copy of session.connected taken before layout and written back afterwards, so layout leaves
	 * that flag as it found it.
	 */
	private boolean savedActive = false;
	/**
	 * Gates every focus highlight in the paint methods; render switches it on when it picks a
	 * default focus.
	 */
	private boolean highlightEnabled = false;
	/**
	 * Passed straight to Font.getFont, so it holds one of the MIDP size constants; 0 is
	 * Font.SIZE_MEDIUM.
	 */
	private int fontSize=0;
	private int textColor=0xff;
	private int focusColor=0x800000;
	private int foregroundColor=0;
	private int highlightBackground=0xff;
	private int highlightTextColor=0xffffff;
	/**
	 * Deck currently shown; render replaces it when called with layout set, and the navigation
	 * methods return false while it is null.
	 */
	public WmlDeck state=null;
    /**
     * Set together with previousContentHeight when the font size changes, so the next layout can
     * rescale scrollY to the new content height.
     */
    private boolean widthChanged=false;
    private int previousContentHeight=0;
	private int scrollRange;
	private short scrollX=0;
	/**
	 * Content y maps to screen y as y + scrollY + bounds.top. Static, so every instance shares one
	 * value.
	 */
	public static short scrollY=0; 
	private int pendingIndex=-1;
	private int lastIndex=-1;
	private static Font defaultFont=Font.getDefaultFont();
	/**
	 * Row height used for scroll steps: font height plus 4 pixels of padding, the same row height
	 * layout uses. Static and rewritten by setFontAndColor.
	 */
	public static short lineHeight=(short)(defaultFont.getHeight()+4); 
	/**
	 * Visible part of the content in content coordinates, rebuilt on each render; paintNode skips
	 * nodes lying wholly outside it.
	 */
	private Rect viewport=new Rect();
	/**
	 * Amount added to content coordinates to get screen coordinates while painting, rebuilt on
	 * each render.
	 */
	private Point offset=new Point();
	private int backgroundColor = 0xe0e8eb;
	private int scrollThumbColor = 0x4CB6F2;
	private int scrollTrackColor = 0xCCCCCC;
	private boolean showImages = true;
	private boolean scrollbarVisible =true;
	private Image loadingImage=null;
	private boolean showCaret = false;
	/**
	 * With pendingPosition and checkStates, a saved view to restore on the next layout: the focus
	 * index, the scroll position and one Integer per fold, nonzero meaning expanded. render
	 * consumes it and clears pendingPosition.
	 */
	public int targetIndex=-1;
	public Vector checkStates=null;
	public Point pendingPosition=null;
	/**
	 * Out-values of the find*Node methods: how many list positions the returned node lies from the
	 * start index, after skipping folded items.
	 */
	private int stepCount=1;
	private int backStepCount=1;
	private int depth=0;	
	/**
	 * Read position and count of unread characters for wrapText, reset by layoutTextNode for each
	 * text node; being instance state, only one text node can be wrapped at a time.
	 */
	private int textOffset=0;
	private int remainingChars=0;
	/**
	 * Thumb position and size recorded by paintScrollbar for handlePointer; paintOptionPopup also
	 * calls paintScrollbar, so they hold whichever scrollbar was painted last.
	 */
	private int thumbY=0;
	private int thumbHeight=0;
	/**
	 * Set by handlePointer when a tap lands on the item that already has focus.
	 */
	public boolean focusOnCurrent=false;
	
	/**
	 * Results of the last hitTest call.
	 */
	private boolean hitFound=false;
	private TreeNode hitNode=null;
	
	
	public RichTextView(short x,short y,short w,short h) 
	{
		setBounds(x,y,w,h);
	}
	/**
	 * Throws IllegalArgumentException for any negative argument. Example with the scrollbar shown:
	 * x 0, y 0, w 100, h 50 give left 1, top 1, right 95, bottom 49, so viewWidth 94 and
	 * viewHeight 48.
	 */
	public void setBounds(short x,short y,short w,short h)
	{
		if ((x<0) || (y<0) || 	(h < 0) ||(w < 0))
			throw new IllegalArgumentException();
		
		bounds.left = (short) (x + 1);
		bounds.top = (short) (y + 1);
		bounds.right = (short) (bounds.left + w - 1 - 1);
		bounds.bottom = (short) (bounds.top + h - 1 - 1);
		
		if (scrollbarVisible) {
			bounds.right = (short) (bounds.right - 4);
		}
		
		viewHeight = (short) (bounds.bottom - bounds.top);
		viewWidth = (short) (bounds.right - bounds.left);
		scrollRange=2*(bounds.bottom-bounds.top);		
	}
	/**
	 * Stores the values without clamping them to the content.
	 */
	public void setScrollPosition(short x, short y) {
		scrollX = x;
		scrollY = y;
	}	
	public Point getScrollPosition() 
	{
		return new Point(scrollX, scrollY);
	}
	public void setBackgroundColor(int rgb) 
	{
		backgroundColor = rgb;
	}
	public void setShowImages(boolean show) {
		this.showImages=show;
	}
	public boolean isShowImages() {
		return showImages;
	}
	/**
	 * Also replaces the static defaultFont and lineHeight that all instances share. A size change
	 * only sets widthChanged here; the new layout happens on the next render with layout set.
	 */
	public void setFontAndColor(int size,int color)
	{
		if (size!=fontSize) 
		{
			widthChanged=true;
			previousContentHeight = contentHeight;
		}
		fontSize=size;
		foregroundColor=color;
		defaultFont=Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), size);
		lineHeight=(short)(defaultFont.getHeight()+4);
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setTextAndFocusColor(int text,int focus)
	{
		textColor=text;focusColor=focus;
	}
	public void setHighlightColors(int background,int text)
	{
		highlightBackground=background;
		highlightTextColor=text;
	}
	/**
	 * Only bounds.right moves, by the 4-pixel scrollbar width; viewWidth and viewHeight keep the
	 * values computed by setBounds.
	 */
	public void setScrollbarVisible(boolean show) 
	{
		if (show && !scrollbarVisible) {
			bounds.right = (short) (bounds.right - 4);
		}

		if (!show && scrollbarVisible) {
			bounds.right = (short) (bounds.right + 4);
		}

		scrollbarVisible = show;
		
	}
	/**
	 * Returns the value it replaced.
	 */
	public boolean setHighlightEnabled(boolean enabled)
	{
		boolean old=highlightEnabled;
		highlightEnabled=enabled;
		return old;
	}
	public boolean isScrollbarVisible() {
		return scrollbarVisible;
	}		
	public void setScrollThumbColor(int rgb) {
		scrollThumbColor = rgb;
	}
	public void setScrollTrackColor(int rgb) {
		scrollTrackColor = rgb;
	}	
	/**
	 * Applies fontSize to g for the call and restores g's color and font size at the end. With
	 * layout set it also adopts session as state, rebuilds sentItems and receivedItems and settles
	 * the focus before painting; without it, only painting happens, using the rects of the last
	 * layout.
	 */
	void render(Graphics g,WmlDeck session,boolean layout) 
	{
		int oldSize=g.getFont().getSize();
		int oldColor=g.getColor();
		g.setFont(Font.getFont(g.getFont().getFace(),g.getFont().getStyle(), fontSize));
		TreeNode root=null;
		if (layout) 
		{
			state=session;
			// layoutNode rebuilds both lists from scratch, so they are emptied first; otherwise
			// each layout would append duplicates and every sequence index would shift.
			this.state.sentItems.removeAllElements();
			this.state.receivedItems.removeAllElements();
			layoutDocument(g.getFont(),state);
			// A saved view is applied once: an index inside sentItems refocuses that item and
			// restores the scroll, while targetIndex -1 or an out-of-range index clears the focus,
			// so the default pick below applies.
			if (pendingPosition!=null) {
				if (targetIndex==-1) {
					if (this.state.mainRoot!=null) ((TreeNode)this.state.mainRoot).isLeaf=false;
					this.state.connected=false;
				} else if ((targetIndex>=0)&&(targetIndex<this.state.sentItems.size())) {
					if (this.state.mainRoot!=null) ((TreeNode)this.state.mainRoot).isLeaf=false;
					TreeNode target=(TreeNode)this.state.sentItems.elementAt(targetIndex);
					this.state.connected=true;this.state.mainRoot=target;this.state.sequence=targetIndex;
					((TreeNode)this.state.mainRoot).isLeaf=true;
					setScrollPosition(pendingPosition.x,pendingPosition.y);		
					// Fold states are restored only when the saved list has one entry per fold; 3
					// saved entries against 4 folds leave every fold as layout built it.
					if (checkStates.size()==this.state.receivedItems.size()) {
						for (int n=0;n<this.state.receivedItems.size();n++) ((PlusMinusItem)this.state.receivedItems.elementAt(n)).checked=
							(((Integer)checkStates.elementAt(n)).intValue()!=0);
					}		
				} else {
					this.state.connected=false;
					if (this.state.mainRoot!=null) ((TreeNode)this.state.mainRoot).isLeaf=false;
				}		
				pendingPosition=null;
			}
			// With no focus, the first item in sentItems whose level is not 206 gets it and
			// highlighting is switched on; if every item is level 206 or the list is empty,
			// nothing is focused.
			if (!this.state.connected) {
				for (int n=0;n<this.state.sentItems.size();n++) {
					TreeNode node=(TreeNode)this.state.sentItems.elementAt(n);					
					if (node.getLevel()!=206) {
						node.isLeaf=true;highlightEnabled=true;
						this.state.connected=true;
						this.state.mainRoot=node;this.state.sequence=n;
						break;											
					} 
				}
			}
			// Keeps the same relative scroll after a font size change: scrollY -100 with old
			// content 400 high and new content 600 high becomes -150. Scaling is skipped when
			// either height is 0.
			if (widthChanged) 
			{
				if ((contentHeight > 0) && (previousContentHeight>0)) {
					scrollY = (short)(scrollY * contentHeight / previousContentHeight);
				}
				widthChanged=false;
			}		
		}
		// The viewport is the visible part of content space; offset is its inverse, turning
		// content coordinates into screen coordinates.
		viewport.left	= (short) (0 - scrollX);
		viewport.top 	= (short) (0 - scrollY);
		viewport.right 	= (short) (viewport.left + viewWidth);
		viewport.bottom = (short) (viewport.top + viewHeight);
		offset.x 		= (short) (scrollX + bounds.left);
		offset.y 		= (short) (scrollY + bounds.top);
		g.setColor(backgroundColor);
		// Fills one pixel beyond bounds on each side, covering the rim left by setBounds.
		g.fillRect(bounds.left-1, bounds.top-1,viewWidth+1+1,viewHeight+1+1);	
		root=session.getActiveRoot();
		g.setColor(foregroundColor);
		paintNode(g,root);
		// -scrollY is the distance scrolled from the top, the positive value paintScrollbar
		// expects.
		if (scrollbarVisible) paintScrollbar(g,bounds.right,bounds.top,4,viewHeight,contentHeight,-scrollY);		
		g.setColor(oldColor);
		g.setFont(Font.getFont(g.getFont().getFace(),g.getFont().getStyle(), oldSize));
	}	
	/**
	 * Draws the open list of the focused select field and does nothing unless the focused node has
	 * level 216. The list opens upward when there is more room above the field than below,
	 * otherwise downward, and rows are dropped until it fits. Example: 5 options of 20 pixels need
	 * 104; with 70 pixels of room, 3 rows (64) are shown.
	 */
	void paintOptionList(Graphics g,WmlDeck session,int color)
	{
		boolean downward=false;
		if (session.mainRoot.getLevel()!=216) return;
		ContactRecord selection=(ContactRecord)session.mainRoot;			
		Font oldFont=g.getFont();		
		g.setFont(Font.getFont(g.getFont().getFace(),g.getFont().getStyle(), fontSize));
		int options=selection.getChildCount();
		int optionHeight=g.getFont().getHeight()+4;
		int height=optionHeight*options+4;
		Rect bounds=selection.getData();
		// dropHeight starts as the screen room below the field and dropTop is the room above it,
		// both relative to the view.
		int dropHeight=viewHeight-(bounds.bottom+scrollY);
		int dropTop=bounds.top+scrollY;
		if (dropTop > dropHeight) {dropHeight=dropTop;downward=false;}
		else downward=true;
		// With under 4 pixels of room even zero rows do not fit, and the method returns without
		// painting.
		while (height > dropHeight) {
			if (options <= 0) return;
			options--;
			height=optionHeight*options+4;
		}
		paintOptionPopup(g,selection,downward,options,color);		
		g.setFont(Font.getFont(g.getFont().getFace(),g.getFont().getStyle(), oldFont.getSize()));
	}
	/**
	 * Returns the next focusable node after state.sequence that is not hidden in a collapsed fold,
	 * or null at the end of the list, and leaves its distance in stepCount. Once the first
	 * candidate is inside a collapsed fold, the scan moves on until it meets an item with no fold
	 * ancestor at all. Example: sequence 3, items 4 and 5 in a collapsed fold, item 6 outside any
	 * fold: stepCount 3, item 6 returned.
	 */
	private TreeNode findNextNode() 
	{
		stepCount=1;
		TreeNode next=null;
		PlusMinusItem item=null;
		if (state==null) return null;
		if (state.mainRoot==null) {
			next=null;
		} else if (state.sequence >= state.sentItems.size()-1) {
			next=null;						
		} else {
			next=(TreeNode)state.sentItems.elementAt(state.sequence+1);
			item=findFoldAncestor(next);
			if ((item!=null)&&(!item.checked)) {
				for (stepCount++;state.sequence+stepCount<=state.sentItems.size()-1;stepCount++) {						
					next=(TreeNode)state.sentItems.elementAt(state.sequence+stepCount);
					item=findFoldAncestor(next);
					if (item==null) break;
				}
				// The scan ran off the end of the list without finding a visible item.
				if (state.sequence+stepCount==state.sentItems.size()) next=null;
			}
		}
		return next;
	}			
	/**
	 * Same scan as findNextNode but from any index and without needing a current focus; the
	 * navigation loops call it repeatedly, adding each stepCount to a running total.
	 */
	private TreeNode findNextNodeFrom(int from) 
	{
		stepCount=1;
		TreeNode next=null;
		PlusMinusItem item=null;
		if (state==null) return null;
		if (from >= state.sentItems.size()-1) {
			next=null;						
		} else {
			next=(TreeNode)state.sentItems.elementAt(from+1);
			item=findFoldAncestor(next);
			if ((item!=null)&&(!item.checked)) {
				for (stepCount++;from+stepCount<=state.sentItems.size()-1;stepCount++) {						
					next=(TreeNode)state.sentItems.elementAt(from+stepCount);
					item=findFoldAncestor(next);
					if (item==null) break;
				}
				if (from+stepCount==state.sentItems.size()) next=null;
			}
		}
		return next;
	}			
	/**
	 * Mirror of findNextNode walking backward from state.sequence, with the distance left in
	 * backStepCount; null at the start of the list or when every earlier item is folded away.
	 */
	private TreeNode findPrevNode() 
	{
		backStepCount=1;
		TreeNode next=null;
		PlusMinusItem item=null;
		if (state==null) return null;
		if (state.mainRoot==null) {
			next=null;
		} else if (state.sequence <=0) {
			next=null;						
		} else {
			next=(TreeNode)state.sentItems.elementAt(state.sequence-1);
			item=findFoldAncestor(next);
			if ((item!=null)&&(!item.checked)) {
				for (backStepCount++;state.sequence-backStepCount>=0;backStepCount++) {						
					next=(TreeNode)state.sentItems.elementAt(state.sequence-backStepCount);
					item=findFoldAncestor(next);
					if (item==null) break;
				}
				// The scan passed index 0 without finding a visible item.
				if (state.sequence-backStepCount==-1) next=null;
			}
		}
		return next;
	}
	/**
	 * Backward counterpart of findNextNodeFrom, reporting its distance in backStepCount.
	 */
	private TreeNode findPrevNodeFrom(int from) 
	{
		backStepCount=1;
		TreeNode next=null;
		PlusMinusItem item=null;
		if (state==null) return null;
		if (from <=0) {
			next=null;						
		} else {
			next=(TreeNode)state.sentItems.elementAt(from-1);
			item=findFoldAncestor(next);
			if ((item!=null)&&(!item.checked)) {
				for (backStepCount++;from-backStepCount>=0;backStepCount++) {						
					next=(TreeNode)state.sentItems.elementAt(from-backStepCount);
					item=findFoldAncestor(next);
					if (item==null) break;
				}
				if (from-backStepCount==-1) next=null;
			}
		}
		return next;
	}
	/**
	 * Moves the focus to the item below, or scrolls down by one line.
	 */
	boolean moveFocusDown() 
	{
		// Picks the nearest item on the next visual row rather than simply the next list entry;
		// folds are compared by their header rect, firstChild. Returns true when focus moved or
		// the view scrolled, false when neither was possible.
		if (state==null) return false;
		TreeNode next=findNextNode();
		int firstStep=stepCount;
		if (next == null) 
		{
			// More content lies below the view: contentHeight 500, viewHeight 200 and scrollY -250
			// give 500 > 450, so scroll one line.
			if (contentHeight> viewHeight-scrollY) 
			{
				scrollY -= lineHeight;
				return true;
			} 
			else return false;
		}
		else
		{			
			Rect oldRect=state.mainRoot.getData();
			if (state.mainRoot.getLevel()==301) oldRect=((PlusMinusItem)state.mainRoot).firstChild;
			Rect newRect=next.getData();
			if (next.getLevel()==301) newRect=((PlusMinusItem)next).firstChild;
			// Skips items on the focused item's row, those whose top is above its bottom, adding
			// each stepCount to firstStep so it stays the distance from state.sequence.
			while (newRect.top<oldRect.bottom-1) {
				next=findNextNodeFrom(state.sequence+firstStep);
				firstStep+=stepCount;
				if (next==null) {
					if (contentHeight> viewHeight-scrollY) 
					{
						scrollY -= lineHeight;
						return true;
					} 
					else return false;
				}		
				newRect=next.getData();
				if (next.getLevel()==301) newRect=((PlusMinusItem)next).firstChild;
			}
			// If the candidate's top does not leave at least a full line below it in the view,
			// scroll one line and keep focus where it is, so a later press can move onto it.
			boolean containRight=newRect.top+scrollY <= viewHeight-lineHeight;			
			if (!containRight)
			{
				scrollY -= lineHeight;
				return true;
			}
			else 
			{		
				// Walks along the candidate row keeping the item whose horizontal centre is
				// closest to the old item's centre; it stops once the distance stops shrinking or
				// an item lies a full line below the first candidate. bound and boundStep hold the
				// best item and its distance.
				short containBottom=newRect.bottom;
				int oldX=(oldRect.right+oldRect.left)/2;
				int newX=(newRect.right+newRect.left)/2;
				int oldDistance=newX-oldX;if (oldDistance<0) oldDistance=-oldDistance;
				newX=(newRect.right+newRect.left)/2;
				int newDistance=newX-oldX;if (newDistance<0) newDistance=-newDistance;
				TreeNode bound=null;
				int boundStep=0;
				while (true) {
					bound=next;
					next=findNextNodeFrom(state.sequence+firstStep);
					boundStep=firstStep;
					firstStep+=stepCount;
					if (next==null) break;
					newRect=next.getData();
					if (next.getLevel()==301) newRect=((PlusMinusItem)next).firstChild;
					newX=(newRect.right+newRect.left)/2;
					newDistance=newX-oldX;if (newDistance<0) newDistance=-newDistance;
					if (oldDistance>newDistance) oldDistance=newDistance;
					else break;					
					if (newRect.bottom-containBottom>=lineHeight) break;
				}
				((TreeNode)state.mainRoot).isLeaf=false;
				state.mainRoot=bound;
				state.sequence+=boundStep;
				((TreeNode)state.mainRoot).isLeaf=true;
				// Scrolls a line when the old item sat in the bottom line of the view.
				if (oldRect.bottom + scrollY >= viewHeight - lineHeight) scrollY -= lineHeight;						
				return true;
			}
		}		
	}
	/**
	 * Moves to the next list entry without the row matching of moveFocusDown. At the end of the
	 * list it may scroll a line yet still returns false.
	 */
	boolean moveFocusDownSimple() 
	{
		if (state==null) return false;
		TreeNode next=findNextNode();
		int firstStep=stepCount;
		if (next == null) 
		{
			if (contentHeight> viewHeight-scrollY) scrollY -= lineHeight;
			return false;
		}
		else 
		{			
			Rect newRect=next.getData();
			boolean containRight=newRect.top+scrollY <= viewHeight-lineHeight;			
			if (!containRight)
			{
				scrollY -= lineHeight;
				return true;
			}
			else 
			{							
				((TreeNode)state.mainRoot).isLeaf=false;
				next.isLeaf=true;
				state.mainRoot=next;
				state.sequence+=firstStep;				
				return true;
			}
		}		
	}
	/**
	 * Moves the focus to the item above, or scrolls up by one line.
	 */
	boolean moveFocusUp() 
	{
		// Mirror of moveFocusDown: skips items on the same row by comparing their bottoms with the
		// focused item's top, scrolls up a line when the candidate's bottom is less than a line
		// below the view top, then picks the horizontally closest item on that row. With nothing
		// before the focus it scrolls up while scrollY is below 0.
		if (state==null) return false;
		TreeNode prev=findPrevNode();
		int firstStep=backStepCount;
		if (prev == null) 
		{
			if (scrollY < 0) 
			{
				scrollY += lineHeight;
				return true;
			} 
			else return false;
		}
		else
		{			
			Rect oldRect=state.mainRoot.getData();
			if (state.mainRoot.getLevel()==301) oldRect=((PlusMinusItem)state.mainRoot).firstChild;
			Rect newRect=prev.getData();
			if (prev.getLevel()==301) newRect=((PlusMinusItem)prev).firstChild;
			while (newRect.bottom>oldRect.top+1) {
				prev=findPrevNodeFrom(state.sequence-firstStep);
				firstStep+=backStepCount;
				if (prev==null) {
					if (scrollY < 0) 
					{
						scrollY += lineHeight;
						return true;
					} 
					else return false;
				}		
				newRect=prev.getData();
				if (prev.getLevel()==301) newRect=((PlusMinusItem)prev).firstChild;		
			}
			boolean underTop=!(newRect.bottom + scrollY < lineHeight);
			if (!underTop)
			{
				scrollY += lineHeight;
				return true;
			}
			else 
			{		
				short containBottom=newRect.bottom;
				int oldX=(oldRect.right+oldRect.left)/2;
				int newX=(newRect.right+newRect.left)/2;
				int oldDistance=newX-oldX;if (oldDistance<0) oldDistance=-oldDistance;
				newX=(newRect.right+newRect.left)/2;
				int newDistance=newX-oldX;if (newDistance<0) newDistance=-newDistance;
				TreeNode bound=null;
				int boundStep=0;
				while (true) {
					bound=prev;
					prev=findPrevNodeFrom(state.sequence-firstStep);
					boundStep=firstStep;
					firstStep+=backStepCount;
					if (prev==null) break;
					newRect=prev.getData();
					if (prev.getLevel()==301) newRect=((PlusMinusItem)prev).firstChild;
					newX=(newRect.right+newRect.left)/2;
					newDistance=newX-oldX;if (newDistance<0) newDistance=-newDistance;
					if (oldDistance>newDistance) oldDistance=newDistance;
					else break;					
					if (containBottom-newRect.bottom>=lineHeight) break;
				}
				((TreeNode)state.mainRoot).isLeaf=false;
				state.mainRoot=bound;
				state.sequence-=boundStep;
				((TreeNode)state.mainRoot).isLeaf=true;
				if (oldRect.top + scrollY < lineHeight) scrollY += lineHeight;						
				return true;
			}
		}		
	}
	/**
	 * Moves to the previous list entry without row matching. Returns true also when it only
	 * scrolled, and false only when there is no earlier item.
	 */
	boolean moveFocusUpSimple() 
	{
		if (state==null) return false;
		TreeNode prev=findPrevNode();
		int firstStep=backStepCount;
		if (prev == null) 
		{
			if (scrollY < 0)  scrollY += lineHeight;
			return false;						
		}
		else
		{			
			Rect oldRect=state.mainRoot.getData();
			Rect newRect=prev.getData();
			boolean underTop=!(newRect.bottom + scrollY < lineHeight);
			if (!underTop) scrollY += lineHeight;
			else {	
				((TreeNode)state.mainRoot).isLeaf=false;
				prev.isLeaf=true;
				state.mainRoot=prev;
				state.sequence-=firstStep;
				if (oldRect.top + scrollY < lineHeight) scrollY += lineHeight;						
			}
			return true;
		}		
	}
	/**
	 * Scrolls the document downward by one page.
	 */
	boolean scrollPageDown() 
	{
		// At the bottom limit the key turns into two focus moves, the second only if the first
		// succeeded. Otherwise the view moves down by its height less one line, so one line of the
		// old page stays visible. Example: viewHeight 200, lineHeight 20, scrollY 0 and
		// contentHeight 1000 give newY -180, within the limit of -800.
		if (state==null) return false;
		int newY=0;
		if (scrollY == viewHeight-contentHeight) 
		{
			if (moveFocusDown()) moveFocusDown();
			else return false;
			return true;
		} 
		else 
		{
			newY = scrollY - viewHeight + lineHeight;
			if (newY < viewHeight-contentHeight) 
			{
				newY = viewHeight-contentHeight;
			}
			// Focus goes to the first visible item after the current one whose top lies below the
			// new top edge of the view, content y -newY; if none is found, focus stays.
			TreeNode next=findNextNode();
			int step=stepCount;
			while (next!=null) {
				if (next.getData().top>-newY) break;
				next=findNextNodeFrom(state.sequence+step);
				step+=stepCount;
			}
			if (next!=null) {
				((TreeNode)state.mainRoot).isLeaf=false;
				next.isLeaf=true;
				state.mainRoot=next;
				state.sequence+=step;}
			// For content shorter than the view the limit viewHeight - contentHeight is positive,
			// so this keeps scrollY from rising above 0; the next check clamps only when the
			// content is taller than the view.
			if (newY > 0) newY = 0;
			scrollY = (short) newY;
			if ((scrollY < viewHeight-contentHeight) && (viewHeight < contentHeight)) 
			{
				scrollY = (short) (viewHeight-contentHeight);
			}			
			return true;
		}
	}
	/**
	 * Scrolls the document upward by one page.
	 */
	boolean scrollPageUp() 
	{
		// Mirror of scrollPageDown: at the top the key becomes two upward focus moves; otherwise
		// the view moves up by its height less one line, clamped to 0. Example: scrollY -500,
		// viewHeight 200, lineHeight 20 give -320.
		if (state==null) return false;
		int newY=0;
		if (scrollY == 0) 
		{
			if (moveFocusUp()) moveFocusUp();
			else return false;
			return true;
		} 
		else 
		{
			newY = scrollY + viewHeight - lineHeight;
			if (newY > 0) 
			{
				newY = 0;
			}
			// Walks backward from the focus and stops at the first visible item whose top is below
			// the new top edge of the view.
			TreeNode prev=findPrevNode();
			int step=backStepCount;
			while (prev!=null) {
				if (prev.getData().top>-newY) break;
				prev=findPrevNodeFrom(state.sequence-step);
				step+=backStepCount;
			}
			if (prev!=null) {
				((TreeNode)state.mainRoot).isLeaf=false;
				prev.isLeaf=true;
				state.mainRoot=prev;
				state.sequence-=step;}
			scrollY = (short) newY;
			if (scrollY> 0) 
			{
				scrollY = 0;
			}			
			return true;
		}
	}

	/**
	 * Scrolls the document to the very top.
	 */
	boolean scrollToTop() 
	{
		// Focus goes to the first list item even if it sits in a collapsed fold. Returns true only
		// when the scroll changed.
		if (state==null) return false;
		if (state.mainRoot!=null) ((TreeNode)state.mainRoot).isLeaf=false;
		if (state.sentItems.size()>0) 
		{
			state.mainRoot=(TreeNode)state.sentItems.elementAt(0);
			state.sequence=0;
			((TreeNode)state.mainRoot).isLeaf=true;
		}
		if (scrollY != 0) 
		{
			scrollY = 0;
			return true;
		}
		else return false;
	}

	/**
	 * Scrolls the document to the very bottom.
	 */	
	boolean scrollToBottom() 
	{
		// Focuses the last list item and scrolls to viewHeight - contentHeight, or to 0 when the
		// content is shorter than the view. Returns true only when the scroll changed.
		if (state==null) return false;
		if (state.mainRoot!=null) ((TreeNode)state.mainRoot).isLeaf=false;
		if (state.sentItems.size()>0) 
		{
			state.mainRoot=(TreeNode)state.sentItems.elementAt(state.sentItems.size()-1);
			state.sequence=state.sentItems.size()-1;
			((TreeNode)state.mainRoot).isLeaf=true;
		}
		short bottomY=(short)(viewHeight-contentHeight);
		if (bottomY > 0) bottomY = 0;
		if (scrollY != bottomY) 
		{
			scrollY = bottomY;
			return true;
		}
		return false;
	}

	/**
	 * Selects the next option of the focused list box.
	 */
	boolean selectNextOption() 
	{
		// groupId is the selected option's index; it stops at the last option, and an out-of-range
		// value such as -1 jumps to the last. The cast is unchecked, so the focused node must be a
		// ContactRecord. Example: 4 options, groupId 3 stays 3.
		if (state!=null) {
			ContactRecord selection=(ContactRecord)state.mainRoot;
			if (selection.groupId<selection.getChildCount()-1&&selection.groupId>=0) selection.groupId++;
			else selection.groupId=selection.getChildCount()-1;
			return true;
		} else return false;
	}


	/**
	 * Selects the previous option of the focused list box.
	 */
	boolean selectPrevOption() 
	{
		// Stops at the first option; a value of 0 or below, or one past the last option, becomes
		// 0.
		if (state!=null) {
			ContactRecord selection=(ContactRecord)state.mainRoot;
			if (selection.groupId<=selection.getChildCount()-1&&selection.groupId>0) selection.groupId--;
			else selection.groupId=0;
			return true;
		} else return false;
	}

	/**
	 * Lays out the document contents according to the current page width
	 * and font size.
	 *
	 * @param  font  the font for the document
	 */
	private void layoutDocument(Font font,WmlDeck session) 
	{
		// Lays the tree out from a zero-size rect at the content origin, then takes contentHeight
		// from the root's rect. Any exception is printed and swallowed, leaving contentHeight
		// unchanged and the lists as far as they got.
		try {	
			TreeNode root=session.getActiveRoot();
			inlineLayout=session.getReady();
			savedActive=session.connected;
			depth=0;
			layoutNode(font,new Rect((short)0,(short)0,(short)0,(short)0), root);
			Rect bounds=root.getData();
			contentHeight=bounds.bottom-bounds.top;
			session.connected=savedActive;
		} catch (Exception e) {e.printStackTrace();}
	}		
	/**
	 * Places target at the flow cursor upper: upper.right and upper.top are where the next item
	 * starts and upper.bottom is the bottom of the current row. Returns the cursor after the node,
	 * or null if an exception was caught. A container places its children one after another, each
	 * starting at the cursor the previous one returned, and its rect becomes the union of theirs.
	 */
	private Point layoutNode(Font f,Rect upper,TreeNode target) 
	{
		try {
			// Registration happens in pre-order, so sentItems order is document order, which
			// state.sequence and the navigation scans count through.
			if (isRenderable(target)) state.sentItems.addElement(target);
			if (target.getLevel()==301) state.receivedItems.addElement(target);
			Rect bounds=new Rect(upper.left,upper.top,upper.right,upper.bottom);
			Point offset=new Point();
			// A level 304 node with children spans the full view width.
			if (target.getLevel()==304) bounds.right=viewWidth;
			int count=target.getChildCount();
			if (count<=0) 
			{
				// Both branches lay the leaf out the same way; upper itself, not the copy, is
				// passed, so layoutLeaf's changes to it reach the caller.
				if (inlineLayout) {
					depth--;
					return layoutLeaf(f,upper, target);
				} else {
					depth--;
					return layoutLeaf(f,upper, target);
				}
			} 
			else
			{
				Font font=null;
				switch (target.getLevel()) 
				{
				// Level 221 children use bold; level 222 children use size 8, which is
				// Font.SIZE_SMALL. paintText picks the same fonts by parent level.
				case 221:
					font=Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
					break;
				case 222:
					font=Font.getFont(f.getFace(), f.getStyle(), 8);
					break;
				default:
					font=f;
					break;
				}	
				switch(target.getLevel())
				{
				case 216:
					offset=layoutOptionList(font,bounds,(ContactRecord)target);
					break;
				case 301:	
					offset=layoutFold(f,bounds,(PlusMinusItem)target);
					break;
				default:
					// Left and top start at 30000 so the first child's rect replaces them in
					// unionRect; right and bottom start at 0.
					Rect line=new Rect((short)30000,(short)30000,(short)0,(short)0);
					Rect union=null;
					// A level 212 container always begins on a new row at x 0.
					if (target.getLevel()==212) 
					{
						bounds.right=0;
						bounds.top=bounds.bottom;
					}
					for (int n=0;n<count;n++) 
					{
						TreeNode member=target.getChild(n);
						offset=layoutNode(font,bounds,member);
						union=unionRect(line,member.getData());
						// Advances the cursor: the next child starts where this one ended, and the
						// row bottom becomes this child's bottom.
						bounds.right=offset.x;bounds.top=offset.y;bounds.bottom=member.getData().bottom;
					}
					// After its children a level 212 container ends the row: the cursor returns to
					// x 0 below them, and its rect grows to full width plus one row.
					if (target.getLevel()==212) 
					{
						offset.x=0;offset.y=line.bottom;
						line.right=viewWidth;line.bottom+=f.getHeight()+4;
					}			
					// A level 304 container lays out its own text on a fresh row below its
					// children and reserves that row in its rect.
					if (target.getLevel()==304) 
					{
						offset=layoutLeaf(f,new Rect((short)0,line.bottom,(short)0,line.bottom),target);
						line.right=viewWidth;line.bottom+=f.getHeight()+4;
					}
					target.setData(line);
					break;					
				}
			}
			depth--;
			return offset;
		} catch (Exception e) {e.printStackTrace();}
		return null;
	}

	/**
	 * Gives one leaf its rect and returns the cursor after it. Inline items get a 2-pixel gap on
	 * each side, added to upper.right before and to the returned x after; an item that does not
	 * fit the rest of the row starts at x 0 on the next row, whose top is upper.bottom.
	 */
	private Point layoutLeaf(Font f,Rect upper, TreeNode target) 
	{
		Rect bounds=new Rect();
		Point offset=new Point();
		short fontHeight=(short)f.getHeight();
		int left=0,right=0;
		switch (target.getLevel()) {			
		case 206:
			upper.right+=2;			
			ImageNode item=(ImageNode)target;		
			// Scale factors are 8.8 fixed point, 256 meaning 1:1, and the smaller of the two is
			// used so the image fits the view both ways. Example: 300x100 in a 200-wide view gives
			// 51200/300 = 170, so it becomes 199x66.
			int formRatio=256;short newHeight,newWidth;
			if (showImages) 
			{
				if (item.image!=null) 
				{				
					int rawWidth=item.image.getWidth();
					int rawHeight=item.image.getHeight();
					if (rawHeight>viewHeight) formRatio=(viewHeight<<8)/rawHeight;						
					int formRatioX=256;
					if (rawWidth>viewWidth) formRatioX=(viewWidth<<8)/rawWidth;
					else formRatioX=256;
					if (formRatio>formRatioX) formRatio=formRatioX;
					if (formRatio<256) 
					{
						newHeight=(short)(rawHeight*formRatio>>8);
						newWidth=(short)(rawWidth*formRatio>>8);
						item.scaledImage = Utils.scaleImage(item.image, newWidth, newHeight);
						item.scaledHeight=newHeight;item.scaledWidth=newWidth;
					}
					else 
					{
						item.scaledHeight=rawHeight;item.scaledWidth=rawWidth;
					}
					if (upper.right + item.scaledWidth > viewWidth) 
					{
						bounds.left = 0;bounds.top = upper.bottom;
					}
					else 
					{
						bounds.left = upper.right;bounds.top = upper.top;
					}
					bounds.right = (short) (bounds.left + item.scaledWidth);
					// The extra 4 pixels give room for the 2-pixel top offset paintImage draws
					// with.
					bounds.bottom = (short) (bounds.top + item.scaledHeight + 4);
					offset.x = bounds.right;offset.y = bounds.top;
				} 
				else 
				{								
					if (item.failed) 
					{
						// Placeholder size for a failed image; when it wraps, its box spans the
						// full width and the cursor moves below it, so nothing shares that row.
						int imageWidth=18,imageHeight=22;
						if (upper.right + imageWidth >= viewWidth) 
						{	
							bounds.left = 0;bounds.top = upper.bottom;
							bounds.right = viewWidth;bounds.bottom = (short) (bounds.top + imageHeight);
							offset.x = 0;offset.y = bounds.bottom;
						} 
						else 
						{
							bounds.left = upper.right;bounds.top = upper.top;
							bounds.right = (short) (bounds.left + imageWidth);
							bounds.bottom = (short) (bounds.top + imageHeight + 4);
							offset.x = bounds.right;offset.y = bounds.top;
						}
					} 
					else 
					{
						// While loading, the box holds the fixed label plus 4 pixels and is one
						// text row plus 8 pixels tall.
						String loadingLabel="图片加载中…";
						int loadingWidth=f.stringWidth(loadingLabel);						
						if (upper.right + loadingWidth >= viewWidth) 
						{	
							bounds.left = 0;bounds.top = upper.bottom;
							bounds.right = (short) (loadingWidth + 4);
							bounds.bottom = (short) (bounds.top + fontHeight + 4 + 4);
							offset.x = 0;offset.y = bounds.bottom;
						} 
						else 
						{
							bounds.left = upper.right;bounds.top = upper.top;
							bounds.right = (short) (bounds.left + loadingWidth + 4);
							bounds.bottom = (short) (bounds.top + fontHeight + 4 + 4);
							offset.x = bounds.right;offset.y = bounds.top;
						}
					}
				}
			} 
			else 
			{	
				// Images hidden and no alt text: a zero-width box at the cursor, taking no space.
				if ((item.alt == null)||(item.alt.length() == 0)) 
				{									
					bounds.right = bounds.left = upper.right;bounds.top = upper.top;bounds.bottom = upper.bottom;
					offset.x = bounds.left;offset.y = bounds.top;
				} 
				else 
				{					
					int altWidth=f.stringWidth(item.alt);
					if (upper.right + altWidth >= viewWidth) 
					{	
						bounds.left = 0;bounds.top = upper.bottom;
						bounds.right = (short) (altWidth + 4);
						bounds.bottom = (short) (bounds.top + fontHeight + 4 + 4);
						offset.x = 0;offset.y = bounds.bottom;
					} 
					else 
					{
						bounds.left = upper.right;bounds.top = upper.top;
						bounds.right = (short) (bounds.left + altWidth + 4);
						bounds.bottom = (short) (bounds.top + fontHeight + 4 + 4);
						offset.x = bounds.right;offset.y = bounds.top;
					}
				}
			}
			// An inline item reaches at least the current row bottom, so a row's bottom is the
			// lowest of its items.
			if (bounds.bottom < upper.bottom) bounds.bottom = upper.bottom;
			item.setData(bounds);
			offset.x+=2;
			break;
		case 207:
			upper.right+=2;
			ProfileInfo field=(ProfileInfo)target;
			// Width is timestamp taken as a character count, 8 when it is 0 or less, times the
			// width of one CJK character plus 4, widened to fit the locale text and capped at
			// viewWidth. Example: timestamp 0 and a 12-pixel character give 100 pixels.
			long rawCount=field.timestamp<=0?8:field.timestamp;
			short contentWidth=0;
			if ((field.locale!=null)&&(field.locale.length()>0)) contentWidth=(short)f.charsWidth(field.locale.toCharArray(), 0, field.locale.length());
			short fieldWidth=(short)(rawCount*f.charWidth('国')+4);
			if (contentWidth>fieldWidth) fieldWidth=contentWidth;
			if (fieldWidth>viewWidth) fieldWidth=(short)viewWidth;
			if (upper.right + fieldWidth > viewWidth) 
			{
				bounds.left = 0;bounds.top = upper.bottom;
			}
			else 
			{
				bounds.left = upper.right;bounds.top = upper.top;
			}
			bounds.right = (short) (bounds.left + fieldWidth);
			bounds.bottom = (short) (bounds.top + fontHeight + 4 + 4);
			offset.x = bounds.right;offset.y = bounds.top;
			if (bounds.bottom < upper.bottom) bounds.bottom = upper.bottom;
			field.setData(bounds);
			offset.x+=2;
			break;
		// A line break: the box runs from the cursor to the right edge and one row below, and the
		// cursor moves to x 0 at the old row bottom.
		case 212:
		case 220:
			offset.x = 0;offset.y = upper.bottom;
			bounds.left = upper.right;bounds.right = viewWidth;bounds.top = upper.top;
			bounds.bottom = (short) (upper.bottom + fontHeight + 4);
			target.setData(bounds);
			break;
		case 218:
			upper.right+=2;
			offset=layoutTextNode((BaseModel)target,f,upper);
			offset.x+=2;
			break;
		case 303:	
		case 304:	
		case 305:	
		case 306:	
		case 307:	
		case 308:
		case 309:
			upper.right+=2;
			offset=layoutTextNode((BaseModel)target,f,upper);
			offset.x+=2;
			break;
		// Other leaves take no space: a zero-width box at the cursor, which is returned unchanged.
		default:
			bounds.right = bounds.left = upper.right;offset.x = bounds.left;
			bounds.top = upper.top;offset.y = bounds.top;bounds.bottom = upper.bottom;
			target.setData(bounds);
			break;	
		}
		return offset;
	}
	/**
	 * When groupId is below 0 and nickname is set, selects the level 211 option whose summary
	 * equals nickname; with several matches the last one wins. The index, still negative when
	 * nothing matched, is copied into status.
	 */
	private void normalizeSelection(ContactRecord field)
	{
		int count=field.getChildCount();
		TreeNode target=null;
		if ((field.groupId<0)&&(field.nickname!=null)&&(field.nickname.length()>0)) 
		{
			for (int n=0;n<count;n++) 
			{					
				target=field.getChild(n);
				if (target.getLevel()==211) 
				{
					if (target.getChildCount()<1) field.addChild(new BaseModel());
					else if ((target.getChild(0).getLevel()==218)&&
						(((TripleText)target).summary.compareTo(field.nickname)==0)) field.groupId=n;					
				}
			}
		}
		field.status=field.groupId;
	}
	/**
	 * Sizes a select field to its widest option. Each option needs 4 pixels, its text, one CJK
	 * character width and 4 more; the field adds another character width plus 4 for the drop
	 * arrow. Example: text 40 pixels, character 12: option 60, field 76. When an option does not
	 * fit the rest of the row, the field moves to x 0 on the next row, and an option at least as
	 * wide as the view ends the scan.
	 */
	private Point layoutOptionList(Font f,Rect upper,ContactRecord target)
	{
		int count=target.getChildCount();
		TreeNode item=null;
		TreeNode text=null;
		Point offset=new Point((short)0,(short)0);
		Rect bounds=new Rect();
		bounds.left=upper.left;bounds.top=upper.top;bounds.right=upper.right;bounds.bottom=upper.bottom;
		boolean oneLine=false;
		for (int n=0;n<count;n++) 
		{				
			item=target.getChild(n);
			// Removing a child steps the index and the cached count back, so the next child is
			// not skipped.
			if (item.getLevel()!=211) {target.removeChild(item);n--;count--;}
			else if (item.getChildCount()<1) {BaseModel blank=new BaseModel();blank.setLevel(218);blank.title=" ";item.addChild(blank);}
			else 
			{
				text=item.getChild(0);
				if (text.getLevel()==218) 
				{
					bounds.right=(short)(upper.right+2);
					char[] chars=((BaseModel)text).title.toCharArray();
					short width=(short)(4+f.charsWidth(chars,0,chars.length)+f.charWidth('国')+4);
					// This option does not fit beside the cursor, so the field takes its own row
					// and tracks the widest option measured from x 0.
					if (width>viewWidth-bounds.right) 
					{
						offset.y=bounds.bottom;
						if (width>=viewWidth) 
						{
							offset.x=viewWidth;oneLine=true;break;							
						} 
						else 
						{
							if (!oneLine) offset.x=width;
							else if (oneLine&&width>offset.x) offset.x=width;
							oneLine=true;
						}
					} 
					else 
					{
						// Fits inline: the right edge grows when this option is wider than the
						// widest so far.
						if (!oneLine&&width>offset.x-bounds.right) 
						{
							offset.x=(short)(bounds.right+width);
							offset.y=bounds.top;
						}
					}
				}				
			}
		}
		if (oneLine==true)bounds.left=0;
		else bounds.left=(short)(upper.right+2);
		bounds.top=offset.y;
		offset.x=(short)(offset.x+f.charWidth('国')+4);
		bounds.right=offset.x;
		bounds.bottom=(short)(bounds.top+f.getHeight()+4+4);
		if (bounds.bottom < upper.bottom) bounds.bottom = upper.bottom;
		target.setData(bounds);
		normalizeSelection(target);
		return offset;		
	}
	/**
	 * Lays out a fold on rows of its own: a header row with the icon, firstChild, then the
	 * children from x 0 below it. Children are laid out even while collapsed, so their rects are
	 * ready when it opens. nextSibling gets the full expanded extent and level2 its height beyond
	 * the header, which paintFold uses to shift the page.
	 */
	private Point layoutFold(Font f,Rect upper,PlusMinusItem target)
	{
		Rect bounds=new Rect(upper.left,upper.top,upper.right,upper.bottom);
		Point offset=new Point();	
		// If the cursor is not at the start of a row, move to a new row first.
		if (bounds.right!=0) {bounds.right=0;bounds.top = bounds.bottom;bounds.bottom+=defaultFont.getHeight();}
		Rect box=new Rect();
		Rect union=null;
		box.left = 0;box.right = (short) (box.left + PlusMinusItem.plusIcon.getWidth() + 2);
		box.top = bounds.top;box.bottom = (short) (bounds.top + PlusMinusItem.plusIcon.getHeight() + 4);
		// The header is at least one lineHeight tall even with a small icon.
		if (box.bottom < box.top + lineHeight) box.bottom = (short) (box.top+lineHeight);
		Rect firstChild=new Rect(box.left,box.top,box.right,box.bottom);
		target.firstChild=firstChild;target.firstChild.left=firstChild.left;target.firstChild.right=firstChild.right;
		bounds.left = 0;bounds.right = 0;bounds.top = box.bottom;bounds.bottom = (short) (box.bottom+defaultFont.getHeight());
		TreeNode node=null;
		for (int n=0;n<target.getChildCount();n++) 
		{
			node=target.getChild(n);
			offset=layoutNode(f,bounds, node);
			// unionRect grows box in place, so after the loop it covers the header and every
			// child; firstChild is a separate copy and keeps the header size.
			union=unionRect(box,node.getData());
			bounds.right=offset.x;bounds.top=offset.y;bounds.bottom=node.getData().bottom;
		}
		box.right+=4;
		target.nextSibling=box;
		target.level2=target.nextSibling.bottom-target.firstChild.bottom;
		if (target.checked) target.setData(target.nextSibling);
		else target.setData(target.firstChild);
		// The next item starts at x 0, 4 pixels below whichever rect is current.
		offset.x=0;offset.y = (short) (target.getData().bottom+4);		
		return offset;
	}
	/**
	 * Widens leftBounds in place to also cover rightBounds and returns it; callers rely on that
	 * mutation.
	 */
	private Rect unionRect(Rect leftBounds,Rect rightBounds) 
	{
		leftBounds.left = (leftBounds.left > rightBounds.left) ? rightBounds.left : leftBounds.left;
		leftBounds.top = (leftBounds.top > rightBounds.top) ? rightBounds.top : leftBounds.top;
		leftBounds.right = (leftBounds.right < rightBounds.right) ? rightBounds.right : leftBounds.right;
		leftBounds.bottom = (leftBounds.bottom < rightBounds.bottom) ? rightBounds.bottom : leftBounds.bottom;
		return leftBounds;
	}

	/**
	 * Cuts the next line from chars, starting at textOffset, that fits in width pixels, adds it to
	 * output, advances textOffset and lowers remainingChars, and returns its width; 0 means
	 * nothing fit or nothing is left. maxLetters is a first guess; if that many are too wide it
	 * retries with one fewer, recursively, and if they fit it keeps adding characters while they
	 * fit.
	 */
	private short wrapText(char[] chars,Font font,int maxLetters,int width,Vector output) 
	{
		Rect rect=null;
		int charWidth=0;
		int actualLetters=0;
		int totalLetters=0;
		totalLetters=chars.length;
		char[] resizedText=null;
		short resultWidth=0;
		short lineWidth=0;
		if (maxLetters==0) return 0;
		if (textOffset>=chars.length) return 0;
		if (maxLetters>remainingChars) maxLetters=remainingChars;
		lineWidth=(short)font.charsWidth(chars,textOffset,maxLetters);
		if (lineWidth<=width) 
		{			
			if (maxLetters!=remainingChars)
			{
				totalLetters=maxLetters+textOffset;
				// Example: width 100 and 8 characters measuring 96; the next 6-pixel character
				// would make 102, so the cut stays after 8.
				int maxLast=lineWidth;
				int n;
				for (n=totalLetters;n<chars.length;n++) 
				{
					maxLast+=font.charWidth(chars[n]);
					if (maxLast>width) break;
				}
				totalLetters=n;
				if (totalLetters<chars.length) 
				{
					// If no space or non-ASCII character lies after textOffset, the hard cut
					// stays. Example: a cut before a letter with the last space at index 5 ends
					// the line at index 6.
					char letter=chars[totalLetters];
					if ((letter>32)&&(letter<127)) 
					{
						// do not split a word: break after the last space or non-ASCII char
						for (n=totalLetters-1;n>textOffset;n--) 
						{
							if ((chars[n]>32)&&(chars[n]<127)&&(n>=textOffset)) continue;
							totalLetters=n+1;	
							break;
						}
					}
				}
				actualLetters=totalLetters-textOffset;
			} else {
				actualLetters=maxLetters;
				totalLetters=chars.length;				
			}
			if (actualLetters>0) 
			{
				char[] partText=new char[actualLetters];
				System.arraycopy(chars,textOffset,partText,0,partText.length);				
				resultWidth=(short)font.charsWidth(chars,textOffset,actualLetters);
				textOffset=totalLetters;
				output.addElement(partText);
				remainingChars-=actualLetters;
			}
			return resultWidth;
		} else {			
			return wrapText(chars,font,maxLetters-1,width,output);
		}
	}
	/**
	 * Wraps a text node's title into lines kept in target.items and stores where painting starts
	 * in target.styleInfo: the first line continues the current row, later lines start at x 0 and
	 * use the full view width. The rect runs from the first line's top to the last line's bottom.
	 * Returns the cursor at the end of the last line, or null if an exception was caught.
	 */
	private Point layoutTextNode(BaseModel target,Font font,Rect upper)
	{
		int viewGap = viewWidth-upper.right;
		int margin=0;
		int height=font.getHeight();
		// No room left on this row: move to the next row before measuring.
		if (viewGap<=0) {upper.left=0;upper.right=0;upper.top = upper.bottom;upper.bottom = (short)(upper.bottom+height+4);viewGap=viewWidth-upper.right;}
		char[] text=null;
		Point offset=new Point();
		Rect bounds=new Rect();
		Rect editBounds=new Rect(upper.left,upper.top,upper.right,upper.bottom);
		int accLen = 0;
		try {			
			text=target.title.toCharArray();
			Vector matrix=new Vector(20);
			int string_size=text.length;
			textOffset=0;remainingChars=string_size;
			// On a row taller than one line, text aligns with the row's last line, one line above
			// its bottom.
			if (editBounds.bottom>editBounds.top+height+4) editBounds.top=(short)(editBounds.bottom-height-4);
			if (string_size==0) 
			{
				offset.x = editBounds.right;offset.y = editBounds.top;bounds.right = bounds.left = offset.x;offset.y = bounds.top = editBounds.top;
				bounds.bottom = editBounds.bottom;target.setData(bounds);
				return offset;
			}
			int charWidth=font.charWidth('国');
			// A guess of how many characters fit, using a CJK character's width; narrower text
			// then grows the cut inside wrapText.
			int maxLetters=viewGap/charWidth;
			if (editBounds.bottom>editBounds.top+height+4) editBounds.top=(short)(editBounds.bottom-height-4);
			short inline=wrapText(text,font,maxLetters,viewGap,matrix);
			// Not one character fit the rest of the row, so the text begins at x 0 on the next
			// row; when that row bottom is 0, the cursor y becomes one line.
			if (inline==0) 
			{
				offset.x = 0;bounds.right = bounds.left = 0;target.styleInfo.x = 0;target.styleInfo.y =editBounds.bottom;offset.y = bounds.top = bounds.bottom = target.styleInfo.y = editBounds.bottom;
				if (offset.y == 0) offset.y =(short)(height + 4);				
			}
			else if (inline>0)
			{
				// Text that continues past this row covers from x 0 so its rect encloses the
				// wrapped lines; text that ended here starts at the cursor.
				if (textOffset<string_size) {bounds.right = bounds.left = 0;offset.x = 0;}
				else {bounds.left = upper.right;offset.x = (short)(bounds.left+inline);}				
				if (editBounds.bottom == 0) offset.y = (short) (height + 4);
				else offset.y = (short) (editBounds.top + height + 4);
				bounds.top = editBounds.top;bounds.right = (short) (upper.right + inline);
				target.styleInfo.x = upper.right;target.styleInfo.y = editBounds.top;
			} 
			else throw new Exception("the lineWidth invalide!");			
			// Each further line adds a row; offset.x ends as the width of the last line.
			while (textOffset<string_size) 
			{
				maxLetters=viewWidth/charWidth;
				inline=wrapText(text,font,maxLetters,viewWidth,matrix);
				offset.x = inline;offset.y += (short)(height+4);
			}
			// Backs off one row so offset.y is the top of the last line, where the next item
			// continues.
			offset.y -= (short) (height+4);
			bounds.bottom = (short) (offset.y + height +4);
			if (bounds.bottom < editBounds.bottom) bounds.bottom = editBounds.bottom;
			target.items = matrix;
			target.setData(bounds);
			if (offset.y<upper.bottom) offset.y = upper.top;
			return offset;
		} 
		catch (Exception e) {e.printStackTrace();}
		return null;		
	}
	/**
	 * Paints a node and its children in tree order, skipping a whole subtree when the node's rect
	 * lies fully outside the viewport, so a container's rect must enclose its children. Select
	 * fields and folds paint their own children or none, so the general child loop is off for
	 * them.
	 */
	private void paintNode(Graphics g,TreeNode target) 
	{
		boolean overLay=true;
		Rect targetRect=target.getData();
		if ((targetRect.left > viewport.right) ||
			(targetRect.right < viewport.left) ||
			(targetRect.top > viewport.bottom) ||
			(targetRect.bottom < viewport.top)) 
			return;
		switch (target.getLevel())
		{
			case 218:
				paintText(g,(BaseModel)target);
				break;			
			case 207:
				paintInput(g,(ProfileInfo)target);
				break;
			case 216:		
				paintSelect(g,(ContactRecord)target);overLay=false;//the options are not painted inline
				break;				
			case 206:
				paintImage(g,(ImageNode)target);
				break;
			case 303:
			case 304:
			case 305:
			case 306:
			case 307:
			case 308:
			case 309:
				paintText(g,(BaseModel)target);
				break;
			case 301:
				paintFold(g,(PlusMinusItem)target);overLay=false;
				break;
			default:
				break;
		}
		if (overLay) 
		{
			int count=target.getChildCount();
			for (int n=0;n<count;n++) 
			{
				paintNode(g,target.getChild(n));
			}
		}
	}
	/**
	 * Draws the lines from layoutTextNode: the first at styleInfo shifted by offset, each later
	 * one a row lower from the view's left edge. Text under a level 202 or 203 parent, and levels
	 * 303 to 309 themselves, is coloured by its selected or expanded flag and underlined; when
	 * that parent, or for 303 to 309 the node itself, is focused and highlighting is on, the lines
	 * use the highlight colours.
	 */
	private void paintText(Graphics g,BaseModel item) 
	{
		if ((g == null)||(item == null)) throw new NullPointerException();
		if ((item.items==null)||(item.items.size()==0)) return;		
		boolean underLine=false;
		int oldColor=g.getColor();
		Font oldFont=g.getFont();
		TreeNode option=null;
		switch (item.getParent().getLevel()) 
		{			
		case 202:
			option=item.getParent();
			if (((SelectableRecord)option).selected) g.setColor(focusColor);
			else g.setColor(textColor);
			underLine=true;
			break;
		case 203:
			option=item.getParent();
			if (((AnchorGroupElement)option).selected) g.setColor(focusColor);
			else g.setColor(textColor);
			underLine=true;
			break;			
		case 221:
			g.setFont(Font.getFont(oldFont.getFace(), Font.STYLE_BOLD, oldFont.getSize()));
			break;
		case 222:
			g.setFont(Font.getFont(oldFont.getFace(), oldFont.getStyle(), 8));
			break;			
		}	
		boolean substituted=false;
		if ((item.getLevel()==303)||(item.getLevel()==304)||
			(item.getLevel()==306)||(item.getLevel()==309)||
			(item.getLevel()==307)||(item.getLevel()==308)||
			(item.getLevel()==305)) 
		{
			substituted=true;
			if (((ExpandedPage)item).expanded) g.setColor(focusColor);			
			else g.setColor(textColor);
			underLine=true;
		}		
	
		// Measured from the current font, which may be the bold or small one set above, so it can
		// differ from the static lineHeight.
		int lineHeight=g.getFont().getHeight()+4;
		// 2 pixels down inside the row, matching the 4 pixels of padding in each row; the
		// underline sits one font height below that.
		int startY=item.styleInfo.y+offset.y+2;
		char[] text=(char[]) item.items.elementAt(0);
		int x=item.styleInfo.x+offset.x;		
		int baseLine=lineHeight-4;
		if ((underLine)&&((substituted&&item.isLeaf)||(!substituted&&((TreeNode)item.getParent()).isLeaf))&&highlightEnabled) {
			g.setColor(highlightBackground);
			g.fillRect(x-1,startY-2,g.getFont().charsWidth(text, 0, text.length) + 1,lineHeight);
			g.setColor(highlightTextColor);
			g.drawChars(text, 0, text.length, x,startY, Graphics.TOP | Graphics.LEFT);
			for(int i=0;i<text.length;i++)
			{
				if (underLine) g.drawLine(x,baseLine+startY,x+g.getFont().charsWidth(text, 0, text.length),baseLine+startY);			
			}			
			for(int n=1;n<item.items.size();n++) {
				text=(char[]) item.items.elementAt(n);
				startY+=lineHeight;
				g.setColor(highlightBackground);
				g.fillRect(bounds.left+1,startY-2,g.getFont().charsWidth(text, 0, text.length) + 1,lineHeight);
				g.setColor(highlightTextColor);
				g.drawChars(text, 0, text.length, bounds.left+2,startY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawChars(text, 0, text.length, x,startY, Graphics.TOP | Graphics.LEFT);
			for(int i=0;i<text.length;i++)
			{
				if (underLine) g.drawLine(x,baseLine+startY,x+g.getFont().charsWidth(text, 0, text.length),baseLine+startY);			
			}			
			for(int n=1;n<item.items.size();n++) {
				text=(char[]) item.items.elementAt(n);
				startY+=lineHeight;
				g.drawChars(text, 0, text.length, bounds.left,startY, Graphics.TOP | Graphics.LEFT);
				for(int i=0;i<text.length;i++)
				{
					if (underLine) g.drawLine(bounds.left,baseLine+startY,g.getFont().charsWidth(text, 0, text.length),baseLine+startY);			
				}					
			}			
		}	
		g.setColor(oldColor);
		g.setFont(oldFont);
	}		
	/**
	 * Draws a text field: a frame and its text, showing url when set, otherwise locale while not
	 * active. When version is "password" each character becomes '*'; toCharArray returns a fresh
	 * array, so the strings are untouched. An active field gets a plain frame and goes through
	 * paintEditLine; otherwise the frame is highlighted when focused.
	 */
	private void paintInput(Graphics g,ProfileInfo item) 
	{
		if ((g == null)||(item == null)) throw new NullPointerException();
		Rect rect=new Rect();
		rect.left = (short)(item.getData().left + offset.x);
		rect.right = (short)(item.getData().right + offset.x);
		rect.top = (short)(item.getData().top + offset.y);
		rect.bottom = (short)(item.getData().bottom + offset.y);
		
		// Keeps the right edge 5 pixels inside bounds.right, clear of the scrollbar.
		if (rect.right>=bounds.right) rect.right=(short)(bounds.right-4-1);
		
		char[] data=null;
		if ((item.url!=null)&&(item.url.length()!=0)) data=item.url.toCharArray();
		else if ((item.locale!=null)&&(item.locale.length()>0)&&(!item.active)) data=item.locale.toCharArray();
		else data=new char[] {};
		if ((item.version!=null)&&(item.version.equals("password"))&&(data!=null)&&(data.length>0)) for (int n=0;n<data.length;n++) data[n]='*';
		if (!item.active) {
			paintFrame(g,rect,item.isLeaf);
			paintTextLine(g,rect,data,item.isLeaf);
		} else {
			paintFrame(g,rect,false);			
			paintEditLine(g,rect,data,0);
		}
	}	
	/**
	 * Moves data's top and bottom 2 pixels inward in place, so callers passing the same rect on to
	 * paintTextLine or paintEditLine hand it over already shrunk. The focused fill reaches 1 pixel
	 * beyond the frame.
	 */
	private void paintFrame(Graphics g,Rect data,boolean selected) 
	{
		final int offset=2;
		data.top+=offset;
		data.bottom-=offset;
		int oldColor=g.getColor();
		if (selected&&highlightEnabled) {g.setColor(highlightBackground);g.fillRect(data.left-1,data.top-1,data.right-data.left+3,data.bottom-data.top+3);g.setColor(highlightTextColor);}
		else g.setColor(foregroundColor);
		g.drawLine(data.left,data.top,data.left,data.bottom);
		g.drawLine(data.left,data.top,data.right,data.top);
		g.drawLine(data.right,data.top,data.right,data.bottom);
		g.drawLine(data.left,data.bottom,data.right,data.bottom);
		g.setColor(oldColor);
	}
	/**
	 * Draws as much of line as fits from its start, inside data shrunk by 2 more pixels on each
	 * side; the rest is cut off. The first count is twice the number of CJK characters that fit,
	 * then trimmed one at a time. Example: 60 pixels and a 12-pixel character start at 10.
	 */
	private void paintTextLine(Graphics g,Rect data,char[] line,boolean selected) 
	{	
		final int offset=2;
		data.left+=offset;data.right-=offset;
		data.top+=offset;data.bottom-=offset;
		try {
			if ((line == null)||(line.length <= 0)) return;
			int oldColor=g.getColor();
			if (selected&&highlightEnabled) g.setColor(highlightTextColor);
			else g.setColor(foregroundColor);
			Font oldFont=g.getFont();	
			Font dropFont=g.getFont();	
			int lineWidth=data.right-data.left;
			int lineLength=lineWidth*2/dropFont.charWidth('国');
			if (line.length<lineLength) lineLength=line.length;
			while (dropFont.charsWidth(line,0,lineLength)>lineWidth) --lineLength;
			if ((lineLength<=0)||(lineWidth<=0)) 
			{	
				g.setFont(oldFont);
				g.setColor(oldColor);
				return;
			}	
			g.setFont(dropFont);
			g.drawChars(line,0,lineLength,data.left,data.top+2,Graphics.TOP|Graphics.LEFT);
			g.setFont(oldFont);
			g.setColor(oldColor);
		} catch (Exception e) {e.printStackTrace();}
	}	
	/**
	 * When the text is wider than the box, characters are dropped from the front until the rest
	 * fits, so the end of the text stays visible; x, the caret offset, is the visible text width
	 * plus 1, at least 3.
	 */
	private void paintEditLine(Graphics g,Rect data,char[] line,int caretPosition) 
	{	
		final int offset=2;
		data.left+=offset;data.right-=offset;
		data.top+=offset;data.bottom-=offset;
		try {
			if (line == null) line=new char[]{};
			int oldColor=g.getColor();
			g.setColor(foregroundColor);
			Font oldFont=g.getFont();	
			int lineWidth=data.right-data.left;
			short beginIndex=0;
			short lineLength=0;
			short x=(short)((lineLength=(short)(g.getFont().charsWidth(line, 0, line.length)+1))<3?3:lineLength);
			if ((lineLength=(short)g.getFont().charsWidth(line, 0, line.length)) > lineWidth) 
			{
				while ((x=(short)(g.getFont().charsWidth(line, beginIndex,line.length-beginIndex) + 1)) > lineWidth) beginIndex++;				
			}				
			if (lineWidth<=0) return;
			g.drawChars(line,beginIndex,line.length-beginIndex,data.left,data.top+2,Graphics.TOP|Graphics.LEFT);
			if (showCaret) g.drawLine(data.left+x,data.top+1,data.left+x,data.top+oldFont.getHeight()-2);
			g.setColor(oldColor);
		} catch (Exception e) {e.printStackTrace();}
	}	
	/**
	 * Draws the scaled image when there is one, else the original, 2 pixels below the rect top to
	 * match layoutLeaf's padding. A focused image, or one under a focused level 202 or 203 parent,
	 * gets two rings in the highlight colours. Hidden images show their alt text with lines on the
	 * top and left edges; a missing image shows the fallback image when failed, else the fixed
	 * label.
	 */
	private void paintImage(Graphics g,ImageNode item) 
	{
		if (item==null) return;
		Rect itemRect=item.getData();
		if (itemRect==null) return;
		Image image=null;
		if (item.scaledImage!=null) image=item.scaledImage;
		else image=item.image;
		if ((image != null)&&(showImages)&&
			(item.scaledHeight != 0)&&(item.scaledWidth != 0)) 
		{
			TreeNode parent=item.getParent();
			if (((item.isLeaf&&highlightEnabled)||((parent!=null)&&
				((parent.getLevel()==202)||(parent.getLevel()==203))
				&&parent.isLeaf&&highlightEnabled))) 
			{
				int oldColor=g.getColor();
				g.setColor(highlightBackground);
				g.drawRect(itemRect.left + offset.x-2, itemRect.top + 2 + offset.y-2,itemRect.right-itemRect.left+3,itemRect.bottom-itemRect.top-4+3);
				g.setColor(highlightTextColor);
				g.drawRect(itemRect.left + offset.x-1, itemRect.top + 2 + offset.y-1,itemRect.right-itemRect.left+1,itemRect.bottom-itemRect.top-4+1);
				g.setColor(oldColor);
			}
			g.drawImage(image, itemRect.left + offset.x, itemRect.top + 2 + offset.y, Graphics.TOP | Graphics.LEFT);
		} 
		else if (!showImages) 
		{
			if ((item.alt != null)&& (item.alt.length() > 0)) 
			{
				g.drawLine(itemRect.left + offset.x, itemRect.top + 2 + offset.y,
							itemRect.right + offset.x, itemRect.top + 2 + offset.y);
				g.drawLine(itemRect.left + offset.x, itemRect.top + 2 + offset.y,
							itemRect.left + offset.x, itemRect.bottom-2 + offset.y);
				if (item.alt == null) item.alt = "";
				g.drawString(item.alt, itemRect.left+1 + offset.x, itemRect.top +1+ 2 + offset.y,
								Graphics.TOP | Graphics.LEFT);
			}
		} 
		else 
		{
			if (item.failed) 
				g.drawImage(getLoadingImage(), itemRect.left + offset.x+1, itemRect.top + 2 + offset.y+1, Graphics.TOP | Graphics.LEFT);
			else 
			{
				g.drawLine(itemRect.left + offset.x, itemRect.top + 2 + offset.y, itemRect.right + offset.x, itemRect.top + 2 + offset.y);
				g.drawLine(itemRect.left + offset.x, itemRect.top + 2 + offset.y, itemRect.left + offset.x, itemRect.bottom - 2 + offset.y);
				g.drawString("图片加载中…",itemRect.left+1 + offset.x, itemRect.top +1+ 2 + offset.y,Graphics.TOP | Graphics.LEFT);
			}
		}
	}	
	/**
	 * Draws a closed select field: frame, the selected option's text, and an 8-pixel button on the
	 * right holding a downward triangle. A groupId of -1 becomes 0 here, so the first option shows
	 * as selected. Triangle example: a 23-pixel button has its top edge 10 pixels down and its tip
	 * at 13.
	 */
	private void paintSelect(Graphics g,ContactRecord selection) 
	{
		if ((g == null)||(selection == null)) 
		{
			throw new NullPointerException();
		}
		Rect rect=new Rect();
		rect.left = (short)(selection.getData().left + offset.x);
		rect.right = (short)(selection.getData().right + offset.x);
		rect.top = (short)(selection.getData().top + offset.y);
		rect.bottom = (short)(selection.getData().bottom + offset.y);
		
		if (rect.right>=bounds.right) rect.right=(short)(bounds.right-4-1);
		
		if (selection.groupId==-1) 
		{
			lastIndex=0;
			selection.groupId=0;
		}			
		
		paintFrame(g,rect,selection.isLeaf);
		if ((selection.groupId>=0)&&(selection.getChildCount()>selection.groupId)) {
		String option="";
		TreeNode item=selection.getChild(selection.groupId);
		if ((item!=null)&&(item.getChildCount()>0)) option=((BaseModel)item.getChild(0)).title;
		if ((option!=null)&&(option.length()>0)) 
			paintTextLine(g,rect,option.toCharArray(),selection.isLeaf);				
		}
		int oldColor=g.getColor();
		Rect shadowRect=new Rect((short)(rect.right-8),rect.top,rect.right,rect.bottom);
		int height=shadowRect.bottom-shadowRect.top;
		int width=shadowRect.right-shadowRect.left;
		g.setColor(0xc0c0c0);
		g.fillRect(shadowRect.left,shadowRect.top,width,height);
		g.setColor(0x404040);
		g.drawLine(shadowRect.left,shadowRect.top,shadowRect.left,shadowRect.bottom);
		g.drawLine(shadowRect.left,shadowRect.top,shadowRect.right,shadowRect.top);
		g.drawLine(shadowRect.right,shadowRect.top,shadowRect.right,shadowRect.bottom);
		g.drawLine(shadowRect.left,shadowRect.bottom,shadowRect.right,shadowRect.bottom);
		g.setColor(0x000000);
		g.fillTriangle(shadowRect.left+width/4,shadowRect.top+height*10/23,shadowRect.right-width/4,shadowRect.top+height*10/23,shadowRect.left+width/2,shadowRect.bottom-height*10/23);
		g.setColor(oldColor);
	}
	/**
	 * Thumb height is height squared over range and thumb top is value scaled by height over
	 * range, both in 8-bit fixed point, with the thumb at least 8 pixels. Example: height 200,
	 * range 800, value 200 give a 50-pixel thumb 50 pixels below top. When range is not above
	 * height, the thumb fills the track.
	 */
	private void paintScrollbar(Graphics g,int left,int top,int width,int height,int range,int value) 
	{		
		int thumbHeight=range>height?(((height<<8)/range)*height)>>8:height;
		int thumbTop=range>height?(((height*value<<8)/range)>>8)+top:top;
		if (thumbHeight<8) thumbHeight=8;
		int oldColor=g.getColor();
		g.setColor(scrollTrackColor);
		g.drawLine(left,	top,left,		top+height);
		g.drawLine(left+width,	top,left+width,	top+height);
		g.setColor(scrollThumbColor);
		g.fillRect(left+1,	thumbTop,width-1,	thumbHeight);
		g.setColor(oldColor);
		this.thumbY=thumbTop;
		this.thumbHeight=thumbHeight;
	}
	/**
	 * Draws the open list above or below the field with rows options visible. When not all fit,
	 * the visible window is kept in iconIndex between calls: first centred on groupId, later moved
	 * only as far as needed to keep groupId in view. Example: 10 options, 4 rows, groupId 7 and a
	 * window at 2 move it to 4, showing 4 to 7.
	 */
	private void paintOptionPopup(Graphics g,ContactRecord option,boolean downward,int rows,int color) 
	{
		if ((g == null)||(option == null)) 
		{
			throw new NullPointerException();
		}
		Rect rect=new Rect();
		rect.left = (short)(option.getData().left + offset.x);
		rect.right = (short)(option.getData().right + offset.x);
		short lineHeight=(short)(g.getFont().getHeight()+4);
		if (downward) {
			rect.top = (short)(option.getData().bottom + offset.y);
			rect.bottom = (short)(rect.top+lineHeight*rows+4);
		} else {
			rect.bottom = (short)(option.getData().top + offset.y);
			rect.top = (short)(rect.bottom-lineHeight*rows-4);
		}	
		
		int oldColor=g.getColor();		
		g.setColor(backgroundColor);
		g.fillRect(rect.left,rect.top,rect.right-rect.left,rect.bottom-rect.top);
		g.setColor(oldColor);
		paintFrame(g,rect,false);
		int startIndex=0;
		if (rows==option.getChildCount()) startIndex=0;
		else {
			if (option.iconIndex<0) 
			{
				startIndex=option.groupId-rows/2;if (startIndex<0) startIndex=0;
				else if (startIndex+rows>option.getChildCount()) startIndex=option.getChildCount()-rows;			
			} else {
				if (option.iconIndex>option.groupId) startIndex=option.groupId;
				else if (option.iconIndex<=option.groupId-rows) startIndex=option.groupId-rows+1;
				else startIndex=option.iconIndex;
			}
			option.iconIndex=startIndex;
		}
		option.sortOrder=startIndex;
		g.setColor(highlightBackground);
		for (int n=startIndex;n<startIndex+rows&&n<=option.getChildCount()-1;n++) {
		String option_item="";
		TreeNode item=option.getChild(n);
		if (item.getLevel()==218) continue;
		if ((item!=null)&&(item.getChildCount()>0)&&(item.getChild(0)!=null)&&(item.getChild(0).getLevel()==218)) option_item=((BaseModel)item.getChild(0)).title;
		if ((option_item!=null)&&(option_item.length()>0)) {
			Rect itemRect=new Rect();
			itemRect.left=rect.left;itemRect.right=rect.right;itemRect.top=(short)(rect.top+lineHeight*(n-startIndex));itemRect.bottom=(short)(itemRect.top+lineHeight);
			char[] itemText=option_item.toCharArray();
			// The selected row is filled with highlightBackground, set before the loop, leaving 4
			// pixels for the scrollbar when there is one.
			if (option.groupId==n) {
				int delta=0;
				if (rows<option.getChildCount()) delta=4;
				g.fillRect(itemRect.left+1,itemRect.top+1,itemRect.right-itemRect.left-2-delta,itemRect.bottom-itemRect.top-2);
				paintTextLine(g,itemRect,itemText,true);				
			} else paintTextLine(g,itemRect,itemText,false);				
		}
		}
		// Range is the height of all options and value the height of those above the window.
		if (rows<option.getChildCount()) paintScrollbar(g,rect.right-4,rect.top+1,4,rect.bottom-rect.top-1,lineHeight*option.getChildCount(),lineHeight*startIndex);
	}
	/**
	 * Decides which nodes become focus stops in sentItems. Images count only once loaded or
	 * scaled, and not when their parent is level 202, which is a stop itself.
	 */
	private boolean isRenderable(TreeNode node)
	{
		int level=node.getLevel();
		if ((level==202)||(level==203)||(level==207)||
			(level==216)||(level==303)||
			(level==301)||(level==304)||
			(level==306)||(level==309)||
			(level==307)||(level==308)||(level==305))
			return true;
		else if (level==206) 
		{
			ImageNode image=(ImageNode)node;
			if (image.scaledImage==null&&image.image==null) return false;
			if (image.getParent().getLevel()==202) return false;				
			return true;
		}
		else return false;
	}	
	/**
	 * Loads the fallback image once and keeps it; a failed load returns null and is tried again on
	 * the next call.
	 */
	private Image getLoadingImage()
	{
		if (loadingImage == null) 
		{
			try 
			{
				loadingImage = Image.createImage("/nofile.png");
			} 
			catch (Exception e) {return null;}	
			return loadingImage;
		}
		return loadingImage;
	}
	public void setShowCaret(boolean show) {
		showCaret = show;
	}
	
	public boolean isShowCaret() {
		return showCaret;
	}
	
	/**
	 * Returns the nearest level 301 ancestor, never item itself, so a fold's own header stays
	 * reachable while the items inside it can be skipped.
	 */
	private PlusMinusItem findFoldAncestor(TreeNode item)
	{
		if (item==null) return null;
		TreeNode parent=item.getParent();
		while (parent!=null&&parent.getLevel()!=301) parent=parent.getParent();
		if (parent!=null) return (PlusMinusItem)parent;
		else return null;		
	}	
	/**
	 * Draws a fold's icon and label, and its children only while checked. When checked and focused
	 * differ, the fold's rect switches between header and full extent, every ancestor's bottom and
	 * each later sibling at every level move by level2, contentHeight follows, and focused then
	 * records checked so this runs once per change. Later siblings are painted after this returns,
	 * so they appear at their new places in the same pass. Example: level2 60 on opening pushes
	 * the rest 60 pixels down.
	 */
	private void paintFold(Graphics g,PlusMinusItem target) 
	{
		g.setColor(foregroundColor);
		Rect line=target.firstChild;		
		Image icon=null;
		if (!target.checked) icon=PlusMinusItem.plusIcon;
		else icon=PlusMinusItem.minusIcon;
		if (icon!=null)
		{
			if (target.isLeaf&&highlightEnabled) {
				int oldColor=g.getColor();
				g.setColor(textColor);
				g.drawRect(line.left + offset.x-2, line.top + 2 + offset.y-2,line.right-line.left+3,line.bottom-line.top-4+3);
				g.setColor(highlightTextColor);
				g.drawRect(line.left + offset.x-1, line.top + 2 + offset.y-1,line.right-line.left+1,line.bottom-line.top-4+1);
				g.setColor(oldColor);
			}
			g.drawImage(icon, line.left+offset.x, line.top + 2 + offset.y, Graphics.TOP | Graphics.LEFT);
		}
		String text=null;
		if (target.checked) text="隐藏信息...";
		else text="查看更多...";
		char[] hint=text.toCharArray();
		Rect textLine=new Rect();
		textLine.left = (short)(line.right+2);
		textLine.right = (short)(textLine.left + defaultFont.charsWidth(hint,0, hint.length));
		textLine.top = (short)(line.top);
		textLine.bottom = (short)(textLine.top + defaultFont.getHeight());
		g.drawChars(hint, 0, hint.length, textLine.left, textLine.top + offset.y, Graphics.TOP | Graphics.LEFT);
		if (target.checked) {
		int count=target.getChildCount();
		TreeNode item=null;
		for (int n=0;n<count;n++) {
			item=target.getChild(n);
			paintNode(g,item);
		}
		}
		if (target.focused!=target.checked) {
			// the fold changed state: shift everything after it and grow the ancestors
			int offset=0;
			Rect update=null;TreeNode node=target;TreeNode parent=node.getParent();
			int count=0;
			if (target.checked) {offset=target.level2;update=target.nextSibling;}
			else {offset=-target.level2;update=target.firstChild;}
			target.setData(update);
			while (parent!=null) {				
				parent.getData().bottom+=offset;
				boolean moved=false;
				for (int n=0;n<parent.getChildCount();n++) {
					TreeNode item=parent.getChild(n);
					if (item==node) moved=true;
					else if (moved) shiftNode(item,offset);
				}
				node=parent;
				parent=node.getParent();
			}
			contentHeight += offset;
			target.focused=target.checked;
		}
	}
	/**
	 * Moves a subtree vertically by offset pixels. A fold shifts both its header and expanded
	 * rects; its data is one of those two objects, so it is not moved again. Text nodes also move
	 * styleInfo, the point paintText draws from.
	 */
	private void shiftNode(TreeNode item,int offset)
	{
		if (item.getLevel()!=301) {
			Rect line=item.getData();
			if (line!=null) {line.top+=offset;line.bottom+=offset;}
		} else {
			PlusMinusItem fold=(PlusMinusItem)item;
			fold.firstChild.top+=offset;fold.firstChild.bottom+=offset;
			fold.nextSibling.top+=offset;fold.nextSibling.bottom+=offset;			
		}
		if ((item.getLevel()==218)||((item.getLevel()>=303)&&(item.getLevel()<=309))) {
			BaseModel text=(BaseModel)item;
			text.styleInfo.y+=offset;
		}
		int count=item.getChildCount();
		for (int n=0;n<count;n++) shiftNode(item.getChild(n),offset);
	}
	/**
	 * A tap in the 4-pixel scrollbar strip pages up above the thumb and down below it; a tap on
	 * the thumb is consumed but does nothing. Otherwise the tapped focus stop gets focus, or
	 * focusOnCurrent is set when it already had it. Returns false when the tap hits no stop.
	 */
	public boolean handlePointer(int x,int y) 
	{
		if (state==null) return false;
		if (Utils.inRect(x,y,bounds.right,bounds.top,4,viewHeight)) 
		{
			if ((y>=bounds.top)&&(y<=thumbY)) scrollPageUp();
			else if ((y>=thumbY+thumbHeight)&&(y<=bounds.top+viewHeight)) scrollPageDown();
			return true;
		}		
		int index=hitTest(x,y);
		Utils.logText("index="+index+",isFound="+hitFound);
		
		if ((!hitFound)||(hitNode==null)||(index==-1)) return false;
		if (index==state.sequence) focusOnCurrent=true;
		else {
			if (state.mainRoot!=null) ((TreeNode)state.mainRoot).isLeaf=false;
			if (state.sentItems.size()>0) {state.mainRoot=hitNode;state.sequence=index;
				((TreeNode)state.mainRoot).isLeaf=true;}			
		}
		return true;
	}
	/**
	 * Scans sentItems in order and returns the first index whose rect, moved vertically by 20 plus
	 * scrollY, contains the point, leaving the node in hitNode and hitFound set. Items inside
	 * collapsed folds still have rects and are included. state must be non-null.
	 */
	public int hitTest(int x,int y) 
	{
		hitFound=false;
		hitNode=null;
		TreeNode node=null;
		for (int n=0;n<state.sentItems.size();n++) {
			node=(TreeNode)state.sentItems.elementAt(n);
			if (Utils.inRect(x,y,node.getData().left,node.getData().top+20+scrollY,node.getData().right-node.getData().left,node.getData().bottom-node.getData().top)) {
				hitNode=node;
				hitFound=true;
				return n;
			}
		}
		hitNode=null;
		hitFound=false;
		return -1;	
	}
}
