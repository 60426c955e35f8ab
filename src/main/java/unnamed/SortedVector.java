/*
 * Vector whose addElement inserts each element before the first one the Comparator ranks greater,
 * so equal elements keep arrival order.
 */
package unnamed;

import java.util.Vector;

public class SortedVector extends Vector
{
	private Comparator comparator;

	public SortedVector(Comparator comparator)
	{
		this.comparator = comparator;
	}

	public synchronized void addElement(Object element)
	{
		int i;
		for (i = 0; i < this.size(); ++i)
		{
			if (this.comparator.compare(this.elementAt(i), element) > 0)
			{
				this.insertElementAt(element, i);
				break;
			}
		}

		if (i >= this.size())
		{
			super.addElement(element);
		}

	}
}
