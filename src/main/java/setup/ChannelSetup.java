package setup;

/**
 * Called right before a notification channel is made. Nothing has to be set up first, so it does
 * nothing.
 */
public final class ChannelSetup {
    private ChannelSetup() {}

    public static void prepare() {}
}
