/*
 * Sustituto de IntegraA, el servicio de autenticación que emite las respuestas firmadas que lee la librería.
 * IntegraA no está disponible aquí: este programa hace su parte real. Toma una respuesta XML, pone en su
 * nodo "fechaExpiracion" (si lo tiene) la hora local más la validez en minutos, la firma con XML Signature
 * (envolvente, RSA-SHA256, KeyInfo con el X509SubjectName y el X509Certificate del firmante) y la imprime,
 * en claro o en Base64.
 *
 * Uso: java stubs/IntegraA.java ALMACEN CONTRASENA ALIAS RESPUESTA [MINUTOS] [base64]
 * Las claves de stubs/ salen de stubs/claves.sh.
 */

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IntegraA {

	/**
	 * Firma una respuesta como lo hace IntegraA.
	 * 
	 * @param _sKeyStore Ruta del almacén JKS con la clave privada del firmante.
	 * @param _sPassword Contraseña del almacén y de la clave.
	 * @param _sAlias Alias de la clave del firmante.
	 * @param _sXml Respuesta XML sin firmar.
	 * @param _iMinutes Minutos de validez de la respuesta (negativo para una respuesta caducada).
	 * @return La respuesta firmada.
	 */
	public static String sign(String _sKeyStore, String _sPassword, String _sAlias, String _sXml, int _iMinutes) throws Exception {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(_sKeyStore)) {
			keyStore.load(fis, _sPassword.toCharArray());
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(_sAlias, _sPassword.toCharArray());
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(_sAlias);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(_sXml.getBytes(StandardCharsets.UTF_8)));
		Node expiration = doc.getElementsByTagName("fechaExpiracion").item(0);
		if (expiration != null) {
			expiration.setTextContent(LocalDateTime.now().plusMinutes(_iMinutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Arrays.asList(cert.getSubjectX500Principal().getName(), cert))));
		fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, doc.getDocumentElement()));

		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	public static void main(String[] args) throws Exception {

		if (args.length < 4) {
			System.err.println("Uso: java stubs/IntegraA.java ALMACEN CONTRASENA ALIAS RESPUESTA [MINUTOS] [base64]");
			System.exit(2);
		}
		String xml = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
		String signed = sign(args[0], args[1], args[2], xml, args.length > 4 ? Integer.parseInt(args[4]) : 5);
		if (args.length > 5 && args[5].equals("base64")) {
			signed = Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
		}
		System.out.write(signed.getBytes(StandardCharsets.UTF_8));
		System.out.flush();
	}
}
