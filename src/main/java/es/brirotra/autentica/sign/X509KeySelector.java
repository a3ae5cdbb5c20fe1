package es.brirotra.autentica.sign;

import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * KeySelector que obtiene la clave pública del certificado X509 incluido en el KeyInfo de la firma.
 * 
 */
public class X509KeySelector extends KeySelector {

	/**
	 * Retorna la clave pública del primer X509Certificate de los X509Data del KeyInfo.
	 * 
	 * @throws KeySelectorException si el KeyInfo no contiene ningún certificado.
	 */
	@Override
	public KeySelectorResult select(KeyInfo _keyInfo, Purpose _purpose, AlgorithmMethod _method, XMLCryptoContext _context) throws KeySelectorException {

		// A null KeyInfo, or one without any certificate, falls through to the exception.
		if (_keyInfo != null) {
			for (Object oInfo : _keyInfo.getContent()) {
				// KeyInfo entries of other kinds are ignored.
				if (!(oInfo instanceof X509Data)) {
					continue;
				}
				for (Object oData : ((X509Data) oInfo).getContent()) {
					// Strings in the same X509Data, such as the subject name, are skipped. The
					// first certificate found wins over any later ones.
					if (oData instanceof X509Certificate) {
						// KeySelectorResult has one abstract method, getKey, so a lambda
						// implements it.
						return () -> ((X509Certificate) oData).getPublicKey();
					}
				}
			}
		}
		throw new KeySelectorException("No se encuentra el certificado X509 en el KeyInfo");
	}
}
