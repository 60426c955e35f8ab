/*
 * Exception carrying an optional message, passed on to BaseException.
 */
package unnamed;

public class MessageException extends BaseException
{
	public MessageException()
	{
	}

	public MessageException(String message)
	{
		super(message);
	}
}
