package com.belrito.xsp.app.server;

import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.base.IXSPAppContext;
import com.belrito.xsp.app.base.IXSPAppSecurityManager;

/**
 * An implementation of the IXSPAppSecurityManager to define a realm based security scheme. 
 * All URLs under the servlet context are secured by the default realm (which can be replaced by
 * a custom realm)
 */
public class XSPAppRealmSecurityManager implements IXSPAppSecurityManager{

	/**
	 * Placeholders are filled with String.replace, which replaces every literal occurrence in the
	 * template.
	 */
	protected static final String BLOCKNAME = "{BLOCKNAME}";
	protected static final String URLS = "{URLS}";
	protected static final String AUTHCONSTRAINT = "{AUTHCONSTRAINT}";
	protected static final String URL = "{URL}";
	protected static final String ROLES = "{ROLES}";
	protected static final String ROLE = "{ROLE}";
	protected static final String HTTPMETHOD = "{HTTPMETHOD}";
	protected static final String HTTPMETHODS = "{HTTPMETHODS}";
	protected static final String SECURITYCONSTRAINTS = "{SECURITYCONSTRAINTS}";
	
	/**
	 * The URLS and HTTPMETHODS markers sit side by side, so url-pattern entries always come before
	 * http-method entries in the collection.
	 */
	protected static final String SecurityConstraintTemplate = "  <security-constraint>\n" + 
	"    <web-resource-collection>\n" + 
	"      <web-resource-name>" + BLOCKNAME + "</web-resource-name>\n" + 
	
	URLS + HTTPMETHODS +	
	"    </web-resource-collection>\n" + 
	AUTHCONSTRAINT +		
	"  </security-constraint>\n";

	protected static final String URLTemplate = "        <url-pattern>{URL}</url-pattern>" + " \n";
	
	protected static final String httpMethodTemplate = "        <http-method>{HTTPMETHOD}</http-method>" + " \n";
	
	/**
	 * Under servlet security rules, an auth-constraint with no role-name entries admits no one.
	 * With the role "*", any authenticated user with a role is admitted.
	 */
	protected static final String AuthConstraintTemplate = "    <auth-constraint>\n" +												
	ROLES +												
	"    </auth-constraint>\n";
	
	protected static final String RoleTemplate = "      <role-name>{ROLE}</role-name>\n";

	protected static final String BWRealmTemplate = "<bwRealmBase>\n" +
    	SECURITYCONSTRAINTS +
	"  <login-config>\n" +
	"    <auth-method>BASIC</auth-method>\n" + 
	"    <realm-name>XtendedServicesInterface</realm-name>\n" +
	"  </login-config>\n" +
	"</bwRealmBase>\n";
	
	/*
	 * (non-Javadoc)
	 * @see com.belrito.xsp.app.base.IXSPAppSecurityManager#getSecurityParam(com.belrito.xsp.app.base.IXSPAppContext)
	 */
	@Override
	public String getSecurityParam(IXSPAppContext appContext) {
		
		return this.prepareRealmSecurity(appContext.getResourceConfiguration());
	}
	
	/**
	 * Prepare the security constraints for the Realm object
	 * 
	 * @param configuration for preparing the security
	 * 
	 * @return String containing the security information
	 */
	protected String prepareRealmSecurity(IXSPAppConfiguration configuration){

		// Each value is a comma-separated list of URL patterns. split does not trim, so spaces
		// around the commas stay inside the patterns.
		String writeBlockValue = configuration.getConfiguration("security.block.write");
		String readBlockValue = configuration.getConfiguration("security.block.read");
		String allBlockValue = configuration.getConfiguration("security.block.all");

		String writeBlockApps[] = new String[0];
		String readBlockApps[] = new String[0];
		String allBlockApps[] = new String[0];
		if(writeBlockValue != null && writeBlockValue.length() > 0){

			writeBlockApps = writeBlockValue.split(",");
		}
		
		if(readBlockValue != null && readBlockValue.length() > 0){

			readBlockApps = readBlockValue.split(",");
		}
		
		if(allBlockValue != null && allBlockValue.length() > 0){

			allBlockApps = allBlockValue.split(",");
		}
		
		StringBuffer stringBuf = new StringBuffer();		
		// This list is always empty, so every block constraint gets an auth-constraint with no
		// roles, and requests matching it are refused.
		String getPingURLList[] = new String[]{};
		
		// Add the config block for write blocking, if required
		if(writeBlockApps != null && writeBlockApps.length > 0){

			// Only the listed write methods are blocked on these URLs. Other methods stay subject
			// to the remaining constraints.
			stringBuf.append(this.prepareSecurityConstraint(
					"block writes", writeBlockApps, new String[]{"PUT", "POST", "DELETE"}, getPingURLList));
		}

		// Add the config block for read blocking, if required
		if(readBlockApps != null && readBlockApps.length > 0){

			stringBuf.append(this.prepareSecurityConstraint(
					"block reads", readBlockApps, new String[]{"GET"}, getPingURLList));
		}

		// Add the config block for all blocking, if required
		if(allBlockApps != null && allBlockApps.length > 0){

			// Giving no http-method entries makes the constraint apply to every HTTP method.
			stringBuf.append(this.prepareSecurityConstraint(
					"block all", allBlockApps, new String[]{}, getPingURLList));
		}
		
		// Add the default config to enforce authentication for v1.0 and v2.0
		stringBuf.append(this.prepareSecurityConstraint(
				"authentication required", new String[]{"/v1.0/*", "/v2.0/*"}, new String[]{}, new String[]{"*"}));

		// The blocking constraints come before the authentication block in the output. An empty
		// configuration yields only the authentication block.
		return BWRealmTemplate.replace(SECURITYCONSTRAINTS, stringBuf.toString());
	}

	/**
	 * Build a single security-constraint block.
	 * 
	 * @param blockName name of the web resource collection
	 * @param urls url patterns covered by the block
	 * @param httpMethod HTTP methods covered by the block
	 * @param roleNames roles of the auth constraint
	 * @return the security-constraint block
	 */
	protected String prepareSecurityConstraint(String blockName, String[] urls,
			String[] httpMethod, String[] roleNames){

		StringBuffer buf = new StringBuffer();
		StringBuffer rolesBuf = new StringBuffer();
		StringBuffer urlBuf = new StringBuffer();
		StringBuffer httpMethodBuf = new StringBuffer();

		for(int i=0; i<urls.length;i++){

			urlBuf.append(URLTemplate.replace(URL, urls[i]));
		}
		
		for(int i=0; i<httpMethod.length;i++){

			httpMethodBuf.append(httpMethodTemplate.replace(HTTPMETHOD, httpMethod[i]));
		}

		for(int i = 0; i < roleNames.length; i++){
			rolesBuf.append(RoleTemplate.replace(ROLE, roleNames[i]));
		}
		
		String authConstraint = AuthConstraintTemplate.replace(ROLES, rolesBuf.toString());

		buf.append(SecurityConstraintTemplate
				.replace(BLOCKNAME, blockName)
				.replace(URLS, urlBuf.toString())
				.replace(HTTPMETHODS, httpMethodBuf.toString())
				.replace(AUTHCONSTRAINT, authConstraint.toString()));

		return buf.toString();
	}
}
