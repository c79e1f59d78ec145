/*
 * Changes the lease of a mobile device chosen by id, where type picks whether the lease's cup,
 * edition, arena or end time is set. Cup, edition and arena are loaded by the eid parameter
 * through EntityFactory and cast to the expected type. The date type parses the date parameter
 * instead.
 */
package modules.web.service.applet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Lease;
import modules.common.impl.DeviceImpl;
import modules.common.impl.MobileImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class Set implements Service {
	
	private WebRequest wr;
	
	public Set(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		MobileImpl mobile = (MobileImpl)DeviceImpl.SQL.getEntity( params.get("id") );
		Lease l = mobile.lease();
		String type = params.get("type");
		// The reply is added before the type branches, so every type, recognised or not, gets the
		// same nested Dummy answer.
		resp.root.addChild("Dummy").addChild("Dummy");
		if( type.equals("cup") ) {
			int id = Integer.parseInt( params.get("eid") );
			Cup c = (Cup)EntityFactory.get( id );
			l.setCup(c);
		}
		else if( type.equals("edition") ) {
			int id = Integer.parseInt( params.get("eid") );
			Edition e = (Edition)EntityFactory.get( id );
			l.setEdition(e);
		}
		else if( type.equals("arena") ) {
			int id = Integer.parseInt( params.get("eid") );
			Arena a = (Arena)EntityFactory.get( id );
			l.setLocation(a);
		}
		else if( type.equals("date") ) {
			String date = params.get("date");
			// The date must be eight digits, year then month then day; a parse failure prints the
			// stack trace and leaves the end time unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				l.setEndTime( sdf.parse(date) );
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
