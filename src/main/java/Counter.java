/**
 * Prints how many 0.005 steps the rate needs to reach 1.0.
 */
public class Counter
{
	public static void main(String[] args)
	{
		int counter = 0;
		double rate = 0.0;
		
		while(rate < 1.0)
		{
			rate += 0.005;
			counter++;
		}
		
		System.out.println(counter);
	}
}
