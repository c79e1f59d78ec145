/*
 * Root scope for Jangular templates; @Provides hands the user, route and web request to nested
 * controllers. cupmanData builds a plain snapshot of the request on demand: the ids string, the
 * language, the cup id and the cup's environment domains. Each getCupmanData call builds a new
 * snapshot from whatever wr holds at that moment.
 */
package modules.web.core.jangular;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.web.core.WebRequest;

import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Provides;

public class CupManagerJangularAppScope extends Scope {

	@Provides
	public User user;
	
	@Provides
	public CupmanagerRoute route;
	
	@Provides
	public WebRequest wr;
	
	public CupManDataGetter cupmanData = new CupManDataGetter();
		
	public static class ExternalLanguage {
		public ExternalLanguage(Language lang) {
			id = lang.getId();
			name = lang.getName().get("name");
			code = lang.getCode();
			nationCode = lang.getNation().getCode();
		}
		public int id;
		public String name;
		public String code;
		public String nationCode;
	}
	
	public static class WebRequestData {
		public String ids;
		public ExternalLanguage language;
		public WebRequestDataEnvironment environment;
		public Integer cupId;
		
		public WebRequestData(WebRequest wr) {
			ids = wr.getIds().getIds();
			language = new ExternalLanguage(wr.getLanguage());
			// cupId stays null when there is no cup, and the environment is still created with
			// null domains.
			if (wr.getCup() != null) {
				cupId = wr.getCupId();
			}
			environment = new WebRequestDataEnvironment(wr.getCup());
		}
	}
	
	public static class WebRequestDataEnvironment {
		public String websiteDomain;
		public String baseDomain;
		
		public WebRequestDataEnvironment(Cup cup) {
			if (cup != null) {
				this.websiteDomain = cup.getEnvironment().websiteDomain();
				this.baseDomain = cup.getEnvironment().baseDomain();
			}
		}
	}

	public static class CupManData {
		public WebRequestData wr;

		public CupManData(WebRequest wr) {
			this.wr = new WebRequestData(wr);
		}
	}

	/**
	 * Inner (non-static) class so that it reads the enclosing scope's wr. wr must be set before
	 * getCupmanData, because WebRequestData reads from it at once.
	 */
	public class CupManDataGetter {
		public CupManData getCupmanData() {
			return new CupManData(wr);
		}
	}
	
}
