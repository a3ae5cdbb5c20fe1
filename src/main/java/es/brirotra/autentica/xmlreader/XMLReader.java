package es.brirotra.autentica.xmlreader;

import es.brirotra.autentica.helpers.LogHelper;
import es.brirotra.autentica.objects.XMLResponseObject;
import es.brirotra.autentica.sign.ValidateSign;
import es.brirotra.autentica.staticdata.StaticData;
import es.brirotra.autentica.staticdata.StaticData.errorTypes;
import es.brirotra.autentica.utils.IntegraAUtility;
import es.brirotra.autentica.utils.encoder.Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Librería para la obtención de datos de los XML tipo que se manejan en IntegraA. XMLs firmados por lo que 
 * se ha de proporcionar a esta librería las propiedades necesarias para su manejo.
 * 
 * @version 2.1.0
 * 
 */

public class XMLReader {

	/**
	 * Log de la clase.
	 */
	private static final Logger log = LogManager.getLogger(XMLReader.class);      
	
	/**
	 * Logger
	 */
	private static LogHelper logHelper = new LogHelper(XMLReader.class.getName());
	
	/**
	 * Cadena con la respuesta XML de IntegraA.
	 */
	private String sXmlResponse = "";
	
	/**
	 * Retorno de excepciones.
	 */
	private String sXmlReaderException = null;
	
	/**
	 * Indica si la respuesta viene en Base64.
	 */
	private boolean isBase64 = false;
	
