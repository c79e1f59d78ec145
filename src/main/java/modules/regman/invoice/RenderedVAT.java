/*
 * Derives the VAT part of each rate's amount and keeps it as formatted money, keyed by percentage,
 * for the invoice print output.
 */
package modules.regman.invoice;

import common.T;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import modules.regman.impl.economy.VAT;

public class RenderedVAT {
   /**
    * Treats each amount as including VAT: at 25%, 1250 gives 1000 net and 250 VAT. Rates of 0 or
    * below and zero amounts are skipped.
    */
   public static RenderedVAT make(final VAT vat, final Currency currency) {
      final RenderedVAT renderedVAT = new RenderedVAT();
      for (final Map.Entry<Integer, Double> entry : vat.entrySet()) {
         if (entry.getKey() > 0 && entry.getValue() != 0.0) {
            final double vatFraction = entry.getKey() / 100.0;
            final double amount = entry.getValue();
            final double amountWithoutVat = amount / (1.0 + vatFraction);
            final double vatAmount = vatFraction * amountWithoutVat;
            renderedVAT.renderedAmounts.put(entry.getKey(), T.money(vatAmount, currency));
         }
      }
      return renderedVAT;
   }

   private Map<Integer, String> renderedAmounts = new HashMap<Integer, String>();

   private RenderedVAT() {}

   public Set<Map.Entry<Integer, String>> entrySet() {
      // Returns the map's own entry view.
      return renderedAmounts.entrySet();
   }

}
