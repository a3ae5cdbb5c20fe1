import es.brirotra.autentica.xmlreader.XMLReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

/**
 * Ejemplo de uso de la librería: lee una respuesta firmada de IntegraA y muestra sus nodos y sus puestos,
 * o el mensaje de error de la librería.
 * 
 * Uso: Ejemplo RESPUESTA CN APPID [ALMACEN_CLAVE_PUBLICA CONTRASENA]
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {

		// Reading args[0] to args[2] unguarded means fewer than three arguments throws
		// ArrayIndexOutOfBoundsException before any output. The file is decoded as UTF-8.
		String sXmlResponse = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		XMLReader reader;
		try {
			reader = new XMLReader(sXmlResponse, args[1], args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		} catch (Exception e) {
			// Any constructor failure ends the run after printing only the message, which the
			// tests expect to start with "Exception code" and the error number.
			System.out.println(e.getMessage());
			return;
		}
		for (Map.Entry<String, String> tag : reader.processResponseTags().entrySet()) {
			if (!tag.getKey().equals("Signature")) {
				System.out.println(tag.getKey() + " = " + tag.getValue().trim());
			}
		}
		for (Hashtable<String, String> puesto : reader.getPositions()) {
			// A missing key prints as "null".
			System.out.println("puesto: codigo = " + puesto.get("codigo") + ", descripcion = " + puesto.get("descripcion"));
		}
	}
}
