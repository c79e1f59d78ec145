package modules.web.core;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class WrapDirective extends Directive {
  //getter for the name of the directive
  public String getName() {
    return "wrap";
  }
  //getter for type of directive (LINE OR BLOCK)
  public int getType() {
    return BLOCK;
  }
  //render method
  public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
    StringWriter internalwriter = new StringWriter();
     //--- first argument

     // child 0 is the wrapper name, child 1 is the block body
     Object value=  node.jjtGetChild(0).value(context);
     node.jjtGetChild(1).render(context , internalwriter);

     //set the  text sourcecontent to a string
     String sourcecontent= internalwriter.toString( );
     //close the internal writer
     internalwriter.close();


     try{
       // get the footer and header template
       Template header = rsvc.getTemplate("web/templates/wrappers/"+value+"/header.vm");
       Template footer = rsvc.getTemplate("web/templates/wrappers/"+value+"/footer.vm");

    // now render the header, the content, then the footer
        ((SimpleNode) header.getData()).render(context, writer);
        writer.write(sourcecontent.toString());
        ((SimpleNode) footer.getData()).render(context, writer);
        }catch(Exception e) { e.printStackTrace(); throw new IOException("Unable to render wrapper '" + value + "'", e); }

    return true;
}
}
