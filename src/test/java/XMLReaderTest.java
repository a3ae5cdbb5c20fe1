/*
 * Tests XMLReader on responses that IntegraA.sign signs during the test with the keystores under
 * stubs. Each test builds its own signed copy, so none share state or depend on order. Failures
 * show up in two ways: the constructors that take an allowed-CN argument throw an exception whose
 * message starts with "Exception code NN:", while the single-argument constructor stores that
 * message for getXmlReaderException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.brirotra.autentica.sign.ValidateSign;
import es.brirotra.autentica.xmlreader.XMLReader;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Tests de XMLReader sobre respuestas firmadas por el sustituto de IntegraA (stubs/IntegraA.java).
 */
public class XMLReaderTest {

	/**
	 * testAllowedCN shows that responses signed with stubs/integraa.jks pass when this name is in
	 * the allowed list.
	 */
	private static final String CN = "CN=Autenticación de Sector Público";
	private static final String APPID = "app-ejemplo";
	private static final String PUBLICA = "stubs/publica.jks";

	private static String sample() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/respuesta.xml")), StandardCharsets.UTF_8);
	}

	/**
	 * The signer sets fechaExpiracion to the local time plus _iMinutes, so a value of -1 gives a
	 * response that has already expired.
	 */
	private static String sign(String _sXml, int _iMinutes) throws Exception {
		return IntegraA.sign("stubs/integraa.jks", "changeit", "integraa", _sXml, _iMinutes);
	}

	/**
	 * Re-signs on every call, so each test gets a five-minute expiration that counts from its own
	 * start.
	 */
	private static String signed() throws Exception {
		return sign(sample(), 5);
	}

	private static void fails(String _sCode, ThrowingRunnable _reader) {
		Exception e = assertThrows(Exception.class, _reader);
		// The full message is passed as the assertion message, so a wrong code shows the actual
		// text.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Exception code " + _sCode + ":"));
	}

	@Test
	public void testSignatureOnly() throws Exception {
		assertNull(new XMLReader(signed()).getXmlReaderException());
		// The edit comes after signing, so the signed digest no longer matches and the result is
		// code -03.
		String tampered = signed().replace("<nombre>JUAN</nombre>", "<nombre>PEDRO</nombre>");
		assertTrue(new XMLReader(tampered).getXmlReaderException().startsWith("Exception code -03:"));
		assertTrue(new XMLReader("").getXmlReaderException().startsWith("Exception code -05:"));
	}

	@Test
	public void testAllowedCN() throws Exception {
		String xml = signed();
		// Only one entry in the list has to match, and the reader still gives the tag values
		// afterwards.
		assertEquals("OK", new XMLReader(xml, new String[]{"CN=Otro", CN}).getTagValue("estado"));
		fails("-01", () -> new XMLReader(xml, new String[]{"CN=Otro Firmante"}));
		fails("-02", () -> new XMLReader(xml, (String[]) null));
	}

	@Test
	public void testAppIdAndPublicKey() throws Exception {
		String xml = signed();
		XMLReader reader = new XMLReader(xml, new String[]{CN}, APPID, PUBLICA, "changeit");
		assertNull(reader.getXmlReaderException());
		// The test expects these lowercase names without accents to match in ValidateSign, while a
		// null list gives KO.
		Vector<String> cns = new Vector<String>(Arrays.asList("cn=otro", "cn=autenticacion de sector publico"));
		assertEquals("OK", new ValidateSign().validateSign(xml, new FileInputStream(PUBLICA), "changeit", cns));
		assertEquals("KO", new ValidateSign().validateSign(xml, new FileInputStream(PUBLICA), "changeit", null));
	}

	@Test
	public void testCheckErrors() throws Exception {
		String xml = signed();
		// A list of 101 entries is rejected with -13 before any other check.
		String[] many = new String[101];
		Arrays.fill(many, CN);
		fails("-13", () -> new XMLReader(xml, many, APPID, null, null));
		fails("-12", () -> new XMLReader(xml, CN, APPID, "stubs/no-existe.jks", "changeit"));
		fails("-06", () -> new XMLReader(xml, CN, APPID, "stubs/otro.jks", "changeit"));
		String other = IntegraA.sign("stubs/otro.jks", "changeit", "otro", sample(), 5);
		// A valid signature from a different key still fails with -03, even when that key's CN is
		// allowed.
		fails("-03", () -> new XMLReader(other, "CN=Otro Firmante", APPID, null, null));
		String expired = sign(sample(), -1);
		fails("-10", () -> new XMLReader(expired, CN, APPID, PUBLICA, "changeit"));
		// With the element removed, the signer has no date to set, so the reader reports -11.
		String noDate = sign(sample().replace("<fechaExpiracion></fechaExpiracion>", ""), 5);
		fails("-11", () -> new XMLReader(noDate, CN, APPID, null, null));
		String noAppId = sign(sample().replace(" appId=\"app-ejemplo\"", ""), 5);
		fails("-08", () -> new XMLReader(noAppId, CN, APPID, null, null));
		fails("-09", () -> new XMLReader(xml, CN, "otra-app", null, null));
	}

	@Test
	public void testBase64() throws Exception {
		String xml = signed();
		String base64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
		// The reader decodes the Base64 input and keeps the decoded XML, so the round trip gives
		// back the signed text.
		assertEquals(xml, new XMLReader(base64, CN, APPID, PUBLICA, "changeit").getXmlResponseString());
		fails("-09", () -> new XMLReader(base64, CN, "otra-app", PUBLICA, "changeit"));
	}

	@Test
	public void testReading() throws Exception {
		XMLReader reader = new XMLReader(signed(), CN, APPID, null, null);
		Hashtable<String, String> tags = reader.processResponseTags();
		assertEquals("00000000T", tags.get("nif"));
		assertEquals("GARCIA LOPEZ", reader.getTagValue("apellidos"));
		assertEquals("OK", reader.getTagValues().get(0));
		ArrayList<Hashtable<String, String>> positions = reader.getPositions();
		// The sample holds two positions, and this list keeps their order from the document.
		assertEquals(2, positions.size());
		assertEquals("P002", positions.get(1).get("codigo"));
		assertEquals("Tecnico de sistemas", positions.get(1).get("descripcion"));
	}
}
