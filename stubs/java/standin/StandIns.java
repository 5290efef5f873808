/*
 * Stand-in: starts every stand-in server of stubs/ inside this JVM, for the tests and the start
 * alike: the camera (PTP/IP and its HTTP API), the sharing service, Twitter and Weibo.
 */
package standin;

public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        CameraStandIn.start();
        ServiceStandIn.start();
        TwitterStandIn.start();
        WeiboStandIn.start();
        started = true;
    }
}
