/**
 * Calls tick every 71 milliseconds while the static thread field stays non-null; update runs one
 * tick directly.
 */
public final class Ticker
implements Runnable
{
    private static Thread thread;

    private static void tick() {
    }

    public final void run() {
        while (thread != null) {
            Ticker.tick();
            try {
                Thread.sleep(71);
            }
            catch (Exception e) {
            }
        }
    }

    public static void update() {
        Ticker.tick();
    }
}
