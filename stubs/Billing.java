/**
 * Stand-in for the phone's billing service, which this game has no access to: every purchase
 * answers unpaid. Only test code sets paid.
 */
public class Billing
{
	static boolean paid;

	static boolean buy(String item)
	{
		return paid;
	}
}
