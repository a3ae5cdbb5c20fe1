/*
 * Validates a Base64-encoded XML signature in two steps: the constructor checks that six static
 * connection settings in ConfigureAfirmaConnection are non-empty and stores the input, then
 * validateSign builds a Sign from that string and StaticData.PATH_AFIRMA and copies its results
 * into a ResponseValidateSignObject. The settings are read only at construction, never again
 * during validation.
 */
package es.brirotra.autentica.xmlvalidate;

import es.brirotra.autentica.afirma.validatesign.Sign;
import es.brirotra.autentica.exceptions.AfirmaException;
import es.brirotra.autentica.helpers.ConfigureAfirmaConnection;
import es.brirotra.autentica.helpers.LogHelper;
import es.brirotra.autentica.objects.ResponseValidateSignObject;
import es.brirotra.autentica.staticdata.StaticData;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase para la validación de firma de un fichero XML
 */
public class XMLValidate {

	/** instancia de log */
	private static final Logger log = LogManager.getLogger(XMLValidate.class);

	private static LogHelper logHelper = new LogHelper(XMLValidate.class.getName());

	/**
	 * Assigned only by the constructor, which rejects null and "", so a constructed instance
	 * always holds a non-empty string here.
	 */
	private String sign = "";

	private static final String MSG_PARAMS_NO_DEFINED = "Los datos de conexión a @firma no estan definidos";

	private static final String MSG_VOID_SIGN = "El parámetro Sign es nulo o es cadena vacía";

	public XMLValidate(String base64XML) throws AfirmaException {

		// Each setting is tested for null before equals so a missing value throws AfirmaException
		// rather than a NullPointerException; all six failures share one message, which does not
		// say which setting is absent.
		if (ConfigureAfirmaConnection.getEnvironment() == null || ConfigureAfirmaConnection.getEnvironment().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		if (ConfigureAfirmaConnection.getAppId() == null || ConfigureAfirmaConnection.getAppId().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		if (ConfigureAfirmaConnection.getSignFormat() == null || ConfigureAfirmaConnection.getSignFormat().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		if (ConfigureAfirmaConnection.getCertificatePath() == null || ConfigureAfirmaConnection.getCertificatePath().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		if (ConfigureAfirmaConnection.getPasswordCertificate() == null || ConfigureAfirmaConnection.getPasswordCertificate().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		if (ConfigureAfirmaConnection.getAliasCertificate() == null || ConfigureAfirmaConnection.getAliasCertificate().equals("")) {
			throw new AfirmaException(MSG_PARAMS_NO_DEFINED);
		}
		// Checked after the settings, so when both are missing the configuration message is the
		// one thrown; the Base64 content itself is not decoded or checked.
		if (base64XML == null || base64XML.equals("")) {
			throw new AfirmaException(MSG_VOID_SIGN);
		}

		this.sign = base64XML;

	}

	public String getSign() {
		return sign;
	}

	/**
	 * Realiza peticion al servicio de @firma para validar la firma
	 * 
	 * @return Objeto con el resultado de la validacion
	 */
	public ResponseValidateSignObject validateSign() {

		// Stays null if any of the three caught exceptions occurs; other exceptions are not caught
		// and propagate to the caller.
		ResponseValidateSignObject responseValidateSignObject = null;

		try {
			log.debug(logHelper.getInformationMessageDispatch("Inicio validateSign"));

			log.debug(logHelper.getInformationMessageDispatch("StaticData.PATH_AFIRMA:" + StaticData.PATH_AFIRMA));

			Sign validateSignResponse = new Sign(this.getSign(), StaticData.PATH_AFIRMA);
			responseValidateSignObject = new ResponseValidateSignObject(validateSignResponse.getConclusion(), validateSignResponse.getDetail(), validateSignResponse.getProcess());
			// The returned XML is not a constructor argument, so it is copied with a separate
			// setter.
			responseValidateSignObject.setXmlRetorno(validateSignResponse.getXmlRetorno());
			log.info(logHelper.getInformationMessageDispatch("Resultado de la validación: " + responseValidateSignObject.getConclusion()));
		} catch (RemoteException e) {
			// Each catch only logs the message and stack trace and none rethrows, so callers learn
			// of the failure solely through a null return.
			log.error(logHelper.getErrorMessageDispatch(e), e);
		} catch (MalformedURLException e) {
			log.error(logHelper.getErrorMessageDispatch(e), e);
		} catch (ServiceException e) {
			log.error(logHelper.getErrorMessageDispatch(e), e);
		}

		return responseValidateSignObject;

	}

}
