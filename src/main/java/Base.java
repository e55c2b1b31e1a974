/*
 * MIDlet that creates one GameCanvas and, on the first startApp, sets it full screen and runs it
 * on its own thread; each startApp then makes it the current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Base extends MIDlet
	{
	public Display display;
	public GameCanvas canvas;
	private Thread mThread;
		
	public Base() 
		{
			super();
			display = Display.getDisplay(this);
			canvas=new GameCanvas(this);
		}
	public void startApp()
		{
				if(mThread == null)
				   {
	      				canvas.setFullScreenMode(true);
	      	  			mThread = new Thread(canvas);
	      	  			mThread.start();
	      	        }
				display.setCurrent(canvas);
		}
	public void pauseApp() {
		}
	public void destroyApp(boolean unconditional) 
		{
			notifyDestroyed(); 
		}
	}
