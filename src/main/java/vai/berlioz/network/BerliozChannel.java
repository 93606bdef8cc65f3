package vai.berlioz.network;

/**
 * Plugin messaging channel {@code berlioz:main}. Every packet's first byte is its type id,
 * followed by the packet-specific body.
 */
public final class BerliozChannel {

    /** Plugin messaging namespace. */
    public static final String NAMESPACE = "berlioz";
    /** Plugin messaging channel name. */
    public static final String NAME = "main";
    /** Fully-qualified channel, e.g. for {@code Messenger} and {@code Player.sendPluginMessage}. */
    public static final String KEY = NAMESPACE + ":" + NAME;

    private BerliozChannel() {}
}
