package quadenor.util;

/**
 * Empty program entry point: main ignores its arguments and does nothing.
 */
public class Dummy
{
	public static void main(String[] args)
	{
	}
	
}
