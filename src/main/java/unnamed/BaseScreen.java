package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas shows: it gets the loop's update, paint and keys while it is shown,
 * and loads its assets when shown and drops them when left.
 */
public abstract class BaseScreen {
  /** Set by the screen; the canvas then calls onReturn. */
  public boolean finished;

  /**
   * GameCanvas.show calls this after updateLayout and before onEnter, and calls unload after
   * onExit.
   */
  public void load() {
    loadAssets();
  }

  public void unload() {
    unloadAssets();
  }

  public void loadAssets() {
  }

  public void unloadAssets() {
  }

  public boolean updateLayout() {
    return true;
  }

  public void onEnter() {
  }

  public void onExit() {
  }

  public void update() {
  }

  public void onReturn() {
  }

  public void setFocus(boolean focused) {
  }

  public abstract void paint(Graphics g);

  public abstract void handleKey(int key);
}
