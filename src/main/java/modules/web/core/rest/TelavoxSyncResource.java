/*
 * Streams a plain-text response in two flushed steps: "Syncing..." followed by 1100 spaces and a
 * newline, then, after a one-second pause, "Done!". The write runs when Jersey serialises the
 * entity, not when sync returns.
 */
package modules.web.core.rest;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("telavox")
public class TelavoxSyncResource {
	

	@GET @Path("sync")
	public Response sync(){
        StreamingOutput out = new StreamingOutput() {
        	
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				BufferedOutputStream bos = new BufferedOutputStream(output);
				bos.write(("Syncing...").getBytes());
				// 110 runs of ten spaces give 1100 padding bytes before the first flush.
				for(int i = 0;i<110;i++){
					bos.write(("          ").getBytes());
				}
				bos.write(("\n").getBytes());
				bos.flush();
				
				try {
					// An interrupt only prints the stack trace; "Done!" is still written.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bos.write(("Done!\n").getBytes());
				bos.flush();
			}
		};
	    return Response.ok().entity(out).type("text/plain").build();
	}
}
