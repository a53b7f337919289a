import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with its own timer thread. It shows the logo, then the end image, then clears
 * running for CasinoRoyale to continue.
 */
public class SplashCanvas extends Canvas implements Runnable
{

    Image logoImage;

    Image endImage;

    int elapsed;

    Thread thread;

    boolean running;

    int frame = 0;

    public SplashCanvas()
    {
        setFullScreenMode(true);
        // A missing image leaves its field null. paint then draws only the background colour.
        try
        {
            logoImage = Image.createImage("/l2.png");
        }
        catch (Exception e) {}
        try
        {
            endImage = Image.createImage("/ku.png");
        }
        catch (Exception e) {}
        elapsed = 0;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void run()
    {
        while (running)
        {
            // elapsed counts roughly one-second ticks. It is incremented before painting, so the
            // first frame sees 1.
            elapsed++;

            // Request repaint / Yêu cầu vẽ lại
            try
            {
                repaint();
                // Forces the paint to complete before sleeping, so each tick's frame is shown at
                // the matching elapsed value.
                serviceRepaints();  // Make sure repaint is executed
                                    // Đảm bảo repaint được thực thi

                Thread.sleep(1000);

                // Show for ~5 seconds then stop / Hiện ~5s rồi dừng
                if (elapsed > 4)
                {
                    running = false;  // Stop thread / Dừng thread
                }
            }
            catch (Exception e) {}
        }
    }

    public void releaseImages()
    {

        // Runs before logoImage is dropped, so it cannot reclaim that image. endImage stays
        // referenced too.
        System.gc();  // Request garbage collection / Yêu cầu thu rác

        logoImage = null;
    }

    public void paint(Graphics g)
    {
        // Ticks 1–3 show the logo on white, and tick 4 onward shows the end image on black.
        if (elapsed > 3)  // After 3 seconds, show end screen / Sau 3s, hiện màn hình cuối
        {
            g.setColor(0);  // Black background / Nền đen
            g.fillRect(0, 0, getWidth(), getHeight());

            // Draw end image centered / Vẽ endImage căn giữa
            if (endImage != null)
            {
                g.drawImage(endImage, getWidth() >> 1, getHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else
        {
            // Default loading screen / Màn hình loading mặc định
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Draw logo image centered / Vẽ logo căn giữa
            if (logoImage != null)
            {
                g.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
