package unnamed;

/**
 * Name, description and ready flag of a player. The stats menu starts null.
 */
public class PlayerInfo
{
    public String name;
    public String description;
    private Menu stats;
    public boolean ready;

    public PlayerInfo(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public Menu getStats()
    {
        return stats;
    }
}
