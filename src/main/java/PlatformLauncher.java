/**
 * Runnable that asks the MIDlet, through CatMID.instance, to open GameCanvas.purchaseUrl with
 * platformRequest, ignoring any exception.
 */
class PlatformLauncher implements Runnable
{
    private final GameCanvas canvas;

    PlatformLauncher(GameCanvas gameCanvas)
    {
    	this.canvas = gameCanvas;
    }

    public void run()
    {
        try {	
            CatMID.instance.platformRequest(GameCanvas.purchaseUrl);
        } catch (Exception e) {
        }
    }
}
