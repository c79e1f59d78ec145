/*
 * Creates a Stripe managed account in test mode and prints it. The other helpers each take an
 * existing Account, build nested parameter maps and send them in one update call: terms-of-service
 * acceptance, an identity document, or company, address, birth date and bank details. The API key
 * is set first because the library calls use the static Stripe.apiKey.
 */
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Account;
import com.stripe.model.FileUpload;

import common.stripe.StripeMode;
import common.stripe.StripeOwner;
import common.stripe.StripeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StripeTest {
    public static void main(String[] args) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Stripe.apiKey = StripeUtils.getApiKey(StripeMode.test, StripeOwner.cupmanager);

        Account account = createAccount("SE", "demo@mail.example");
        System.out.println(account);
    }

    /**
     * Records terms-of-service acceptance. The date is a Unix timestamp in seconds, and ip is the
     * address the acceptance is attributed to.
     */
    private static void sendTOS(Account account) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> aparams = new HashMap<>();
        Map<String, Object> tosparams = new HashMap<>();
        aparams.put("tos_acceptance", tosparams);

        tosparams.put("date", 1484304974L);
        tosparams.put("ip", "203.0.113.10");

        account.update(aparams);
    }

    /**
     * The document is uploaded first because the update needs the returned file id under
     * legal_entity.verification.document.
     */
    private static void sendVerificationDocument(Account account) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> fileUploadParams = new HashMap<>();
        fileUploadParams.put("purpose", "identity_document");
        fileUploadParams.put("file", new File("C:\\Users\\user\\Downloads\\id_document.jpg"));

        FileUpload upload = FileUpload.create(fileUploadParams);
        System.out.println(upload);

        Map<String, Object> aparams = new HashMap<>();
        Map<String, Object> leparams = new HashMap<>();
        Map<String, Object> verification = new HashMap<>();

        aparams.put("legal_entity", leparams);
        leparams.put("verification", verification);
        verification.put("document", upload.getId());

        account.update(aparams);
    }

    /**
     * Fills the legal entity, bank account and business name in one update; the library sends
     * nested maps as bracketed keys such as legal_entity[dob][year].
     */
    private static void setupBasics(Account account) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> aparams = new HashMap<>();
        Map<String, Object> leparams = new HashMap<>();
        Map<String, Object> le_addr = new HashMap<>();
        Map<String, Object> extAccount = new HashMap<>();
        Map<String, Object> dob = new HashMap<>();

        aparams.put("legal_entity", leparams);
        aparams.put("business_name", "Exempelföretaget");
        aparams.put("external_account", extAccount);

        // The external account is a Swedish bank account paying out in SEK, identified by its
        // account number.
        extAccount.put("object", "bank_account");
        extAccount.put("account_number", "SE0000000000000000000000");
        extAccount.put("country", "SE");
        extAccount.put("currency", "SEK");

        leparams.put("type", "company");
        leparams.put("additional_owners", new ArrayList<>());
        leparams.put("business_name", "Exempelföretaget");
        leparams.put("business_tax_id", "000000-0000");

        leparams.put("personal_address", le_addr);
        le_addr.put("line1", "Exempelgatan 1");
        le_addr.put("postal_code", "123 45");
        le_addr.put("city", "Exempelstad");

        // The same map is used for both personal_address and address, so both send identical
        // line1, postal code and city.
        leparams.put("address", le_addr);

        leparams.put("dob", dob);
        dob.put("year", 1970);
        dob.put("month", 1);
        dob.put("day", 1);

        leparams.put("first_name", "Test");
        leparams.put("last_name", "Testsson");

        account.update(aparams);
    }

    /**
     * managed true asks for an account the platform controls through the API; country and email
     * come from the caller, e.g. SE and the demo address in main.
     */
    private static Account createAccount(String country, String email) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> accountParams = new HashMap<>();
        accountParams.put("managed", true);
        accountParams.put("country", country);
        accountParams.put("email", email);

        // Sends one create request and returns the account Stripe created.
        Account account = Account.create(accountParams);

        return account;
    }

}
