/*
 * Holds a gold amount, a cash amount and an enabled flag, each simply replaced by its setter.
 */
package unnamed;

public class Wallet
{
	private int goldAmount;
	private boolean enabled;
	private int cashAmount;
	private static final Object goldKey = "gold";
	private static final Object cashKey = "cash";

	public void setGoldAmount(int amount)
	{
		this.goldAmount = amount;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setCashAmount(int amount)
	{
		this.cashAmount = amount;
	}
}
