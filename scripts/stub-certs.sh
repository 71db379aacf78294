#!/usr/bin/env bash
# Run by Maven (generate-test-resources) for the stand-in servers in stubs/: collects every http(s)
# host that src/main/java names and writes target/stubs/hosts (each resolved to 127.0.0.1, for
# -Djdk.net.hosts.file) and, when the host list is newer, the key store target/stubs/stub.p12
# whose certificate names those hosts (the test JVM trusts it as its trust store). Host names are
# taken from the sources only, so no other file repeats them.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"

hosts=$(grep -rhoE 'https?://[A-Za-z0-9._-]+' src/main/java | sed -E 's#^https?://##; s#\.+$##' | sort -u)
tmp=$(mktemp)
{
  echo "127.0.0.1 localhost"
  for h in $hosts; do [ "$h" = localhost ] || echo "127.0.0.1 $h"; done
} > "$tmp"
# Rewritten only when it changes, so the key store (and a running server's trust) stays as it is.
if cmp -s "$tmp" "$out/hosts"; then rm -f "$tmp"; else mv "$tmp" "$out/hosts"; fi

if [ ! -e "$out/stub.p12" ] || [ "$out/hosts" -nt "$out/stub.p12" ]; then
  # keytool refuses DNS names other than letters, digits, hyphens and dots (e.g. with '_').
  san=dns:localhost
  for h in $hosts; do
    [[ "$h" =~ ^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?$ ]] && [ "$h" != localhost ] && san="$san,dns:$h"
  done
  keytool=keytool
  command -v keytool >/dev/null || keytool="$JAVA_HOME/bin/keytool"
  rm -f "$out/stub.p12"
  if ! log=$("$keytool" -genkeypair -alias stubs -keyalg RSA -keysize 2048 -storetype PKCS12 \
      -keystore "$out/stub.p12" -storepass changeit -keypass changeit \
      -dname CN=stubs -validity 3650 -ext "SAN=$san" 2>&1); then
    echo "$log" >&2
    exit 1
  fi
  echo "stub-certs: $out/stub.p12 for $(echo "$san" | tr ',' '\n' | wc -l) names"
fi
