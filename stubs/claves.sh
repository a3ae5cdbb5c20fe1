#!/usr/bin/env bash
# Sustituto de IntegraA: genera (una sola vez) las claves con las que stubs/IntegraA.java firma las respuestas.
#  integraa.jks: la CA "AC Componentes Informáticos" (alias ca) y el certificado de firma que emite (alias integraa).
#  publica.jks:  solo el certificado de firma emitido, lo que guarda el usuario de la librería como clave pública.
#  otro.jks:     un certificado autofirmado que no emite ninguna CA de la FNMT (alias otro).
# Todas con la contraseña changeit.
set -euo pipefail
cd "$(dirname "$0")"
rm -f integraa.jks publica.jks otro.jks firma.csr firma.cer
K="keytool -storetype JKS -storepass changeit -keypass changeit -keyalg RSA -keysize 2048 -validity 36500"
$K -genkeypair -keystore integraa.jks -alias ca -ext bc:c \
	-dname "CN=AC Componentes Informáticos, OU=Ceres, O=FNMT-RCM, C=ES"
$K -genkeypair -keystore integraa.jks -alias integraa \
	-dname "CN=Autenticación de Sector Público, OU=Ceres, O=FNMT-RCM, C=ES"
keytool -certreq -keystore integraa.jks -storepass changeit -alias integraa -file firma.csr
keytool -gencert -keystore integraa.jks -storepass changeit -alias ca -validity 36500 -infile firma.csr -outfile firma.cer
keytool -importcert -keystore integraa.jks -storepass changeit -alias integraa -file firma.cer -noprompt
keytool -importcert -keystore publica.jks -storetype JKS -storepass changeit -alias integraa -file firma.cer -noprompt
$K -genkeypair -keystore otro.jks -alias otro -dname "CN=Otro Firmante, OU=Pruebas, O=Ejemplo, C=ES"
rm -f firma.csr firma.cer
