package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The Canvas subclass for displaying the GUI of the game,   
 * and handling of the game animations.
 */
public class ChessCanvas extends GameCanvas implements Runnable {

	// Reference to the main game MIDlet.
	public static ChessMidlet midlet;

	/**
	 * RootFrame for the whole screen so that all GUI components are layed out as a tree.
	 * All GUI components are descendants of the rootFrame.
	 */
	protected MenuPanel rootPane = new MenuPanel(this);

	/**
	 * The run loop keeps going only while this field refers to the thread running it; setting it
	 * to another thread or null ends the loop after the current pass.
	 */
	protected Thread thread;
	protected KeyHandler keyHandler;

	/* after calling render functions in animation,
	 * set dirty to true so that we know screen need
	 * to be render again. */
	protected boolean dirty;

	/**
	 * Milliseconds the current message has been shown; once it passes rootPane.messageStyle the
	 * message is cleared.
	 */
	protected int fadeTime;

	// list of Animation objects processed on every tick of the run loop.
	protected Vector animations = new Vector();

	// use this font as the component default font.
	private Font smallFont;

	// use this font when drawing GUI strings.
	private Font font;
	
	private Ticker ticker;
	/**
	 * Milliseconds collected toward the next ticker call, brought back below 1000 after each tick.
	 */
	private int tickCounter;

	/**
	 * Initialize GameCanvas to disable or enable key suppression feature and
	 * start the update thread.
	 */
	public ChessCanvas(ChessMidlet midlet, boolean suppressKeyEvents) {
		super(suppressKeyEvents);

		// Stored in a static field, so loadImage and getString use the midlet of the most recently
		// built canvas.
		ChessCanvas.midlet = midlet;

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		if (smallFont.getHeight() > 15) {
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}

		// Starts from the graphics context's current font and drops to small size when that font
		// is taller than 15 pixels.
		font = getGraphics().getFont();

		if (font.getHeight() > 15) {
			font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
		}

		thread = new Thread(this);
		// The update thread starts inside the constructor, so run() can begin before the caller
		// has finished its setup.
		thread.start();
		
	}

	/**
	 * This will resize rootPane to the size of the screen so its children
	 * will relayout. This method will also set the default font
	 * of Component class to a smaller system font if it is not set yet.
	 */
	
	protected void showNotify(){ 
	
		// Only the first showNotify sets the shared default font and line height; later calls keep
		// whatever is already set.
		if (Component.defaultFont == null) {
			// set the defaultFont to smallFont defined earlier.
			Component.defaultFont = smallFont;
			Component.lineHeight = Component.defaultFont.getHeight();
		}
	    
		rootPane.setWidth(getWidth());
	    rootPane.setHeight(getHeight());
	    			
	    // No landscape mode allow, display error screen here
	    if (rootPane.getWidth() > rootPane.getHeight()) {
	    	midlet.noLandscapeMode(true);
	    }

	    rootPane.layout();
	    dirty = true;
	    midlet.showNotify();	    
	}	
	
	protected void sizeChanged(int w, int h) {

		if (w > h) {
			midlet.noLandscapeMode(true);
		}
		else {
				
			midlet.displayedWrongViewError = false;
			rootPane.setWidth(w);
			rootPane.setHeight(h);
			rootPane.layout(); // Relayout everything
			dirty = true;
			midlet.showNotify();
		    rootPane.requestRepaint();
		}
		
	}
	

	protected void hideNotify() {

		midlet.hideNotify();
	}

	public void setBackground(Image image, boolean scale) {

		rootPane.setBackground(image, scale);
		repaint();		
	}

    public MenuPanel getRootPane() {

    	return rootPane;
	
	}
    
    /**
	 * Handle all the Animation objects and re-drawing the screen.
     * Called at regular interval, other methods in other
     * classes should just set dirty to true so the screen will be re-drawn.
	 */
	
