package es.brirotra.autentica.afirma.validatesign.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;

public class XMLRequestConstructor {

	/**
	 * Static field: each new instance replaces the properties that every instance uses.
	 */
	private static Properties properties = null;
	private static Logger logger = LogManager.getLogger(XMLRequestConstructor.class);
	
	public XMLRequestConstructor(Properties _properties) {
		properties = _properties;
	}
	
	/**
	 * @param _objCertificate: objeto certificado codificado en B64, Path origen o X509
	 * 						Varia de un XML a otro
	 * @param _sMode: formato certificado:
	 * 				  B64
	 * 				  CER
	 * 				  X509
	 * 				  COMPLETE_FILE
	 * @return: el nombre del fichero XML a utilizar para la peticion de validacion de la firma
	 * @throws Exception
	 */
	public String buildXML(Object _objCertificate, String _sMode) throws Exception {
		
		// B64 and COMPLETE_FILE expect a Base64 String, CER a file path, and X509 an
		// X509Certificate; a wrong type throws ClassCastException. Any other mode leaves sContent
		// null.
		String sContent = null;
		String sPathNewFile = null;
		String sXMLName = null;
		logger.debug("buildXML.Inicio.sMode:" + _sMode);
		
		if(_sMode.equals("B64")){
			 sContent = (String)_objCertificate;
		 }else if(_sMode.equals("CER")){
			 sContent = readCERToBase64((String)_objCertificate);
		 }else if(_sMode.equals("X509")){
			 sContent = readX509ToBase64((X509Certificate)_objCertificate);
			 logger.debug("buildXML.Inicio.Contenido x509:" + sContent);
		 }else if(_sMode.equals("COMPLETE_FILE")){
			 // COMPLETE_FILE uses the ValidarFirma template and fills //datos. Every other mode
			 // uses the ValidarCertificado template and fills //certificado.
			 sXMLName=properties.getProperty("webservices.ValidarFirma");
			 sContent = (String)_objCertificate;
		 }
		
		String sXMLTemplatePath = properties.getProperty("rutaLocalPlantillaXML");
		logger.debug("XMLRequestConstructor.buildXML.sXMLTemplatePath=" + sXMLTemplatePath);	
		
		String sXMLPath = properties.getProperty("rutaLocalXML");
		logger.debug("XMLRequestConstructor.buildXML.sXMLPath=" + sXMLPath);	
		
		String sXMLTempPath = properties.getProperty("rutaLocalXML.Temp");
		logger.debug("XMLRequestConstructor.buildXML.sXMLTempPath=" + sXMLTempPath);	

		// Nombre XML a plantilla
		if(!_sMode.equals("COMPLETE_FILE")){
			sXMLName=properties.getProperty("webservices.ValidarCertificado");
			logger.debug("buildXML.sNombreXML:" + sXMLName);
		}
		
		//Leer la plantilla XML e insertar el contenido
		
		logger.debug("buildXML.sXMLPath + sNombreXML: " + sXMLPath + sXMLName);
		// Paths are joined by plain concatenation, so rutaLocalPlantillaXML, rutaLocalXML and
		// rutaLocalXML.Temp must end with a separator.
		DOMDocument domXML = new XMLAFirmaReader().fileToXML(sXMLTemplatePath + sXMLName);
		logger.debug("buildXML.domXML!=null: " + (domXML!=null));
		if(!_sMode.equals("COMPLETE_FILE")) {
			logger.debug("buildXML.2.1.1-ConfigParametrizacion.NODE_CERTIFICADO= //certificado");
			Node nodo = domXML.selectSingleNode("//certificado");
			// A missing //certificado node is only logged, and the template is written unchanged.
			if(nodo==null) {
				logger.debug("buildXML select single node realizado...pero nodo //certificado es nulo.");
			}else {
				nodo.setText(sContent);
			}			
		}else {
			logger.debug("buildXML sMode no es COMPLETE_FILE_FIRMA:" + _sMode + ";" + "COMPLETE_FILE");
			// A missing //datos node throws NullPointerException to the caller.
			domXML.selectSingleNode("//datos").setText(sContent);
		}
		String sStringFile = domXML.asXML();

		//Generar nombre temporal del XML
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		String sDateTime = dateFormat.format(cal.getTime());
		logger.debug("buildXML.sDateTime=" + sDateTime);
		// The pattern's slashes and colons are replaced so that the timestamp can be used in a
		// file name, giving yyyy_MM_dd_HH-mm-ss.
		sDateTime = sDateTime.replaceAll("/", "_");
		sDateTime = sDateTime.replaceAll(":", "-");
		logger.debug("buildXML.sDateTime[2]=" + sDateTime);
		long lMillis = System.currentTimeMillis();
		// The name is the timestamp, then the epoch millis, then the template name, for example
		// "2000_01_01_12-00-001000000000000" followed by the template name.
		sPathNewFile = sXMLPath + sXMLTempPath +  sDateTime + lMillis + sXMLName;
		logger.debug("buildXML.sPathNewFile=" + sPathNewFile);
		logger.info("Ruta Fichero: " + sPathNewFile);
		File file = new File(sPathNewFile);
		boolean bResultado = false;
		if(!file.exists()){
			logger.debug("XMLRequestConstructor.buildXML " + sPathNewFile);
			logger.debug("XMLRequestConstructor.buildXML.File no existe.");
			// createNewFile is atomic and returns false when the file already exists, so a
			// concurrent caller with the same millis falls into the retry loop.
			bResultado = file.createNewFile();
			logger.debug("XMLRequestConstructor.buildXML.bResultado create File:  " + bResultado);
		}
		//Grabar el fichero
		if(bResultado){
			try (FileOutputStream fStream = new FileOutputStream(file)) {
				// getBytes uses the platform default charset.
				fStream.write(sStringFile.getBytes());
			}
			logger.debug("XMLRequestConstructor.buildXML.bResultado es true, cierra fStream.");
		}else {
			
			// El fichero ya existe: se genera un nombre nuevo hasta poder crearlo
			logger.debug("XMLRequestConstructor.buildXML.bResultado es false:" + bResultado);
			boolean bResultadoAux;
			File fileAux;
			do {
				
				logger.warn("XMLRequestConstructor.buildXML.Duplicidad de fichero validacion @firma, Nombre antiguo: "+sPathNewFile);
				// cal is not re-read, so the timestamp stays the same. Only lMillis changes, and
				// the loop repeats until currentTimeMillis yields a name that can be created.
				sDateTime = dateFormat.format(cal.getTime());
				sDateTime = sDateTime.replaceAll("/", "_");
				sDateTime = sDateTime.replaceAll(":", "-");
				lMillis = System.currentTimeMillis();
				sPathNewFile = sXMLPath + sXMLTempPath +  sDateTime + lMillis + sXMLName;
				logger.info("XMLRequestConstructor.buildXML.Ruta Fichero: " + sPathNewFile);
				fileAux = new File(sPathNewFile);
				bResultadoAux = false;
				if(!fileAux.exists()){
					bResultadoAux = fileAux.createNewFile();
				}
		
			} while(!bResultadoAux);
			
			try (FileOutputStream fStream = new FileOutputStream(fileAux)) {
				fStream.write(sStringFile.getBytes());
			}
		}		
		logger.debug("XMLRequestConstructor.buildXML.return..." + sPathNewFile);
		return sPathNewFile;
		
	}
	/**
	 * Se recibe el objeto certificado, el contenido del fichero al que pertenece junto con
	 * la aplicacion utilizada, el formato de la firma y modo de codificacion de certificado
	 * @param _objCertificate: el objeto certificado
	 * @param _sContent: el fichero firmado o simplemente un identificador
	 * @param _sApp: la aplicacion desde donde se ha realizado la firma
	 * @param _sFormatoFirma: formato de la firma (XAdES, CAdES, PAdES...)
	 * @param _sHash= valor hash del campo anterior
	 * @param _sAlgoritmoHash: identificador del algoritmo de hasheo (SHA256)
	 * @param _sMode: modo codificacion certificado (B64, CER, X509, COMPLETE_FILE)
	 * @return: Nombre del fichero de salida
	 * @throws Exception
	 */
	public String buildXML(Object _objCertificate, String _sContent, String _sApp, String _sFormatoFirma, String _sHash, String _sAlgoritmoHash, String _sMode) throws Exception {
		
		 String sContentFirma = null;
		 String sContentDatos = null;
		 String sPathNewFile = null;
		 String sXMLName = null;
		 
		 // The certificate modes overwrite _sContent with the certificate. COMPLETE_FILE uses
		 // _objCertificate as the signature and _sContent as the data.
		 if(_sMode.equals("B64")){
			 _sContent = (String)_objCertificate;
		 }else if(_sMode.equals("CER")){
			 _sContent = readCERToBase64((String)_objCertificate);
		 }else if(_sMode.equals("X509")){
			 _sContent = readX509ToBase64((X509Certificate)_objCertificate);
		 }else if(_sMode.equals("COMPLETE_FILE")){
			 sXMLName=properties.getProperty("webservices.ValidarFirma");
			 sContentFirma = (String)_objCertificate;
			 sContentDatos = _sContent;
		 }
		
		 String sXMLTemplatePath = properties.getProperty("rutaLocalPlantillaXML");
		 logger.debug("XMLRequestConstructor.buildXML.sXMLTemplatePath=" + sXMLTemplatePath);	
		 String sXMLPath = properties.getProperty("rutaLocalXML");
		 logger.debug("XMLRequestConstructor.buildXML.sXMLPath=" + sXMLPath);	
		 String sXMLTempPath = properties.getProperty("rutaLocalXML.Temp");
		 logger.debug("XMLRequestConstructor.buildXML.sXMLTempPath=" + sXMLTempPath);	
		
		 //Nombre XML a plantilla
		 if(!_sMode.equals("COMPLETE_FILE")){
			 sXMLName=properties.getProperty("webservices.ValidarCertificado");
		 }
		
		 //Leer la plantilla XML e insertar el contenido
		 DOMDocument domXML = new XMLAFirmaReader().fileToXML(sXMLTemplatePath + sXMLName); 
		 // In COMPLETE_FILE mode the template must contain all six nodes; any missing one throws
		 // NullPointerException.
		 if(!_sMode.equals("COMPLETE_FILE")){
			 domXML.selectSingleNode("//certificado").setText(_sContent);
		 }else {
			 domXML.selectSingleNode("//firmaElectronica").setText(sContentFirma);
			 domXML.selectSingleNode("//datos").setText(sContentDatos);
			 domXML.selectSingleNode("//algoritmoHash").setText(_sAlgoritmoHash);
			 domXML.selectSingleNode("//hash").setText(_sHash);
			 domXML.selectSingleNode("//formatoFirma").setText(_sFormatoFirma);
			 domXML.selectSingleNode("//idAplicacion").setText(_sApp);		
		 }
		 String sStringFile = domXML.asXML();
	
		 //Generar nombre temporal del XML
		 DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
		 Calendar cal = Calendar.getInstance();
		 String sDateTime = dateFormat.format(cal.getTime());
		 sDateTime = sDateTime.replaceAll("/", "_");
		 sDateTime = sDateTime.replaceAll(":", "-");
		 long lMillis = System.currentTimeMillis();
		 sPathNewFile = sXMLPath + sXMLTempPath +  sDateTime + lMillis + sXMLName;
		 File file = new File(sPathNewFile);
		 boolean bResultado = false;
		 if(!file.exists()){
			 bResultado = file.createNewFile();
		}
		// El fichero ya existe: se genera un nombre nuevo hasta poder crearlo
		while(!bResultado){
			lMillis = System.currentTimeMillis();
			sPathNewFile = sXMLPath + sXMLTempPath +  sDateTime + lMillis + sXMLName;
			file = new File(sPathNewFile);
			bResultado = !file.exists() && file.createNewFile();
		}
		//Grabar el fichero
		try (FileOutputStream fStream = new FileOutputStream(file)) {
			fStream.write(sStringFile.getBytes());
		}

		return sPathNewFile;
	}
	
