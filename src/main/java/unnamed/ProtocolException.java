package unnamed;

/**
 * Checked exception with no fields and only the default constructor.
 */
class ProtocolException extends Exception
{

}
