package es.brirotra.autentica.objects;

/**
 * Clase que envuelve el String del XML de respuesta recibido como parámetro
 * de entrada.
 * 
 */
public class XMLResponseObject {

	/**
	 * XML de respuesta
	 */
	String xmlResponse = "";

	/**
	 * Asignamos el String del parámetro a esta variable de la clase.
	 * @param _sXmlResponse
	 */
	public XMLResponseObject(String _sXmlResponse) {
		// No null check; a null argument is stored as is, replacing the empty-string default.
		this.xmlResponse = _sXmlResponse;
	}

	/**
	 * @return the xmlResponse
	 */
	public String getXmlResponse() {
		return xmlResponse;
	}
}
