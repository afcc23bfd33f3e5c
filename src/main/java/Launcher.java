// Starts the main runnable on a new thread
final class Launcher implements Runnable {
   /**
    * One shared instance; each run starts a new thread.
    */
   public static Launcher instance = new Launcher();

   public final void run() {
      new Thread(AppConfig.instance).start();
   }
}