	/**
	 * Lee un certificado desde un path y lo codifica en BASE 64
	 * @param _sPath= Path donde se encuentra el certificado
	 * @return El certificado leido y codificado en la variable
	 * @throws IOException
	 * @throws CertificateException
	 * @throws java.security.cert.CertificateException
	 */
	public String readCERToBase64(String _sPath) 
			throws IOException, CertificateException, java.security.cert.CertificateException {
		
		Collection<? extends Certificate> collection;
		// All certificates in the file are read and the last one is kept. If the file yields none,
		// cert stays null and the encoding call throws NullPointerException.
		try (InputStream inStream = new FileInputStream(_sPath)) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			collection = certificateFactory.generateCertificates(inStream);
		}
		Iterator<? extends Certificate> iterator = collection.iterator();
		X509Certificate cert = null;
		
		while (iterator.hasNext()) {
			cert = (X509Certificate) iterator.next();
		}
		
		return readX509ToBase64(cert);
	}
	
	/**
	 * Lee un certificado codificado en una variable con el tipo X509
	 * y devuelve la codificacion en BASE 64
	 * @param xCert= el certificado X509 cargado
	 * @return la codificacion en BASE 64 del certificado enviado
	 * @throws CertificateEncodingException
	 * @throws java.security.cert.CertificateEncodingException
	 */
	public String readX509ToBase64(X509Certificate xCert) 
		throws CertificateEncodingException, java.security.cert.CertificateEncodingException {
		
		// The single-argument encodeBase64 adds no line breaks, and the Base64 output is ASCII, so
		// the default charset does not affect it.
		return new String(Base64.encodeBase64(xCert.getEncoded()));
	}
}
