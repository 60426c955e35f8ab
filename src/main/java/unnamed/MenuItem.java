package unnamed;

/**
 * Name, description and selected flag of a menu entry or button. The child menu starts null.
 */
public class MenuItem
{
    public String name;
    public String description;
    private Menu childMenu;
    public boolean selected;

    public MenuItem(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public Menu getChildMenu()
    {
        return childMenu;
    }
}
