#!/usr/bin/env bash
# Build step (generate-test-resources) for stubs/HostsServer.kt: a self-signed key for the outside hosts that
# stubs/data/hosts maps to this machine (server.p12, one certificate naming them all) and a trust store holding only
# its certificate (trust.p12), under <target>/stub-tls. Made anew when the host list changes.
set -euo pipefail
dir=$1/stub-tls; hosts="updates.example test-streams.mux.dev iptv-org.github.io"
[ -f "$dir/trust.p12" ] && [ "$(cat "$dir/hosts" 2>/dev/null)" = "$hosts" ] && exit 0
rm -rf "$dir"; mkdir -p "$dir"
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=${hosts%% *}" -ext "SAN=${san%,}"
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stub -file "$dir/stub.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias stub -file "$dir/stub.crt"
echo "$hosts" > "$dir/hosts"
