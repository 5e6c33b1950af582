#!/usr/bin/env bash
# PKI de demostración (stand-in): CA, CRL, almacén de confianza, firmantes y llaves del TSA. Clave de todo: demo1234.
set -euo pipefail
cd "$(dirname "$0")"; P=demo1234; T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
cat > "$T/ca.cnf" <<CNF
[ca]
default_ca=d
[d]
database=$T/index.txt
new_certs_dir=$T
serial=$T/serial
crlnumber=$T/crlnumber
default_md=sha256
default_days=10000
default_crl_days=10000
policy=p
[p]
commonName=supplied
[v3_ca]
basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign
[user]
keyUsage=critical,digitalSignature,nonRepudiation
[tsa]
keyUsage=critical,digitalSignature
extendedKeyUsage=critical,timeStamping
[tls]
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=DNS:localhost
CNF
touch "$T/index.txt"; echo 1000 > "$T/serial"; echo 1000 > "$T/crlnumber"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$T/ca.key" -out "$T/ca.crt" -days 10000 -subj "/CN=Demo CA" \
  -config "$T/ca.cnf" -extensions v3_ca
issue() { # nombre, CN, extensiones
  openssl req -newkey rsa:2048 -nodes -keyout "$T/$1.key" -out "$T/$1.csr" -subj "/CN=$2"
  openssl ca -batch -config "$T/ca.cnf" -cert "$T/ca.crt" -keyfile "$T/ca.key" -extensions "$3" -in "$T/$1.csr" -out "$T/$1.crt"
  openssl pkcs12 -export -in "$T/$1.crt" -inkey "$T/$1.key" -certfile "$T/ca.crt" -name "$1" -passout pass:$P -out "$1.p12"
}
issue signer "Firmante Demo" user; issue revoked "Firmante Revocado" user; issue tsa "TSA Demo" tsa; issue tls localhost tls
openssl ca -config "$T/ca.cnf" -cert "$T/ca.crt" -keyfile "$T/ca.key" -revoke "$T/revoked.crt"
openssl ca -gencrl -config "$T/ca.cnf" -cert "$T/ca.crt" -keyfile "$T/ca.key" -out "$T/ca.crl"
openssl crl -in "$T/ca.crl" -outform DER -out ca.crl
openssl crl2pkcs7 -nocrl -certfile "$T/tsa.crt" -certfile "$T/ca.crt" -outform DER -out tsa-certs.p7b
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$T/u.key" -out "$T/u.crt" -days 10000 -subj "/CN=Firmante No Confiable"
openssl pkcs12 -export -in "$T/u.crt" -inkey "$T/u.key" -name untrusted -passout pass:$P -out untrusted.p12
rm -f trust.jks; keytool -importcert -noprompt -alias ca -file "$T/ca.crt" -keystore trust.jks -storetype JKS -storepass $P
