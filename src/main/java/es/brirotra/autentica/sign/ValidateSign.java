package es.brirotra.autentica.sign;

import es.brirotra.autentica.helpers.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidateSign {

	private static final Logger log = LogManager.getLogger(ValidateSign.class);
	
	private static LogHelper logHelper = new LogHelper(ValidateSign.class.getName());

	/**
	 * Validate the signature
	 * 
	 * @param _sXmlResponse
	 *            XML response from web service
	 * @param _fisPublicKey
	 * 			  Signature public key for perform signature validation
	 * @param _sPassword
	 *            Signature public key password for perform validation
	 * @param _sCNValid
	 *            Accepted CN values of the signature public key
	 * @return signature validation status
	 */
	public String validateSign(String _sXmlResponse, FileInputStream _fisPublicKey, String _sPassword, Vector<String> _sCNValid) {

		// The response is parsed from its UTF-8 bytes below, so any ISO-8859-1 encoding
		// declaration is rewritten to UTF-8 to match those bytes; other text containing that name
		// is rewritten too.
		_sXmlResponse = _sXmlResponse.replaceAll("ISO-8859-1", "UTF-8");

		log.debug(logHelper.getInformationMessageDispatch("_sXmlResponse:" + _sXmlResponse));

		try {
			// Create a DOM XMLSignatureFactory that will be used to
			// unmarshal the document containing the XMLSignature
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			/*
			 * Secure the XML module must check XXE attacks
			 */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			/*
			 * Prevent XXE attacks, Need set parser features to secure
			 * processing
			 */
			String FEATURE = null;
			try {
				FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
				dbf.setFeature(FEATURE, true);
				FEATURE = "http://xml.org/sax/features/external-general-entities";
				dbf.setFeature(FEATURE, false);
				FEATURE = "http://xml.org/sax/features/external-parameter-entities";
				dbf.setFeature(FEATURE, false);
				FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
				dbf.setFeature(FEATURE, false);
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);

			} catch (ParserConfigurationException e) {
				log.error(logHelper.getInformationMessageDispatch(
						"ParserConfigurationException, feature " + FEATURE
								+ " probablemente no est\u00e9 soportado por el procesador XML"));
				log.error(logHelper.getErrorMessageDispatch(e));
			}

			Document doc = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(_sXmlResponse.getBytes(StandardCharsets.UTF_8)));

			// Find Signature element
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (nl.getLength() == 0) {
				log.error(logHelper.getInformationMessageDispatch("No se pudo encontrar elemento Signature"));
				return "KO";
			}

			log.debug(logHelper.getInformationMessageDispatch("Encuentra elemento Signature"));

			// This is a first pass that uses the key chosen by X509KeySelector, checking only the
			// first Signature element. Its exceptions reach the outer catch and give KO.
			if (autoValidate(fac, nl).equals("KO")){
				return "KO";
			}

			// Buscar KeyInfo/.../X509Certificate y comprobar que el certificado
			// lo emite la FNMT (AC Componentes Informaticos)
			String sCert = null;
			NodeList nlKeyInfo = null;
			boolean valid = false;
			// Every Signature element is visited, but sCert carries over between iterations and
			// keeps the last X509Certificate seen. One accepted certificate is enough to set
			// valid.
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				log.debug(logHelper.getInformationMessageDispatch("Recorriendo node: " + node.getNodeName()));
				NodeList nl2 = node.getChildNodes();
				for (int x = 0; x < nl2.getLength(); x++) {
					Node node2 = nl2.item(x);
					log.debug(logHelper.getInformationMessageDispatch("Recorriendo node2: " + node2.getNodeName()));
					if (node2.getNodeName().equals("KeyInfo")) {

						nlKeyInfo = node2.getChildNodes();
						for (int j = 0; j < nlKeyInfo.getLength(); j++) {
							Node nKeyInfo = nlKeyInfo.item(j);
							log.debug(logHelper.getInformationMessageDispatch("Recorriendo nKeyInfo: " + nKeyInfo.getNodeName() + "=" + nKeyInfo.getTextContent()));
							NodeList nlX509Certificate = nKeyInfo.getChildNodes();
							for (int y = 0; y < nlX509Certificate.getLength(); y++) {
								Node nX509Certificate = nlX509Certificate.item(y);
								log.debug(logHelper.getInformationMessageDispatch("Recorriendo nX509Certificate: " + nX509Certificate.getNodeName()));
								if (nX509Certificate.getNodeName().equals("X509Certificate")) {
									//Certificado encontrado
									log.debug(logHelper.getInformationMessageDispatch("Detectado elemento X509Certificate."));
									sCert = nX509Certificate.getTextContent();									
								}
									
							}
						}
					}
				}
				log.debug(logHelper.getInformationMessageDispatch("sCert: " + sCert));
				// The DER certificate bytes are read as text only to search for marker strings.
				// Issuer name strings appear in the raw bytes, so they can be found without
				// parsing the certificate.
				String sCertDeco = new String(Base64.decodeBase64(sCert), StandardCharsets.UTF_8);
				String sComponents = "AC Componentes Inform";
				log.debug(logHelper.getInformationMessageDispatch("sComponents:" + sComponents));
				// The two pieces skip the character between "Inform" and "ticos", so its byte
				// encoding does not matter. All three strings must be present for valid to become
				// true.
				if (sCertDeco.indexOf("FNMT") == -1 ||
					sCertDeco.indexOf(sComponents) == -1 || 
					sCertDeco.indexOf("ticos") == -1){
					log.debug(logHelper.getInformationMessageDispatch("Valor no aceptado."));
				}else {
					log.debug(logHelper.getInformationMessageDispatch("Valor aceptado."));
					valid = true;
				}
			}

			if (!valid){
				return "KO";
			}


			// Validacion adicional basada en el certificado publico  
			// Si fisPublicKey viene vacio no se ejecuta la validación adicional
			if(_fisPublicKey==null){
				return "OK";
			}

			PublicKey publicKey;
			try {
				
				KeyStore keyStore = KeyStore.getInstance("JKS");
				try {
					// A null or empty password loads the JKS store with a null password, which
					// skips the store's integrity check. Any load failure returns KO.
					keyStore.load(_fisPublicKey,(_sPassword!=null && !_sPassword.isEmpty()?_sPassword.toCharArray():null));
				} catch (Exception e) {
					log.info(logHelper.getInformationMessageDispatch("Validaci\u00f3n contra el certificado p\u00fablico KO"));
					return "KO";
				}

				publicKey = null;
				// Accepted CNs are tried in order and the first key found wins. An exact alias
				// match is used before scanning certificate CNs.
				for(int i=0; i< _sCNValid.size() && publicKey==null;i++){
					
					String cnValid = _sCNValid.get(i);
					Enumeration<String> e= keyStore.aliases();
					if(keyStore.containsAlias(cnValid)){
						publicKey=keyStore.getCertificate(cnValid).getPublicKey();
					}else{
						while (e.hasMoreElements() && publicKey==null)
						{
							String alias = e.nextElement();
							String sCertJKS = keyStore.getCertificate(alias).toString();
	
							if(sCertJKS.contains("CN=")){
								// The CN runs from the first "CN=" in the certificate's toString
								// text up to the next comma, prefix included, and is then
								// normalized. For example, "CN=Sello Electrónico, O=..." gives
								// "cn=sello electronico", so _sCNValid entries must be in that
								// form. If no comma follows, substring throws and the result is
								// KO.
								String sCN = sCertJKS.substring(sCertJKS.indexOf("CN="));
								sCN = sCN.substring(0, sCN.indexOf(","));
								sCN = normalizeString(sCN);
								
								if(cnValid.equals(sCN)){
									publicKey=keyStore.getCertificate(alias).getPublicKey();
								}
							}
						}
	
					}
				}

				// KOPublic is kept separate from KO: the store loaded but no certificate matched
				// any accepted CN.
				if (publicKey==null || publicKey.equals("")) {
					return "KOPublic";
				}
				
				
				// Create a DOMValidateContext and specify a KeySelector
				// and document context
				DOMValidateContext valContext = new DOMValidateContext(publicKey, nl.item(0));

				// unmarshal the XMLSignature
				XMLSignature signature = fac.unmarshalXMLSignature(valContext);

				// Validate the XMLSignature (generated above)
				boolean isValid = signature.validate(valContext);
	
				if (!isValid)
					return "KO";
	
				log.info(logHelper.getInformationMessageDispatch("Validaci\u00f3n contra el certificado p\u00fablico ok"));
	
				return "OK";

			}catch(Exception ex){

				log.error(logHelper.getInformationMessageDispatch("No se ha podido realizar la validaci\u00f3n contra el certificado p\u00fablico, la firma no se acepta"));
			}
			
			
			// Si la validacion adicional no se puede realizar, la firma no se acepta
			return "KO";
			

		} catch (Exception ex) {
			log.error(logHelper.getInformationMessageDispatch("validateSign.Exception " + ex.toString()));
			log.error(logHelper.getErrorMessageDispatch(ex));
			return "KO";
		}
	}


	/**
	 * This method is an implementation of the "Core Validation" process
	 * specified by the W3C "XML Signature Syntax and Processing" specification
	 * (http://www.w3.org/TR/xmldsig-core/). It uses the JSR 105 API to perform
	 * most of the work.
	 * 
	 * @param fac XMLSignatureFactory used to unmarshal XMLSignature objects.
	 * @param nl XMLSignature NodeList.
	 */
	private String autoValidate(XMLSignatureFactory fac, NodeList nl) throws MarshalException, XMLSignatureException {

		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));

		// unmarshal the XMLSignature
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);

		// Validate the XMLSignature (generated above)
		boolean coreValidity = signature.validate(valContext);

		// Check core validation status
		if (!coreValidity) {
			log.error(logHelper.getInformationMessageDispatch("Signature failed core validation"));
			// These extra checks only log which part failed; the result is KO either way.
			boolean sv = signature.getSignatureValue().validate(valContext);
			log.error(logHelper.getInformationMessageDispatch("Signature validation status: " + sv));
			if (!sv) {
				// Check the validation status of each Reference.
				Iterator i = signature.getSignedInfo().getReferences().iterator();
				for (int j = 0; i.hasNext(); j++) {
					boolean refValid = ((Reference) i.next()).validate(valContext);
					log.error(logHelper.getInformationMessageDispatch("refValid[" + j + "] validity status: " + refValid));
				}
			}

			return "KO";
		} else {
			log.info(logHelper.getInformationMessageDispatch("Validaci\u00f3n ok"));
			return "OK";
		}
	}

	/**
	 * NFD splits an accented letter into its base letter plus a combining mark. The marks are
	 * removed and the text is lowercased, so "Electrónico" becomes "electronico".
	 */
	private String normalizeString(String cadena){
		cadena = Normalizer.normalize(cadena, Normalizer.Form.NFD);
		String cadAux = cadena.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		return cadAux.toLowerCase();
	}

}// Class ValidateSign
