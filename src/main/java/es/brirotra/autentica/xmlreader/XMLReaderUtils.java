package es.brirotra.autentica.xmlreader;

import es.brirotra.autentica.helpers.LogHelper;
import es.brirotra.autentica.staticdata.StaticData;
import es.brirotra.autentica.staticdata.StaticData.errorTypes;
import es.brirotra.autentica.utils.IntegraAUtility;
import es.brirotra.autentica.utils.TimeStampUtility;

import java.text.Normalizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Librería para la obtención de datos de los XML tipo que se manejan en IntegraA. 
 * 
 * 
 */
public class XMLReaderUtils {

	/**
	 * Log de la clase.
	 */
	private static final Logger log = LogManager.getLogger(XMLReaderUtils.class);      
	
	/**
	 * Logger
	 */
	private static LogHelper logHelper = new LogHelper(XMLReaderUtils.class.getName());
	
	
	/**
	 * Cadena con la salida XML de la autenticación del certificado.
	 */
	private String sXmlResponse = null;
	
	
	/**
	 * Array de String con los DNs permitidos.
	 */
	private String[] sCN = null;

	/**
	 * CNs que han coincidido durante el checkCN.
	 */
	private Vector<String> sCNValid = null; 
	/**
	 * Constructor que recibe la respuesta IntegraA y el array de strings con los DN permitidos.
	 * 
	 * @param _sXmlResponse Cadena con la respuesta XML IntegraA.
	 * @param _sCN Array con los diferentes DN permitidos.
	 */
	protected XMLReaderUtils (String _sXmlResponse, String[] _sCN){
		
		
		sXmlResponse = _sXmlResponse;
		sCN = _sCN;

	}
	
	/**
	 * Función que comprueba si el XML es válido y si está caducado
	 * @return String con la excepción si esta ha ocurrido
	 */
	protected String checkExpirationTime() {
		
		// The utility returns 0 when the response has expired and -1 when the check itself fails;
		// any other value is treated as valid.
		int iCheckExpiration = TimeStampUtility.checkExpirationTime(sXmlResponse);
		
		if(iCheckExpiration == 0){
			return StaticData.getMessageCode(errorTypes.EXPIRATION_DATE.getValue());
		}else if(iCheckExpiration == -1){
			return StaticData.getMessageCode(errorTypes.EXPIRATION_EXCEPTION.getValue());
		}
		return null;
	}

	/**
	 * Función que comprueba si el appid del XML es igual al pasado como parametro.
	 * 
	 * @param _sAppId String con el appId con el que se guarda el proceso de identificación.
	 * @return String con la excepción si esta ha ocurrido.
	 */
	protected String checkAppId(String _sAppId) {
		
		String sAppId = null;
		
		try {
			
			// A lookup failure and a missing appId attribute both return APPID_XML_NULL.
			sAppId = IntegraAUtility.getAttributeValueFromXmlResponse(sXmlResponse, "resultado","appId");
			
		} catch (Exception e) {
			log.error(logHelper.getInformationMessageDispatch("Excepci\u00f3n en la recuperaci\u00f3n de id de aplicaci\u00f3n del XML de respuesta:"+e.toString()));
			return StaticData.getMessageCode(errorTypes.APPID_XML_NULL.getValue());
		}
		
		log.debug(logHelper.getInformationMessageDispatch("sAppId:"+sAppId+";_sAppId: "+_sAppId));
		if(sAppId == null){
			return StaticData.getMessageCode(errorTypes.APPID_XML_NULL.getValue());
		}else if(!(sAppId.equals(_sAppId))){
			return StaticData.getMessageCode(errorTypes.APPID_DIFFERENT.getValue());
		}else {
			return null;
		}

	}
	
