/*
 * Thrown by handleRes when a server reply is not accepted.
 */
package ie.garlabex.cobweb.geojson;

public class LoginException extends Exception {

	private static final long	serialVersionUID	= 1L;

}
