package es.brirotra.autentica.utils;

import es.brirotra.autentica.helpers.LogHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Comprobación de la fecha de expiración de la respuesta XML de IntegraA.
 * 
 */
public class TimeStampUtility {

	/**
	 * Log de la clase.
	 */
	private static final Logger log = LogManager.getLogger(TimeStampUtility.class);

	/**
	 * Logger
	 */
	private static LogHelper logHelper = new LogHelper(TimeStampUtility.class.getName());

	/**
	 * Formato de la fecha de expiración (hora local).
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Comprueba si ha pasado la fecha del nodo "fechaExpiracion" de la respuesta.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @return 0 si la respuesta ha caducado, 1 si no ha caducado, -1 si no hay fecha o no se puede leer.
	 */
	public static int checkExpirationTime(String _sXmlResponse) {

		// Only the first fechaExpiracion in any namespace is checked.
		Node nNode = IntegraAUtility.getNodeFromXmlResponse(_sXmlResponse, "fechaExpiracion");
		if (nNode == null) {
			log.error(logHelper.getInformationMessageDispatch("No se encuentra fechaExpiracion en la respuesta"));
			return -1;
		}
		try {
			// The pattern has no fraction or zone. Text carrying either, or an empty node, fails
			// to parse and gives -1.
			LocalDateTime expiration = LocalDateTime.parse(nNode.getTextContent().trim(), FORMAT);
			log.debug(logHelper.getInformationMessageDispatch("fechaExpiracion:" + expiration));
			// Both sides are local time in the JVM's default zone. A date equal to now counts as
			// not expired.
			return expiration.isBefore(LocalDateTime.now()) ? 0 : 1;
		} catch (Exception e) {
			log.error(logHelper.getErrorMessageDispatch(e));
			return -1;
		}
	}
}
