/*
 * Reports the context's current requests per second, as text in the ReqsPerSec attribute of the
 * response root.
 */
package modules.web.service;

import java.util.Map;

import modules.web.core.WebRequest;

@ReadInBulk
public class GetWebStatistics implements Service {

    private WebRequest wr;

    public GetWebStatistics(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        float rps = wr.getContext().getStatistics().getRequestsPerSec();
        resp.root.setAttribute("ReqsPerSec", rps + "");
    }
}