	/**
	 * Constructor que recibe la respuesta IntegraA.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 */
	@Deprecated
	public XMLReader (String _sXmlResponse){
		
		// Any exception thrown below is caught at the end of this constructor, so callers never
		// see it and must read getXmlReaderException() instead; a non-null value there means the
		// response was rejected.
		try {
			
			// Null and empty input both take the else branch, which sets the error code and also
			// puts that same message into sXmlResponse.
			if(_sXmlResponse != null && _sXmlResponse.length() != 0){
				
				sXmlResponse = _sXmlResponse;
				
				// Plain XML contains characters outside the Base64 alphabet (such as '<'), so it
				// fails this test and is used as is.
				if(Base64.isBase64(sXmlResponse.getBytes())) {
					
					isBase64 = true;    
					
					sXmlResponse = Encoder.decode(sXmlResponse);
					
				}
				
				//Verificación de la firma digital. Es obligatorio verificar la firma digital para que libreria continue.
				ValidateSign authenticate = new ValidateSign();
				// Only the exact string "KO" counts as a rejection; any other result lets
				// processing continue.
				String sResult = authenticate.validateSign(sXmlResponse, null, null, null);// KO si es incoherente, OK en otro caso.
				if(sResult.equals("KO")){
					// Clearing the response makes getXmlResponseString() return null after a
					// signature failure.
					sXmlResponse = null;
					sXmlReaderException = StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue());
					throw new Exception(StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue()));
				}else{
					XMLReaderUtils utils = new XMLReaderUtils(sXmlResponse, null);
					// The assignment inside the condition leaves the expiry error, or null when
					// the check passes, in sXmlReaderException; an expired response is cleared as well.
					if((sXmlReaderException = utils.checkExpirationTime())!= null){
						sXmlResponse = null;
						throw new Exception(sXmlReaderException);
					}
					// The original encoded text is stored again because getXmlResponseString()
					// decodes it on every call when isBase64 is set.
					if (isBase64) {			
						sXmlResponse = _sXmlResponse;    
					}
				}
			}else{    
				sXmlReaderException = StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue());
				sXmlResponse = StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue());
			}
		
		} catch (Exception e) {
			// A message set earlier in the try block is kept; only failures that set no message
			// are reported as an indeterminate incident.
			if(sXmlReaderException == null){
				sXmlResponse = StaticData.getMessageCode(errorTypes.INDETERMINATE_INCIDENT.getValue());
				sXmlReaderException = StaticData.getMessageCode(errorTypes.INDETERMINATE_INCIDENT.getValue());
			}
		}
	}

	/**
	 * Constructor que recibe la respuesta XML IntegraA y la lista de subjects DN permitidos como Strings. Esto es necesario para 
	 * verificar que el DN de la respuesta coincide con el o los DN permitidos por el usuario.
	 * 
	 * - Valida la firma digital de la respuesta y los sujetos DN.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sCN Array de String con los DN permitidos.
	 * @throws Exception 
	 */
	
	@Deprecated
	public XMLReader (String _sXmlResponse, String[] _sCN) throws Exception{
	     
		// This constructor throws instead of catching, so on failure the caller gets an exception
		// and never holds a half-built reader.
		log.debug(logHelper.getInformationMessageDispatch("XMLReader.ini"));
		
		if(_sXmlResponse != null && _sXmlResponse.length() != 0){
		
			sXmlResponse = _sXmlResponse;
			
			if(Base64.isBase64(sXmlResponse.getBytes())) {
				
				isBase64 = true;    
				
				sXmlResponse = Encoder.decode(sXmlResponse); 
			}
			
			//Verificación de la firma digital. Es obligatorio verificar la firma digital para que libreria continue.
			ValidateSign authenticate = new ValidateSign();
			String sResult = authenticate.validateSign(sXmlResponse, null, null, null);// KO si es incoherente, OK en otro caso.
			if(sResult.equals("KO")){
				sXmlResponse = null;
				sXmlReaderException = StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue());
				throw new Exception(StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue()));
			}else{
				// The DN check runs only after the signature check has passed, and the expiry
				// check runs after the DN check.
				XMLReaderUtils utils = new XMLReaderUtils(sXmlResponse, _sCN);
				if((sXmlReaderException = utils.checkCN())!= null){
				    throw new Exception(sXmlReaderException);
				}
				if((sXmlReaderException = utils.checkExpirationTime())!= null){
					throw new Exception(sXmlReaderException);
				}
				// sResult cannot be "KO" at this point, because that case was handled above, so
				// only the else branch can run.
				if(sResult.equals("KO")){
					sXmlResponse = null;
					sXmlReaderException = StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue());
					throw new Exception(StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue()));
				}else{
					if (isBase64) {			
						sXmlResponse = _sXmlResponse;
					}
				}
			}
		}else{ 
			sXmlResponse = null;
			sXmlReaderException = StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue());
			throw new Exception(StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue()));
		}
		
	}

	/**
	 * 
	 * Constructor que recibe la respuesta XML IntegraA, la lista de subjects DN permitidos como Strings y el appId de la aplicación.
	 * Esto es necesario para verificar que el DN de la respuesta coincide con el o los DN permitidos por el usuario.
	 * Esto tambien es necesario para verificar que el appId de la aplicación coincide con el appid del xml de respuesta.
	 * 
	 * - Valida la firma digital de la respuesta.
	 * - Valida los sujetos DN mediante la lista de sujetos pasada al constructor.
	 * - Valida el appId de la respuesta mediante el appId de la aplicación pasada al constructor.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sCN Array de String con los DN permitidos.
	 * @param _sAppId El appId de la aplicación.
	 * @throws Exception 
	 */
	@Deprecated
	public XMLReader (String _sXmlResponse, String[] _sCN, String _sAppId) throws Exception{
		
		// The public key path and password are passed as null, so the signature is validated the
		// same way as in the older constructors.
		this(_sXmlResponse, _sCN, _sAppId, null, null);
	}
	
	
	/**
	 * 
	 * Constructor que recibe la respuesta XML IntegraA, el string con el sujeto DN permitido y el appId de la aplicación.
	 * Esto es necesario para verificar que el DN de la respuesta coincide con el o los DN permitidos por el usuario.
	 * Esto tambien es necesario para verificar que el appId de la aplicación coincide con el appid del xml de respuesta.
	 * 
	 * - Valida la firma digital de la respuesta.
	 * - Valida los sujetos DN mediante la lista de sujetos pasada al constructor.
	 * - Valida el appId de la respuesta mediante el appId de la aplicación pasada al constructor.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sCN String con los DN permitidos.
	 * @param _sAppId El appId de la aplicación.
	 * @param _sPublicKey Ruta del fichero con la clave pública.
	 * @param _sPassword Contraseña de la clave pública.
	 * @throws Exception 
	 */
	public XMLReader (String _sXmlResponse, String _sCN, String _sAppId, String _sPublicKey, String _sPassword) throws Exception{
		
		// A single DN is wrapped in a one-element array; a null _sCN becomes an array holding
		// null, which checkCN() passes on to stringReplace().
		this(_sXmlResponse, new String[]{_sCN}, _sAppId, _sPublicKey, _sPassword);
		
	}

	
	/**
	 * 
	 * Constructor que recibe la respuesta XML IntegraA, la lista de subjects DN permitidos como Strings y el appId de la aplicación.
	 * Esto es necesario para verificar que el DN de la respuesta coincide con el o los DN permitidos por el usuario.
	 * Esto tambien es necesario para verificar que el appId de la aplicación coincide con el appid del xml de respuesta.
	 * 
	 * - Valida la firma digital de la respuesta.
	 * - Valida los sujetos DN mediante la lista de sujetos pasada al constructor.
	 * - Valida el appId de la respuesta mediante el appId de la aplicación pasada al constructor.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sCN Array de String con los DN permitidos.
	 * @param _sAppId El appId de la aplicación.
	 * @param _sPublicKey Ruta del fichero con la clave pública.
	 * @param _sPassword Contraseña de la clave pública.
	 * @throws Exception 
	 */
	public XMLReader (String _sXmlResponse, String[] _sCN, String _sAppId, String _sPublicKey, String _sPassword) throws Exception{
		// Steps run in this order: decode, DN check, load the key, signature check, expiry check,
		// appId check; the first failure throws with its message also stored in
		// sXmlReaderException.
		log.debug(logHelper.getInformationMessageDispatch("XMLReader(String, String[], String, String)"));
		log.debug(logHelper.getInformationMessageDispatch("_sAppId:" + _sAppId + ";_sPublicKey_Null:" + _sPublicKey));

		if(_sXmlResponse != null && _sXmlResponse.length() != 0){
			
			sXmlResponse = _sXmlResponse;
			
			if(Base64.isBase64(sXmlResponse.getBytes())) {
				log.debug(logHelper.getInformationMessageDispatch("XMLReader detecta base64."));
				isBase64 = true;    
				
				sXmlResponse = Encoder.decode(sXmlResponse); 
			}else{
				log.debug(logHelper.getInformationMessageDispatch("XMLReader no detecta base64."));
			}
			
			// The DN check runs before the signature check because validateSign() receives the
			// matched DNs from utils.getsCNValid(), which exists only after checkCN() succeeds.
			XMLReaderUtils utils = new XMLReaderUtils(sXmlResponse, _sCN);

			if((sXmlReaderException = utils.checkCN())!= null){
			    throw new Exception(sXmlReaderException);
			}
						
			FileInputStream fisPublicKey = null;
			// A null or empty key path skips the key file, and validateSign() then gets a null
			// stream; the "KOPublic" result further down reports a missing public key.
			if(_sPublicKey!=null && !_sPublicKey.equals("")) {
				File file = new File(_sPublicKey);
								
				// The path is checked before a stream is opened, so a missing file fails with its
				// own error code.
				if(!file.exists()) {
					log.error(logHelper.getInformationMessageDispatch("No se ha podido cargar el certificado p\u00fablico: " + _sPublicKey));
					sXmlResponse = null;
					sXmlReaderException = StaticData.getMessageCode(errorTypes.PUBLICKEY_NOT_FOUND.getValue());
					throw new Exception(StaticData.getMessageCode(errorTypes.PUBLICKEY_NOT_FOUND.getValue()));
				}
				
				log.debug(logHelper.getInformationMessageDispatch("Existe certificado en ruta: " + _sPublicKey));
				
				fisPublicKey = new FileInputStream(file);
				
			}
			
			//Verificación de la firma digital. Es obligatorio verificar la firma digital para que libreria continue.
			String sResult = new ValidateSign().validateSign(sXmlResponse, fisPublicKey, _sPassword, utils.getsCNValid());

			// The stream is closed right after validation, and any error while closing is only
			// logged so it does not hide the validation result. If validateSign() itself throws,
			// this close is never reached.
			try {
				if(fisPublicKey!=null) fisPublicKey.close();
			} catch (Exception e) {
				log.error(logHelper.getInformationMessageDispatch("Error al cerrar el objeto FileInputStream de la clave p\u00fablica: " + _sPublicKey + "  y para la aplicaci\u00f3n: " + _sAppId));
			}
			
			if(sResult.equals("KO")){
				sXmlResponse = null;
				sXmlReaderException = StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue());
				throw new Exception(StaticData.getMessageCode(errorTypes.INCORRECT_VALIDATION.getValue()));
			}else if(sResult.equals("KOPublic")){
				sXmlResponse = null;
				sXmlReaderException = StaticData.getMessageCode(errorTypes.PUBLICKEY_NULL.getValue());
				throw new Exception(StaticData.getMessageCode(errorTypes.PUBLICKEY_NULL.getValue()));
			}
			
		
			if((sXmlReaderException = utils.checkExpirationTime())!= null){
				throw new Exception(sXmlReaderException);
			}
			if((sXmlReaderException = utils.checkAppId(_sAppId))!= null){
				throw new Exception(sXmlReaderException);
			}
			
			// The encoded text is stored again so that getXmlResponseString() can decode it on
			// each call, as in the other constructors.
			if (isBase64) {			
				sXmlResponse = _sXmlResponse;
			}
		}else{ 
			sXmlResponse = null;
			sXmlReaderException = StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue());
			throw new Exception(StaticData.getMessageCode(errorTypes.XMLRESPONSE_NULL.getValue()));
		}
		
	}
	
	/**
	 * Retorna el XML de respuesta de IntegraA por si se desea utilizar independientemente de 
	 * la librería
	 * 
	 * @return El XML de repuesta de IntegraA, null si ha habido error en el proceso.
	 */
	public String getXmlResponseString(){
		
		// isBase64 is set only when the input was Base64; in that case sXmlResponse holds the
		// encoded text on success. After a failure that cleared it, this passes null to
		// Encoder.decode.
		if (isBase64){
			return Encoder.decode(sXmlResponse);
		}else{
			return sXmlResponse;
		}
		
	}
	
	/**
	 * Retorna la razón de la excepción si esta se ha producido.
	 * 
	 * @return String descripción de la excepción
	 */
	public String getXmlReaderException() {
		return sXmlReaderException;
	}
	
	/**
	 * Retorna la respuesta de IntegraA como objeto XMLResponseObject.
	 * 
	 * @return El XMLResponseObject con la respuesta de IntegraA.
	 */
	public XMLResponseObject getXmlResponseObject(){
				
		return new XMLResponseObject(getXmlResponseString());
	}
	
	/**
	 * Retorna los nodos hijos de la respuesta con sus valores.
	 * 
	 * @return Hashtable con el nombre de cada nodo y su valor.
	 */

	public Hashtable<String, String> processResponseTags(){
		
		log.debug(logHelper.getInformationMessageDispatch("Inicio processResponseTags"));
		
		Hashtable<String, String> responseValues = new Hashtable<String, String>();
		String sXmlResponse =  getXmlResponseString();
		Node nNode = IntegraAUtility.getNodeFromXmlResponse(sXmlResponse);
		if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {

			Element element = (Element) nNode;
			NodeList childList = element.getChildNodes();
			String nodeName = "";
			String nodeValue = "";
			for(int childIndex = 0; childIndex < childList.getLength(); childIndex++) {
			    //Se busca cada nodo hijo y se etiqueta y se introduce en el Hashtable.
				if(element.getElementsByTagName(childList.item(childIndex).getNodeName()).item(0) != null){
					nodeName = childList.item(childIndex).getNodeName();
					nodeValue = element.getElementsByTagName(childList.item(childIndex).getNodeName()).item(0).getTextContent();
					// A repeated child name overwrites the earlier entry. Hashtable does not
					// accept null keys or values.
					responseValues.put(nodeName, nodeValue);
					log.debug(logHelper.getInformationMessageDispatch("NodeName: " + nodeName + ", Valor: " + nodeValue));
					
				}
			}
		}
			
		return responseValues;
	}
	

	/**
	 * Retorna los nombres de los nodos hijos de la respuesta.
	 * 
	 * @return Lista con los nombres de los nodos.
	 */
	public ArrayList<String> getTagNames(){
		
		log.debug(logHelper.getInformationMessageDispatch("Inicio getTagNames"));
		
		ArrayList<String> tagNames = new ArrayList<String>();
		String sXmlResponse =  getXmlResponseString();
		Node nNode = IntegraAUtility.getNodeFromXmlResponse(sXmlResponse);
		if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {

			Element element = (Element) nNode;
			NodeList childList = element.getChildNodes();
			String nodeName = "";
			// Every child node is listed, including whitespace text nodes named "#text", unlike
			// processResponseTags() and getTagValues(), which filter them out.
			for(int childIndex = 0; childIndex < childList.getLength(); childIndex++) {
			    //Se busca cada nodo hijo y se introduce su nombre en la lista.
				nodeName = childList.item(childIndex).getNodeName();
				tagNames.add(nodeName);
				log.debug(logHelper.getInformationMessageDispatch("NodeName: " + nodeName));
			}
		}
			
		return tagNames;
	}

	/**
	 * Retorna los valores de los nodos hijos de la respuesta.
	 * 
	 * @return Lista con los valores de los nodos.
	 */
	public ArrayList<String> getTagValues(){
		log.debug(logHelper.getInformationMessageDispatch("Inicio getTagValues"));
		
		ArrayList<String> tagValues = new ArrayList<String>();
		String sXmlResponse =  getXmlResponseString();
		Node nNode = IntegraAUtility.getNodeFromXmlResponse(sXmlResponse);
		if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {

			Element element = (Element) nNode;
			NodeList childList = element.getChildNodes();
			String nodeValue = "";
			for(int childIndex = 0; childIndex < childList.getLength(); childIndex++) {
			    //Se busca cada nodo hijo y se introduce su valor en la lista.
				if(element.getElementsByTagName(childList.item(childIndex).getNodeName()).item(0) != null){
					nodeValue = element.getElementsByTagName(childList.item(childIndex).getNodeName()).item(0).getTextContent();
					tagValues.add(nodeValue);
				}
			}
		}
			
		return tagValues;
	}
	
	/**
	 * Retorna el valor del primer nodo encontrado con el nombre proporcionado.
	 * 
	 * @param _sTagName String el nombre del nodo
	 * @return String el valor del nodo
	 */
	public String getTagValue(String _sTagName) {
		
		log.debug(logHelper.getInformationMessageDispatch("getTagValue._sTagName:" + _sTagName));
		
		// An empty string is returned both when the tag is missing and when the tag exists with
		// empty text, so callers cannot tell the two apart.
		String sTagValue = "";
		String sXmlResponse =  getXmlResponseString();
		Node nNode = IntegraAUtility.getNodeFromXmlResponse(sXmlResponse);
		if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {

			Element element = (Element) nNode;
			
			if(element.getElementsByTagName(_sTagName).item(0) != null){
				sTagValue = element.getElementsByTagName(_sTagName).item(0).getTextContent();
			}
			log.debug(logHelper.getInformationMessageDispatch("TagName solicitado: " + _sTagName + ", Valor: " + sTagValue));
		}
			
		return sTagValue;
	}

	/**
	 * Retorna, por cada nodo "puesto" de la respuesta, sus nodos hijos con sus valores.
	 * 
	 * @return Lista con una Hashtable por puesto.
	 */
	public ArrayList<Hashtable<String, String>> getPositions(){
		
		log.debug(logHelper.getInformationMessageDispatch("Inicio getPositions"));
		
		ArrayList<Hashtable<String, String>> positionsTagAndValues = new ArrayList<Hashtable<String, String>>();
		String sXmlResponse =  getXmlResponseString();
		NodeList positionList = IntegraAUtility.getNodeListFromXmlResponse(sXmlResponse, "puesto");
		String nodeName = "";
		String nodeValue = "";
		Hashtable<String, String> currentPosition = null;
		NodeList childList = null;
		// Each "puesto" node gets its own Hashtable. Whitespace children are stored under "#text"
		// and a repeated name keeps its last value.
		for(int i = 0; i < positionList.getLength(); i++) {
			childList = positionList.item(i).getChildNodes();
			currentPosition = new Hashtable<String, String>();
			for(int j = 0; j < childList.getLength(); j++) {
				
				Node childNode = childList.item(j);
				nodeName = childNode.getNodeName();
				nodeValue = childNode.getTextContent();
				currentPosition.put(nodeName, nodeValue);
				log.debug(logHelper.getInformationMessageDispatch("NodeName: " + nodeName + ", Valor: " + nodeValue));
			}
			positionsTagAndValues.add(currentPosition);
		}
			
		return positionsTagAndValues;
	}
	/**
	 * Función getVersion
	 * 
	 * @return Version de la libraria.
	 * 
	 */
	public String getVersion() {
		
		return "2.1.0";
	}
}
