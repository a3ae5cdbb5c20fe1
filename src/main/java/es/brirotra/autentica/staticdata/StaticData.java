/*
 * Holds the configuration file path, the cn tag name and the catalogue of error codes. Each
 * errorTypes constant wraps a string key, and getMessageCode turns such a key into a numbered
 * Spanish message by testing it in turn against the keys, from -01 to -13. A null key and any key
 * that matches no branch both give the -00 text, so the method never returns null.
 */
package es.brirotra.autentica.staticdata;

/**
 * Clase de datos estáticos.
 * 
 */
public class StaticData {

	/** ruta del fichero de configuración */
	public static String PATH_AFIRMA = "/afirma.properties";
	
	/** Tag "cn" */ 
	public static final String CN = "cn";
	
	/** Enumerados para obtener los códigos de los mensajes de error */
	public enum errorTypes{
		/**
		 * Declaration order does not follow the message numbers; each number is set only by the
		 * branch in getMessageCode that matches its key.
		 */
		APPID_PARAM_NULL("appIdParamNull"),
		APPID_XML_NULL("appIdXMLNull"),
		APPID_DIFFERENT("appIdDifferent"),
		CN_NOT_VALID("cnNotValid"),
		CN_NULL("cnNull"),
		EXPIRATION_DATE("expirationDate"),
		EXPIRATION_EXCEPTION("expirationException"),
		INCORRECT_VALIDATION("incorrectValidation"),
		/**
		 * No branch in getMessageCode tests this key, so its value falls through to the final -00
		 * message.
		 */
		INDETERMINATE_INCIDENT("indeterminateIncident"),
		PROPERTIES_FILE("propertiesFile"),
		XMLRESPONSE_NULL("xmlResponseNull"),
		PUBLICKEY_NOT_FOUND("publicKeyNotFound"),
        PUBLICKEY_NULL("publicKeyNull"),
		CN_MAX_VALUES("cnMaxValues");
		
		/**
		 * Compared with String.equals, so matching is case-sensitive: "CNNULL" matches no key and
		 * yields the -00 text.
		 */
		private String sValue;
		
		errorTypes(String _sValue){
			sValue = _sValue;
		}
		
		public String getValue() {
	        return sValue;
	    }
	}

	/**
	 * Método para obtener el String asociado al código de error.
	 * @param _sValue código de error
	 * @return mensaje asociado al código de error
	 */
	public static String getMessageCode(String _sValue){
		// Devolver mensaje indeterminado.
		if (_sValue == null){
			// Checked first because every later test calls equals on _sValue and would throw
			// NullPointerException on null.
			return "Exception code -00: Excepci\u00f3n indeterminada";
		}
		// Código -01
		if (_sValue.equals(errorTypes.CN_NOT_VALID.getValue())){
			// For example, passing errorTypes.CN_NOT_VALID.getValue(), which is "cnNotValid",
			// matches here and returns the -01 text.
			return "Exception code -01: CN no v\u00e1lido.";
		// Código -02
		} else if (_sValue.equals(errorTypes.CN_NULL.getValue())){
			return "Exception code -02: CN nulo o vac\u00edo.";
		// Código -03
		} else if (_sValue.equals(errorTypes.INCORRECT_VALIDATION.getValue())){
			return "Exception code -03: Validaci\u00f3n incorrecta";
		// Código -04
		} else if (_sValue.equals(errorTypes.PROPERTIES_FILE.getValue())){
			return "Exception code -04: No se encontr\u00f3 el fichero de configuraci\u00f3n";
		// Código -05
		} else if (_sValue.equals(errorTypes.XMLRESPONSE_NULL.getValue())){
			return "Exception code -05: XML de respuesta nulo o vac\u00edo.";
		// Código -06
		} else if(_sValue.equals(errorTypes.PUBLICKEY_NULL.getValue())){
			return "Exception code -06: Clave p\u00fablica nula o no v\u00e1lida.";
		//Código -07
		} else if(_sValue.equals(errorTypes.APPID_PARAM_NULL.getValue())){
			return "Exception code -07: Id de aplicaci\u00f3n recibido nulo o vac\u00edo.";
		//Código -08
		} else if(_sValue.equals(errorTypes.APPID_XML_NULL.getValue())){
			return "Exception code -08: Id de aplicaci\u00f3n no recuperado del XML de respuesta.";
		//Código -09
		} else if(_sValue.equals(errorTypes.APPID_DIFFERENT.getValue())){
			return "Exception code -09: Id de aplicaci\u00f3n no coincide con id recibido por XML de respuesta.";
		//Código -10
		} else if(_sValue.equals(errorTypes.EXPIRATION_DATE.getValue())){
			return "Exception code -10: El XML de respuesta recibido ha caducado.";
		//Código -11
		} else if(_sValue.equals(errorTypes.EXPIRATION_EXCEPTION.getValue())){
			return "Exception code -11: No se ha podido gestionar la fecha de expiraci\u00f3n del XML de respuesta.";
		//Código -12
		} else if(_sValue.equals(errorTypes.PUBLICKEY_NOT_FOUND.getValue())){
			return "Exception code -12: No se ha encontrado la clave p\u00fablica proporcionada.";
		//Código -13
		} else if(_sValue.equals(errorTypes.CN_MAX_VALUES.getValue())){
			// The limit of 100 appears only in this text; nothing in this class counts CN values.
			return "Exception code -13: N\u00famero de CN permitidos superior al m\u00e1ximo (100).";
		}
		// Indeterminado.
		return "Exception code -00: Excepci\u00f3n indeterminada";
	}
}
