package stdata;

/**
 * Exception to be thrown if someone is trying to add data which is a duplicate to existing data
 */
public class DuplicateItemException extends Exception
{
	public DuplicateItemException()
	{
		super();
	}
	
	public DuplicateItemException(String msg)
	{
		super(msg);
	}
}
