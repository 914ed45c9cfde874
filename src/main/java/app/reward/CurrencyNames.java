/*
 * Mutable static display names for the points, money and miles currencies, assigned at class load.
 */
package app.reward;

public class CurrencyNames
{
	public static String pointsName;
	public static String moneyName;
	public static String milesName;

	static {
		pointsName = "points";
		moneyName = "money";
		milesName = "miles";
	}
}
