/*
 * Holds one CipherParam and hands it back unchanged through getWrapped.
 */
package unnamed;

public class Wrapper implements CipherParam
{
    public Wrapper(CipherParam wrapped)
    {
        this.wrapped = wrapped;
    }

    public CipherParam getWrapped()
    {
        return wrapped;
    }

    private CipherParam wrapped;
}
