/*
 * Message template that accepts changes but builds no messages, reporting order 0.
 */
package modules.web.api;

import java.util.Collections;
import java.util.List;

public class NullMessageTemplate extends ApiMessageTemplate
{
   public NullMessageTemplate(List<ApiChange> changes) {
      super(changes);
   }

   @Override
   protected int getOrder()
   {
      return 0;
   }

   @Override
   public List<ApiMessage> build() throws Exception
   {
      return Collections.emptyList();
   }
   
}
