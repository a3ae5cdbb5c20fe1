package es.brirotra.autentica.utils;

import es.brirotra.autentica.helpers.LogHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilidades para obtener nodos y atributos de la respuesta XML de IntegraA.
 * 
 */
public class IntegraAUtility {

	/**
	 * Log de la clase.
	 */
	private static final Logger log = LogManager.getLogger(IntegraAUtility.class);

	/**
	 * Logger
	 */
	private static LogHelper logHelper = new LogHelper(IntegraAUtility.class.getName());

	/**
	 * Retorna el nodo raíz de la respuesta.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @return El elemento raíz, null si la respuesta no se puede leer.
	 */
	public static Node getNodeFromXmlResponse(String _sXmlResponse) {

		// Every public method parses the string again; no document is kept between calls.
		Document doc = parse(_sXmlResponse);
		return doc == null ? null : doc.getDocumentElement();
	}

	/**
	 * Retorna el primer nodo de la respuesta con el nombre local indicado, sea cual sea su espacio de nombres.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sTag Nombre local del nodo.
	 * @return El nodo, null si no existe.
	 */
	public static Node getNodeFromXmlResponse(String _sXmlResponse, String _sTag) {

		// Gives null both when the tag is absent and when parsing failed, since the empty list
		// returns null for item(0).
		return getNodeListFromXmlResponse(_sXmlResponse, _sTag).item(0);
	}

	/**
	 * Retorna todos los nodos de la respuesta con el nombre local indicado, sea cual sea su espacio de nombres.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sTag Nombre local de los nodos.
	 * @return Lista de nodos, vacía si no hay ninguno o la respuesta no se puede leer.
	 */
	public static NodeList getNodeListFromXmlResponse(String _sXmlResponse, String _sTag) {

		Document doc = parse(_sXmlResponse);
		if (doc == null) {
			// An empty list rather than null lets callers use item(0) and getLength without a null
			// check.
			return new NodeList() {
				public Node item(int _iIndex) {
					return null;
				}
				public int getLength() {
					return 0;
				}
			};
		}
		// "*" matches any namespace, including none, so only the local name counts. The DOM
		// returns matches in document order.
		return doc.getElementsByTagNameNS("*", _sTag);
	}

	/**
	 * Retorna el valor de un atributo del primer nodo de la respuesta con el nombre local indicado.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sTag Nombre local del nodo.
	 * @param _sAttribute Nombre del atributo.
	 * @return El valor del atributo, null si no existe el nodo o el atributo.
	 */
	public static String getAttributeValueFromXmlResponse(String _sXmlResponse, String _sTag, String _sAttribute) {

		// getElementsByTagNameNS yields only elements, so the cast cannot fail, and a null stays
		// null.
		Element element = (Element) getNodeFromXmlResponse(_sXmlResponse, _sTag);
		// DOM getAttribute returns an empty string for a missing attribute. hasAttribute is what
		// tells absent from empty.
		if (element == null || !element.hasAttribute(_sAttribute)) {
			return null;
		}
		return element.getAttribute(_sAttribute);
	}

	/**
	 * Lee la respuesta XML con un parser consciente de los espacios de nombres.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @return El documento, null si la respuesta no se puede leer.
	 */
	private static Document parse(String _sXmlResponse) {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Without namespace awareness elements have no local name, and the wildcard lookup
			// above finds nothing.
			dbf.setNamespaceAware(true);
			// A response containing a DOCTYPE fails to parse and yields null. A builder that does
			// not know this feature throws here, so every parse would fail.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(_sXmlResponse.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error(logHelper.getErrorMessageDispatch(e));
			return null;
		}
	}
}
