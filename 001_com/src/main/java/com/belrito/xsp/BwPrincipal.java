package com.belrito.xsp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * BwPrincipal provides the notion of a logged-in user to a solution. This 
 *   includes basic identification information, a resolved list of 
 *   authorization roles, and cluster hinting.
 * <p>
 * Depending on an authenticator's knowledge of the known users, i.e. if the 
 *   client cache has timed out, the principal object has additional attributes 
 *   like properties, handles, and know addresses. However, the principal
 *   object returned by the authenticator may contain only the login id of the 
 *   validated user and in that case, only the {@code getName} method will 
 *   return valid/non-null. Call {@code validateAuthenticationToken} in the 
 *   communication manager to cause the creation of an appropriate principal 
 *   with the validated user information.
 */
public class BwPrincipal implements Principal {

  private String loginId = null;
  private Map<String, String> properties = null;
  private List<String> roles = new LinkedList<String>();
  private InetSocketAddress knownPSAddress = null;
  private InetSocketAddress knownLocalAddress = null;
  private InetSocketAddress knownXSAddress = null;
  private String explicitASCluster[] = null;
  

  /**
   * Basic constructor for a BwPrincipal. See {@link BwCommunicationMgr}.
   * @param loginId descriptor (loginID) for this user.
   * @param userProperties any number of properties for this logged-in user.
   */
	public BwPrincipal(String loginId, Map<String, String> userProperties) {
    this.loginId = loginId;
		this.properties = userProperties;
  }

  /**
   * Basic constructor for a BwPrincipal. See {@link BwCommunicationMgr}.
   * @param loginId descriptor (loginID) for this user.
   * @param userProperties any number of properties for this logged-in user.
   * @param userRoles a list of zero or more roles for this user.
   */
	public BwPrincipal(String loginId, Map<String, String> userProperties, List<String> userRoles) {
    this.loginId = loginId;
		this.properties = userProperties;
    if ( userRoles != null )
      this.roles.addAll(userRoles);
  }

  /**
   * Basic constructor for a BwPrincipal. See {@link BwCommunicationMgr}.
   * @param loginId user's descriptor (loginID).
   * @param userProperties any number of generic properties for user.
   * @param userRoles a list of zero or more roles for this user.
   */
	public BwPrincipal(String loginId, Map<String, String> userProperties, String... userRoles) {
    this.loginId = loginId;
		this.properties = userProperties;
    for ( String role : userRoles ) {
      if ( role != null )
        this.roles.add(role);
    }
  }

  /**
   * Retrieve the name of the user for the principal, the loginId.
   * @return the loginId
   */
  public String getName() {
    return loginId;
  }

  /**
   * Get a user property.
   * @param name name of the property to read
   * @return value of the property or {@code null} if not defined
   */
  public String getUserProperty(String name) {
    return this.properties != null ? this.properties.get(name) : null;
  }

  
  /**
   * Used during authorization to determine if each protected method is 
   *   available to this user - XSP builds the list of user roles on a
   *   principal.
   * @param role role to check
   * @return true if this user has this role
   */
  public boolean hasRole(String role) {
    return this.roles.contains(role);
  }

  /**
   * String representation of the principal - return the login id.
   */
  @Override
  public String toString() {
  	return this.loginId;
  }

  
  /**
   * Set explicit cluster behavior for a user and his/her requests - only
   *   contact provided home and only alternate server. Othwerwise route
   *   requests to this cluster.
   * @param home Home AS address for this user 
   * @param alternate Alternate AS address for this user
   */
  public void setExplicitASCluster(String home, String alternate) {
    this.setExplicitASCluster( home, new String[] {alternate} );
  }


  /**
   * Set explicit cluster behavior for a user and his/her requests - only
   *   contact provided home and only alternate server. Othwerwise route
   *   requests to this cluster. This is used when user has more than one
   *   alternate AS
   * @param home Home AS address for this user 
   * @param alternate Alternate AS address for this user
   */
  public void setExplicitASCluster(String home, String[] alternate) {
    List<String> cluster = new ArrayList<String>();
    cluster.add(home);
    if ( alternate != null ) {
      for (String toAdd : alternate) {
        cluster.add(toAdd);
      }
    }
    else {
      cluster.add(null);    
    }
    this.explicitASCluster = cluster.toArray( new String[ cluster.size() ] );
    this.setKnownPSAddress(null); // Remove link to current home.
  }


  /**
   * Retrieve explicit Application Server list for use in communications with
   *   the Application Server(s) on behalf of the user. This method does not
   *   imply anything about the state of this list, i.e. it indicates the
   *   addresses, not those AS which are known to be reachable.
   * @return the explicit order of Application Servers for communicating with
   *   the Application Server(s) or <code>null</code> if not explicitly set.
   */
  public String[] getExplicitASCluster() {
    return this.explicitASCluster;
  }

  
  /**
   * Determine if a user might be affected by an OCI-Conf disconnect action.
   * @param handle Handle of the XS that is disconnecting.
   * @return <code>true</code> if the user might be affected, otherwise 
   *   <code>false</code>
   */
  public boolean isImpactedByOCICDisconnect(Object handle) {
    if ( !(handle instanceof InetAddress[]) ) {
      throw new IllegalArgumentException("Wrong type or null argument.");
    }
    InetAddress[] disconnecting = (InetAddress[]) handle;
    if ( this.getKnownXSAddress() != null ) {
      for ( InetAddress disconnect : disconnecting ) {
        if ( this.getKnownXSAddress().getAddress().equals(disconnect) ) {
          return true;
        }
      }
      return false;
    }
    else {
      return false;
    }
  }
  
  /**
   * Retrieve the principal's roles (for authorization).
   * @return List of roles associated with this principal.
   */
	protected List<String> getRoles() {
		return this.roles;
	}

  /**
   * Retrieve the known location of the OCI session "leader" for use in directing 
   *   traffic during a session to the same AS.
   * @return socket address of the OCI session leader
   */
  public InetSocketAddress getKnownPSAddress() {
  	return this.knownPSAddress;
  }

  /** 
   * Update associated known leader address.
   * @param address to known PS address.
   */
  protected void setKnownPSAddress(InetSocketAddress address) {
    this.knownPSAddress = address;
  }
  
  /**
   * Retrieve the known location of the OCI session leader when leader is 
   *   on the same host.
   * @return expected socket address of the OCI session leader
   */
  public InetSocketAddress getKnownLocalAddress() {
  	return this.knownLocalAddress;
  }

  /** 
   * Update associated known leader address when local.
   * @param address to known local PS.
   */
  protected void setKnownLocalAddress(InetSocketAddress address) {
    this.knownLocalAddress = address;
  }

  /**
   * Internal XS-related methods based on individual principal's XS selection 
   *   (may be completely independent of the XS we're currently using).
   * @return the knownXSAddress
   */
  protected InetSocketAddress getKnownXSAddress() {
    return knownXSAddress;
  }


  /**
   * @param knownXSAddress the knownXSAddress to set
   */
  protected void setKnownXSAddress(InetSocketAddress knownXSAddress) {
    this.knownXSAddress = knownXSAddress;
  }
  
}
