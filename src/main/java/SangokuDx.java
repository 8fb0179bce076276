import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SangokuDx extends MIDlet 
{
	private GameScreen gameCanvas	= null;

    public SangokuDx() {
        gameCanvas	= new GameScreen(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
    }

    // A phone that pauses the MIDlet without hiding the canvas (MicroEmulator when its window is
    // minimised) hands the pause and the resume on to the canvas.
    protected void startApp() throws MIDletStateChangeException {
        gameCanvas.showNotify();
    }

    protected void pauseApp() {
        gameCanvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {   
    }
    
    public void exitApp()
    {
    	try 
    	{
    		// The player is stopped before notifyDestroyed so no audio keeps running after the
    		// MIDlet ends.
    		SoundManager.stopCurrent();
            destroyApp(false); 
            notifyDestroyed();
		} 		
		 
    	catch (Exception ex) 
		{
			ex.printStackTrace();
		}
    }
}
