/*
 * Sends one email through the Mailgun HTTP API and prints the response status and body to standard
 * output.
 */
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import common.Util;

import java.io.IOException;
import java.io.InputStream;

public class TestarMailgun {
    public static void main(String[] args) throws IOException {
        ClientResponse resp = sendSimpleMessage();

        System.out.println("Status: " + resp.getStatus());

        InputStream is = resp.getEntityInputStream();
        Util.copyStream(is, System.out);

        System.out.flush();
    }

    public static ClientResponse sendSimpleMessage() {
        Client client = Client.create();
        // Mailgun expects basic auth with the user name api and the account's API key as the
        // password.
        client.addFilter(new HTTPBasicAuthFilter("api",
                "YOUR_MAILGUN_API_KEY"));
        WebResource webResource =
                client.resource("https://api.mailgun.net/v2/mail.example/messages");
        MultivaluedMapImpl formData = new MultivaluedMapImpl();
        formData.add("from", "Excited User <sender@mail.example>");
        // The h: prefix makes Mailgun add the rest of the name as a custom header, here Reply-To.
        formData.add("h:Reply-To", "support@company.example");
        formData.add("to", "ins-XXXXXXXX@isnotspam.com");
        formData.add("subject", "Hello");
        // Sending both text and html gives the recipient plain and HTML versions of the same
        // message.
        formData.add("text", "Detta är helt vanlig text!\nDet var en radbrytning\n\nMVH Anna\nExempelbolaget");
        formData.add("html", "Detta är helt vanlig HTML!<br/>Det var en <b>radbrytning</b>!\n\nMVH Anna\nExempelbolaget");

        // The form map is sent URL-encoded as the POST body; requesting a ClientResponse returns
        // it even for error statuses, which main then prints.
        return webResource.type("application/x-www-form-urlencoded").
                post(ClientResponse.class, formData);
    }
}
