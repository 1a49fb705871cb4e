/*
 * MIDlet entry point: on first start it creates the Clock canvas, shows it and runs it on its own
 * thread; destroyApp shuts Clock down and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XConnection extends MIDlet
{
	public static XConnection instance;
	private boolean firstStart = true;
	public static Clock canvas;
    public XConnection()
    {
		instance = this;
    }
    
    public void startApp()
    {
		// Keeps a resume after pausing from starting another canvas.
		if(this.firstStart)
		{
			canvas = new Clock();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			this.firstStart = false;
		}

    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional)
    {
			Clock.shutdown();
			canvas = null;
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
    }
    
}
