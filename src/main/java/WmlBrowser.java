import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * WML浏览器核心类
 * 
 * 负责WML卡片集的完整生命周期：包括页面加载、缓存管理、
 * 历史记录、表单处理、事件调度和用户输入交互等核心功能。
 * 同时实现了多种监听器接口以处理网络事件、定时器和用户交互。
 */
public class WmlBrowser implements EventTarget, ItemMoveListener
{
	/** 富文本布局管理器 */
	RichTextView layout;

	/** 是否需要重新绘制页面 */
	boolean needsRepaint;

	/** 是否加载了不支持的页面类型 */
    boolean unsupportedPage;

	/** WML解析器实例 */
	WmlParser addressBar;

	// 浏览器状态常量
	/** 初始占位状态 */
	final static char S11_PALCEHOLDER = '3';
	/** 页面加载中状态 */
	final static char S12_PAGE_LOADING = '5';
	/** 资源下载中状态 */
	final static char S13_DOWNLOADSOURCE = '6';
	/** 图片资源获取中状态 */
	final static char S14_LOADIMG = '7';
	/** 页面加载完成状态 */
	final static char S15_PAGE_STOP = '8';

	/** 当前浏览器状态 */
	char state;

	/** 次级状态：默认状态 */
	final static char S21_NORMAL = 'e';
	/** 次级状态：选择列表显示中 */
	final static char S22_SHOW_SELECT = 'f';
	/** 次级状态：输入内容中 */
	final static char S23_INPUT = 'g';

	/** 当前次级状态 */
	char subState;

	/** 网络请求管理器 */
	HttpCommunicator3 networkLoader;

	/** 是否首次加载 */
	boolean firstLoad;

	/** 浏览器事件监听器 */
	ChatListener listener;

	/** 当前正在浏览的会话实例 */
	public WmlDeck currentPage;

	/** 当前页面的字节流 */
	ByteArrayInputStream pageStream;

    /** 基础URL地址 */
	String baseUrl;
    /** 基础URL对应的内容字节数组 */
	byte[] baseContent;

	/** 待加入历史记录的页面URL */
    String pendingUrl;

	/** 待加入历史记录的页面内容字节数组 */
    byte[] pendingContent;

	/** 是否为历史导航加载 */
    boolean goingBack;

	/** 历史操作类型 */
    short historyOp;

	/** 是否正在恢复历史记录 */
    boolean restoringHistory;

	/** 当前页面URL */
    String currentUrl;

	/** 选择列表绘制模式 */
    int drawMode;

	/** 待处理的HTTP请求 */
	Chat pendingRequest;

    /** 浏览器配置设置 */
    RenderSettings settings;

    /** 资源缓存管理器 */
    static CacheManager resourceCache;
    
    /** URL访问计数哈希表 */
    static HashTable urlHitCounts = new HashTable(100);
    
    /** 加载计数器 */
    static int loadCount;
    
    /** 总请求数 */
    static int totalRequests;

    /** Cookie存储管理器 */
    private static CookieStore cookieStore;

    /** 事件调度器 */
    EventDispatcher scheduler = new EventDispatcher();

    /** 滚动位置点 */
    private Point scrollPosition = new Point();

    /** 历史记录索引 */
    private int historyIndex = -1;

    /** 历史记录中的表单状态列表 */
    private Vector historyEntries = null;

    /** 移动设备应用程序实例 */
    MIDlet midlet = null;

	/** 待处理的会话页面 */
	WmlDeck pendingPage;

	/** 页面渲染锁对象 */
	private int renderLock[] = new int[0];

	/** 标记当前加载是否已被终止 */
	private boolean loadFinished;

	/** 下一次加载是否跳过页面缓存 */
	private boolean skipNextLoad;

	/** 浏览历史管理器 */
	private History history;

	/** 按键码映射表 */
	private static KeypadCanvas keyMapper = new KeypadCanvas();

	/** 是否使用UTF-8编码模式 */
	private boolean utf8Mode;

	/** 是否处于暂停状态 */
	private boolean paused;

	/** 当前页面的标记语言内容 */
	private String pageMarkup;
	
	/**
	 * 默认错误页面
	 */
	private String errorPage="<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\"><wml><card id=\"error\" title=\"系统繁忙\"><p>系统繁忙，请稍候再试。<br/><a href=\"http://portal.example/\">返回Portal首页</a><br/></p></card></wml>";

    /** 浏览器视图ID */
    private int viewId;

    /** 样式ID */
    public short styleId;
    
    /** 游标行位置 */
    private int cursorRow=0;
	
    /** 最大输入长度 */
    private int maxInputLength;
    
    /** 上次指针X位置 */
    private int lastPointerX=-1;
    
    /** 上次指针Y位置 */
	private int lastPointerY=-1;
	
