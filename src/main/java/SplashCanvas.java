import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Canvas for showing application logo on startup. */
public class SplashCanvas extends Canvas {
  private final int delay = 3000; // delay until main screen displayed 
  private final TimerTask task; // opens main screen when the delay ends
  private Timer timer; // runs the task, cancelled once the task has run or a key is pressed
  private Image image = null; // splash icon
  
  /* Constructor. Loads the logo and schedules the timer task. */
  public SplashCanvas() {
    // The task runs on the timer thread and not on the UI thread.
    task = new TimerTask() {
      public void run() {
        Currency.getInstance().openMainScreen();
        timer.cancel();
      }
    };
    timer = new Timer();

    try {
      // A missing logo leaves image null and the splash still opens the main screen after the
      // delay.
      image = Image.createImage("/currency.png");
    } catch (IOException ie) { /* Image is not found. */ }
    
    timer.schedule(task, delay);
  }
  
  /* Paints image centered on white background. */
  protected void paint(Graphics g) {
    g.setColor(0xffffff);
    g.setClip(0, 0, getWidth(), getHeight());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (null != image) {
      g.drawImage(image, getWidth() / 2, getHeight() / 2,
                  Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  /* Key handler that responds to any key pressed by
   * cancelling the timer task and moving control
   * to application's main screen at once.
   */
  public void keyPressed(int keyCode) {
    // Cancelling the task keeps the timer from opening the main screen a second time. A later key
    // press still calls openMainScreen again.
    task.cancel();
    timer.cancel();
    Currency.getInstance().openMainScreen();
  }
}
