/*
 * Thrown by StandardImage.post when reading or sending an image file fails.
 */
package ie.garlabex.cobweb.geojson;

public class ImageSendException extends Exception {

	private static final long	serialVersionUID	= 1L;

}