	/**
	 * 构造函数
	 * 
	 * @param left          视图左边界
	 * @param top           视图上边界
	 * @param right         视图右边界  
	 * @param bottom        视图下边界
	 * @param listener      浏览器事件监听器
	 * @param midlet        移动设备应用程序实例
	 * @param maxKeySize    最大键大小
	 * @param maxValueSize  最大值大小
	 * @param cellPool      网络连接池
	 * @param viewId        视图ID
	 */
	public WmlBrowser(short left, short top, short right, short bottom,
			ChatListener listener, MIDlet midlet, int maxKeySize, int maxValueSize,
			HttpCommunicator3 cellPool,int viewId)
	{
	    this.unsupportedPage = false;
        this.subState = S21_NORMAL;
		this.state = S11_PALCEHOLDER;
		this.firstLoad = true;
		this.currentPage = null;
		this.baseUrl = null;
		this.baseContent = null;
		this.pendingUrl = null;
		this.pendingContent = null;
		this.goingBack = false;
		this.historyOp = 3;
		this.restoringHistory = false;
		this.layout = null;
		this.addressBar = null;
		this.pageStream = null;
		this.currentUrl = null;
		this.drawMode = 8;
		this.pendingRequest = null;
		this.networkLoader = null;

		this.pendingPage = null;
		this.loadFinished = false;
		this.skipNextLoad = false;
		this.utf8Mode = true;
		this.paused = false;
		
		if (listener == null)
        {
            throw new NullPointerException();
        }
		this.listener = listener;
		this.midlet = midlet;
        this.viewId = viewId;
		try
		{
			this.layout = new RichTextView(left, top, right, bottom);
			this.addressBar = new WmlParser(this);
			this.networkLoader = cellPool;
			this.resourceCache = new CacheManager(maxKeySize, maxValueSize);
			this.history = new History();
			this.cookieStore = new CookieStore();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 处理按键事件的入口方法
	 * 
	 * 根据当前状态处理用户按键输入，支持页面导航、焦点移动、
	 * 输入处理等操作。
	 * 
	 * @param keyCode 按键码
	 * @return 按键是否被处理
	 */
	public boolean onKey(int keyCode)
	{
		switch (state)
		{
		case S15_PAGE_STOP:
		case S14_LOADIMG:
		case S13_DOWNLOADSOURCE:
		case S12_PAGE_LOADING:
			if (currentPage != null)
			{
				return dispatchKey(keyCode);
			}
		}

		return false;
	}

	// ************************************************************
	// External Interface 外部接口
	// ************************************************************
	/**
	 * 完成页面加载过程
	 * 
	 * 根据当前状态终止网络请求和图片加载，更新页面状态为完成状态。
	 */
	public void finishLoading()
	{
		if (state == S14_LOADIMG)
		{
			// stop load images
			networkLoader.cancelPending();

			// update pages image status
			for (int i = 0; i < currentPage.handlerType1.getCount(); i++)
			{
				ImageNode imageElement = (ImageNode) currentPage.handlerType1
						.getItem(i);
				if (imageElement.data == null && imageElement.image == null)
				{
					imageElement.failed = true;
				}
			}
			state = S15_PAGE_STOP;
			needsRepaint = true;
			listener.onProgress(viewId,state);
		} else if (state == S13_DOWNLOADSOURCE)
		{
			networkLoader.cancelAll();

			state = S15_PAGE_STOP;
			listener.onProgress(viewId,state);
		} else if (state == S12_PAGE_LOADING)
		{
			networkLoader.cancelAll();

			state = S15_PAGE_STOP;
			listener.onProgress(viewId,state);
		}
		this.loadFinished = true;
	}

	/**
	 * 清空资源缓存
	 */
	public void clearCache()
	{
		resourceCache.clear();
	}

	/**
	 * 根据URL和内容加载页面
	 * 
	 * @param url           页面URL地址
	 * @param content       请求内容字节数组
	 * @param isNewWindow   是否在新窗口中打开
	 */
	public void loadContent(String url, byte[] content, boolean isNewWindow)
	{
		// create a new request item
		Chat item = new Chat(url, content, this);
		// load it
		this.loadRequest(item, isNewWindow);
	}

	/**
	 * 加载请求项
	 * 
	 * 处理HTTP请求的完整流程，包括缓存检查、网络请求、响应处理等。
	 * 
	 * @param request       请求项实例
	 * @param isNewWindow   是否在新窗口中打开
	 */
	public void loadRequest(Chat request, boolean isNewWindow)
	{
		if (isNewWindow && historyOp==3)
		{
			restoringHistory = true; // don't update history now
		} else
		{
			restoringHistory = false; // need update history when page loaded
		}

		if (request == null || request.getUrl() == null
				|| request.getUrl().length() <= 0)
		{
			// url is null or empty, show an error page
			request.statusCode = 16842754;
			request.setDescription("loadUrl: parameter = null");
			showNetworkError(request);
		} else
		{
			String url = request.getUrl();
			url = unescapeAmp(url, 0);
			request.setUrl(url);
            loadCount++;
            totalRequests++;
            
            String urlPrefix=HeaderParser.extractHost(url); 
            if(urlHitCounts.containsKey(urlPrefix))
            {
                ((ListItemData)urlHitCounts.get(urlPrefix)).type++;
            }
            else
            {
                ListItemData data = new ListItemData();
                data.text = urlPrefix;
                data.type          = 1;
                urlHitCounts.put(urlPrefix,data);
            }
            
			byte[] content = request.getBody();

			goingBack = isNewWindow;

			if (!isNewWindow)
			{
				this.pendingUrl = url;
				this.pendingContent = content;
				
				this.scrollPosition.x = 0;
				this.scrollPosition.y = 0;
				this.historyIndex = -1;
				this.historyEntries = null;
			}
			
			// check whether the page is cached
			CacheKey key = new CacheKey(url, content);
			CacheValue value = resourceCache.find(key);

			if (skipNextLoad || Utils.equalsIgnoreCase(url, pendingUrl)
					|| value == null || value.getContent() == null
					|| value.getContent().length() <= 0)
			{
				loadFinished = false;
				skipNextLoad = false;

				// load url

				String urlType = null;
				switch (UrlUtil.detectProtocol(url))
				{
				case 5: // https:
				case 4: // javascript:
				case 3: // mailto:
				case 0: // invalid
					urlType = "";

				default:
					// not supported URI type
					Chat item = new Chat(url, content, this);
					listener
							.onRequest(viewId,item, 253,
									"the URI type is unsupported! urlType:" + urlType);

					break;

				case 2: // wtai
					openExternal("tel:" + url.substring("wtai://wp/mc;".length()), "wtai://wp/mc;");
					break;
				case 1:
					subState = S21_NORMAL;

					this.pendingRequest = request;
					pendingRequest.setType(51);

					// stop any current requests
					networkLoader.cancelAll();

					state = S13_DOWNLOADSOURCE;
					
					listener.onProgress(viewId,state);
			
					// download new file
					if (content != null && content.length > 0)
					{
						pendingRequest.setMethod("POST");
						pendingRequest.setHeader("Content-Type",
								"application/x-www-form-urlencoded");
					} else
					{
						pendingRequest.setMethod("GET");
					}
					StringBuffer accept = new StringBuffer(
							"text/vnd.wap.wml");
					accept.append(",image/gif, image/jpeg, image/jpg, image/bmp, image/png, image/vnd.wap.wbmp");
					accept.append(",audio/midi, audio/mid, audio/x-midi, audio/x-mid, audio/sp-midi");
					accept.append(",text/vnd.sun.j2me.app-descriptor,application/java, application/java-archive, application/x-java-archive");
					pendingRequest.setHeader("Accept", accept.toString());
					pendingRequest.setRetries(5);
					networkLoader.submit(pendingRequest);
				}

				// check if the request is a jar
				if (openIfJar(url))
				{
					return;
				}
			} else
			{
				// display the cached page
				state = S12_PAGE_LOADING;
				
				listener.onProgress(viewId,state);
			
				addressBar.setDeckTitle(value.getTitle());
				addressBar.setDeckSubject(value.getUrl());

				loadFinished = false;
				displayHtml(value.getContent(), true);

				// loadFinished can be set while displaying
				if (!loadFinished)
				{
					if (isNewWindow)
					{
						if (historyOp == 2)
						{
							history.commitForward();
						} else if (historyOp == 1)
						{
							history.commitBack();
						}

						historyOp = 3;
					} else
					{
						if (!Utils.equalsIgnoreCase(url, pendingUrl))
						{
							HistoryEntry entry = new HistoryEntry(url, content);
							history.push(entry);
						}
					}
				}

				startPage();

				loadFinished = false;
				return;
			}
		}
	}

	/**
	 * 设置当前输入内容
	 * 
	 * @param input 输入内容字符串
	 */
	public void setInput(String input)
	{
		if (currentPage.mainRoot.getLevel() != 207)
		{
			throw new IllegalStateException();
		}
		ProfileInfo document = (ProfileInfo) currentPage.mainRoot;

		input = input.trim();

		int intRet = -1;
		int length = input.length();
		boolean isDigit = false;
		String strInputType;

		if (document.path != null)
		{
			strInputType = document.path.toLowerCase();
			intRet = strInputType.indexOf('n');
		}
		if (intRet != -1)
		{
			isDigit = isNumeric(input);
			if (!isDigit)
			{
				return;
			}
		}
		// maybe is A (all) or N (numeric)
		int maxLength;

		if (document.maxSize > 0)
		{
			maxLength = (int) document.maxSize;
		} else
		{
			maxLength = 4000;
		}

		if (input.length() > maxLength)
		{
			input = input.substring(0, maxLength);
		}
		document.url = input;

		listener.onSelect(viewId);
	}

	/**
	 * 判断字符串是否为纯数字
	 * 
	 * @param s 待判断的字符串
	 * @return 如果是纯数字返回true，否则返回false
	 */
	public boolean isNumeric(String s)
	{
		if (s == null)
		{
			return false;
		}

		char ch[] = s.toCharArray();
		int len = ch.length;

		for (int i = 0; i < len; i++)
		{
			if (ch[i] < '0' || ch[i] > '9')
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * 获取当前页面信息
	 * 
	 * @return 包含页面URL、标题、内容类型和内容的ResourceInfo对象
	 */
	public ResourceInfo getPageInfo()
	{
		ResourceInfo pageInfo = new ResourceInfo();
		if (currentPage != null)
		{
			pageInfo.url = currentPage.host;
			pageInfo.title = currentPage.token;
			pageInfo.mimeType = currentPage.userName;
			pageInfo.data = currentPage.payload;
		}
		return pageInfo;
	}

	/**
	 * 应用浏览器样式设置
	 * 
	 * @param setting 浏览器配置设置
	 */
	public void applySettings(RenderSettings setting)
	{
		if (setting == null)
			return;

		this.settings = setting;

		// check which properties will change
		int oldFontSize = layout.getFontSize();
		boolean oldShowImages = layout.isShowImages();
		boolean oldShowScrollBar = layout.isScrollbarVisible();

		layout.setBackgroundColor(settings.backgroundColor);
		layout.setScrollThumbColor(settings.scrollThumbColor);
		layout.setScrollTrackColor(settings.scrollTrackColor);
		layout.setShowImages(settings.showImages);
		layout.setScrollbarVisible(settings.scrollbarVisible);
		layout.setTextAndFocusColor(settings.textColor, settings.focusColor);
		layout.setHighlightColors(settings.highlightBackground,settings.highlightTextColor);
		layout.setFontAndColor(settings.fontSize, settings.foregroundColor);

		if (settings.fontSize != oldFontSize
				|| settings.scrollbarVisible != oldShowScrollBar)
		{
			needsRepaint = true;
		}

		if (!oldShowImages && settings.showImages && currentPage != null)
		{
			// load images
			state = S14_LOADIMG;
			loadImages();
		}

		 listener.onSelect(viewId);
	}


	/**
	 * 切换聚焦模式和选择模式
	 * 
	 * @param isSelectMode 是否为选择模式
	 * @return 模式是否被更改
	 */
	public boolean toggleMode(boolean isSelectMode)
    {
        return layout.setHighlightEnabled(isSelectMode);
    }

	/**
	 * 绘制浏览器内容到图形上下文
	 * 
	 * @param g 图形上下文
	 */
	public void paint(Graphics g)
	{
		try
		{
			if (g == null)
			{
				throw new NullPointerException();
			}

			if (state == S15_PAGE_STOP || state == S14_LOADIMG
					|| state == S13_DOWNLOADSOURCE || state == S12_PAGE_LOADING)
			{
				if (currentPage != null)
				{
				    synchronized (renderLock)
				    {
					    switch (subState)
					    {
					    case S22_SHOW_SELECT:
					        layout.render(g, currentPage, needsRepaint);
					        
					        layout.paintOptionList(g,currentPage,drawMode);
					        break;
				        case S23_INPUT:
					    case S21_NORMAL:
					    {
	    	                layout.setShowCaret(!layout.isShowCaret());
						    layout.render(g, currentPage, needsRepaint);
					    }
					    }
		                needsRepaint = false;
			        }
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 开始页面处理和定时器调度
	 */
	public void startPage()
	{
		if (loadFinished)
			return;

		try
		{
			// store what events to run in what order
			if (currentPage != null && currentPage.handlerType7 != null
					&& currentPage.handlerType7.getCount() > 0)
			{
				for (int i = 0; i < currentPage.handlerType7.getCount(); i++)
				{
					TreeNode element = currentPage.handlerType7
							.getItem(i);
					switch (element.getLevel())
					{
					case 201: // auto refresh
						ConfigNode refresh = (ConfigNode) element;
						// a refresh element reloads after the timer's delay
						if (refresh.defaultValue != null
								&& refresh.defaultValue.trim().length() > 0)
						{
                            if (currentPage.handlerType8 != null
                                    && currentPage.handlerType8.getCount() > 0)
                            {
                                TimerElement time = (TimerElement) currentPage.handlerType8
                                        .getItem(0);
                                scheduler.enqueue(Integer.parseInt(time.delay) * 100,
                                        refresh.hashCode(),
                                        '\u0001', this);

                            }
						}
						break;
					case 210: // onevent
						OnEventElement event = (OnEventElement) element;
						if (Utils.equalsIgnoreCase(event.event.trim(),
								"ontimer"))
						{
                            if (currentPage.handlerType8 != null
                                    && currentPage.handlerType8.getCount() > 0)
                            {
                                TimerElement time = (TimerElement) currentPage.handlerType8
                                        .getItem(0);
                                scheduler.enqueue(Integer.parseInt(time.delay) * 100,
                                        event.hashCode(),
                                        '\u0001', this);
                            }
                            break;
						}
						if (Utils.equalsIgnoreCase(event.event.trim(),
								"onenterforward"))
						{
							// fire the forward event after a short default delay
							scheduler.enqueue(500, event.hashCode(),
									'\u0001', this);
							break;
						}
					default:
						break;
					}
				}
			}

			needsRepaint = true; // set repaint flag

			currentPage.connected = false;

			// reset scroll position to top left
			layout.setScrollPosition((short) 0, (short) 0);

			// update forms
			layout.targetIndex = historyIndex;
			layout.checkStates = historyEntries;
			layout.pendingPosition = scrollPosition;

			// if images to be loaded, rather that render page yet
			if (layout.isShowImages()
					&& currentPage.getHandler((short) 1).getCount() > 0)
			{
				state = S14_LOADIMG;

				subState = S21_NORMAL;

				listener.onProgress(viewId,state);
		
				// delay calling loadImages until gui thread is running
				scheduler.enqueue(500, 1, '\u0003', this);
			} else
			{
				state = S14_LOADIMG;
				state = S15_PAGE_STOP;
				subState = S21_NORMAL;

				listener.onProgress(viewId,state);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * gui线程被回调时定时功能触发
	 * 
	 * @param eventId 事件ID
	 */
	public void onTimer(int eventId)
	{
		if(paused) return;
		
		if (currentPage.handlerType7 != null
				&& currentPage.handlerType7.getCount() > 0)
		{
			for (int i = 0; i < currentPage.handlerType7.getCount(); i++)
			{
				switch (currentPage.handlerType7.getItem(i).getLevel())
				{
				case 201: // auto refresh
					ConfigNode refresh = (ConfigNode) currentPage.handlerType7
							.getItem(i);
					// if the correct refresh, reload url
					if (refresh.hashCode() == eventId
							&& refresh.defaultValue != null
							&& refresh.defaultValue.trim().length() > 0)
					{
						openPage(refresh.defaultValue, false);
					}
					break;
				case 210: // onevent
					OnEventElement event = (OnEventElement) currentPage.handlerType7
							.getItem(i);
					// if the correct event, handle it
					if (event.hashCode() == eventId)
					{
						if (event.getChildCount() > 0)
						{
							TreeNode item = event.getChild(0);
							switch (item.getLevel())
							{
							case 205: // go
								processElement(item);
								break;
							default:
								break;
							}
						}
					}
					break;
				default:
				}
			}
		}
	}

	/**
	 * 处理调度器回调事件
	 * 
	 * @param eventId 事件ID
	 */
	public void onAction(int eventId)
	{
		if(paused) return;
		
		switch (eventId)
		{
		case 1:
			listener.onSelect(viewId);
			break;
		case 2:
			needsRepaint = true;
			listener.onSelect(viewId);
			
			break;
		case 3:
			startPage();
			break;
		default:
			this.handleFunctionKey(eventId);
			break;
		}
	}

	/**
	 * 解析并显示标记语言内容
	 * 
	 * @param markupString 标记语言字符串
	 * @param useXmlDecl   是否使用XML声明
	 */
	private void displayHtml(String markupString, boolean useXmlDecl)
	{
		addressBar.parse(markupString);
	}

	/**
	 * 下载当前页面的所有图片资源，缓存中已有的图片直接使用
	 */
	private void loadImages()
	{
		Chat content;
		String url;
		ItemList elementVector = currentPage.getHandler((short) 1);
		ImageNode imageElement;
		ByteHolder data;
		int images = elementVector.getCount();
		totalRequests+=images;
		
		for (int i = 0; i < images; i++)
		{
			imageElement = (ImageNode) elementVector.getItem(i);
			if (imageElement == null)
			{
				return;
			}

			// check whether need to load it
			url = imageElement.src.trim();
			if (url == null || url.length() <= 0)
			{
				// no image to load if no url, increase the number of status
				// image element
				imageElement.failed = true;
				currentPage.errorCode++;

				if (currentPage.errorCode == currentPage.getHandler((short) 1)
						.getCount())
				{
					synchronized (renderLock)
					{
						state = S15_PAGE_STOP;
						this.needsRepaint = true;
					}
					listener.onProgress(viewId,state);
					listener.onSelect(viewId);
				}
			} else
			{
				// check cache for current image
				data = resourceCache.findByName(url);

				if (restoringHistory || data == null)
				{
					short urlType=UrlUtil.detectProtocol(imageElement.src);
					String parent=(currentPage!=null&&currentPage.userName!=null)?currentPage.userName:"http://portal.example/";
					content = new Chat(UrlUtil.resolveUrl(imageElement.src, urlType, 
                            parent), null, this);
					content.setMethod("GET");
					content.setType(52);
					content.setRetries(1);
					int requestId = networkLoader.submit(content);
					// remember the request id to match the response
					if (requestId >= 0)
					{
						imageElement.requestId = requestId;
					}
				} else
				{
					// data in cache, display it
					try
					{
						byte buffer[] = data.getData();
						imageElement.image = Image.createImage(buffer,0,buffer.length);
					} catch (NullPointerException ne)
					{
						ne.printStackTrace();
					}
					// increase the number of status image element
					currentPage.errorCode++;

					if (currentPage.errorCode == currentPage.getHandler((short) 1)
							.getCount())
					{
						synchronized (renderLock)
						{
							state = S15_PAGE_STOP;
							this.needsRepaint = true;
						}
						listener.onProgress(viewId,state);
						listener.onSelect(viewId);
					}
				}
			}
		}
	}

	/**
	 * 按键事件调度函数
	 * 
	 * @param key 按键码
	 * @return 按键是否被处理
	 */
	private boolean dispatchKey(int key)
	{
		switch (subState)
		{
		case S21_NORMAL:
			return this.handleFunctionKey(key);

		case S22_SHOW_SELECT:
			if (currentPage.mainRoot.getLevel() == 216)
			{
				return this.handleSelectKey(key);
			} else
			{
				subState = S21_NORMAL;
				return dispatchKey(key);
			}

		case S23_INPUT:
			return handleInputKey(key);

		default:
			return false;
		}
	}

    /**
     * 判断当前是否处于输入状态
     * @return 是否处于输入状态
     */
    public boolean isWaitingInput()
    {
    	if( subState==S23_INPUT)
    	{
            return true;
        }
        
        return false;
    }
	
	/**
	 * 处于输入状态下的按键处理
	 * @param key 按键码
	 * @return 按键是否被处理
	 */
	private boolean handleInputKey(int key)
	{
        int keyAction=keyMapper.getGameAction(key);
		
		ProfileInfo document = null;
		
		if (currentPage.mainRoot.getLevel() == 207)
		{
			document = (ProfileInfo) currentPage.mainRoot;
		} else
		{
			return false;
		}
		
		if(document.url==null)
		{
			document.url="";
		}
        
        // 数字键输入
        if((key >= '0' && key <= '9')) {
            if(document.url.length() < maxInputLength) {
                document.url += (key - '0');
            }
            listener.onSelect(viewId);
        }
        
        else if(!keyMapper.isClearKey(key) && !keyMapper.isDeleteKey(key)) {
            if(keyAction != Canvas.UP && keyAction != Canvas.DOWN
                    && keyAction != Canvas.LEFT && keyAction != Canvas.RIGHT) {
                if(keyAction == Canvas.FIRE || keyMapper.isBackKey(key)) {
                    // to back normal state
                    subState=S21_NORMAL;
                    document.active=false;
                    listener.onSelect(viewId);
                }
            } else {
                // leave the input state and move the focus
                subState=S21_NORMAL;
                document.active=false;
                handleFunctionKey(key);
            }
        }
        
        else {
            // delete the last character
            if(currentPage.mainRoot.getLevel() == 207 && document.url.length()>0) {
                document.url=document.url.substring(0,document.url.length()-1);
            }
            listener.onSelect(viewId);
        }
		return true;
	}

	/**
	 * 处于一般状态下的按键处理
	 * @param	key 按键码
	 * @return 按键是否被处理
	 */
	private boolean handleFunctionKey(int key)
    {
        boolean handled = false;
        if (keyMapper.isNumericKey(key))
        {
            switch (key)
            {
            case Canvas.KEY_NUM8: // reload page
                reloadHistory();
                handled = true;
                listener.onSelect(viewId);
                break;
            case Canvas.KEY_NUM4: // move home
                handled = layout.scrollToTop();
                listener.onSelect(viewId);
                break;
            case Canvas.KEY_NUM6: // move end
                handled = layout.scrollToBottom();
                listener.onSelect(viewId);
                break;
            case Canvas.KEY_NUM1: // move page up
                handled = layout.scrollPageUp();
                listener.onSelect(viewId);
                break;
            case Canvas.KEY_NUM3: // move page down
                handled = layout.scrollPageDown();
                listener.onSelect(viewId);
                break;
            default:
                break;
            }
        }
        else
        {
            int action= keyMapper.getGameAction(key);
            switch (action)
            {
            case Canvas.UP:
                handled = layout.moveFocusUp();
                listener.onSelect(viewId);
                break;
            case Canvas.LEFT:
                handled = layout.moveFocusUpSimple();
                listener.onSelect(viewId);
                break;
            case Canvas.RIGHT:
                handled = layout.moveFocusDownSimple();
                listener.onSelect(viewId);
                break;
            case Canvas.DOWN:
                handled = layout.moveFocusDown();
                listener.onSelect(viewId);
                break;
            case Canvas.FIRE:
                processElement(currentPage.mainRoot);
                handled = true;
            default:
                break;
            }
        }
    
		return handled;
	}

	/**
	 * 处于选择列表状态下的按键处理
	 * @param key 按键码
	 * @return 按键是否被处理
	 */
	private boolean handleSelectKey(int key)
	{
		boolean handled = false;
		int action=keyMapper.getGameAction(key);
		switch (action)
		{
		case Canvas.UP:
			handled = layout.selectPrevOption();
			listener.onSelect(viewId);
			break;
		case Canvas.DOWN:
			handled = layout.selectNextOption();
			listener.onSelect(viewId);
			break;
		case Canvas.FIRE://选择
			subState = S21_NORMAL;
			handled = true;
			listener.onSelect(viewId);
			break;
		}

		return handled;
	}

	/**
     * 处理元素事件
     * 
	 * @param element 元素节点
	 */
	private void processElement(TreeNode element)
	{
		String content = null;
		String url = null;
		int whiteSpaceCount = 0;

		if (element == null)
		{
			return;
		}

		switch (element.getLevel())
		{
		case 205: // go
			url = ((HttpRequest2) element).url.trim();
			if (url != null && url.length() > 0)
			{
				// goto the new url
				openPage(url, ((HttpRequest2) element).enabled);
			} else
			{
				showError(0x5000000,
						"找不到您所要访问的页面，页面链接地址为空；" + "元素GO!" + getElementText());
			}
			return;
		case 202: // anchor
			url = ((SelectableRecord) element).text.trim();

			if (url != null && url.length() > 0)
			{
				openPage(url, false);
			} else
			{
				showError(0x5000000,
						"找不到您所要访问的页面，页面链接地址为空；" + "元素A!" + getElementText());
			}
			return;
		case 207: // input
			doInput();

			break;
		case 206: // image
		{
			listener.onAvatar(viewId,((ImageNode) currentPage.mainRoot).image);
			listener.onSelect(viewId);
		}
		break;
		case 203: // form submit
			submitForm();

			break;
		case 301: // checkbox
			((PlusMinusItem) element).focused = ((PlusMinusItem) element).checked;
			((PlusMinusItem) element).checked = !((PlusMinusItem) element).checked;
			listener.onSelect(viewId);
			break;

		case 216: // select
			Utils.logText("==begin showSelect==");
			subState = S22_SHOW_SELECT;
			listener.onSelect(viewId);
			break;
		case 303:
		    {
		        TitledMessage velem = (TitledMessage) element;
		        listener.onNotice(303,velem.body,velem.title2);
		    }
		    break;
		        
		case 304:
		{
	            FlaggedMessage directElement = (FlaggedMessage) element;
	            StringBuffer buffer = new StringBuffer();
	            appendText(buffer, directElement);
	           listener.onNotice(304,directElement.text,buffer.toString());
		}	
		    break;
        case 305:
        {
            Message callElement = (Message) element;
           listener.onNotice(305,callElement.text,callElement.sender);
        }
            break;
        case 306:
        {
            MttMmsElement noticeElement = (MttMmsElement) element;
            listener.onNotice(306,noticeElement.text,noticeElement.label);
        }
            break;
		case 307://处理pb元素
		{
		    ControlMessage contactEle=(ControlMessage)element;
		    listener.onNotice(307,contactEle.text,"");
		}
		    break;
		case 308://发送短信    
		{
		    ConfigEntry smsEle=(ConfigEntry)element;
            listener.onEvent(308,smsEle.priority,smsEle.label,smsEle.title3);
		}
		    break;
		 case 309:
            {
		       Message2 emsEle=(Message2)element;
		       listener.onNotice(309,emsEle.sender,emsEle.text);
            }
		    break;
		default:
		    break;
		}
	}

	/**
	 * 处理GO元素事件
	 * 
	 * @param url        目标URL
	 * @param isNewWindow 是否在新窗口中打开
	 */
	private void openPage(String url, boolean isNewWindow)
	{
		try
		{
			short urlType=UrlUtil.detectProtocol(url);
			String parent=(currentPage!=null&&currentPage.userName!=null)?currentPage.userName:"http://portal.example/";
			url=UrlUtil.resolveUrl(url, urlType, parent);

			url=encodeSpaces(url);
			
			// wtai links are dialled as phone numbers
			if(urlType == 2){
				openExternal("tel:" + url.substring("wtai://wp/mc;".length()), "wtai://wp/mc;");
				return;
			}
			// 检测jar包
			int pos = url.indexOf('?');
			if (pos > 0)
			{
				String addr = url.substring(0, pos);
				int index = addr.lastIndexOf('.') + 1;
				String ext = addr.substring(index, addr.length());
				if (Utils.equalsIgnoreCase(ext, "jar"))
				{
					openExternal(addr, "jar");
					return;
				}
			}

			Chat request = null;
			if (unsupportedPage)
			{
				request = new Chat(url, baseContent, this);
			} else

			{
				request = new Chat(url, null, this);
			}
			if (isNewWindow)
			{
				request.setHeader("REFERER", parent);
			}
			listener.onItemAdded(viewId,request);
		} catch (Exception e)
		{
			e.printStackTrace();
			showError(0x5000000, "打开新页面错误，错误原因为："
					+ e.getMessage());
		}
	}

	/**
	 * 提交当前元素中GO的表单参数，或执行后退/刷新
	 */
	private void submitForm()
	{
		try
		{
			AnchorGroupElement goElement = (AnchorGroupElement) currentPage.mainRoot;

			// 1 for POST, 0 for GET
			int type = 1;
			String url = null;
			String value = "";

			boolean isNewWindow = false;
			String str = "";
			byte[] data = null;
			for (int index = 0; index < goElement.getChildCount(); index++)
			{
				if (goElement.getChild(index).getLevel() == 214)
				{
					goBack();
					return;
				}
				if (goElement.getChild(index).getLevel() == 215)
				{
					reloadHistory();
					return;
				}
				if (goElement.getChild(index).getLevel() == 205)
				{
					HttpRequest2 tElement = (HttpRequest2) goElement
							.getChild(index);
					isNewWindow = tElement.enabled;
					short urlType=UrlUtil.detectProtocol(tElement.url);
					String parent=(currentPage!=null&&currentPage.userName!=null)?currentPage.userName:"http://portal.example/";

					url = UrlUtil.resolveUrl(tElement.url, urlType, 
                              parent);
					if (tElement.method.trim().toUpperCase().compareTo("POST") == 0)
					{
						type = 1;
					} else
					{
						type = 0;
					}

					for (int i = 0; i < tElement.getChildCount(); i++)
					{
						if (tElement.getChild(i).getLevel() == 213)
						{
							NamedItem tnameVElement = (NamedItem) tElement
									.getChild(i);

							value = tnameVElement.text.trim();

							if (value != null && value.length() > 0
									&& value.charAt(0) == '$')
							{
								// look up the variable in the page's inputs and selects
								boolean find = false;
								for (int k = 0; k < currentPage.handlerType6
										.getCount(); k++)
								{
									if ((currentPage.handlerType6.getItem(k))
											.getLevel() == 207)
									{
										ProfileInfo inputEle = (ProfileInfo) currentPage.handlerType6
												.getItem(k);
										if (inputEle.name != null
												&& inputEle.name.length() > 0
												&& matchesName(inputEle.name,
														value.substring(1)))
										{
											if (inputEle.url != null
													&& inputEle.url.length() != 0)
											{
												value = UrlUtil.encodeUrl(
														inputEle.url, utf8Mode);
											} else
											{
												if (inputEle.locale != null && inputEle.locale.length() != 0)
												{
													value = UrlUtil
															.encodeUrl(
																	inputEle.locale,
																	utf8Mode);
												} else
												{
													value = "";
												}
											}
											find = true;
										}

									}
									else if (currentPage.handlerType6.getItem(k)
											.getLevel() == 216)
									{
										ContactRecord selectElement = (ContactRecord) currentPage.handlerType6
												.getItem(k);

										if (selectElement.address != null
												&& selectElement.address
														.length() > 0
												&& matchesName(
														selectElement.address,
														value.substring(1)))
										{
											if (selectElement.groupId >= 0)
											{
												value = UrlUtil
														.encodeUrl(
																((TripleText) selectElement.getChild(selectElement.groupId)).summary,
																utf8Mode);
											} else
											{
												value = UrlUtil.encodeUrl(
														selectElement.nickname,
														utf8Mode);
											}

											find = true;
											
										}
									}
									if (find)
									{
										break;
									}
								}

								if (!find)
								{
									value = "";
								}
							} else
							{
								value=UrlUtil.encodeUrl(value, utf8Mode);
							    if(value == null)
							    {
							        value = "";
							    }
							}

							str += tnameVElement.title + '=' + value + '&';

						}
					}

					break;
				}
			}

			if (str.length() >= 1 && str.charAt(str.length() - 1) == '&')
			{
				str = str.substring(0, str.length() - 1);
			} else if (str.length() >= 5
					&& str.substring(str.length() - 5, str.length()).compareTo(
							"&amp;") == 0)
			{
				str = str.substring(0, str.length() - 5);
			}

			Chat newRequest = null;
			if (type == 0)
			{
				String parent=(currentPage!=null&&currentPage.userName!=null)?currentPage.userName:"http://portal.example/";
				if (url.indexOf('?') < 0)
				{
					url += '?';
				}

				url += str;
				newRequest = new Chat(url, null, this);
				if (isNewWindow)
				{
					newRequest.setHeader("REFERER", parent);
				}
			} else
			{
				data = utf8Mode ? Utils.toUtf8Bytes(str) : str.getBytes();

				newRequest = new Chat(url, data, this);
				if (isNewWindow)
				{
					String parent=(currentPage!=null&&currentPage.userName!=null)?currentPage.userName:"http://portal.example/";
					newRequest.setHeader("REFERER",parent);
				}
			}
			listener.onItemAdded(viewId,newRequest);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 判断两个变量名是否匹配
	 * @param str1 页面中元素的名字
	 * @param str2 引用的变量名
	 * @return boolean
	 */
	boolean matchesName(String str1,String str2)
	{
		if(str1==null||str2==null) return false;
		int i=0,len=0;
		boolean bFound=false;
		
		//str1 direction: $(address) or $address
		i=str1.indexOf('(');
		len=str1.indexOf(')');
		if(i>=0 && len>i) {
			str1=str1.substring(i,len);
		}
		
		//str2 direction: $direction or $(direction)
		i=str2.indexOf('(');
		len=str2.indexOf(')');
		if(i>=0 && len>i) {
			str2=str2.substring(i+1, len);
		}
		if(str1.trim().equals(str2.trim())) {
			bFound=true;
		}
		return bFound;
	}

    /**
	 * 显示默认错误页面
	 */
	private void showDefaultError(){
		state = S12_PAGE_LOADING;

		listener.onProgress(viewId,state);

		subState = S21_NORMAL;		
        pageMarkup = this.errorPage;
		
		if (!paused)
        {
            addressBar.setDeckTitle("http://portal.example/");
            addressBar.setDeckSubject("http://portal.example/");
            displayHtml(pageMarkup, false);

            startPage();
        }     
	}
	
	/**
     * 显示网络错误页面
     * 
     * @param request 出错的请求
     */
    private void showNetworkError(Chat request)
    {
        state = S12_PAGE_LOADING;

        listener.onProgress(viewId,state);

        subState = S21_NORMAL;

        if (baseUrl == null)
        {
            baseUrl = "http://portal.example/";
        }

        // construct the error message
        StringBuffer page = new StringBuffer();
        int errorCode=request.getStatusCode();
        // handling Local error message
        if ((errorCode & 0x1000000) != 0)
        {
            page
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
            page.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误原因：<br/>    ");
            page.append(request.getDescription());
            page
                    .append("<br/><a href=\"");
            page.append(escapeAmp(baseUrl, 0));
            page.append("\">返回上一页</a><br/></p></card></wml>");

        } else
        {
            page
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
            page.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
            page.append(errorCode);
            page.append("<br/>错误原因：");
            page.append(request.getDescription());
            page
                    .append("<br/><a href=\"");
            page.append(escapeAmp(baseUrl, 0));
            page.append("\">返回上一页</a><br/></p></card></wml>");
        }

        pageMarkup = page.toString();

        if (!paused)
        {
            // execute
            addressBar.setDeckTitle(baseUrl);
            addressBar.setDeckSubject(baseUrl);
            displayHtml(pageMarkup, false);

            startPage();
        }
    }

	/**
	 * showError
	 * 
	 * @param errorCode
	 *            int
	 * @param errorMsg
	 *            String
	 */
	private void showError(int errorCode, String errorMsg)
	{
		state = S12_PAGE_LOADING;

		listener.onProgress(viewId,state);

		subState = S21_NORMAL;

		if (baseUrl == null)
		{
            baseUrl = "http://portal.example/";
		}

		String title = "未定义错误";
		switch (errorCode & 0x11000000)
		{
		case 0x2000000:
			title = "解析错误";
			break;

		case 0x3000000:
			title = "绘制错误";
			break;

		case 0x1000000:
			title = "网络错误";
			break;

		case 0x5000000:
			title = "主程序错误";
			break;

		case 0x4000000:
			title = "事件错误";
			break;

		default:
			break;
		}

		// construct the error message
		StringBuffer page = new StringBuffer();

		page
				.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
		page.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
		page.append(errorCode);
		page.append("<br/>错误原因：");
		page.append(errorMsg);
		page
				.append("<br/><a href=\"");
		page.append(escapeAmp(baseUrl, 0));
		page.append("\">返回上一页</a><br/></p></card></wml>");
		pageMarkup = page.toString();

		if (!paused)
		{
			// execute
			addressBar.setDeckTitle(baseUrl);
			addressBar.setDeckSubject(baseUrl);

			displayHtml(pageMarkup, false);
			startPage();
		}
	}

	/**
	 * 显示不支持的网页类型页面
	 * 
	 * @param contentType
	 *            String
	 */
	private void showUnsupportedType(String contentType)
	{
		unsupportedPage = true;

		state = S12_PAGE_LOADING;

		listener.onProgress(viewId,state);

		subState = S21_NORMAL;

		if (baseUrl == null)
		{
            baseUrl = "http://portal.example/";
		}

		pageMarkup = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">"
				+ "<wml><card id=\"error\" title=\"不支持网页类型\"><p>此版本不支持"
				+ contentType
				+ "网页!"
				+ "<br/><a href=\""
				+ escapeAmp(baseUrl, 0)
				+ "\">返回上一页</a><br/></p></card></wml>";

		if (!paused)
		{
			// execute
			addressBar.setDeckTitle(baseUrl);
			addressBar.setDeckSubject(baseUrl);

			displayHtml(pageMarkup, false);
			startPage();
		}
	}

	/**
	 * 转义字符串中的&
	 */
	private String escapeAmp(String baseUrl, int index)
	{
		index = baseUrl.indexOf('&', index);
		String toSearch = "&amp;";
		if (index > 0)
		{
			if (baseUrl.length() - index >= toSearch.length()
					&& baseUrl.substring(index, index + 5).equals(toSearch))
			{
				return escapeAmp(baseUrl, index + 1);
			}

			if (baseUrl.length() == (index + 1))
			{
				return baseUrl.substring(0, index) + toSearch;
			} else
			{
				return escapeAmp(baseUrl.substring(0, index) + toSearch
						+ baseUrl.substring(index + 1, baseUrl.length()),
						index + 1);
			}
		} else
		{
			return baseUrl;
		}
	}

	/**
	 * 反转义字符串中的&
	 */
	private String unescapeAmp(String baseUrl, int index)
	{
		if (baseUrl == null)
		{
			return null;
		}
		index = baseUrl.indexOf("&amp;", index);
		String toSearch = "&";
		if (index > 0)
		{
			if (baseUrl.length() == (index + 5))
			{
				return baseUrl.substring(0, index) + toSearch;
			} else
			{
				return unescapeAmp(baseUrl.substring(0, index) + toSearch
						+ baseUrl.substring(index + 5, baseUrl.length()),
						index + 1);
			}
		} else
		{
			return baseUrl;
		}
	}

	/**
	 * 要求用户输入内容
	 */
	private void doInput()
	{
		ProfileInfo inputElement = (ProfileInfo) currentPage.mainRoot;

		String inputStr = "";
		String str = "";
		int intRet = -1;
		String strInputType;

		if (inputElement.url != null && inputElement.url.length() != 0)
		{
			str = inputElement.url; // user-input information
		} else
		{
			str = inputElement.locale; // default information
		}
		int intLen = 0;
		if (inputElement.path != null)
		{
			Utils.logText("==doAction-Input=1="
					+ inputElement.path);

			strInputType = inputElement.path.toLowerCase();
			intRet = strInputType.indexOf('n');
		}
		if (intRet != -1)
		{
			Utils.logText("==doAction-Input=2=intPos " + intRet
					+ "==inputType? " + inputElement.version);
			String strStartWord = inputElement.path.substring(0, intRet);
			if (strStartWord.equals("*")) // default
			{
				maxInputLength = 4000;
			} else
			{
				try
				{
					intLen = Integer.parseInt(strStartWord);

				} catch (Exception npe)
				{
					intLen = 1;
				}
				maxInputLength = intLen;
			}

            if (inputElement.maxSize > 0)
            {
    			maxInputLength = (int) inputElement.maxSize;
            }
			Utils.logText("==document.currentElement.GetElementType()=="
					+ currentPage.mainRoot.getLevel());
			if(currentPage.mainRoot.getLevel() == 207)
			{
				Utils.logText("==listener.repaintBrowser");
				//把激活焦点设置上去
				((ProfileInfo)currentPage.mainRoot).active=true;
				
				subState = S23_INPUT;

				listener.onIncoming(viewId,inputStr, str, false,
						inputElement.path, (int) inputElement.maxSize);
			}
		} else
		{
			Utils.logText("==doAction-Input=3=" + intRet);
			boolean isPassword = false;
			if (inputElement.version != null
					&& inputElement.version.toLowerCase().equals("password"))
			{
				Utils.logText("==doAction-Input=4=" + intRet);
				isPassword = true;
			}

			str = (inputElement.url != null && inputElement.url.length() != 0) ? inputElement.url
					: inputElement.locale;

			listener.onIncoming(viewId,inputStr, str, isPassword, inputElement.path, (int) inputElement.maxSize);
		}
	}

	/**
	 * 交给监听器打开非WML内容
	 */
	private void openExternal(String url, String scheme)
	{
		listener.onInfo(viewId,url, scheme);
	}

	/**
	 * 页面准备完成后开始下载图片
	 * 
	 * @param type 通知类型
	 */
	public void onPageReady(int type)
	{
		if(paused) return ;
		
		if(type==1)
		{
			loadImages();
		}
	}
	
	/**
	 * Active method :resource completed
	 */
	public void notifySwap(Chat request, Chat response)
	{
		String contentType = response.getHeader("Content-Type");
		String contentTypeValue = "charset=UTF-8";
		if (contentType != null && contentType.length() > 0)
		{
			int Len = contentType.indexOf(';');
			if (Len > 0)
			{
				contentTypeValue = contentType.substring(Len + 1,
						contentType.length());
				contentTypeValue = contentTypeValue.trim();
				contentType = contentType.substring(0, Len);
			}
			if (Utils.equalsIgnoreCase(contentType,
					"text/vnd.wap.wml"))
			{
				// current link be updated, reset it
                if(request.getUrl()!=null&&
                   pendingRequest.getUrl()!=null &&
						request.getUrl().equals(pendingRequest.getUrlCopy()))
                {
					loadFinished = false;
				}
                
                if (!loadFinished && request.getUrl().trim().equals(pendingRequest.getUrl().trim()))
				{
					state = S12_PAGE_LOADING;
					
					listener.onProgress(viewId,state);
				
					subState = S21_NORMAL;
	
					pageMarkup=null;
					if (isUtf8Charset(contentTypeValue))
					{
						byte[] content = response.getBody();
						String declValue = extractXmlDecl(content);

						if (declValue != null && isGb2312Encoding(declValue))
						{
							utf8Mode = false;
							pageMarkup = new String(response.getBody());
						} else
						{
							utf8Mode = true;
							pageMarkup = decodeUtf8(content);
						}
					} else
					{
                        byte[] content = response.getBody();
                        String declValue = extractXmlDecl(content);

                        if (declValue != null&&isUtf8Encoding(declValue))
                        {
                            utf8Mode=true;
                            pageMarkup = decodeUtf8(content);
                        }
                        else
                        {
						// decode the page with the platform encoding
						utf8Mode = false;
						pageMarkup = new String(response.getBody());
                        }
                            
					}

					if (pageMarkup == null)
					{
						return;
					}

					// show the url in the title
					listener.onTitle(viewId,pageMarkup);

					// if cached setup
					long time = parseMaxAge(response.getHeader("cache-control"));
					if (time > 0)
					{
						CacheKey key = new CacheKey(request.getUrlCopy(),
								request.getBody());
						CacheValue value = new CacheValue(pageMarkup, request
								.getUrl(), request.getUrlCopy());
						resourceCache.put(key, value);
					}
					
					// add new cookie key/value if present
					String str_cookie = response.getHeader("Set-Cookie");
					if (str_cookie != null)
					{
						cookieStore
								.store(request.getUrlCopy(), str_cookie, false);
					}

					if (!paused)
					{
                        // execute
                        addressBar.setDeckTitle(request.getUrlCopy());
                        addressBar.setDeckSubject(request.getUrl());
                        addressBar.setDeckBytes(request.getBody());

						displayHtml(pageMarkup, true);

						// loadFinished can be set while displaying
						if (!loadFinished)
						{
							if (goingBack)
							{
								if (historyOp == 2)
								{
									history.commitForward();
								} else if (historyOp == 1)
								{
									history.commitBack();
								}
								historyOp = 3;
							} else
							{
								if (pendingUrl != null
										&& !Utils.equalsIgnoreCase(baseUrl,
												pendingUrl))
								{
									HistoryEntry entry = new HistoryEntry(
											pendingUrl, pendingContent);

									history.push(entry);
								}
								pendingUrl = null;
								pendingContent = null;
							}
						}
						
                        // store the url as the base for future relative
                        // references
                        baseUrl = request.getUrl();
                        baseContent = request.getBody();
                        currentUrl = request.getUrlCopy();

                        // store information about how page loaded

                        unsupportedPage = false;

						startPage();

						loadFinished = false;
					}
				}
			} else if (Utils.equalsIgnoreCase(contentType.substring(0, 5),
					"image"))
			{
				// if it is to download the source direct, just return
				if (request.getType() == 51)
				{
					state = S15_PAGE_STOP;

					listener.onProgress(viewId,state);
							
					response.setDescription("unknown");
					listener.onItemReplaced(viewId,request, response);

					listener.onSelect(viewId);
					return;
				}

				// only process images if start page completed
				if (!paused)
				{
					try
					{
						ItemList vector = currentPage.getHandler((short) 1);
						if (currentPage.errorCode < vector.getCount())
						{
							for (int index = 0; index < vector.getCount(); index++)
							{
								ImageNode img = (ImageNode) vector.getItem(index);

								if (img.requestId == request.getId())
								{
									byte data[] = response.getBody();
									
									// mark invalid images as failed
									try {
										img.image = Image.createImage(data, 0, data.length);
									} catch (Exception e) {
										img.image=null;
										img.failed=true;
									}
									
									long time = parseMaxAge(response.getHeader("cache-control"));
									if (time > 0)
									{
										ByteHolder item = new ByteHolder(data);
										resourceCache.putByName(img.src, item);
									}
									break;
								}
							}
							// increase the count of image elements be downloaded
							currentPage.errorCode++;
						}

						if (currentPage.errorCode == currentPage.getHandler((short) 1).getCount()
								|| settings.loadAllImages )
						{
							state = S15_PAGE_STOP;
							needsRepaint = true;
							listener.onProgress(viewId,state);
						}

					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else if (Utils.equalsIgnoreCase(contentType,
					"text/html"))
			{
				showUnsupportedType("text/html");
			} else if (Utils.equalsIgnoreCase(contentType,
					"text/plain"))
			{
				showUnsupportedType("text/plain");
			} else
			{
				// file type unknown, try extension on current page
				if (openIfJar(request.getUrlCopy()))
				{
					return;
				}
				state = S15_PAGE_STOP;
				listener.onProgress(viewId,state);
				
				subState = S21_NORMAL;

				response.setDescription("unknown");
				listener.onItemReplaced(viewId,request, response);
			}
		}
	}

	/**
	 * Active method :resource completed
	 */
	public void notifyMove(Chat request, Chat response)
	{
		switch (request.getType())
		{
		case 51:
			String contentType = response
					.getHeader("Content-Type");
			String contentTypeValue = "charset=UTF-8";
			if (contentType != null && contentType.length() > 0)
			{
				int Len = contentType.indexOf(';');
				if (Len > 0)
				{
					contentTypeValue = contentType.substring(Len + 1,contentType.length());
					contentTypeValue = contentTypeValue.trim();
					contentType = contentType.substring(0, Len);
				}
				if (Utils.equalsIgnoreCase(contentType,"text/vnd.wap.wml"))
				{
					if (response.getDescription().equals("the package is over max limit"))
					{
						showDefaultError();
					}
					else
					{
						byte content[] = response.getBody();
						if (content == null || content.length <= 0)
						{
							return;
						}

						state = S12_PAGE_LOADING;
						
						listener.onProgress(viewId,state);

						subState = S21_NORMAL;
						String pageMarkup=null;
						
						if (isUtf8Charset(contentTypeValue))
						{
							byte[] utfContent = response.getBody();
							String declValue = extractXmlDecl(utfContent);

							if (declValue != null && !isGb2312Encoding(declValue))
							{
								pageMarkup = decodeUtf8(utfContent);
							} else
							{
								pageMarkup = new String(response.getBody());
							}
						} else
						{
							pageMarkup = new String(response.getBody());
						}

						if (pageMarkup == null)
						{
							state = S15_PAGE_STOP;
							listener.onProgress(viewId,state);
							
							listener.onSelect(viewId);
							return;
						}

						// execute
						addressBar.setDeckTitle(request.getUrlCopy());
						addressBar.setDeckSubject(request.getUrl());

						// Do the display
						displayHtml(pageMarkup, true);

						if (goingBack)
						{
							if (historyOp == 2)
							{
								history.commitForward();
							} else if (historyOp == 1)
							{
								history.commitBack();
							}

							historyOp = 3;
						} else
						{
							if (pendingUrl != null)
							{
								HistoryEntry entry = new HistoryEntry(pendingUrl,
										pendingContent);
								history.push(entry);
							}
							pendingUrl = null;
							pendingContent = null;
						}

						startPage();
					}
				} else

				{
                    state = S15_PAGE_STOP;
					listener.onProgress(viewId,state);
			
                    response.setDescription("unknown");
                    listener.onItemReplaced(viewId,request, response);
                    listener.onSelect(viewId);
				}
			} else
			{
				showDefaultError();
			}
			break;
			
		case 52:
			// only process images if start page completed
			if (!paused)
			{
				ItemList vector = currentPage.getHandler((short) 1);
				if (currentPage.errorCode < vector.getCount())
				{
					for (int index = 0; index < vector.getCount(); index++)
					{
						ImageNode img = (ImageNode) vector.getItem(index);

						if (img.requestId == request.getId())
						{
							img.failed = true;
						}
					}
				}
				// increase the count of image elements be downloaded
				currentPage.errorCode++;

				if (currentPage.errorCode == currentPage.getHandler((short) 1).getCount())
				{
					 state = S15_PAGE_STOP;
					 listener.onProgress(viewId,state);
					 needsRepaint = true;
							
					listener.onSelect(viewId);
				}
			}
			break;
		default:
		}
	}

	/**
	 * 判断响应是否可以交换处理，页面请求只接受WML内容
	 */
	public boolean canSwap(Chat request, Chat response, int usedCells)
	{
		if (usedCells == 3 && request.getType() == 51)
		{
			String contentType;
			if (response != null)
			{
				contentType = response
						.getHeader("Content-Type");
				if (contentType != null && contentType.length() > 0)
				{
					int Len = contentType.indexOf(';');
					if (Len > 0)
					{
						contentType = contentType.substring(0, Len);
					}
				}
				if (!Utils.equalsIgnoreCase(contentType,
						"text/vnd.wap.wml"))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * check whether the charset is UTF-8 (char encoding)
	 * 
	 * @param contentTypeValue
	 *            String
	 * @return boolean
	 */
	private boolean isUtf8Charset(String contentTypeValue)
	{
		String charset = "utf-8";
		if (contentTypeValue != null)
		{
			if (contentTypeValue.length() >= "charset".length()
					&& Utils.equalsIgnoreCase(contentTypeValue.substring(0,
							"charset".length()).trim(),
					"charset")
					&& contentTypeValue.indexOf('=') > 0)
			{
				charset = contentTypeValue.substring(contentTypeValue.indexOf('=') + 1,
								contentTypeValue.length());
				charset = charset.trim();
			} else
			{
				charset = "utf-8";
			}
		}
		if (!Utils.equalsIgnoreCase(charset, "utf-8"))
		{
			return false;
		}
		return true;
	}

	/**
	 * check whether the declValue is GB2312 encoding
	 * 
	 * @param declValue String
	 * @return boolean
	 */
	private boolean isGb2312Encoding(String declValue)
	{
		// search for encoding
		int pos = declValue.indexOf("encoding");
		if (pos < 0)
		{
			return false;
		}
		pos = declValue.indexOf('=', pos);

		// get sub-string inbetween quotes
		if (pos >= 0)
		{
			declValue = declValue.substring(pos + 1, declValue.length());
			declValue = declValue.trim();

			// sometimes there is a ?><

			pos = declValue.indexOf(' ');
			if (pos > 0)
			{
				declValue = declValue.substring(0, pos);
			}

			// has quotes?

			pos = declValue.indexOf('\"');
			if (pos >= 0)
			{
				declValue = declValue.substring(pos + 1, declValue.length() - 1);
			}
			if (Utils.equalsIgnoreCase(declValue, "GB2312"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * check whether the declValue is UTF-8 encoding
	 * 
	 * @param declValue String
	 * @return boolean
	 */
    private boolean isUtf8Encoding(String declValue)
    {
        // search for encoding
        int pos = declValue.indexOf("encoding");
        if (pos < 0)
        {
            return false;
        }
        pos = declValue.indexOf('=', pos);

        // get sub-string inbetween quotes
        if (pos >= 0)
        {
            declValue = declValue.substring(pos + 1, declValue.length());
            declValue = declValue.trim();

            // sometimes there is a ?><

            pos = declValue.indexOf(' ');
            if (pos > 0)
            {
                declValue = declValue.substring(0, pos);
            }

            // has quotes?

            pos = declValue.indexOf('\"');
            if (pos >= 0)
            {
                declValue = declValue.substring(pos + 1, declValue.length() - 1);
            }
            if (Utils.equalsIgnoreCase(declValue, "utf-8"))
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * extract the xml declaration from a page (if it exists)
	 * <?xml version="1.0" encoding="utf-8"?>
	 * 
	 * @param data byte[]
	 * @return String
	 */
	private String extractXmlDecl(byte data[])
	{
		int start = 0;
		int end = 0;
		int length = data.length;
		int index = 0;

		// search for start of xml declaration
		for (; index < length
				&& (data[index] != '<' || ++index >= length || data[index] != '?'); index++)
		{
            // Do Nothing
		}

		// first character after "<?"
		start = index + 1;

		// search for end of xml declaration
		for (; index < length
				&& (data[index] != '?' || ++index >= length || data[index] != '>'); index++)
		{
			// Do Nothing
		}

		// position of the closing "?"
		end = index - 1;

		// check if found xml declaration
		if (start >= 0 && start < length && end > 0 && end < length)
		{
			// construct string from the array
			byte temp[] = new byte[end - start];
			System.arraycopy(data, start, temp,
                                    0, temp.length);
			return new String(temp);
		}
		else
		{
			// not found xml declaration, so return null
			return null;
		}
	}

	private String decodeUtf8(byte[] data)
	{
		int size = data.length;
		byte buffer[] = new byte[size + 2];
		buffer[0] = (byte) (size >> 8);
		buffer[1] = (byte) (size);
		System.arraycopy(data, 0, buffer, 2, size);
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer);

		DataInputStream din = new DataInputStream(bin);
		try
		{
			return din.readUTF();
		} catch (IOException ie)
		{
			ie.printStackTrace();
			showError(0x5000000, "UFT转码失败，错误原因为："
					+ ie.getMessage());
			return null;
		}
	}

	/**
	 * 打开jar包
	 * 
	 * 检查URL是否为jar或jad扩展名，如果不是返回false。否则发布
	 * "openExternal"消息并返回true。
	 * 
	 * @param url 包含jar的URL地址
	 * @return 是否为jar扩展名
	 * 
	 */
    private boolean openIfJar(String url)
    {
        int pos = url.indexOf('?');
        if (pos < 0)
        {
            pos = url.length();
        }

        if (pos > 0)
        {
            String addr = url.substring(0, pos);
            int index = addr.lastIndexOf('.') + 1;
            String ext = addr.substring(index, addr.length());
            if (Utils.equalsIgnoreCase(ext, "jar") || Utils.equalsIgnoreCase(ext, "jad"))
            {
                openExternal(addr, "jar");
                return true;
            }
        }

        return false;
    }

	/**
	 * 获取元素内容说明
	 * @return String
	 */
	public String getElementText()
	{
		TreeNode node = currentPage.mainRoot;
		StringBuffer buffer = new StringBuffer();
		switch (node.getLevel())
		{
		case 202:
		case 203:
		{
			for (int i = 0; i < node.getChildCount(); i++)
			{
				if (node.getChild(i).getLevel() == 218)
				{
					buffer.append(((BaseModel) node.getChild(i)).title);
				}
			}
		}
		}

		return buffer.toString();
	}

	/**
	 * 递归添加元素的text域
	 */
	private void appendText(StringBuffer buffer, TreeNode element)
	{
		if (element.getLevel() == 218)
		{
			buffer.append(((BaseModel) element).title);
			buffer.append(" ");
		} else
		{
			if (element.getLevel() == 212 || element.getLevel() == 220)
			{
				buffer.append("\r\n");
			}

			for (int i = 0; i < element.getChildCount(); i++)
			{
				appendText(buffer, element.getChild(i));
			}
		}
	}

	/**
	 * 根据cache-control，返回当前item的最大年龄
	 */
	private long parseMaxAge(String cacheLine)
	{
		if (cacheLine != null && cacheLine.length() > 0)
		{
			if (cacheLine.indexOf("max-age") >= 0)
			{
				int index = cacheLine.indexOf('=');
				if (index >= 0)
				{
					try
					{
						long retTime = Long.parseLong(cacheLine
								.substring(index + 1));
						return 65535L;
					} catch (Exception e)
					{
						e.printStackTrace();
						return 65535L;
					}
				}
			} else if (cacheLine.indexOf("no-cache") >= 0)
			{
				return 0;
			}
		}

		return 65535L;
	}

	/**
	 * 重新加载当前项目历史
	 * 
	 * @return boolean 是否成功
	 */
	public boolean reloadHistory()
	{
		skipNextLoad = true;
		HistoryEntry entry = history.current();
		historyOp = 3;
		if (entry == null)
		{
			return false;
		}

		this.scrollPosition.x = 0;
		this.scrollPosition.y = 0;

		loadContent(entry.url, entry.content, true);

		return true;
	}

	/**
	 * 后退获取当前项目
	 * 
	 * @return boolean 是否成功
	 */
	public boolean goBack()
	{
		HistoryEntry entry = history.popBack();
		historyOp = 1;
		
		if (entry == null)
		{
			return false;
		}

		saveHistory();
		saveFormState();

		this.scrollPosition.x = entry.scrollPosition.x;
		this.scrollPosition.y = entry.scrollPosition.y;
		this.historyIndex = entry.historyIndex;
		this.historyEntries = entry.entries;

		loadContent(entry.url, entry.content, true);

		return true;
	}

	/**
	 * 前进获取当前项目
	 * 
	 * @return boolean 是否成功
	 */
	public boolean goForward()
	{
		HistoryEntry entry = history.popForward();
		historyOp = 2;
				
		if (entry == null)
		{
			return false;
		}

		saveHistory();
		saveFormState();

		this.scrollPosition.x = entry.scrollPosition.x;
		this.scrollPosition.y = entry.scrollPosition.y;
		this.historyIndex = entry.historyIndex;
		this.historyEntries = entry.entries;

		loadContent(entry.url, entry.content, true);

		return true;
	}

	/**
	 * 设置当前页面
	 */
	public void setPage(WmlDeck page)
	{
		if(page==null) return ;

		if (loadFinished)
		{
			state = S15_PAGE_STOP;
			listener.onProgress(viewId,state);
			return;
		}
		
		try
		{
			// Put the elements that need to be processed
            TreeNode document = page.getActiveRoot();
            
			for (int i = 0; i < document.getChildCount(); i++)
			{
                if (document.getChild(i).getLevel() == 201)
                {
                    String fromUrl = ((ConfigNode)document.getChild(i)).type;
                    if(fromUrl!=null&&fromUrl.length()>0)
                    {
                        // get absolute url
                        fromUrl = UrlUtil.resolveUrl(fromUrl, 
                                UrlUtil.detectProtocol(fromUrl),
                                this.currentPage!=null&&this.currentPage.userName!=null?this.currentPage.userName:"http://portal.example/");
                        if (fromUrl != null && fromUrl.length() > 0)
                        {
                            // create request item
                            Chat item = new Chat(fromUrl, null, this);
                            listener.onItemAdded(viewId,item);
                        }
                    }
                }
			}

			if(paused) return ;
			
			synchronized(renderLock)
			{
			    if(currentPage!=null) {
				    currentPage.reset();
				    currentPage = null;
			    }
			    System.gc();
			    
			    currentPage = page;
				pendingPage = null;
			}
					
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/***************************************************************************
	 * paused stuff
	 **************************************************************************/

	/**
	 * 暂时挂起的浏览
	 * 
	 * @return 是否浏览已挂起
	 */
    public boolean pause()
    {
        if (paused||currentPage==null) return false;

        synchronized (renderLock)
        {
            paused = true;

            // clean up page
            if (currentPage != null)
            {
                currentPage.reset();
                currentPage = null;
            }

            System.gc();
        }

        return true;
    }

	/**
	 * 暂时挂起的浏览重新开始
	 * 
	 * @return 是否浏览重新开始
	 */
	public boolean resume()
	{
		if (!paused || pageMarkup == null || pageMarkup.length() <= 0)
		{
			return false;
		}

		synchronized (renderLock)
		{
			paused = false;

			listener.onTitle(viewId,pageMarkup);
			
			addressBar.setDeckTitle(currentUrl);
			addressBar.setDeckSubject(baseUrl);
			addressBar.setDeckBytes(baseContent);
			displayHtml(pageMarkup, true);
		}

		// execute

		startPage();

        return true;
	}

	/**
	 * 是否暂时挂起的浏览
	 * 
	 * @return 是否浏览挂起
	 */
	public boolean isPaused()
	{
		return this.paused;
	}

	/**
	 * 代替空格为"+"
	 * 
	 * @param url
	 *            String
	 * @return String
	 */

	private String encodeSpaces(String url)
	{
		return url.replace(' ', '+');
	}

    /**
     * 交给网络加载器获取链接
     */
    public void fetchUrl(String sn, String uin, String linkUrl)
    {
        networkLoader.setUserAgent(sn, uin, linkUrl);
    }

    /**
     * 获取当前坐标
     * @return Point
     */
    public Point getCursor()
    {
		return layout.getScrollPosition();
    }

    /**
     * 保存历史记录
     */
	public void saveHistory()
	{
		if (this.currentPage != null && currentPage.host != null)
		{
			history.saveState(currentPage.host, currentPage.payload,	getCursor());
		}
	}

	/**
	 * 保存表单状态
	 */
	public void saveFormState()
    {
		if (currentPage == null || currentPage.host == null)
        {
            return;
        }
        
		Vector state = new Vector();

		//check boxes and radio boxes
		for (int i = 0; i < currentPage.receivedItems.size(); i++)
		{
			if(((PlusMinusItem)currentPage.receivedItems.elementAt(i)).checked)
			{
				state.addElement(new Integer(1));
			}
			else
			{
				state.addElement(new Integer(0));				
			}
		}
        
        // then save the information
        history.saveFormState(currentPage.host,currentPage.payload,currentPage.sequence,state);
    }
	
    /**
     * 鼠标按下事件的处理函数
	 * @param x 横坐标
	 * @param y 纵坐标
	 */
	public boolean onPointerPressed(int x,int y)
    {
      this.lastPointerX=x;
      this.lastPointerY=y;
      
        switch (state)
		{
		case S15_PAGE_STOP:
		case S14_LOADIMG:
		case S13_DOWNLOADSOURCE:
		case S12_PAGE_LOADING:
			if (currentPage != null)
			{
				return handlePointerEvent(x,y);
			}
		}
		
		return false;
    }
	
	public void onPointerReleased(int x,int y)
	{
		Utils.logText("==pointerReleased==");
	}
	
	
	private boolean handlePointerSelect(int x,int y)
	{

		ContactRecord curSelect_Element = (ContactRecord)currentPage.mainRoot;
	    int rowHeight=currentPage.mainRoot.getData().bottom-currentPage.mainRoot.getData().top;
		short rTop=curSelect_Element.getData().bottom;
		
		
		int offSet_num = ((y-rTop)/rowHeight)-(curSelect_Element.groupId<3?1:0);

		Utils.logText("==offSet_num=="+offSet_num+",curSelect_Element.value "+
		        curSelect_Element.groupId);
		
		if(y>rTop && x>=curSelect_Element.getData().left &&x<=curSelect_Element.getData().right
			&& offSet_num < curSelect_Element.getChildCount())
		{
            curSelect_Element.groupId = offSet_num;
		}
		else if(y<rTop && y>=( rTop-curSelect_Element.getChildCount()*rowHeight )
			&& x>=curSelect_Element.getData().left && x<=curSelect_Element.getData().right
			)
		{
 			Utils.logText("==up=="+offSet_num+",value_up: "+curSelect_Element.groupId);
            curSelect_Element.groupId = curSelect_Element.getChildCount()+offSet_num;
		}
        
        subState = S21_NORMAL;
        listener.onSelect(viewId);
		
		return false;
	}
	
	
    private boolean handlePointerEvent(int x,int y)
    {
        Utils.logText("pageState: "+subState);
        
        switch (subState)
		{
		case S21_NORMAL:
			return handleActivate(x,y);
        case S23_INPUT://文本框编辑状态
            return handleActivate(x,y);
		case S22_SHOW_SELECT:
			if (currentPage.mainRoot.getLevel() ==216)
			{
				return handlePointerSelect(x,y);
			} else
			{
				subState = S21_NORMAL;
				return handlePointerEvent(x,y);
			}
		default:
            return false;
		}
    }
    
    private boolean handleActivate(int x,int y)
    {
        boolean handled = layout.handlePointer(x,y);
        Utils.logText("==ifDoAction=="+layout.focusOnCurrent);
        if (layout.focusOnCurrent)
        {
            processElement(currentPage.mainRoot);
            handled = true;
            layout.focusOnCurrent=false;
            
        } else
        {
			listener.onSelect(viewId);
        }

        return handled;
    }
	
}
