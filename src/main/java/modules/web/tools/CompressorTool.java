/*
 * Hands templates JavaScript and CSS compress builders; each call creates a new builder.
 */
package modules.web.tools;

import modules.web.core.util.compress.CSSCompressBuilder;
import modules.web.core.util.compress.JSCompressBuilder;

public class CompressorTool {
  public JSCompressBuilder newJavascriptBuilder() {
    return new JSCompressBuilder();
  }
  
  public CSSCompressBuilder newCssBuilder() {
    return new CSSCompressBuilder();
  }
}
