package unnamed;

/**
 * CipherParam for one key; the flag, read directly within the package, marks a private key.
 */
public class AsymmetricKey implements CipherParam
{
    boolean privateKey;

    public AsymmetricKey(boolean privateKey)
    {
        this.privateKey = privateKey;
    }
}
