package unnamed;

/**
 * Handed to RemoteStringLoader, which keeps it in its listener field; nothing calls it yet.
 */
public interface LoadListener {
}
