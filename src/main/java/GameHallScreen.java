/*
 * Runs the hall screen: a short animated intro, then a paged grid of game icons grouped into
 * categories, where keys or taps move a selection and activating an item enters a game, opens a
 * browser link or shows a rank list. The constructor loads stored settings, an optional skin image
 * and the category list, seeding three default categories when none exist. onTick2 drives the
 * intro by stepping screenState from -3 up to 3, and drawBody paints the intro or the grid
 * depending on that value. The selection is kept in both selectedIndex and
 * currentCategory.defaultSelection, and drawBody reloads selectedIndex from the category on every
 * paint, so each key handler writes its result back to the category. setScreen and selectCategory
 * switch modes and categories, and onSomething dispatches softkey and menu labels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class GameHallScreen extends GameScreen2{
	public static Image hdImage ;
	public static Image spcImage ;
	public static Image ttImage;
	public static Image selectImage ;
	
	private Image snameImage ;
	/**
	 * Intro steps run from -3 to 2; 3 is the main grid, 10 uses the five-entry menu and values
	 * above 10 use the seven-entry menu built in onShow.
	 */
	public int screenState = -3 ;
	/**
	 * Counts 0..10 and wraps, so onTick2 advances the intro once every 11 calls.
	 */
	private int tickCounter = 0 ;
	/**
	 * Remaining ticks of the long-label scroll; while positive, the selected label scrolls instead
	 * of being cut to four characters.
	 */
	private  static int scrollTicks = 0 ;
	/**
	 * Width of the label clip, four base-font characters, which matches the four-character cut
	 * used for labels that are not scrolling.
	 */
	private static int itemTextWidth = AppUtils2.baseFontMetrics[0] * 4 ;
	private static int scrollOffset = 0 ;
	
	private int gridOriginX = 24 ;
	private int gridOriginY = 42 ;
	private int cellWidth = 79 ;
	private int cellHeight = 65 ;
	private int gridColumns = 3 ;
	private int pageSize = 12;
	/**
	 * Horizontal offset of the intro light sweep, stepping by 6 from 0 to 168 and then restarting.
	 */
	private int slideOffset = 0 ;
	
	private int selectOffsetX ;
	private int selectOffsetY ;
	
	private int selectWidth ;
	private int selectHeight ;
	
	private GameCategory currentCategory = null;
	private byte itemCount ;
	private byte selectedIndex = 0;
	private GameItem currentItem ;
	
	public final byte firstMode = 0;
	public final byte secondMode = 1;
	public final byte thirdMode = 2;
	
	static public int[] randomTable;
	public static boolean pageWrapFlag = false ;
	private boolean detailMode = false ;
	private TextBox searchBox = null ;
	private String[][] helpTexts ;
	private int hintIndex = 0 ;
	protected int scrollBarHeight ;
	protected int scrollBarY ;
	/**
	 * Holds one touch rectangle {x, y, width, height} per grid position on the page;
	 * updateHitRects resizes it to the item count of the current category.
	 */
	public int[][] itemHitRects = new int[][]{{0,0,0,0}};
	
	public GameHallScreen(GameScreen3 g){
		super(g);
		
		AppUtils2.loadConfig();		
		AppUtils2.loadProgress();
		AppUtils2.loadAccount();
		
		// The stored bytes and title decide the logo: a decoded image is kept only when the title
		// names a skin file whose date range is current, and the overlay flag is set when no image
		// decodes but a title exists.
		byte[] imageData = AppUtils2.loadBlob();
		
		g.messageText = AppUtils2.loadTitle();
		if( null != imageData ){
			g.image = AppUtils2.loadImageBytes(imageData);
			if( null != g.image ){
				boolean validSkin = isValidSkinFile( g.messageText );
				if( false == validSkin ){
					g.image = null;
				}
			}
			else{
				if(null != g.messageText && g.messageText.length() > 0 ){
					g.overlay = true;
				}
			}
			// Drops the local reference to the raw bytes once they have been decoded.
			imageData = null;
		} 
		else {
			if(null != g.messageText && g.messageText.length() > 0 ){
				g.overlay = true;
			}
		}
		
		if( null == Protocol.getEntries() ){
			Protocol.initEntries();
		}
		AppUtils2.loadNames();
		// Falls back to the built-in game names when none were loaded, so later random picks from
		// defaultNames have entries.
		if( null == defaultNames || defaultNames.length <= 0 ){
			defaultNames = GameScreen3.gameNames ;
		}
		
		UiConfig.setLevel(((short)(0x2af9)));
		menuAllowed = true ;				
		spcImage = AppUtils2.loadImage("spc");
		snameImage = AppUtils2.loadImage("sname");
		hdImage = AppUtils2.loadImage("hd");
		selectImage = AppUtils2.loadImage("slct");
		ttImage = AppUtils2.loadImage("tt");
		GameItem.defaultIcon = Image.createImage(iconSheet, 2*iconSize, 0, iconSize, iconSize, 0);
		// The selection frame is two pixels narrower than its image but at least four wide
		// characters plus 4 pixels, so a four-character label fits inside it.
		selectWidth = selectImage.getWidth() - 2 ;
		if( selectWidth < cjkCharWidth * 4 + 4 ){
			selectWidth = cjkCharWidth * 4 + 4 ;
		}
		selectHeight = selectImage.getHeight() - 3 ;
		selectOffsetY = 10 / 2 ;
		
		// Centres the frame image horizontally over an icon.
		selectOffsetX = (selectImage.getWidth() - iconSize) / 2 ;
		
		// Without a stored list, three default categories with ids 0, 1 and 2 are built; item1 is
		// shared by categories 0 and 2, and category 0 starts with its second entry selected.
		if( null == g.items || 0 == g.items.size() ){
			g.items = new Vector();

			GameItem item1		= new GameItem( 69, 0, Image.createImage(iconSheet, 2*iconSize, 0, iconSize,iconSize, 0),  GameScreen3.gameNames[2] ) ;
			
			GameItem qitem3		= new GameItem( -2, 2, Image.createImage(iconSheet, 8*iconSize, 0, iconSize,iconSize, 0),  menuLabels[2], null, "http://pt.3g.qq.com/i/200/@{MGHALLGID}" ) ;
			
			GameItem qitem5		= new GameItem( -3, 2, AppUtils2.loadImage("sqq"),  "超级QQ",
					null, "http://sqq.3g.qq.com") ;
			
			for( int i = 0; i < 3 ; i++ ) {
				GameCategory c = new GameCategory() ;
				c.gameItems = new Vector();
				
				if( i==0 ){
					c.categoryId = 0;
					c.gameItems.addElement(qitem3) ;
					c.gameItems.addElement(item1) ;
					c.defaultSelection = 1;
				}else if( i==2 ){
					c.gameItems.addElement(item1) ;
					c.categoryId = 2;					
					c.defaultSelection = 0;
				}else if( i==1 ){
					c.categoryId = 1;					
					c.gameItems.addElement(qitem5);					
				}
			
				g.items.addElement(c);				
			}
			// Asks the network layer to refresh, after the default categories are in place.
			g.getNetworkLayer().refresh();
						
		}
		
		helpTexts = new String[8][];
		helpTexts[0] = AppUtils2.wrapText("按7、9键可左右切换功能Tab", 234, AppUtils2.menuFont);
		helpTexts[1] = AppUtils2.wrapText("按1键向上滚动一屏,按4键向下滚动一屏", 234, AppUtils2.menuFont);
		helpTexts[2] = AppUtils2.wrapText("按3键滚屏到页首,按6键滚屏到页末", 234, AppUtils2.menuFont);
		helpTexts[3] = AppUtils2.wrapText("按5键读取系统消息", 234, AppUtils2.menuFont);
		helpTexts[4] = AppUtils2.wrapText("关闭操作提示请进系统设置", 234, AppUtils2.menuFont);
		helpTexts[5] = AppUtils2.wrapText("关闭音效请进系统设置", 234, AppUtils2.menuFont);
		helpTexts[6] = AppUtils2.wrapText("有问题可查看菜单帮助项,进入帮助可在线反馈问题", 234, AppUtils2.menuFont);
		helpTexts[7] = AppUtils2.wrapText("长按#键切换到QQ游戏", 234, AppUtils2.menuFont);
		// randomBelow(8) picks the starting index into helpTexts, which has eight entries.
		hintIndex = AppUtils2.randomBelow(8);
		 randomTable = AppUtils2.makeGradient(32, 0x04162A, 0x185284 );
	}
	/**
	 * Returns true only when the lowercased name contains ".png" after its last '/', and the part
	 * between them is longer than two characters and contains '_'. The text before the first '_'
	 * is passed as the start date and the rest as the end date, so ".../start_end.png" checks the
	 * range start to end. Any exception while parsing yields false.
	 */
	public boolean isValidSkinFile( String skinFileName ){
		try{
			if( null != skinFileName ){
				skinFileName = skinFileName.toLowerCase();
				int tailIndex = 0 ;
				int startIndex = 0 ;
				int lastSpliter = 0 ;
				String dateStr = "" ;
				if( ( tailIndex = skinFileName.indexOf(".png") ) != -1 ){
					lastSpliter = skinFileName.lastIndexOf(('/'));
					if( -1 != lastSpliter ){
						if( tailIndex > lastSpliter ){
							int splitIndex = 0 ;
							String skinDateString = skinFileName.substring(lastSpliter+1, tailIndex );
							if( skinDateString.length() > 2 && (splitIndex = skinDateString.indexOf('_'))!= -1 ){
								String startDateStr = skinDateString.substring( 0, splitIndex );
								String endDateStr = skinDateString.substring( splitIndex + 1 );
								return AppUtils2.isDateInRange( startDateStr, endDateStr );
							}
						}
					}
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return false ;
	}
	
	/**
	 * Sets kind 2, so moving up from the top row wraps within the grid and does not move to the
	 * tab bar.
	 */
	public void onEnter(){
		if( null == game.image ){
				game.image = AppUtils2.loadImage("slogo");
		}
		kind = 2 ;
	}
	/**
	 * Releases the header and footer gradients built for this screen.
	 */
	public void onExit(){
		AppUtils2.headerGradient = null ;
		AppUtils2.footerGradient = null ;
	}
	/**
	 * Chooses one of three menus by screenState; the menu positions must match the switch in
	 * onSomething, which reads the selected index and not the text.
	 */
	public void onShow(){
		String[] menuTexts ;
		
		boolean[] flags ;
		if( screenState == 10 ){
			menuTexts = new String[]{ "1.进入游戏", "2.注册QQ号", "3.系统设置", "4.帮助关于","5.回主菜单"  };
			flags = new boolean[]{ true, true, true, true, true };
		}else if( screenState > 10 ){
			menuTexts = new String[]{ "1.查看下载", "2.搜索游戏", "3.推荐好友", "4.系统设置", "5.帮助关于", "6.回QQ游戏" ,"7.回主菜单"};
			flags = new boolean[]{ true, true, true, true, true, true,true };
			
		}else{
			menuTexts = new String[]{ "1.选择", "2.系统设置", "3.搜索游戏", "4.推荐好友", "5.系统消息", "6.帮助关于" };
			flags = new boolean[]{ true, true, true, true, true, true };
		}
		AppUtils2.setMenu(menuTexts, flags, null , null ) ;
	}
	protected void drawBody( Graphics g ){
		int locX = 120 ;
		int locY = AppUtils2.screenHeight / 2 ;// 屏幕中央坐标
		
		 g.setFont(AppUtils2.menuFont);
		 
		 // Intro: stripe colours fill 2-pixel bands from the top and bottom edges inwards, a solid
		 // fill covers the middle, and the light sweep is clipped to a 170-pixel strip around the
		 // screen centre.
		 if( screenState < 3 ){
			 
			 int l = stripeColors.length ;
			 int bottom9 = 320  ;
			 
			 
			 for( int ii = 0 ; ii < l ; ii++ ){
				 g.setColor( stripeColors[ii] );
				 
				 g.fillRect(0, ii * 2, 240, 2);
				 g.fillRect(0, bottom9 - ii * 2, 240, 2);
			 }
			 g.setColor(1397125);
			 g.fillRect(0, l * 2, 240, 322 - l * 4);
			 
			 // draw logo
			 if(game.image!=null){
				 g.drawImage( game.image, locX, locY, Graphics.HCENTER | Graphics.BOTTOM);
			 }           

			 // cross light anim
	            g.setClip(35 , locY - 12, 170, 24);
	            g.drawImage(spcImage, 35 + slideOffset , locY, 24);
	            g.drawImage(spcImage, 35 + slideOffset , locY, 20);
	            g.drawImage(ttImage, 26 + slideOffset , locY-13, 20);
	            // Restores the full-screen clip so the name image and later drawing are not cut to
	            // the sweep strip.
	            g.setClip( 0, 0, 240, 320);
	        g.drawImage(snameImage, locX, locY + 3 , 17);
	             
			 g.setColor( 0xD4E9FA );

		 }else if( screenState == 3 || screenState > 9 ){// item grid
			 drawStripes(g);
			 int x1 ;
			 int y1 ;
			
			
			 int idx ;
			if(null != currentCategory ){
				// Reloads the selection from the category, so any change made by a handler must
				// have been stored in defaultSelection to survive the paint.
				selectedIndex = currentCategory.defaultSelection ;
				itemCount = (byte) currentCategory.gameItems.size();
				// Shows one page of at most 12 cells: while the selection is at index 12 or
				// higher, cell ii shows item ii + 12, otherwise item ii. For example, cell 4 is at
				// column 1, row 1, which puts it at x = 24 + 79 = 103 and y = 42 + 65 = 107.
				for( int ii = 0 ; ii < pageSize; ii++ ){
				 	idx = ii ;
				 	if( selectedIndex >= pageSize ){
				 		idx = idx + pageSize ;
				 	}
				 	if( idx >= itemCount ){
				 		continue ;
				 	}	
				 	currentItem = (GameItem) currentCategory.gameItems.elementAt(idx);
				 			 
				 	x1 = gridOriginX + ((ii%gridColumns))*cellWidth ;				
				 	y1 = gridOriginY + ((ii/gridColumns))*cellHeight ;
				 
				 	String itemText = currentItem.label;
				 	
				 	// The item is drawn highlighted only when it is selected, the grid has focus
				 	// (styleVariant -1), and no message is pending.
				 	if( selectedIndex == idx && styleVariant == -1 && popups.size() == 0 ){
				 		
				 		// The selected cell is raised 5 pixels, and the frame is drawn around its
				 		// icon from that raised position.
				 		y1 -= 5 ;
				 		int x2 = x1 - selectOffsetX - 1 ;
				 		int y2 = y1 - selectOffsetY + 1 ;
				 		// With the menu active the frame is two dotted rounded rectangles offset
				 		// by one pixel, otherwise it is the selection image.
				 		if( menuActive ){
						g.setStrokeStyle(Graphics.DOTTED);
						g.setColor(0x0D3C66);						
						g.drawRoundRect( x2 + 1, y2 , selectWidth, selectHeight, 7, 7);
						g.setColor(0x056BBD);			 			
						g.drawRoundRect( x2 + 0, y2 - 1, selectWidth, selectHeight, 7, 7);
				 			g.setStrokeStyle(Graphics.SOLID);
				 		}
				 		else{
				 			g.drawImage(selectImage, x2 , y2 - 2, 20);
				 		}
				 		
				 		// Clips the label to a four-character-wide box centred under the icon, so
				 		// a scrolling label stays inside that box.
				 		g.setClip(x1 + (iconSize - itemTextWidth)/2, y1 + iconSize + 2 + textOffset[1], itemTextWidth, AppUtils2.baseFontMetrics[1]);
						int x3 = 0 ;
						int y3 = 0 ;
						int flags = 0 ;
				 		// A label longer than four characters scrolls left by scrollOffset while
				 		// scrollTicks lasts; after that it is centred and cut to its first four
				 		// characters.
				 		if( itemText.length() > 4 && 0 < scrollTicks ){
							// long label scrolls inside the clip
							x3 = x1 + (iconSize - itemTextWidth)/2 - scrollOffset ;
							flags = Graphics.TOP | Graphics.LEFT;

						}
						else{
							x3 = x1 + iconSize/2;
							
							flags = Graphics.TOP | Graphics.HCENTER ;
							if( itemText.length() > 4 ){
								itemText = itemText.substring(0,4);
							}	
						}
						
				 		// Draws the label twice in a blue shade, one pixel down and one pixel
				 		// left, then white on top, giving a shadow edge.
				 		g.setColor(0x4B9BDF);
						g.drawString(itemText, x3, y1 + iconSize + 3 + textOffset[1], flags );
						g.drawString( itemText, x3 - 1, y1 + iconSize + 2 + textOffset[1], flags );
						
						
						g.setColor(0xffffff);	
						g.drawString(itemText, x3, y1 + iconSize + 2 + textOffset[1], flags );
				  }else{
				  	if( itemText.length() > 4 ){
						itemText = itemText.substring(0,4);
					}	
					g.setColor(0x5C96C6);
				  	g.drawString( itemText, x1 + iconSize/2 , y1 + iconSize  + 2 + textOffset[1] , Graphics.TOP | Graphics.HCENTER  );
				  }
				  // The label clip is cleared before the icon is drawn, and the icon is clipped to
				  // an iconSize square so larger images do not spill into nearby cells.
				  g.setClip(0, 0, 240, 320 );
				  if( currentItem.icon != null ){
					  g.setClip(x1, y1, iconSize, iconSize );
					  g.drawImage(currentItem.icon, x1, y1, 0);
					  g.setClip(0, 0, 240, 320 );

				  }else{
					  g.drawImage(GameItem.defaultIcon, x1, y1, 0);
				  }
			 	}
			}
			drawMenuBar( g );
			// The scroll bar only appears when the category holds more than one page of items,
			// which also keeps itemCount / pageSize at 1 or more for the divisions in
			// drawScrollBar.
			if( itemCount > pageSize  ){
				drawScrollBar( g );
			}
			// The softkey labels depend on the mode: search and back in the search mode, otherwise
			// menu plus exit on the main grid, "进入" when styleVariant is 1, and back elsewhere.
			if( detailMode ){
				drawGameNameBox( g );
				leftSoftLabel = AppUtils2.labelSearch;
				rightSoftLabel = AppUtils2.labelBack;
			}else{
				leftSoftLabel = AppUtils2.labelMenu;
				rightSoftLabel = ( screenState == 3 ? AppUtils2.labelExit : styleVariant == 1 ? "进入" : AppUtils2.labelBack );
			}
			
			if( menuOpen ){
				drawTabBar( g );
			}
		
		}
			
		// Hints are drawn over both the intro and the grid while hintTicks is positive.
		if( 0 < hintTicks ){
			drawTip( g );
		}
	}
	 /**
	  * The thumb height is a page's share of the track: pageSize * barY / itemCount. Its position
	  * adds the selection's place within the item count to a full-track step for the second page,
	  * is clamped to the bottom of the track, and is shifted 25 pixels down to the top of the
	  * track. For example, with barY 200 and 18 items the thumb is 133 high; index 5 gives 6 * 67
	  * / 18 = 22, drawn at 47, and index 13 gives 52 + 67 = 119, which is clamped to 67 and drawn
	  * at 92.
	  */
	 private void drawScrollBar( Graphics g ){
		 scrollBarHeight = pageSize * barY / itemCount ;
		 if( selectedIndex == 0 ){
			 scrollBarY = ( barY - scrollBarHeight ) * (selectedIndex / pageSize) / (itemCount / pageSize);
		 }else{
			 scrollBarY = (selectedIndex+1) * ( barY - scrollBarHeight ) / itemCount + ( barY - scrollBarHeight ) * (selectedIndex / pageSize) / (itemCount / pageSize);
		 }
		 if( scrollBarY >=  barY - scrollBarHeight ){
			 scrollBarY =  barY - scrollBarHeight ;
		 }
		 scrollBarY += 25 ;
		 
		 g.setColor(0x03346A);			 
		 g.fillRect( 240 - margin, 25, margin, barY );
		 g.setColor(0x51AFFC);			 
		 g.fillRect( 240 - margin + 1, scrollBarY, 2, scrollBarHeight );
	 }
	 protected void handleKey( int key, int keyCode ){
		// Keys are ignored during the intro; in the search mode only fire gets through, and it
		// opens or closes the search box.
		if( screenState >= 3 && ( !detailMode || key == 8 ) ){
			if( key == 1 ){// up
				// Moving up from the top row either leaves the grid for the tab bar (kind 1) or
				// wraps to the bottom row (kind 2).
				if( selectedIndex > gridColumns - 1 ){
					selectedIndex -= gridColumns ;
				}else if( kind == 1 ){
					if( styleVariant < 0 ){
						styleVariant = 0 ;
					}else if( styleVariant == 0 ){
						styleVariant = -1 ;
						selectedIndex = (byte)( itemCount - 1 );
					}
				}else if( kind == 2 ){
					// wrap to the same column in the last row
					if( (byte)( ( itemCount - 1 ) / gridColumns * gridColumns + selectedIndex % gridColumns ) < itemCount ){
						selectedIndex = (byte)( ( itemCount - 1 ) / gridColumns * gridColumns + selectedIndex % gridColumns );
					}else{
						selectedIndex = (byte)( ( ( itemCount - 1 ) / gridColumns - 1 ) * gridColumns + selectedIndex % gridColumns );
					}
				}
				currentCategory.defaultSelection = selectedIndex ;
			}else if( key == 6 ){// down
				// pageWrapFlag is set by moving down past the end in kind 1. The next down
				// press then returns to item 0.
				if( pageWrapFlag ){
					selectedIndex = 0 ;
					pageWrapFlag = false ;
				}else if( selectedIndex + gridColumns < itemCount ){
					selectedIndex += gridColumns ;
				}else if( selectedIndex < itemCount ){
					if( selectedIndex != itemCount - 1 && ( itemCount - 1 ) / gridColumns != selectedIndex / gridColumns ){
						selectedIndex = (byte)( itemCount - 1 );
					}else if( kind == 1 ){
						pageWrapFlag = true ;
						styleVariant = 0 ;
					}else{
						selectedIndex %= gridColumns ;
					}
				}
				currentCategory.defaultSelection = selectedIndex ;
			}else if( key == 2 ){// left
				// Left and right step through the items in order and wrap between the first and
				// last item.
				if( selectedIndex > 0 ){
					selectedIndex-- ;
				}else{
					selectedIndex = (byte)( itemCount - 1 );
				}
				currentCategory.defaultSelection = selectedIndex ;
			}else if( key == 5 ){// right
				if( selectedIndex < itemCount - 1 ){
					selectedIndex++ ;
				}else{
					selectedIndex = 0 ;
				}
				currentCategory.defaultSelection = selectedIndex ;
			}else if( key == 8 ){// fire
				activateSelected();
			}else{
				// Keys without an action return before the repaint; only key code 50, the '2'
				// digit key in MIDP, enters the search mode.
				if( keyCode != 50 ){
					return ;
				}
				detailMode = true ;
			}
			// After any handled key, the label scroll restarts for the new item, for ten ticks per
			// clip width of text. For example, a label 3.5 clip widths wide gives (3 + 1) * 10 =
			// 40 ticks, scrolling 3 pixels per tick.
			currentItem = (GameItem) currentCategory.gameItems.elementAt( selectedIndex );
			if( currentItem.label.length() > 4 ){
				scrollTicks = ( AppUtils2.menuFont.stringWidth( currentItem.label ) / itemTextWidth + 1 ) * 10 ;
				scrollOffset = 0 ;
			}else{
				scrollTicks = 0 ;
			}
			canvas.repaint();
		}
	 }
	 /**
	  * Dispatches a softkey or command label. The search and select labels are compared by
	  * reference, so only the shared AppUtils2 string objects match them, while the other labels
	  * are compared with equals.
	  */
	 public void onSomething( String label ){
		if( label == AppUtils2.labelSearch ){
			// An empty name queues an error panel and keeps the search mode open; otherwise the
			// search URL is opened in the browser and a random default name is loaded for the next
			// search.
			if( gameName != null && gameName.length() != 0 ){
				UsageStats.searchCount++ ;
				canvas.showScreen( (byte)106, true );
				game.getKeyHandler().startBrowser();
				String url = game.getKeyHandler().convertUrl( new StringBuffer().append( defaultUrl ).append( gameName ).toString() );
				game.getKeyHandler().openUrl( url, null, AppConfig.pageEncoding );
				gameName = defaultNames[ AppUtils2.randomBelow( defaultNames.length ) ];
				detailMode = false ;
			}else{
				AppUtils2.enqueueScreen( new SidePanel( (byte)1, null, searchErrorText, null, AppUtils2.labelOk, 6000, -7 ) );
			}
		}else if( label.equals( AppUtils2.labelOk ) ){
			activateSelected();
		}else{
			if( label.equals( "进入" ) && styleVariant == 1 ){
				onKeyPressed( 8, 999 );
				return ;
			}
			if( label == AppUtils2.labelSelect ){
				// The index is the chosen line in the menu that onShow built for the current
				// screenState, so each case branches on the same state tests to run the matching
				// action.
				switch( AppUtils2.getSelection()[0] ){
				case 0:
					activateSelected();
					break;
				case 1:
					if( screenState == 10 ){
						game.getKeyHandler().startBrowser();
						game.getKeyHandler().openUrl( "http://qq.3g.qq.com/g/s?aid=getQQ", null, AppConfig.pageEncoding );
						break;
					}
					if( screenState == 3 ){
						Config.returnScreen = 108 ;
						canvas.switchScreen( (byte)115, true, false );
						break;
					}
					detailMode = true ;
					break;
				case 2:
					if( screenState == 10 ){
						Config.returnScreen = 108 ;
						canvas.switchScreen( (byte)115, true, false );
						break;
					}
					if( screenState == 3 ){
						detailMode = true ;
						break;
					}
					showRecommendDialog();
					break;
				case 3:
					if( screenState == 10 ){
						HelpMenuScreen.currentSection = HelpMenuScreen.aboutPage ;
						HelpMenuScreen.pendingState = 108 ;
						canvas.switchScreen( (byte)111, true, false );
						break;
					}
					if( screenState == 3 ){
						showRecommendDialog();
						break;
					}
					Config.returnScreen = 108 ;
					canvas.switchScreen( (byte)115, true, false );
					break;
				case 4:
					if( screenState == 3 ){
						GameInfo message = game.getHelper().restoreFromHistory();
						if( message != null ){
							GameScreen3.showMessage( message );
							break;
						}
						canvas.switchScreen( (byte)112, true, false );
						break;
					}
					if( screenState == 10 ){
						setScreen( (byte)3, 0 );
						break;
					}
					HelpMenuScreen.currentSection = HelpMenuScreen.aboutPage ;
					HelpMenuScreen.pendingState = 108 ;
					canvas.switchScreen( (byte)111, true, false );
					break;
				case 5:
					if( screenState == 3 ){
						HelpMenuScreen.currentSection = HelpMenuScreen.aboutPage ;
						HelpMenuScreen.pendingState = 108 ;
						canvas.switchScreen( (byte)111, true, false );
						break;
					}
					// On the seven-entry menu, this position resets the tab to 0 and opens the
					// selected menu.
					if( screenState > 10 ){
						tabIndex = 0 ;
						openSelectedMenu();
					}
					break;
				case 6:
					setScreen( (byte)3, 0 );
					break;
				default:
					break;
				}
			}else if( label.equals( AppUtils2.labelCancel ) ){
				// Cancel in the search mode hands the display back to the canvas only if the
				// search box was shown; on the grid screens it drops the recommend form and its
				// fields.
				if( detailMode ){
					if( searchBox != null ){
						displayHolder.setCurrent( canvas );
					}
					searchBox = null ;
				}else if( ( screenState == 3 || screenState == 11 ) && recommendForm != null ){
					recommendForm = null ;
					recommendFields = null ;
					displayHolder.setCurrent( canvas );
					System.gc();
				}
			}else if( label.equals( AppUtils2.labelSend ) ){
				UsageStats.inputCount++ ;
				// A first recommend field shorter than four non-blank characters ends the method
				// early, so no task is scheduled and no repaint is requested.
				if( recommendFields[0].getString().trim().length() < 4 ){
					return ;
				}
				AppUtils2.scheduleTask( (byte)1 );
				displayHolder.setCurrent( canvas );
			}else if( label.equals( "简介" ) && screenState > 10 ){
				activateSelected();
			}else if( label.equals( AppUtils2.labelBack ) ){
				if( detailMode ){
					detailMode = false ;
				}else if( screenState >= 10 ){
					setScreen( (byte)3, 0 );
				}
			}else{
				if( !label.equals( AppUtils2.labelExit ) ){
					return ;
				}
				// Exit asks for confirmation; onMessageButton reads flag 101 to save and quit when
				// the positive button is pressed.
				SidePanel message = new SidePanel( (byte)2, null, "您确定要退出QQ游戏大厅吗?",
						AppUtils2.labelYes, AppUtils2.labelNo, 6000, -7 ) ;
				message.flag = 101 ;
				AppUtils2.enqueueScreen( message );
			}
		}
		canvas.repaint();
	 }
	 /**
	  * Builds hit rectangles for the grid positions of the first page, each the selection frame
	  * inset by 5 pixels on every side. The array is rebuilt only when the category has items and
	  * its length differs from the item count. Only positions below both 12 and the item count are
	  * written, and any exception leaves the previous rectangles in place.
	  */
	 public void updateHitRects(){
		try{
			byte count = currentCategory != null && currentCategory.gameItems != null ? (byte) currentCategory.gameItems.size() : (byte) 0 ;
			if( count > 0 && ( itemHitRects == null || itemHitRects.length != count ) ){
				itemHitRects = new int[count][4];
			}
			for( int ii = 0 ; ii < pageSize ; ii++ ){
				if( ii < count ){
					int x1 = gridOriginX + ( ii % gridColumns ) * cellWidth ;
					int y1 = gridOriginY + ( ii / gridColumns ) * cellHeight ;
					int x2 = x1 - selectOffsetX + 2 ;
					int y2 = y1 - selectOffsetY ;
					itemHitRects[ii][0] = x2 + 5 ;
					itemHitRects[ii][1] = y2 + 5 ;
					itemHitRects[ii][2] = selectWidth - 10 ;
					itemHitRects[ii][3] = selectHeight - 10 ;
				}
			}
		}catch( Exception e ){}
	 }
	 protected void onTouchAction( int x, int y ){}
	  /**
	   * Maps a tap to key actions: tapping the selected item while the grid has focus activates
	   * it, tapping another item selects it and returns focus to the grid, the search back area
	   * fires, and the track above or below the thumb acts as the up or down key.
	   */
	  protected void handlePointer( int x, int y ){
	    	byte idx = -1 ;
	    	
	    	if( screenState >= 3 ){
	    		idx = hitTestItem( x, y );
	    		if( idx > -1 && idx < 90 ){
	    			
		    		if( selectedIndex == idx && styleVariant == -1 ){
		    			currentCategory.defaultSelection = selectedIndex ;
		    			
			    		handleKey( 8, 999 );
			    	}
		    		else{
			    		selectedIndex = idx ;
			    		currentCategory.defaultSelection = selectedIndex ;
			    		styleVariant = -1 ;
	    			}
	    		} else if( idx == -11 ){//back btn
	    			handleKey( 8, 999 );
	    		}
	    		else if( idx == 91  ){// scroll up
	    			 handleKey( 1, 999 );
	    			
	    		}
				else if( idx == 94 ){// scroll down
	    			handleKey( 6, 999 );
				}
	    	}
	    			
	    }
	    protected void onTouchTap( int x, int y ){    	
	    	handlePointer( x, y );
	    }
       /**
        * Returns -11 for the back area in the search mode, 91 or 94 for the scroll track above or
        * below the thumb, an item index for a grid cell, or -1. On the second page a cell index ii
        * maps to ii + 12, or to -1 when no item is there.
        */
       public  byte hitTestItem( int x, int y ){
        	byte retVal = -1 ;
        	
        	if( detailMode ){
        		if( AppUtils2.isInsideRect( x, y, layoutBounds )  ){
       			 	return -11 ;//搜索返回键
       		 	}
        		return -1 ;
        	}
        		
       		 	// The scroll-bar zone is checked before the cells, and only when there is more
       		 	// than one page.
       		 	if( x >= (240 - margin) && x <=  240 && y > 25 && 
       				 y < AppUtils2.screenHeight && itemCount > pageSize ){
       		 		int offsetY = 25;
       		 		if( y >= offsetY && y < scrollBarY ){
       		 			return 91;//scroll up
       		 		}
       		 		if( y > (scrollBarY + scrollBarHeight) && y < ( barY + offsetY ) ){
       		 			return 94;//scroll down
       		 		}
       		 	}
       		 
       		 	byte count = (byte) currentCategory.gameItems.size();
       		 	if(  screenState >= 3 ){
       		 		for( int ii = 0 ; ii < pageSize; ii++ ){
						if( ii < count && AppUtils2.isInsideRect( x, y, itemHitRects[ii] ) ){
							if( selectedIndex >= pageSize ){
								byte idx = (byte)( ii + pageSize );
								if( idx >= pageSize && idx < count ){
									return idx ;
								}
								return -1 ;
							}
							return (byte) ii;
						}
					}
       		 		return retVal ;
				}
        	
        	return retVal ;
        }
	    private final void selectCategory( int id ) {
		
			if(game.items==null) return;
			// Picks the category id from the mode: the given id above state 10, category 2 in
			// state 10, and category 0 otherwise.
			int catId = screenState > 10 ? id : screenState == 10 ? 2 : 0;
			
			for(int ii=0;ii<game.items.size();ii++){
				GameCategory cat = (GameCategory) game.items.elementAt(ii) ;
				if( cat.categoryId == catId  ){
					currentCategory = cat ;
					// The selection follows the new category at once, as painting would, so a key
					// handled before the next paint reads an item of this category.
					selectedIndex = cat.defaultSelection ;
					updateHitRects();
					break;
				}
			}	
			// For an id above 0 other than 2 and not larger than the category count, the label of
			// the item with that id in the first category is copied into menuLabels[3], when such
			// an item exists.
			if(id>0 && id!= 2 && id <= game.items.size()){
				GameCategory cat = (GameCategory) game.items.elementAt(0) ;
				String label = "";
				for(int ii=0;ii<cat.gameItems.size();ii++){
					GameItem item = (GameItem) cat.gameItems.elementAt(ii);
					if( item.id == id){
						label = item.label;
						break;
					}
				}
				
				if(label.length()>0) menuLabels[3] = label;
				return;
			}
	    }
	    
	    /**
	     * Outside the search mode, runs the action for the selected item's type: 0 enters a game,
	     * 5 with id -1 calls showScreen, 2 opens the item's URL in the browser, and a type above
	     * 1000 ending in 3, such as 1003, opens a rank list with setScreen(11, id). In the search
	     * mode, the first call shows an 8-character search box and the next call copies its text
	     * into gameName and returns to the canvas.
	     */
	    public void activateSelected(){
	                if( false == detailMode ){
	                    GameItem item = (GameItem)currentCategory.gameItems.elementAt( selectedIndex ) ;
	                    
	                    // Records the category and item: an id of 0 or more is recorded as it is,
	                    // -1 as 1000, and other negative ids as 0.
	                    UsageStats.record( currentCategory != null ? currentCategory.categoryId : -1, ( item.id >= 0 ? item.id : item.id == -1 ? 1000 : 0 ) ) ;
	              
	                    if( null == currentCategory || null == currentCategory.gameItems || currentCategory.gameItems.size() < selectedIndex ){
	                    	return ;
	                    }
	                    item = (GameItem)currentCategory.gameItems.elementAt( selectedIndex ) ;

	                    if( ( item.type ) == 0 ){
	                    	enterGame( item.id );
	                    }
	                    else if ( ( item.type ) == 5 && item.id == -1 ){
	                    	showScreen( true );
	                    }
	                    else if ( ( item.type ) == 2 ){
	                    	canvas.showScreen( (byte)106, true );
									game.getKeyHandler().startBrowser();
	                    	game.getKeyHandler().openUrl( item.url, null, AppConfig.pageEncoding );
	                    }
	                    else if ( ( item.type ) > 1000 && ( item.type ) % 1000 == 3 ){// rank list
	                    		setScreen( (byte)11, item.id ) ;
	                    		sendValue = (byte)item.id ;
	                    }
	    			}
	                else {
	                	if( null == searchBox ){
	                		 searchBox = new TextBox( "输入要搜索的游戏名:", gameName, 8, TextField.ANY );
	         				searchBox.addCommand(new Command( AppUtils2.labelOk, Command.OK, 1 ) );
	         				searchBox.addCommand(new Command(AppUtils2.labelCancel, Command.CANCEL,1 ) );
	         				searchBox.setCommandListener( canvas );	         				
	         				
	         				displayHolder.setCurrent(searchBox) ;
	                	}
	                	else{
	                		gameName = searchBox.getString() ;
	                		displayHolder.setCurrent( canvas );
	                		searchBox = null ;
	                	}
	                }
	    }
	    
	    /**
	     * Chooses one of three paths: ask to leave when another game is in play at state 3, return
	     * to the running game's screen when the requested game is the one joined, or leave any
	     * joined room and switch the game type to the new id.
	     */
	    public void enterGame( int id ){
	    	UsageStats.recordCategory( id );
	    	game.getCards().focusIndex = 0 ;
	    	if( game.getScore().state == 3 && UiConfig.styleCodes[ UiConfig.lastStyle ] != id && false == GameTable.isSpectating
	    			&& ( GameScreen3.config.rank == 3 || GameTable.gameStarted ) ){//需要退出当前游戏才能进其它游戏
	    			SidePanel message = new SidePanel( (byte)2, null, 
	    					new StringBuffer().append( menuLabels[0] ).append("游戏已开始(或您已举手),需要先离开此游戏桌才能进入其它游戏.\n是否切换到").append( menuLabels[0] ).append("?").toString(),
	    					AppUtils2.labelYes, AppUtils2.labelNo,10000, -7 ) ;	    			
	    			message.flag = 102 ;
	    			AppUtils2.enqueueScreen(message);
	    	}else if( game.getScore().isJoined && ( UiConfig.styleCodes[ UiConfig.lastStyle ] == id ) ){
	    		// Goes to the screen for the joined game's score state: 1 → 103, 2 → 104, 3 → 105,
	    		// and any other state → 102 with the score reset.
	    		tabIndex = 0 ;
	    		menuLabels[0] = GameScreen3.gameNames[ UiConfig.lastStyle ];
	    		if( game.getScore().state == 1 ){
	    			canvas.showScreen( (byte)103, false );
	    		}
	    		else if( game.getScore().state == 2 ){
	    			canvas.showScreen( (byte)104, false );
	    		}
	    		else if( game.getScore().state == 3 ){
	    			canvas.showScreen( (byte)105, false );
	    		}
	    		else{
	    			canvas.showScreen( (byte)102, false );
					game.getScore().reset( (byte)0, 5 );
	    		}
	    	}
	    	else{
		    	// Stops the current game screen and leaves its room before the state is reset to
		    	// -1 and a different game type is set.
		    	if( game.getScore().isJoined && game.getScore().state >= 2 ) {
		    		UiConfig.getScreen( game.getPanel(), UiConfig.lastStyle ).stop();
		    		UiConfig.getScreen( game.getPanel(), UiConfig.lastStyle ).leaveRoom( GameScreen3.cursorCol, GameScreen3.cursorRow ) ;
		    	}
		    	game.getScore().state = -1 ;
	    		tabIndex = 0 ;
	    		searchBox = null ;
	    		game.setGameType( mapKeyToSlot( id ));
	    		menuLabels[0] = GameScreen3.gameNames[ UiConfig.lastStyle ];
	    		// A joined session with a turn count above 10000, or auto-login with a logged-in
	    		// session and the first option checked, enters directly with a status message; any
	    		// other case shows screen 100 with a true flag.
	    		if( ( GameScreen3.turnCount > 10000 && game.getScore().isJoined ) || ( Config.autoLogin && game.getScore().loggedIn && game.getMenuScreen().optionChecked[0] ) ){
	    			canvas.showScreen( (byte)100, !game.getScore().isJoined );
	    			game.getCards().mode = 5 ;
	    			game.getCards().statusText = "进入"+ menuLabels[0] + "游戏..." ;
	    			if( game.getScore().isJoined ){
	    				UiConfig.getScreen( game.getPanel(), UiConfig.lastStyle ).sendRefresh();
	    			}
	    			else{
	    				GameScreen3.currentMode = GameScreen3.turnCount ;
	    				if( GameScreen3.turnCount < 10000 ){
	    					game.getCards().statusText = "正在登录,请稍候...";
	    				}
	    			}
	    		}
	    		else{
	    			canvas.showScreen( (byte)100, true );
	    		}
	    	}
	    }
	    /**
	     * Maps an item id to a game slot, returning -1 for ids it does not list; for example, id
	     * 69, used by the default game item, maps to slot 2.
	     */
	    private int mapKeyToSlot(int keyCode) {
			switch (keyCode) {
			case -2:
				return 8;
			case -1:
				return 7;
			case 8:
				return 1;
			case 9:
				return 0;
			case 10:
				return 4;
			case 15:
				return 3;
			case 27:
				return 6;
			case 48:
				return 5;
			case 69:
				return 2;
			default:
				break;
			}
			return -1;
		}
	    
	    /**
	     * Sets the mode, then derives the category, the up-key behaviour (kind 2 only on the main
	     * grid), the tab (0 for state 10, 3 for state 11) and the menu from it. On state 3 it also
	     * sets sendValue to 1 and moves focus from styleVariant 0 back to the grid.
	     */
	    public void setScreen( byte s, int id ) {
	        screenState = s ;
	        if ( screenState == 3 ){
	            sendValue = 1 ;
	            if ( styleVariant == 0 )
	            	styleVariant = -1 ;
	        }
	        selectCategory( id );
	        kind = (byte) ( screenState == 3 ? 2 : 1 );
	        tabIndex = ( screenState == 10 ? (byte)0 : screenState == 11 ? 3 : tabIndex );
	        onShow();
	    }
	   	/**
	   	 * Only the positive button (id -6) of a two-button panel acts: flag 101 saves and quits,
	   	 * and flag 102 resets the tab and, if the game is still in play at state 3, returns to
	   	 * screen 105.
	   	 */
	   	protected void onMessageButton( SidePanel message, int id ) {
	    	if( message.kind == 2 
	    			&& id == -6 ){
			 	if( message.flag == 101 ){
			 		AppUtils2.saveGameState(false);
	    			Main.app.exit() ;
	    		}
	    		else if(  message.flag == 102 ){
	    			tabIndex = 0 ;
	    			if( game.getScore().state == 3 
	    					&& ( GameScreen3.config.rank == 3 || GameTable.gameStarted ) ){
	    				canvas.showScreen( (byte)105, false );		    			
					
	    			}
	    		}
		 	}
	    }
	   
	    /**
	     * Called once per timer tick. During the intro it advances the state every 11 calls and
	     * moves the light sweep; on the grid it runs the label scroll, and when no scroll is
	     * pending it repaints only when numTicks / 10 is 0.
	     */
	    public void onTick2( int numTicks ){
	    	if( tickCounter < 10 ){
	    		tickCounter++ ;
	    	}
	    	else{
	    		tickCounter = 0 ;
	    	}
	    	if( screenState < 3 ){
	    		if( tickCounter == 0 ){
	    			screenState++ ;
	    			
	    			// Reaching state 3 ends the intro: it records the start time, drops the hint
	    			// texts, selects category 0, clears the logo that onEnter loaded and enters
	    			// the game whose code is at index 2 of styleCodes.
	    			if( screenState == 3 ){
	    				UsageStats.startTime = System.currentTimeMillis() ;
	    				helpTexts = null ;
	    					kind = 2 ;
	    					selectCategory( 0 );
	    					onEnter();
	    					game.image = null ;
	    					enterGame( UiConfig.styleCodes[2] ); 
	    			}
	    			// Six increments lead from -3 to 3, so the intro lasts 66 ticks; at state -1
	    			// the overlay view is asked for its default.
	    			if( screenState == -1 ){
	    				game.getOverlayView().requestDefault();
	    			}
	    		}
	    		// Steps the sweep by 6 pixels and restarts it once it would pass 170, so the
	    		// offset runs 0, 6, …, 168, 0.
	    		slideOffset = ( slideOffset + 6 ) > 170 ? 0 : slideOffset + 6 ;
	    		canvas.repaint();
	    	}
			else if( 0 <  scrollTicks ){
				scrollTicks-- ;
				scrollOffset += 3 ;
				canvas.repaint();
			}
			else{
				if( numTicks / 10 == 0 ){
					canvas.repaint();
				}
			}
	    }  
}
