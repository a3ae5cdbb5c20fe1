package es.brirotra.autentica.utils.encoder;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodificación de las respuestas de IntegraA recibidas en Base64.
 * 
 */
public class Encoder {

	/**
	 * Decodifica un texto en Base64.
	 * 
	 * @param _sText Texto en Base64.
	 * @return La cadena UTF-8 que codifica, null si el texto es null.
	 */
	public static String decode(String _sText) {

		if (_sText == null) {
			return null;
		}
		// Commons Codec skips characters outside the Base64 alphabet instead of throwing, so
		// malformed input gives garbled text, not an error.
		return new String(Base64.decodeBase64(_sText), StandardCharsets.UTF_8);
	}
}
