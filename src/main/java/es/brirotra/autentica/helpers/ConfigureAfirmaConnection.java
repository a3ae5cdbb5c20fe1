/*
 * Exposes the AFirma connection settings as static get/set pairs, each reading or writing one
 * static field of AFirmaStaticData directly. No instance is needed, and nothing is validated or
 * copied. Because the values live in shared static fields, a setter changes what every later
 * getter returns across the whole class loader, and a read made before the setter runs sees the
 * earlier value.
 */
package es.brirotra.autentica.helpers;

import es.brirotra.autentica.afirma.staticdata.AFirmaStaticData;

/**
 * Clase de configuración para la conexión con AFirma
 *
 */
public class ConfigureAfirmaConnection {
    public static String getEnvironment() {
        return AFirmaStaticData.environment;
    }

    public static void setEnvironment(String environment) {
        AFirmaStaticData.environment = environment;
    }

    public static String getCertificatePath() {
        return AFirmaStaticData.CERTIFICATE_PATH;
    }

    /**
     * Any value, null included, is stored as given, and the same holds for every setter in this
     * class.
     */
    public static void setCertificatePath(String certificatePath) {
        AFirmaStaticData.CERTIFICATE_PATH = certificatePath;
    }

    public static String getPasswordCertificate() {
        return AFirmaStaticData.PASSWORD_CERTIFICATE;
    }

    public static void setPasswordCertificate(String passwordCertificate) {
        AFirmaStaticData.PASSWORD_CERTIFICATE = passwordCertificate;
    }

    public static String getAliasCertificate() {
        return AFirmaStaticData.ALIAS_CERTIFICATE;
    }

    public static void setAliasCertificate(String aliasCertificate) {
        AFirmaStaticData.ALIAS_CERTIFICATE = aliasCertificate;
    }

    public static String getSignFormat() {
        return AFirmaStaticData.SIGN_FORMAT;
    }

    public static void setSignFormat(String signFormat) {
        AFirmaStaticData.SIGN_FORMAT = signFormat;
    }

    public static String getAppId() {
        return AFirmaStaticData.APP_ID;
    }

    public static void setAppId(String appId) {
        AFirmaStaticData.APP_ID = appId;
    }
}
