package es.brirotra.autentica.exceptions;

/**
 * Excepción con mensaje de error.
 * 
 */
public class AfirmaException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Only a message is kept; no cause is chained, so callers must log the original exception
	 * before wrapping it.
	 */
	public AfirmaException(String message){
		super(message);
	}
}
