#!/usr/bin/env bash
# One-off: makes the stand-in CA and the stand-in server's certificate for every host name the
# app calls, signed by that CA (valid for 100 years). The outputs are committed; the CA key is
# thrown away.
#   src/main/assets/PublicCA_64.crt  the CA certificate the app trusts (a deployment ships its
#                                     service's own CA here)
#   stubs/tls/server.p12             the stand-in server's key and certificate (password changeit)
#   stubs/tls/truststore.p12         the CA as a trust store, for the calls that use the system
#                                     trust (-Djavax.net.ssl.trustStore, password changeit)
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(mktemp -d); trap 'rm -rf "$t"' EXIT
hosts="service.example api.example data.example maps.example members.example subscriptions.example traffic.example trafficinfo.example 1968mail.freeway.gov.tw"
san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done); san=${san%,}
openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj "/CN=Stand-in Traffic CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout "$t/ca.key" -out "$t/ca.crt"
openssl req -newkey rsa:2048 -nodes -subj "/CN=service.example" -keyout "$t/server.key" -out "$t/server.csr"
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$san" > "$t/ext"
openssl x509 -req -days 36500 -in "$t/server.csr" -CA "$t/ca.crt" -CAkey "$t/ca.key" -CAcreateserial \
  -extfile "$t/ext" -out "$t/server.crt"
mkdir -p stubs/tls src/main/assets
openssl pkcs12 -export -name server -in "$t/server.crt" -inkey "$t/server.key" -certfile "$t/ca.crt" \
  -passout pass:changeit -out stubs/tls/server.p12
rm -f stubs/tls/truststore.p12
keytool -importcert -noprompt -alias stand-in-ca -file "$t/ca.crt" -storetype PKCS12 \
  -keystore stubs/tls/truststore.p12 -storepass changeit
cp "$t/ca.crt" src/main/assets/PublicCA_64.crt
