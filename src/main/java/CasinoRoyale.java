import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It shows the splash canvas, then hands the display to a single shared
 * GameScreen.
 */
public final class CasinoRoyale extends MIDlet
{
    SplashCanvas splash = null;
    public static GameScreen gameScreen;

    public CasinoRoyale()
    {
        // Show splash screen first / Hiển thị splash screen trước
        splash = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splash);
    }

    public final void startApp()
    {
        // Wait for splash screen to finish / Chờ splash screen kết thúc
        if (splash != null) 
        {
            // Busy-waits on the lifecycle thread until the splash thread clears running. startApp
            // does not return before then, which takes about five seconds.
            while (splash.running) 
            {
                splash.repaint();
                splash.serviceRepaints();
                // Polls rather than spins: repaint requests from two threads at full speed race in
                // the emulator's event queue.
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {}
            }

            // Dispose splash / Giải phóng splash
            splash.releaseImages();
            splash = null;
        }

        // Start game / Bắt đầu game
        if (splash == null) 
        {
            // gameScreen is static, so a later startApp after a pause reuses the existing screen
            // and only resumes it.
            if (gameScreen == null) 
            {
                gameScreen = new GameScreen(this);
                Display.getDisplay(this).setCurrent(gameScreen);
            } 
            else 
            {
                gameScreen.showNotify();
            }
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // Before startApp has created gameScreen there is no game to tell.
        if (gameScreen != null)
            gameScreen.onLifecycle(3);
    }

    public final void pauseApp()
    {
        if (gameScreen != null)
            gameScreen.hideNotify();
    }
}
