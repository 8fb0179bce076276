import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SangokuDx extends MIDlet 
{
	private MainCanvas gameCanvas	= null;

    public SangokuDx() {
        gameCanvas	= new MainCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {   
    }
    
    public void exitGame()
    {
    	try 
    	{
    		// The player is stopped before notifyDestroyed so no audio keeps running after the
    		// MIDlet ends.
    		SoundManager.stopPlayer();
            destroyApp(false); 
            notifyDestroyed();
		} 		
		 
    	catch (Exception ex) 
		{
			ex.printStackTrace();
		}
    }
}
