/*
 * Holds a user as read back from Intercom: ids, email, name, phone, the same custom attributes
 * type IntercomUser sends, and companies. The companies sit in a wrapper object whose list gives
 * each company's id and company_id as strings.
 */
package common.intercom;

import java.io.Serializable;
import java.util.List;

public class IntercomFetchedUser implements Serializable {

	private static final long serialVersionUID = -113461406025743857L;

	public String id;
	public String user_id;
	public String email;
	public String name;
	
	public String phone;
	public IntercomUser.IntercomUserCustomAttributes custom_attributes;
	
	
	public IntercomFetchedUserCompanies companies;
	
	public static class IntercomFetchedUserCompanies implements Serializable {
		private static final long serialVersionUID = -6210797597122725379L;
		public List<IntercomFetchedUserCompany> companies;
	}
	
	public static class IntercomFetchedUserCompany implements Serializable {
		private static final long serialVersionUID = 5775820796331888783L;
		public String id;
		public String company_id;
	}

	
}
