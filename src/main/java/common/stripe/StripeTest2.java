/*
 * Command-line program that sets the global Stripe key for live mode and the cupmanager owner,
 * then prints each transfer of one connected account.
 */
package common.stripe;

import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Transfer;
import com.stripe.model.TransferCollection;
import com.stripe.net.RequestOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StripeTest2 {

	public static void main(String[] args) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		Stripe.apiKey = StripeUtils.getApiKey(StripeMode.live, StripeOwner.cupmanager);
		// Requests run on behalf of the given connected account through the Stripe-Account request
		// option.
		RequestOptions ro = RequestOptions.builder().setStripeAccount("acct_PLACEHOLDER").build();
		Map<String, Object> params = new HashMap<>();
		TransferCollection transfers = Transfer.list(params, ro);
		// autoPagingIterable fetches further pages as iteration proceeds, so all transfers are
		// printed, not just the first page.
		for (Transfer t : transfers.autoPagingIterable()) {
			// The date is in seconds and is scaled to milliseconds. The amount is divided as a
			// long, so 12345 prints as 123 and the cents are dropped.
			System.out.println(t.getId() + " : " + new Date(t.getDate() * 1000L) + " " + (t.getAmount() / 100L) + " " + t.getCurrency());
		}
	}

}
