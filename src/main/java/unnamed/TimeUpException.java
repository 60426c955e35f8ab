package unnamed;

/**
 * Thrown when a search runs out of time; no fields, only the default constructor.
 */
class TimeUpException extends Exception
{

}
