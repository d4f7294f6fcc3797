package app.dive;

/**
 * A Runnable whose run does nothing, for callers that require some Runnable.
 */
public class NoOpRunnable implements Runnable {  
  @Override
  public void run() {
    
  }
}
