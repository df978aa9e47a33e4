#!/usr/bin/env bash
# Makes the server stand-in's self-signed certificate for localhost, once, in the folder given
# ($1): key.pem and cert.pem for the server, trust.p12 for the JVMs of the runs and tests.
set -euo pipefail
out="$1"
mkdir -p "$out"
[ -f "$out/trust.p12" ] && exit 0
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650 \
  -keyout "$out/key.pem" -out "$out/cert.pem" -subj "/CN=localhost" \
  -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$out/cert.pem" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass pronotrust >/dev/null
