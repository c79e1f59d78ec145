/*
 * Lists the registered club contacts of a cup to an outside consumer. The consumer proves access
 * with a code derived from its name and the cup id. The consumer, the cup and then the code are
 * checked in that order, and each failure throws. Without an edition, it lists every edition of
 * the cup as a Year node with the URL that fetches that year's contacts. With an edition, it
 * gathers the contact receivers of all non-removed club registrations, skips empty and blacklisted
 * emails, and adds one Contact node for each receiver the set holds.
 */
package modules.web.service;

import common.mail.Blacklisted;
import common.mail.util.Receiver;
import common.tree.TreeNode;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@ReadInBulk
public class GetContactsService implements Service {

    private WebRequest wr;

    /**
     * This is the multiplier used in generateCode; changing it changes every code and invalidates
     * the ones already given out.
     */
    private static final long SECRET_SAUCE = 156274398271239L;

    public GetContactsService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        int cupId = wr.getCupId();
        String code = params.get("code");
        String consumer = params.get("consumer");

        if (consumer == null) {
            throw new RuntimeException("No consumer specified");
        }

        // cup id
        if (wr.getCup() == null) {
            throw new RuntimeException("No cup specified");
        }

        // secret code shall match
        if (!generateCode(consumer, cupId).equals(code)) {
            throw new RuntimeException("Invalid code");
        }

        // year is optional
        if (wr.getEdition() == null) {

            List<Edition> editions = wr.getCup().getEditions();

            for (Edition ed : editions) {
                String name = ed.getName().get("name");

                TreeNode year = resp.root.addChild("Year");
                year.setAttribute("year", name);
                // The placeholders take the cup id, the edition name, the same code and the
                // consumer, so each listed URL passes the code check above for that edition.
                String url = "http://reg." + Cup.Environment.getCurrent().baseDomain()
                        + "/%d,%s,service/GetContactsService?code=%s&consumer=%s";
                url =
                        String.format(url, cupId, name, code, consumer);
                year.setAttribute("url", url);
            }

        } else {
            RegClubForm<? extends RegClubPostWrapper> form =
                    (RegClubForm<? extends RegClubPostWrapper>) RegClubFormImpl.getForm(wr.getEdition(), wr.getSubCup());
            PostCollection<? extends RegClubPostWrapper> posts = form.getFormPosts().without("removed");

            // Emails are lower-cased before the lookup, so blacklist entries only match when they
            // are stored in lower case.
            Set<String> blacklisteds = Blacklisted.getBlacklisted(cupId);
            // The set drops receivers that are equal to one already added, and the Contact nodes
            // follow the set's iteration order, not the order of the registrations.
            Set<Receiver> recipients = new HashSet<>();
            for (RegClubPostWrapper post : posts) {
                Receiver recipient = post.getContactReceiver();
                if (!StringUtils.isEmpty(recipient.email)) {
                    boolean blacklisted = blacklisteds.contains(recipient.email.toLowerCase());
                    if (blacklisted) {
                        continue;
                    }
                    recipients.add(recipient);
                }
            }

            for (Receiver rec : recipients) {
                TreeNode node = resp.root.addChild("Contact");
                node.setAttribute("name", rec.name);
                node.setAttribute("email", rec.email);
            }
        }
    }

    private static String generateCode(String consumer, int cupId) {
        int consumerHash = consumer.hashCode();
        // The product is computed in long arithmetic and wraps on overflow, which still gives the
        // same result for the same inputs. A consumer whose hashCode is 0 uses 1 instead, so the
        // code still depends on the cup id.
        return Long.toHexString(Math.abs(SECRET_SAUCE * cupId * (consumerHash != 0 ? consumerHash : 1)));
    }

    public static void main(String[] args) {
        // Prints the code that generateCode gives for a sample consumer and cup id.
        System.out.println(generateCode("ExampleConsumer", 981287));
    }
}
