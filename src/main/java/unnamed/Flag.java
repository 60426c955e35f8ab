package unnamed;

/**
 * CipherParam carrying one boolean, read directly within the package.
 */
public class Flag implements CipherParam
{
    boolean enabled;

    public Flag(boolean enabled)
    {
        this.enabled = enabled;
    }
}
