package unnamed;

/**
 * Marker for the parameters an AsymmetricCipher is initialised with.
 */
public interface CipherParam {
}
