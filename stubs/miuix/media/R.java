package miuix.media;

/**
 * Stand-in for the resource ids of the phone maker's media library; the app only uses
 * ic_clock_black_24dp as a notification id.
 */
public final class R {
    public static final class drawable {
        public static final int ic_clock_black_24dp = 0x7f0700a0;
    }
}