	/**
	 * Función que comprueba si el DN pasado al constructor es semejante al DN del certificado que se encuentra en el XML de respuesta.
	 * 
	 * @return String con la excepción si esta ha ocurrido
	 *  
	 */
	protected String checkCN() { 
		
		
		if(sCN != null && sCN.length != 0){
			
			String sCnXML = getCNValue();
			boolean bCnValid = false;
			
			// At most 100 allowed DNs are accepted; larger arrays fail with CN_MAX_VALUES before
			// any comparison is made.
			if(sCN.length<=100){
				sCNValid = new Vector<String>(); 
				for(int i = 0; i < sCN.length; i++){
					
					// Allowed DNs are normalized the same way as the certificate value, so
					// "Autenticación" matches "autenticacion". A null entry throws here.
					String sCnAux = stringReplace(sCN[i]); 
					log.debug(logHelper.getInformationMessageDispatch("sCnXML:"+sCnXML+";_sCN:"+sCN[i]));
					// Every matching entry is collected rather than stopping at the first one,
					// because validateSign() receives the full list through getsCNValid().
					if(sCnXML != null && sCnXML.equals(sCnAux)){
						bCnValid = true;
						sCNValid.add(sCnAux);
					}
				}
				
				if(!bCnValid){
					// sCNValid stays null when nothing matches, so callers must not use
					// getsCNValid() unless checkCN() returned null.
					sCNValid = null;
					return StaticData.getMessageCode(errorTypes.CN_NOT_VALID.getValue());
				}else{
					return null;
				}
			}else{
				return StaticData.getMessageCode(errorTypes.CN_MAX_VALUES.getValue());
			}
		}else{
			return StaticData.getMessageCode(errorTypes.CN_NULL.getValue());
		}	
	}
	
	
	/**
	 * Función privada que obtiene el CN.
	 * 
	 * Algunos CNs tienen este formato:
	 * 
	 * XXX-XXXXXXXX-X, CN=+Autenticaci+A3n de Sector P+BAblico,
	 * OU=+Sgtia. de Administraci+A3n Electr+A3nica,
	 * O=Fabricaci+A3n Nacional de Moneda y Timbre-Real Casa de la Moneda,
	 * C=ES
	 * En ese caso utilizamos como CN la primera parte, antes de la primera coma.
	 * 
	 * Con stringReplace se eliminan los acentos y se pone el texto en minúscula.
	 * 
	 * 
	 * @return String con el sujeto sin los acentos y en minúscula.
	 */
	private String getCNValue(){
		
		log.debug(logHelper.getInformationMessageDispatch("Inicio"));
		try{
						
			Node nNode = IntegraAUtility.getNodeFromXmlResponse(sXmlResponse, "X509SubjectName");
			
			if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
							
				String sCN = nNode.getTextContent();
				log.debug(logHelper.getInformationMessageDispatch("sCN:" + sCN));
				// Only the text before the first comma is kept. For example, "abc, CN=x, C=ES"
				// becomes "abc".
				if(sCN.indexOf(",")!=-1) sCN = sCN.substring(0, sCN.indexOf(","));
				log.debug(logHelper.getInformationMessageDispatch("sCN[2]:" + sCN));
				return stringReplace(sCN);
			}
		    
		}
		catch (Exception e) {
			log.error(logHelper.getErrorMessageDispatch(e));
		}
		return null;  
	} 

	/**
	 * Método stringReplace
	 * 
	 * En este método se reemplazan caracteres con acentos y se pone la cadena en minúscula
	 * @param cadena la cadena de de caracteres original
	 * @return la cadena con los acentos sustituidos y en minúscula.
	 * 
     */
	private String stringReplace(String cadena) {

		cadena = Normalizer.normalize(cadena, Normalizer.Form.NFD);
			
		// After NFD decomposition, accents are separate combining marks, so removing them turns
		// "á" into "a".
		String cadAux = cadena.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		
		return cadAux.toLowerCase();
		
	}

	/**
	 * Método getsCNValid
	 * 
	 * @return Devuelve los CN que hayan coincidido durante el checkCN
	 * 
	 */
	public Vector<String> getsCNValid() {
		return sCNValid;
	}
    
	
}
