#!/usr/bin/env bash
# Build step (generate-test-resources) for stubs/UpdateServer.kt: a self-signed key for the update
# host (server.p12) and a trust store holding only its certificate (trust.p12), under <target>/stub-tls.
set -euo pipefail
dir=$1/stub-tls; host=updates.example
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=$host" -ext "SAN=dns:$host"
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stub -file "$dir/stub.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias stub -file "$dir/stub.crt"