    public void run() {
    	
    	while (thread == Thread.currentThread()) {
    	    try {
    			long start = System.currentTimeMillis();
    		    
    			// Each animation's countdown counts down passes. At zero it advances step, fires the
    			// component's event and reloads the count from interval. A positive steps ends the
    			// animation after that many steps; zero or less keeps it running.
    			for (int i = 0; i < animations.size(); i++) { 
    				Animation f = (Animation) animations.elementAt(i);
    				f.countdown--;
    				if (f.countdown <= 0) {  
    					f.step++; 
    					f.component.handleEvent(f); 
    					f.countdown = f.interval;
    					if (f.steps > 0 && f.step >= f.steps) {
    						// Step i back so the element that shifted into this slot is not
    						// skipped.
    						animations.removeElementAt(i); 
    						i--; 
    					}
    				}
    			}
    			    			
    	    	if (rootPane.message != null && rootPane.messageStyle > 0) {
    	    		// A negative fadeTime restarts the count at zero for a new message.
    	    		if (fadeTime < 0) {
    	    			fadeTime = 0;
    	    		}
    	    		else {
    					// Adds this pass's sleep time, which is at least 20 ms; for example, a 30
    					// ms pass adds 70.
    					fadeTime += Math.max(20,
    							100 - (System.currentTimeMillis() - start));
    					if (fadeTime > rootPane.messageStyle) {
    						rootPane.message = null;
    						dirty = true;
    					}
    	    		}
    			}
    	    	
    	    	// Paints only when the screen is dirty and the canvas is shown. The flag is
    	    	// cleared before painting so a change made during painting causes another pass.
    	    	if (dirty && isShown()) {
    	    		
    				dirty = false;
    				
    				// one Graphics for the pass: each getGraphics call gives a new one
    				Graphics g = getGraphics();
    				g.setColor(0x000000);
    				g.fillRect(0, 0, getWidth(), getHeight());
    	    	    g.setFont(font);
    	            rootPane.paint(g);    	    		
	    	    	flushGraphics();    	           
    	    	    
    	    	}

    	    	tickCounter += Math.max(20, 100 - (System.currentTimeMillis() - start));
    	    	// Calls the ticker about once a second; the remainder carries over into the next
    	    	// second.
    	    	if (tickCounter >= 1000) {
    	    		if (ticker != null) {
    	    			ticker.tick();
    	    		}
    	    		tickCounter %= 1000;
    	    	}
    	    	if (rootPane.scrollText != null && rootPane.scrollText != "") {
    	    		// Moves the scroll text 3 pixels left on every pass while one is set.
    	    		rootPane.scrollX -= 3;
    	    		rootPane.requestRepaint();
    	    	}
    		    
    			// Aims for one pass every 100 ms and never sleeps less than 20 ms.
    			Thread
    					.sleep(Math.max(20,
    							100 - (System.currentTimeMillis() - start)));
    	    }
    	    catch (InterruptedException e) {
            }
		    catch (Throwable t) {
	        }	    	    
		}
    }

    protected void keyPressed(int keyCode) {

    	KeyEvent event = new KeyEvent(keyCode, 0, getGameAction(keyCode));

    	// The key handler, if one is set, sees each event before the root pane does.
    	if (keyHandler != null) {

    		keyHandler.keyPressed(this, event);

    	}
    	
    	rootPane.handleKey(event);
    	
    }    
    
	public void setKeyHandler(KeyHandler keyHandler) {
		this.keyHandler = keyHandler;
	}

    /***************************************************************************
	 * Static methods for reading images and resource strings.
     **************************************************************************/
    
    public static Image loadImage(String filename) {

    	return midlet.getImage(filename);

	}

    /**
     * Retrieve resource string by id.
     *
     * @param id
     * string resource identifier.
     * @return
     * text string retrieved by id based on current language resource.
     */
    public static String getString(int id) {
    
    	return midlet.getResourceString(id);
    
    }
    
    /**
     * Returns the text unchanged when it fits. Otherwise it drops characters from the end until
     * the rest plus "..." fits, or returns "" if nothing fits. Example: a 60 px text, a 9 px
     * ellipsis and maxWidth 50 lose at least 19 px of characters.
     */
    public static String truncateText(Font font, String text, int maxWidth) {

    	int textWidth = font.stringWidth(text);
    	if (maxWidth >= textWidth) {
    	    return text;
    	}
    	else {
    		final String ellipsis = "...";
    	    int width = textWidth + font.stringWidth(ellipsis);
    	    String s = null;
    	    for (int i = text.length() - 1; i >= 0; i--) {
    	    	if (width <= maxWidth) {
    	    	    // Keeps characters 0 to i, whose widths are still counted in width.
    	    	    s = text.substring(0, i + 1);
    	    	    break;
    	    	}
    	        width -= font.charWidth(text.charAt(i));
    	    }
    	    return (s == null ? "" : s + ellipsis);
    	}
    }
    
	/**
	 * Assign a ticker, which is triggered once every second.
	 * @param ticker
	 */
	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
	}
}
