package unnamed;

/**
 * Marker for the parameters a ByteFilter is initialised with.
 */
public interface CipherParam {
}
