/*
 * Builds one BattleCanvas, starts its gameThread before it is shown, displays it on startApp, sets
 * resumePending while paused, and stops it on destroy, all through static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
            gameCanvas = new BattleCanvas(this);
            gameCanvas.gameThread.start();
        } catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void startApp()
    {
        display.setCurrent(gameCanvas);
        // Cleared on each start or resume; pauseApp sets it.
        gameCanvas.resumePending = false;
    }

    public final void pauseApp()
    {
        if(gameCanvas != null)
            gameCanvas.hideNotify();
        notifyPaused();
        gameCanvas.resumePending = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null)
            gameCanvas.stopGame();
        // Dropping the static references lets the canvas and display be released after stopGame.
        gameCanvas = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void exit()
    {
        // The unconditional flag is ignored by destroyApp.
        destroyApp(false);
    }

    public static Display display;
    public static BattleCanvas gameCanvas;
}
