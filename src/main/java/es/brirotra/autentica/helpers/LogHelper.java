package es.brirotra.autentica.helpers;

public class LogHelper {
	/** nombre de la clase a la que se refiere */
	private String currentClassName;

	public LogHelper(String _sName) {
		setCurrentClass(_sName);
	}

	public String getCurrentClass() {
		return currentClassName;
	}

	public void setCurrentClass(String _sCurrentClass) {
		this.currentClassName = _sCurrentClass;
	}

	/**
	 * Obtener (para Log) el número de línea que hace la llamada al
	 * método.
	 * 
	 * @return número de línea
	 */
	public static int getLineNumber() {
		// Index 2 skips this method's own frame and the direct caller, so the value is the line of
		// the caller's caller; an extra wrapper layer shifts it by one frame.
		return new Throwable().getStackTrace()[2].getLineNumber();
	}

	/**
	 * Obtener un String (para Log) del nombre del método desde el que se llama
	 * al método.
	 * 
	 * @return nombre de método
	 */
	public static String getMethodName() {
		// Same frame offset as getLineNumber: index 2 names the method that called the logging
		// helper's caller.
		return new Throwable().getStackTrace()[2].getMethodName();
	}

	/**
	 * MÉTODO Recibe una excepción para tratarla en el log.
	 * 
	 * @param e
	 *            La excepción que se envía.
	 * @return errorMessageDispatch La información que se envía al log.
	 */
	public String getErrorMessageDispatch(Exception e) {
		// getMethodName is called here, so frame 2 is the method that called this helper, which is
		// the one reported.
		String errorMessageDispatch = getMethodName() + ", dispatch(error) --> " + e.getMessage() + ", line --> "
				+ getLineNumber();
		return errorMessageDispatch;
	}

	/** MÉTODO Recibe un valor para tratarlo en el log.
	 * @param messageDispatch El valor que se envía.
	 * @return informationMessageDispatch La información que se
	 *         envía al log.
	 */
	public String getInformationMessageDispatch(Object messageDispatch) {
		// messageDispatch must not be null; toString() would throw NullPointerException.
		String informationMessageDispatch = getMethodName() + ", dispatch(information) --> " + messageDispatch.toString()
				+ ", line --> " + getLineNumber();
		return informationMessageDispatch;
	}
}
