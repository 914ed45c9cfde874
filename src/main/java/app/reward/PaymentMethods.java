/*
 * Ordered array of nine payout method identifiers, shared as a static constant.
 */
package app.reward;

public class PaymentMethods
{
	public static final String[] paymentMethods = new String[]{ "bitcoin", "paypal", "amazon", "free_fire", "google_play", "itunes", "steam", "xbox", "play_station" };
}
